/*
 * Hands the timeline view model its ActivityArguments at construction.
 */
package mobi.calrono.appsv2.activityTimeline

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class ActivityTimelineViewModelFactory(private val activityArguments: ActivityArguments): ViewModelProvider.NewInstanceFactory() {


    override fun <T: ViewModel> create(modelClass: Class<T>) : T {

        // Ignores modelClass and always builds an ActivityTimelineViewModel, so it should only be
        // requested for that class.
        return ActivityTimelineViewModel(activityArguments) as T

    }

}
