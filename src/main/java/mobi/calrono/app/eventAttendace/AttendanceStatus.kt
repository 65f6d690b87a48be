/*
 * Lets an attendance status travel in an Intent extra by writing its id and name to a Parcel and
 * reading them back; CREATOR rebuilds the object on the receiving side.
 */
package mobi.calrono.app.eventAttendace

import android.os.Parcel
import android.os.Parcelable

import mobi.calrono.app.feedsV2.models.AttendanceStatuses

/**
 * An attendance status of the event, handed to EventAttendanceActivity in its "attendance_status"
 * extra.
 */
class AttendanceStatus() : AttendanceStatuses(), Parcelable {

    /**
     * Reads in the order writeToParcel writes, id then name; changing one order without the other
     * swaps the two values.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        name = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<AttendanceStatus> {
        override fun createFromParcel(parcel: Parcel): AttendanceStatus = AttendanceStatus(parcel)

        override fun newArray(size: Int): Array<AttendanceStatus?> = arrayOfNulls(size)
    }
}
