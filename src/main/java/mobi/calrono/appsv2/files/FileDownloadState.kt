/*
 * Holds one download's id, URL and status string. Equality and hashing use only the id, so two
 * states with the same id match even when their URL or status differ.
 */
package mobi.calrono.appsv2.files

class FileDownloadState(val id: Long) {

    /**
     * Both lateinit fields must be set before they are read; addDownload sets both.
     */
    lateinit var status: String
    lateinit var url: String

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FileDownloadState) return false
        return id == other.id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun toString(): String {
        return "FileDownloadSate(id=$id)"
    }
}
