package mobi.calrono.appsv2.activityTimeline

/**
 * The record whose activity timeline is shown: the app id and the record's _id, as the customer
 * screens pass them in the fragment arguments ("appId", "_id").
 */
data class ActivityArguments(
    val appId: String,
    val recordId: String
)
