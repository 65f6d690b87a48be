package mobi.calrono.app.leavemanagement.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import mobi.calrono.app.leavemanagement.model.UserProfile
import org.json.JSONObject

/**
 * Setting json does not update jsonLiveData; observers see only values posted to the LiveData.
 */
class LandingPageViewModel(application: Application) : AndroidViewModel(application) {
    var userProfile: UserProfile? = null
    var leaveDuration: Float = 0.0f
    var json: JSONObject = JSONObject()
    val jsonLiveData: MutableLiveData<JSONObject> = MutableLiveData()
    var leaveType: String = ""
}
