/*
 * Holds a user profile read from JSON by Gson, with snake_case keys mapped onto the fields, and
 * passes it between Android components as a Parcelable. writeToParcel writes the ten fields in a
 * fixed order, and the Parcel constructor, reached through CREATOR, reads them back in that same
 * order, so the two must always change together.
 */
package mobi.calrono.app.leavemanagement.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * template is the only property without a default, so every direct constructor call must supply
 * it.
 */
data class UserProfile(
    @SerializedName("profile_pic_thumbnail")
    var profilePicThumbnail: String? = "",

    @SerializedName("_id")
    var id: String = "",

    var designations: String? = "",
    var template: Int,

    @SerializedName("pic_color")
    var picColor: String? = "",

    @SerializedName("employee_id")
    var employeeId: String? = "",

    var type: String? = "",
    var name: String? = "",
    var gender: String? = "",

    @SerializedName("seq_id")
    var sequence: String = ""
) : Parcelable {
    // sequence is parcelled last, and a null turns back into ""
    constructor(source: Parcel) : this(
        source.readString() ,
        source.readString() ?: "",
        source.readString(),
        source.readInt(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString(),
        source.readString() ?: ""
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(profilePicThumbnail)
        writeString(id)
        writeString(designations)
        // template is an int between strings, so the reading side must call readInt at exactly
        // this position.
        writeInt(template)
        writeString(picColor)
        writeString(employeeId)
        writeString(type)
        writeString(name)
        writeString(gender)
        writeString(sequence)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UserProfile> = object : Parcelable.Creator<UserProfile> {
            override fun createFromParcel(source: Parcel): UserProfile = UserProfile(source)

            override fun newArray(size: Int): Array<UserProfile?> = arrayOfNulls(size)
        }
    }

}
