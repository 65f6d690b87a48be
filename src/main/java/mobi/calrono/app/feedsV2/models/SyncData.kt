/*
 * Sync payload wrapping the social settings as a Permissions object, which defaults to null.
 */
package mobi.calrono.app.feedsV2.models

data class SyncData(
    var social_settings: Permissions? = null
)
