/*
 * Holds one task record that Firestore maps to and from documents, and that Android can pass
 * between components as a Parcelable. writeToParcel writes the fields in a fixed order, and the
 * private Parcel constructor reads them back in that same order. CREATOR hands parcels to that
 * constructor. Each nullable nested object, list of detail objects or map is written after an int
 * flag (0 for null, 1 for present), and lists and maps also carry their size. The nested
 * AssigneesDetail and Project classes follow the same scheme with plain strings, so any change to
 * the field order must be made on both sides.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

@IgnoreExtraProperties
data class Tasks(
    @DocumentId
    var documentId: String? = null,
    var assignees: List<String>? = emptyList(),
    var assigneesDetails: List<AssigneesDetail>? = emptyList(),
    @get:Exclude
    var assigneesMap: Map<String, Boolean>? = emptyMap(),
    var closed: Boolean? = null,
    @ServerTimestamp
    var createdDate: Timestamp? = null,
    var creator: Creator? = Creator(),
    var deleted: Boolean? = null,
    var endDate: Timestamp? = null,
    @ServerTimestamp
    var lastUpdated: Timestamp? = null,
    var lastUpdatedBy: LastUpdatedBy? = LastUpdatedBy(),
    var name: String? = null,
    var priority: Long = 1,
    var project: Project? = Project(),
    var projectMembers: List<String>? = emptyList(),
    var projectMembersDetails: List<UsersDetail>? = emptyList(),
    var statusMap: TaskStatus? = TaskStatus(),
    var tags: List<String>? = emptyList(),
    var tagsDetails: List<TagsDetail>? = emptyList(),
    var taskDescription: String? = null,
    var version: String? = "3.0",
    var tagsMap: Map<String, Boolean>? = emptyMap()
) : Parcelable {
    // Reads the fields in the order writeToParcel writes them.
    private constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.createStringArrayList(),
        if (parcel.readInt() == 0) null else {
            // This runs only after the presence flag read 1. The size comes next, then that many
            // AssigneesDetail records, each read by its CREATOR. For example, flag 1 and size 2
            // consume two complete detail records from the parcel.
            val size = parcel.readInt()
            val list = ArrayList<AssigneesDetail>(size)
            for (i in 0 until size) {
                list += AssigneesDetail.CREATOR.createFromParcel(parcel)
            }
            list
        },
        if (parcel.readInt() == 0) null else {
            val size = parcel.readInt()
            // LinkedHashMap keeps entries in the order they were written. The !! holds for parcels
            // made by writeToParcel, because the map's keys are non-null Strings. Each value comes
            // back as true for any nonzero int.
            val map = LinkedHashMap<String, Boolean>(size)
            for (i in 0 until size) {
                map[parcel.readString()!!] = parcel.readInt() != 0
            }
            map
        },
        if (parcel.readInt() == 0) null else parcel.readInt() != 0,
        parcel.readParcelable(Tasks::class.java.classLoader),
        if (parcel.readInt() == 0) null else Creator.CREATOR.createFromParcel(parcel),
        if (parcel.readInt() == 0) null else parcel.readInt() != 0,
        parcel.readParcelable(Tasks::class.java.classLoader),
        parcel.readParcelable(Tasks::class.java.classLoader),
        if (parcel.readInt() == 0) null else LastUpdatedBy.CREATOR.createFromParcel(parcel),
        parcel.readString(),
        parcel.readLong(),
        if (parcel.readInt() == 0) null else Project.CREATOR.createFromParcel(parcel),
        parcel.createStringArrayList(),
        if (parcel.readInt() == 0) null else {
            // This reads the same flag, size and records layout as the assignee details, here for
            // the project members' UsersDetail entries.
            val size = parcel.readInt()
            val list = ArrayList<UsersDetail>(size)
            for (i in 0 until size) {
                list += UsersDetail.CREATOR.createFromParcel(parcel)
            }
            list
        },
        if (parcel.readInt() == 0) null else TaskStatus.CREATOR.createFromParcel(parcel),
        parcel.createStringArrayList(),
        if (parcel.readInt() == 0) null else {
            // This reads tag details with the same flag, size and records layout.
            val size = parcel.readInt()
            val list = ArrayList<TagsDetail>(size)
            for (i in 0 until size) {
                list += TagsDetail.CREATOR.createFromParcel(parcel)
            }
            list
        },
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else {
            // tagsMap is the last field written, so this read must stay last.
            val size = parcel.readInt()
            val map = LinkedHashMap<String, Boolean>(size)
            for (i in 0 until size) {
                map[parcel.readString()!!] = parcel.readInt() != 0
            }
            map
        }
    )

    /**
     * This class stores one assignee's display data alongside the task. It is parcelled as five
     * strings and then a string list.
     */
    @IgnoreExtraProperties
    data class AssigneesDetail(
        var id: String? = null,
        var name: String? = null,
        var phoneNumber: String? = null,
        var photoUrl: String? = null,
        var picColor: String? = null,
        var designations: List<String>? = emptyList()
    ) : Parcelable {
        // These reads must match the order of the writes in writeToParcel below.
        private constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.createStringArrayList()
        )

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeString(id)
            out.writeString(name)
            out.writeString(phoneNumber)
            out.writeString(photoUrl)
            out.writeString(picColor)
            // A null designations list is written as a length of -1, and createStringArrayList
            // turns that back into null.
            out.writeStringList(designations)
        }

        // 0 means the parcel holds no file descriptors.
        override fun describeContents() = 0

        // Naming the companion CREATOR gives the class the static CREATOR field that Android looks
        // up when unparcelling.
        companion object CREATOR : Parcelable.Creator<AssigneesDetail> {
            override fun createFromParcel(parcel: Parcel) = AssigneesDetail(parcel)
            override fun newArray(size: Int) = arrayOfNulls<AssigneesDetail>(size)
        }
    }

    /**
     * This class is the task's reference to its project, parcelled as three strings in declaration
     * order.
     */
    @IgnoreExtraProperties
    data class Project(
        var id: String? = null,
        var name: String? = null,
        var status: String? = null
    ) : Parcelable {
        /**
         * These reads must follow the same order as the writes in writeToParcel.
         */
        private constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readString()
        )

        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeString(id)
            out.writeString(name)
            out.writeString(status)
        }

        override fun describeContents() = 0

        companion object CREATOR : Parcelable.Creator<Project> {
            override fun createFromParcel(parcel: Parcel) = Project(parcel)
            override fun newArray(size: Int) = arrayOfNulls<Project>(size)
        }
    }

    /**
     * The task holds no file descriptors, so this returns 0.
     */
    override fun describeContents() = 0

    /**
     * The write order here sets the layout that the private constructor above reads.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(documentId)
        out.writeStringList(assignees)
        // Copying the var into a local val lets Kotlin smart-cast it to non-null for the size and
        // the loop.
        val assigneeDetailList = assigneesDetails
        // A null list writes only the 0 flag, with no size, which is why the reader checks the
        // flag first.
        if (assigneeDetailList == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(assigneeDetailList.size)
            for (detail in assigneeDetailList) {
                detail.writeToParcel(out, flags)
            }
        }
        // The map is written as a flag, a size, and then key-and-int pairs. A value of true is
        // written as 1 and false as 0.
        val assigneeFlags = assigneesMap
        if (assigneeFlags == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(assigneeFlags.size)
            for ((key, value) in assigneeFlags) {
                out.writeString(key)
                out.writeInt(if (value) 1 else 0)
            }
        }
        // closed has three states. Null writes a single 0. A set value writes a 1 and then 1 or 0,
        // so false is written as 1,0.
        val isClosed = closed
        if (isClosed == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(if (isClosed) 1 else 0)
        }
        // writeParcelable records the Timestamp's class name before its content, or a null marker.
        // The reader restores it with readParcelable and a class loader.
        out.writeParcelable(createdDate, flags)
        val taskCreator = creator
        if (taskCreator == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            taskCreator.writeToParcel(out, flags)
        }
        // deleted uses the same three-state encoding as closed.
        val isDeleted = deleted
        if (isDeleted == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(if (isDeleted) 1 else 0)
        }
        out.writeParcelable(endDate, flags)
        // lastUpdated goes through writeParcelable, just like createdDate and endDate.
        out.writeParcelable(lastUpdated, flags)
        val updatedBy = lastUpdatedBy
        if (updatedBy == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            updatedBy.writeToParcel(out, flags)
        }
        out.writeString(name)
        // priority is a non-null Long, so it is written directly with no presence flag.
        out.writeLong(priority)
        val taskProject = project
        if (taskProject == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            taskProject.writeToParcel(out, flags)
        }
        // writeStringList handles null itself, so this field has no separate flag.
        out.writeStringList(projectMembers)
        val memberDetailList = projectMembersDetails
        if (memberDetailList == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(memberDetailList.size)
            for (detail in memberDetailList) {
                detail.writeToParcel(out, flags)
            }
        }
        // statusMap delegates to TaskStatus.writeToParcel, and the reader uses TaskStatus.CREATOR.
        val status = statusMap
        if (status == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            status.writeToParcel(out, flags)
        }
        out.writeStringList(tags)
        val tagDetailList = tagsDetails
        if (tagDetailList == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(tagDetailList.size)
            for (detail in tagDetailList) {
                detail.writeToParcel(out, flags)
            }
        }
        // taskDescription and version are plain strings, and writeString accepts null.
        out.writeString(taskDescription)
        out.writeString(version)
        // The tag map is written in the same flag, size and pair layout as assigneesMap.
        val tagFlags = tagsMap
        if (tagFlags == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(tagFlags.size)
            for ((key, value) in tagFlags) {
                out.writeString(key)
                out.writeInt(if (value) 1 else 0)
            }
        }
    }

    /**
     * CREATOR builds a Tasks through the private Parcel constructor. newArray returns an array
     * whose slots are all null.
     */
    companion object CREATOR : Parcelable.Creator<Tasks> {
        override fun createFromParcel(parcel: Parcel) = Tasks(parcel)
        override fun newArray(size: Int) = arrayOfNulls<Tasks>(size)
    }
}
