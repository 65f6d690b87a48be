/*
 * Holds one email attachment's file details and lets it pass between Android components as a
 * Parcel. writeToParcel writes the four strings, then an int marking whether a size follows, then
 * the size if present, then the forwarded flag as an int. CREATOR reads the values back in that
 * same order, so any change to one side must be matched on the other.
 */
package mobi.calrono.app.email.models

import android.os.Parcel
import android.os.Parcelable

data class Attachments(var file_url: String?,
                       var mime_type: String?,
                       var filename: String?,
                       var file_extension: String?,
                       var file_size: Long?,
                       var is_forwarded: Boolean = false) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(file_url)
        parcel.writeString(mime_type)
        parcel.writeString(filename)
        parcel.writeString(file_extension)
        // a leading int flags whether the optional size follows
        val file_size = this.file_size
        // For example, a size of 2048 is written as 1 then 2048, while null is written as 0 alone.
        if (file_size == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeLong(file_size)
        }
        parcel.writeInt(if (is_forwarded) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Attachments> {
        override fun createFromParcel(parcel: Parcel): Attachments {
            // Kotlin evaluates arguments left to right, which keeps these reads in write order; a
            // read 0 yields null and skips readLong.
            return Attachments(parcel.readString(), parcel.readString(), parcel.readString(),
                    parcel.readString(), if (parcel.readInt() == 0) null else parcel.readLong(),
                    parcel.readInt() != 0)
        }

        override fun newArray(size: Int): Array<Attachments?> {
            return arrayOfNulls(size)
        }
    }

}
