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
    var profileId: String = ""
    var version: Float = 0.0f

    /**
     * The leaves on the landing screen, keyed by leave id.
     */
    fun getLeaveMap(): MutableLiveData<JSONObject> = jsonLiveData

    /**
     * The profiles of the users those leaves belong to, keyed by user id.
     */
    fun getUserProfiles(): JSONObject = json
}
