/*
 * Keeps the timeline's record arguments for the fragment's ViewModelProvider.
 */
package mobi.calrono.appsv2.activityTimeline

import androidx.lifecycle.ViewModel

class ActivityTimelineViewModel(val activityArguments: ActivityArguments) : ViewModel()
