package mobi.calrono.app.systemapps.projectsandtasks.models

import android.os.Parcel
import android.os.Parcelable

import com.google.firebase.firestore.IgnoreExtraProperties

/**
 * This data class holds the detailed information about individual users.
 * It implements the Parcelable interface for data transfer between Android components.
 *
 * @property id The identifier for the user.
 * @property name The name of the user.
 * @property phoneNumber The phone number of the user.
 * @property photoUrl The URL of the user's photo.
 * @property picColor The color associated with the user's profile picture.
 * @property role The role of the user.
 * @property designations A list of designations associated with the user.
 *
 * @constructor Creates a new `UsersDetail` instance.
 */
@IgnoreExtraProperties
data class UsersDetail(
    var id: String? = null,
    var name: String? = null,
    var phoneNumber: String? = null,
    var photoUrl: String? = null,
    var picColor: String? = null,
    var role: String? = null,
    var designations: List<String>? = emptyList(),
) : Parcelable {

    override fun describeContents(): Int = 0

    /**
     * Field order here must match the read order in createFromParcel. Any reordered or added field
     * has to change on both sides.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(phoneNumber)
        parcel.writeString(photoUrl)
        parcel.writeString(picColor)
        parcel.writeString(role)
        // A null list is written as a length marker, so createStringArrayList reads it back as
        // null, not as an empty list.
        parcel.writeStringList(designations)
    }

    /**
     * Android finds the unparcel factory through a static field named CREATOR, which this
     * companion's name supplies.
     */
    companion object CREATOR : Parcelable.Creator<UsersDetail> {
        override fun createFromParcel(parcel: Parcel): UsersDetail = UsersDetail(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.createStringArrayList())

        override fun newArray(size: Int): Array<UsersDetail?> = arrayOfNulls(size)
    }
}
