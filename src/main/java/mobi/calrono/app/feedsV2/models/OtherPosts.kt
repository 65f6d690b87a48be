/*
 * Feed model that adds a source type string, defaulting to empty, to BaseFeeds.
 */
package mobi.calrono.app.feedsV2.models

data class OtherPosts(
    var sourceType: String = ""
) : BaseFeeds()
