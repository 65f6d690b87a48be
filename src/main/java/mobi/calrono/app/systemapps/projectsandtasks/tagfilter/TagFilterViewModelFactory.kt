/*
 * Builds TagFilterViewModel with the project id it was given, so a ViewModelProvider can create it
 * with constructor arguments.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tagfilter

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class TagFilterViewModelFactory(private val projectId: String?, private val application: Application) : ViewModelProvider.AndroidViewModelFactory(application) {
    @Suppress("UNCHECKED_CAST")
    public override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Any other requested class is rejected with IllegalArgumentException rather than built.
        if (modelClass.isAssignableFrom(TagFilterViewModel::class.java)) {
            return TagFilterViewModel(application, projectId) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
