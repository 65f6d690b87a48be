/*
 * Models a file attachment linked to a project and a task. It is stored as a Firestore document
 * and passed between Android components as a Parcel. Firestore maps the properties that are not
 * excluded, while upload status, progress, extension and temporary URI stay on the device but
 * still travel in the Parcel. writeToParcel writes every field in one fixed sequence, and CREATOR
 * reads them back in that same sequence as positional constructor arguments, so the two must
 * always change together. Nullable nested objects and boxed numbers are preceded by an int
 * presence flag.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Unknown document fields are ignored on load. Because every parameter has a default, Firestore
 * can build instances with the no-argument constructor. Both timestamps stay null on write, so the
 * server fills them in.
 */
@IgnoreExtraProperties
data class Attachments(
    @get:Exclude @set:Exclude @field:Exclude var fileUploadStatus:String? = "",

    @DocumentId
    var documentId: String? = null,

    @get:Exclude @set:Exclude @field:Exclude var progress: Double = 0.0,
    @get:Exclude @set:Exclude @field:Exclude var fileExtension: String? = null,
    @get:Exclude @set:Exclude @field:Exclude var tempUri: String? = null,

    var contentType: String? = null,
    var version: String? = "2.0",
    @ServerTimestamp
    var createdDate: Timestamp? = null,
    var creator: mobi.calrono.app.systemapps.projectsandtasks.models.Creator? = mobi.calrono.app.systemapps.projectsandtasks.models.Creator(),
    var deleted: Boolean? = null,
    var deviceInfo: DeviceInfo? = DeviceInfo(),
    var fileId: String? = null,
    var fileUrl: String? = null,
    @ServerTimestamp
    var lastUpdated: Timestamp? = null,
    var lastUpdatedBy: LastUpdatedBy? = LastUpdatedBy(),
    var module: String? = null,
    var name: String? = null,
    var project: Project? = Project(),
    var size: Long? = null,
    var tags: List<String>? = emptyList(),
    var tagsDetails: List<TagsDetail>? = emptyList(),
    var task: Task? = Task()
) : Parcelable {
    /**
     * Zero means no file descriptors or other special objects are contained.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order here is the read order in createFromParcel; inserting, removing or
     * reordering a write without the matching read shifts every later value.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {
            writeString(fileUploadStatus)
            writeString(documentId)
            writeDouble(progress)
            writeString(fileExtension)
            writeString(tempUri)
            writeString(contentType)
            writeString(version)
            // Timestamp goes through writeParcelable, which records its class, so a null value
            // reads back as null without a separate flag.
            writeParcelable(createdDate, flags)
            // Flag 0 means absent; flag 1 is followed by the object's own fields, written inline
            // rather than as a Parcelable with a class name.
            if (creator == null) {
                writeInt(0)
            } else {
                writeInt(1)
                creator?.writeToParcel(this, flags)
            }

            if (deleted == null) {
                writeInt(0)
            } else {
                writeInt(1)
                // deleted uses two ints: null writes 0, false writes 1 then 0, and true writes 1
                // then 1.
                writeInt(if (deleted as Boolean) 1 else 0)
            }

            if (deviceInfo == null) {
                writeInt(0)
            } else {
                writeInt(1)
                deviceInfo?.writeToParcel(this, flags)
            }

            writeString(fileId)
            writeString(fileUrl)
            writeParcelable(lastUpdated, flags)
            if (lastUpdatedBy == null) {
                writeInt(0)
            } else {
                writeInt(1)
                lastUpdatedBy?.writeToParcel(this, flags)
            }
            writeString(module)
            writeString(name)
            if (project == null) {
                writeInt(0)
            } else {
                writeInt(1)
                project?.writeToParcel(this, flags)
            }

            // size is boxed, so it gets a flag; for example, 2048 is written as 1 then the long
            // 2048.
            if (size == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeLong(size as Long)
            }

            // writeStringList handles a null list itself, and createStringArrayList turns that
            // back into null, so no flag is needed.
            writeStringList(tags)
            if (tagsDetails == null) {
                writeInt(0)
            } else {
                writeInt(1)
                // After the flag comes the element count, then each element inline; for example,
                // two tags give 1, 2, tag, tag.
                writeInt(tagsDetails?.size!!)
                tagsDetails?.forEach {
                    it.writeToParcel(this, flags)
                }

            }
            if (task == null) {
                writeInt(0)
            } else {
                writeInt(1)
                task?.writeToParcel(this, flags)
            }
        }
    }

    companion object CREATOR : Parcelable.Creator<Attachments> {
        override fun createFromParcel(parcel: Parcel): Attachments {
            return parcel.run {
                // Kotlin evaluates these arguments left to right, and that is what makes each read
                // consume the value written at the same position.
                Attachments(
                    readString(),
                    readString(),
                    readDouble(),
                    readString(),
                    readString(),
                    readString(),
                    readString(),
                    readParcelable(Attachments::class.java.classLoader),
                    if (readInt() == 0) {
                        null
                    } else mobi.calrono.app.systemapps.projectsandtasks.models.Creator.CREATOR.createFromParcel(this),
                    if (readInt() == 0) {
                        // The inner readInt is reached only when the flag is 1, and any nonzero
                        // value becomes true.
                        null
                    } else readInt() != 0,
                    if (readInt() == 0) {
                        null
                    } else DeviceInfo.CREATOR.createFromParcel(this),
                    readString(),
                    readString(),
                    readParcelable(Attachments::class.java.classLoader),
                    if (readInt() == 0) {
                        null
                    } else LastUpdatedBy.CREATOR.createFromParcel(this),
                    readString(),
                    readString(),
                    if (readInt() == 0) {
                        null
                    } else Project.CREATOR.createFromParcel(this),
                    if (readInt() == 0) {
                        null
                    } else readLong(),
                    createStringArrayList(),
                    if (readInt() == 0) {
                        null
                    } else {
                        // The count must be read before the elements. It also presizes the list,
                        // and a count of 0 yields an empty list rather than null.
                        val size = readInt()
                        ArrayList<TagsDetail>(size).apply {
                            repeat(size) {
                                add(TagsDetail.CREATOR.createFromParcel(this@run))
                            }
                        }
                    },
                    if (readInt() == 0) {
                        null
                    } else Task.CREATOR.createFromParcel(this)
                )
            }
        }

        /**
         * Array form required by Parcelable.Creator; its slots start empty.
         */
        override fun newArray(size: Int): Array<Attachments?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Nested value written inline by Attachments.writeToParcel after its own presence flag, so it
     * carries no flag of its own.
     */
    @IgnoreExtraProperties
    data class DeviceInfo(
        var type: String? = null,
        var version: String? = null
    ) : Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.apply {
                writeString(type)
                writeString(version)
            }
        }

        companion object CREATOR : Parcelable.Creator<DeviceInfo> {
            override fun createFromParcel(parcel: Parcel): DeviceInfo {
                // The reads follow the write order of type, then version.
                return DeviceInfo(parcel.readString(), parcel.readString())
            }

            override fun newArray(size: Int): Array<DeviceInfo?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Holds the project id and name stored with the attachment, and is parceled as two strings in
     * that order.
     */
    @IgnoreExtraProperties
    data class Project(
        var id: String? = null,
        var name: String? = null
    ) : Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.apply {
                writeString(id)
                writeString(name)
            }
        }

        companion object CREATOR : Parcelable.Creator<Project> {
            override fun createFromParcel(parcel: Parcel): Project {
                return Project(parcel.readString(), parcel.readString())
            }

            override fun newArray(size: Int): Array<Project?> {
                return arrayOfNulls(size)
            }
        }

    }

    /**
     * Holds the task id and name, parceled in the same two-string layout as Project.
     */
    @IgnoreExtraProperties
    data class Task(
        var id: String? = null,
        var name: String? = null
    ) : Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.apply {
                writeString(id)
                writeString(name)
            }
        }

        companion object CREATOR : Parcelable.Creator<Task> {
            override fun createFromParcel(parcel: Parcel): Task {
                return Task(parcel.readString(), parcel.readString())
            }

            override fun newArray(size: Int): Array<Task?> {
                return arrayOfNulls(size)
            }
        }

    }
}
