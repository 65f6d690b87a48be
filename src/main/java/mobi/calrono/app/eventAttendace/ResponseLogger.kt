/*
 * Callback for fire-and-forget status updates. Error messages are logged at verbose level with an
 * empty tag, and every other outcome is ignored.
 */
package mobi.calrono.app.eventAttendace

import android.util.Log
import mobi.calrono.app.network.ApiCallback
import okhttp3.ResponseBody
import java.io.IOException

class ResponseLogger : ApiCallback<ResponseBody> {
    override fun onSuccess(response: ResponseBody) {
        Log.v("", "")
    }

    override fun onIOFailure(e: IOException) {}
    override fun onThrowable(t: Throwable) {}
    override fun onErrorMessage(errorMessage: String) {
        Log.v("", errorMessage)
    }
}
