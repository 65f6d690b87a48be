/*
 * Lets a ViewModelProvider build a DropdownViewModel with the given page inputs; create ignores
 * modelClass and returns that type cast unchecked to T.
 */
package mobi.calrono.appsv2.dropdown

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import mobi.calrono.appsv2.dropdown.models.DropdownPageInputs
import mobi.calrono.appsv2.dropdown.ui.DropdownViewModel

class DropdownViewModelFactory(private val dropdownPageInputs: DropdownPageInputs) : ViewModelProvider.NewInstanceFactory() {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return DropdownViewModel(dropdownPageInputs) as T
    }
}
