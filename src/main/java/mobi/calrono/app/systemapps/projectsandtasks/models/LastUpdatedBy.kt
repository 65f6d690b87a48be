/*
 * Holds id, name and photo URL of the last user who changed something. Firestore reads it with
 * unknown fields ignored, and it is passed between components as a Parcelable.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.firestore.IgnoreExtraProperties

@IgnoreExtraProperties
data class LastUpdatedBy(
    var id: String? = null,
    var name: String? = null,
    var photoUrl: String? = null
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(photoUrl)
    }

    companion object CREATOR : Parcelable.Creator<LastUpdatedBy> {
        override fun createFromParcel(parcel: Parcel): LastUpdatedBy {
            // The three reads must follow the order of the writes in writeToParcel: id, name, then
            // photoUrl.
            return LastUpdatedBy(parcel.readString(), parcel.readString(), parcel.readString())
        }

        override fun newArray(size: Int): Array<LastUpdatedBy?> {
            return arrayOfNulls(size)
        }
    }
}
