/*
 * Carries URL, root URL, title, description and image strings for a post's text link, each
 * nullable and defaulting to null.
 */
package mobi.calrono.app.feedsV2.models

data class PostTextUrlMetaModel(
    var url: String? = null,
    var root_url: String? = null,
    var title: String? = null,
    var description: String? = null,
    var image: String? = null,
)
