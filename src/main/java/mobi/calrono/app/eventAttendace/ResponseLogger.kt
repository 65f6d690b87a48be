package mobi.calrono.app.eventAttendace

import android.util.Log
import mobi.calrono.app.api.ApiCallback
import okhttp3.b0
import java.io.IOException

/**
 * Response handler whose outcome is only logged. IO failures and throwables are dropped silently.
 */
class ResponseLogger : ApiCallback<b0> {
    override fun onSuccess(response: b0) {
        Log.v("", "")
    }

    override fun onIOFailure(e: IOException) {}
    override fun onThrowable(t: Throwable) {}
    override fun onErrorMessage(errorMessage: String) {
        Log.v("", errorMessage)
    }
}
