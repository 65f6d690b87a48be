/*
 * Builds a UserListViewModel with the given user type, whatever ViewModel class is requested.
 */
package mobi.calrono.app.leavemanagement.Adapter

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class UserViewModelFactory(private val userType: String) : ViewModelProvider.NewInstanceFactory() {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return UserListViewModel(userType) as T
    }

}
