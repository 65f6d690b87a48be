/*
 * Holds leave settings as a nullable list of raw JSONObject entries, defaulting to null.
 */
package mobi.calrono.app.feedsV2.models

import org.json.JSONObject

data class Permissions(
    var leave_settings: List<JSONObject>? = null,
)
