/*
 * A ResultReceiver that passes each result code and bundle to an optional listener. When it is
 * built with a Handler, onReceiveResult runs on that handler's thread. With a null listener,
 * results are dropped.
 */
package mobi.calrono.appsv2.files

import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver

class ProgressReceiver(handler: Handler?, private var callback: ResultListener?) : ResultReceiver(handler) {

    interface ResultListener {
        fun onResult(resultCode: Int, resultData: Bundle?)
    }

    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {

        if (callback != null) {
            callback!!.onResult(resultCode, resultData)
        }
    }
}
