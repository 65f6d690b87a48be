/*
 * Holds one task status record mapped from Firestore and passes it between Android components as a
 * Parcelable, writing and reading its four strings in one fixed order.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models

import android.os.Parcel
import android.os.Parcelable

import com.google.firebase.firestore.IgnoreExtraProperties

/**
 * Firestore skips document fields that have no matching property instead of failing, and the
 * defaults on every field give the no-argument constructor Firestore needs to build the object.
 */
@IgnoreExtraProperties
data class TaskStatus(
    var value: String="",
    var type: String="",
    var id: String="",
    var primaryStatus: String=""

) : Parcelable {

    /**
     * The write order here must match the read order in createFromParcel (value, type, id,
     * primaryStatus), or the receiving side would silently swap fields.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(value)
        parcel.writeString(type)
        parcel.writeString(id)
        parcel.writeString(primaryStatus)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TaskStatus> {
        override fun createFromParcel(parcel: Parcel): TaskStatus {
            return TaskStatus(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<TaskStatus?> {
            return arrayOfNulls(size)
        }
    }
}
