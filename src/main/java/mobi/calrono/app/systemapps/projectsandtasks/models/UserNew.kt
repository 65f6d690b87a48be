/*
 * Maps a user record from Firestore documents and carries it between Android components as a
 * Parcelable, with nested Counters and Manager records handled the same way. Firestore fills the
 * properties through their setters: the document id goes into documentId and the stored
 * "isManager" field into isHeManager. For parceling, each class's writeToParcel and its Parcel
 * constructor must handle the same fields in the same order. Nullable Int and Boolean values are
 * written after a 0/1 presence flag, and nested objects are written inline after their own flag.
 */
package mobi.calrono.app.systemapps.projectsandtasks.models

import android.os.Parcel
import android.os.Parcelable

import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.PropertyName
import com.google.firebase.firestore.IgnoreExtraProperties

/**
 * Document fields with no matching property are skipped instead of failing the mapping.
 */
@IgnoreExtraProperties
data class UserNew(
        @DocumentId
        var documentId: String? = null,
        var ancestors: List<String>? = listOf(),
        var counters: Counters? = Counters(),
        var deleted: Boolean? = null,
        var designations: List<String>? = listOf(),
        var email: String? = null,
        @get:PropertyName("isManager")
        @set:PropertyName("isManager")
        var isHeManager: Boolean? = false,
        var manager: Manager? = Manager(),
        var name: String? = null,
        var phoneNumber: String? = null,
        var photoUrl: String? = null,
        var picColor: String? = null,
        var uid: String? = null,
        var version: String? = "2.0"
) : Parcelable {

    /**
     * Reads values in the exact order writeToParcel wrote them. For deleted and isHeManager, the
     * first int is the presence flag and the second is the value, so true travels as 1,1 and null
     * as a single 0. Counters.CREATOR and Manager.CREATOR read their nested data straight from
     * this same parcel, consuming their own ints and strings before the next field here is read.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.createStringArrayList(),
            if (parcel.readInt() == 0) null else Counters.CREATOR.createFromParcel(parcel),
            if (parcel.readInt() == 0) null else parcel.readInt() != 0,
            parcel.createStringArrayList(),
            parcel.readString(),
            if (parcel.readInt() == 0) null else parcel.readInt() != 0,
            if (parcel.readInt() == 0) null else Manager.CREATOR.createFromParcel(parcel),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString()) {
    }

    @IgnoreExtraProperties
    data class Counters(
            var closedTasksCount: Int? = 0,
            var openedTasksCount: Int? = 0,
            var projectsCount: Int? = 0,
            var tasksCount: Int? = 0,
            var yetToStartTasksCount: Int? = 0
    ) : Parcelable {
        /**
         * Each count is a flag followed by a value only when the flag is 1. For example, a null
         * tasksCount consumes only one int, so the next readInt already belongs to
         * yetToStartTasksCount.
         */
        constructor(parcel: Parcel) : this(
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt()
        )

        /**
         * A null count writes one int and a present count writes two, matching the reads in the
         * constructor above.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            if (closedTasksCount == null) parcel.writeInt(0) else {
                parcel.writeInt(1)
                parcel.writeInt(closedTasksCount!!)
            }

            if (openedTasksCount == null) parcel.writeInt(0) else {
                parcel.writeInt(1)
                parcel.writeInt(openedTasksCount!!)
            }

            if (projectsCount == null) parcel.writeInt(0) else {
                parcel.writeInt(1)
                parcel.writeInt(projectsCount!!)
            }

            if (tasksCount == null) parcel.writeInt(0) else {
                parcel.writeInt(1)
                parcel.writeInt(tasksCount!!)
            }

            if (yetToStartTasksCount == null) parcel.writeInt(0) else {
                parcel.writeInt(1)
                parcel.writeInt(yetToStartTasksCount!!)
            }

        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Android finds a Parcelable's creator through the static field named CREATOR, which is
         * why this companion object is given that name.
         */
        companion object CREATOR : Parcelable.Creator<Counters> {
            override fun createFromParcel(parcel: Parcel): Counters {
                return Counters(parcel)
            }

            override fun newArray(size: Int): Array<Counters?> {
                return arrayOfNulls(size)
            }
        }
    }


    @IgnoreExtraProperties
    data class Manager(
            var designations: List<String>? = listOf(),
            var id: String? = null,
            var name: String? = null,
            var photoUrl: String? = null
    ) : Parcelable {
        /**
         * Manager has no presence flags because writeString and writeStringList encode null
         * themselves, and the matching read calls return null for it.
         */
        constructor(parcel: Parcel) : this(
                parcel.createStringArrayList(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeStringList(designations)
            parcel.writeString(id)
            parcel.writeString(name)
            parcel.writeString(photoUrl)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<Manager> {
            override fun createFromParcel(parcel: Parcel): Manager {
                return Manager(parcel)
            }

            override fun newArray(size: Int): Array<Manager?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Any change to the field order, or any added field, must be made both here and in the Parcel
     * constructor, or every later read will be shifted.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(documentId)
        parcel.writeStringList(ancestors)
        if (counters == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            counters!!.writeToParcel(parcel, flags)
        }

        // The Boolean is stored as an int, 1 for true and 0 for false, after the presence flag.
        if (deleted == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            parcel.writeInt(if (deleted!!) 1 else 0)
        }

        parcel.writeStringList(designations)
        parcel.writeString(email)

        if (isHeManager == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            parcel.writeInt(if (isHeManager!!) 1 else 0)
        }

        // The nested Manager is written inline right after its flag, so Manager.CREATOR in the
        // constructor reads it in place.
        if (manager == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            manager!!.writeToParcel(parcel, flags)
        }

        parcel.writeString(name)
        parcel.writeString(phoneNumber)
        parcel.writeString(photoUrl)
        parcel.writeString(picColor)
        parcel.writeString(uid)
        parcel.writeString(version)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Shows only the sizes of designations and ancestors; a null list prints as "null". Counters,
     * manager, documentId and version are left out.
     */
    override fun toString(): String {
        return "$email $name $phoneNumber $photoUrl $deleted $isHeManager$picColor $uid " +
                " ${designations?.size} ${ancestors?.size}"
    }

    /**
     * Creates a UserNew from a parcel through the Parcel constructor, and creates arrays of null
     * entries for the framework.
     */
    companion object CREATOR : Parcelable.Creator<UserNew> {
        override fun createFromParcel(parcel: Parcel): UserNew {
            return UserNew(parcel)
        }

        override fun newArray(size: Int): Array<UserNew?> {
            return arrayOfNulls(size)
        }
    }
}
