package mobi.calrono.app.misdashboard

/**
 * State of the latest dashboard request, with a message ("ERROR" when the request failed before a
 * reply).
 */
class RequestStatus(val message: String, val networkState: NetworkStates) {

    enum class NetworkStates {
        LOADING,
        LOADED,
        FAILED
    }
}
