package mobi.calrono.app.feedsV2.models

/**
 * Where an event takes place; name may be null, in which case only the address is shown.
 */
data class LocationModel(
    var address: String? = null,
    var name: String? = null,
    var latitude: Double? = null,
    var longitude: Double? = null,
    var timezone: String? = null
)
