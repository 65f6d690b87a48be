package mobi.calrono.app.systemapps.projectsandtasks

/**
 * Fixed values of projects and tasks.
 */
object Constants {

    /**
     * The default statuses every project starts with, in the order they are shown. val is the
     * stored status value and primary status; custom statuses are added before CLOSED.
     */
    enum class TaskStatuses(val id: String, val `val`: String) {
        CREATED("201", "created"),
        OPENED("opened", "opened"),
        CLOSED("closed", "closed")
    }
}
