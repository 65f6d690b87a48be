package mobi.calrono.app.util

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.d_2
import io.reactivex.disposables.Disposable

class CalronoAsyncCall {
    private var disposable: Disposable? = null

    /**
     * params go unchanged to invokeWithParams, and the outcome is passed to either onSuccess or
     * onError.
     */
    fun <T, V> executeInBackground(async: AsyncCallback<T, V>, vararg params: V) {

        val observable =
            d_2.k {
                async.invokeWithParams(*params)
            }

        // Each call overwrites disposable, so only the latest subscription is held.
        disposable = observable
            .u(io.reactivex.o.a.a())
            .m(AndroidSchedulers.mainThread())
            .r({ results ->
                async.onSuccess(results)
            },
                {  throwable ->
                    async.onError(throwable)
                })
    }
}
