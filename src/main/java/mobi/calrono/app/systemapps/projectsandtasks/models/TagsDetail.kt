/*
 * A tag's id and name, read from Firestore with extra fields ignored and carried in Bundles or
 * Intents as a Parcelable.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.firestore.IgnoreExtraProperties

@IgnoreExtraProperties
data class TagsDetail(
    var id: String? = null,
    var name: String? = null
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
    }

    companion object CREATOR : Parcelable.Creator<TagsDetail> {
        override fun createFromParcel(parcel: Parcel): TagsDetail {
            // Reads id then name, the same order writeToParcel writes them.
            return TagsDetail(parcel.readString(), parcel.readString())
        }

        override fun newArray(size: Int): Array<TagsDetail?> {
            return arrayOfNulls(size)
        }
    }
}
