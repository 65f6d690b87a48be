/*
 * Gives each new EmailViewModel the EmailSearchParams passed to this factory, whatever ViewModel
 * class is requested.
 */
package mobi.calrono.appsv2

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import mobi.calrono.app.feedsV2.EmailSearchParams

class ThreadsViewModelFactory(private val methodObj: EmailSearchParams) : ViewModelProvider.NewInstanceFactory() {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return (EmailViewModel(methodObj) as ViewModel) as T
    }
}
