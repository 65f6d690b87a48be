/*
 * Runs a callback's invokeWithParams off the main thread on the given scheduler, which is the I/O
 * scheduler by default. It then hands the result to onSuccess, or any thrown error to onError, on
 * the Android main thread.
 */
package mobi.calrono.app.util

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class CalronoAsyncCall @JvmOverloads constructor(private val scheduler: Scheduler = Schedulers.io()) {
    /**
     * Holds only the latest subscription, because each call replaces it.
     */
    private var disposable: Disposable? = null

    fun <T, V> executeInBackground(async: AsyncCallback<T, V>, vararg params: V) {

        val observable =
            Single.fromCallable {
                async.invokeWithParams(*params)
            }

        disposable = observable
            .subscribeOn(scheduler)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ results ->
                async.onSuccess(results)
            },
                {  throwable ->
                    async.onError(throwable)
                })
    }
}
