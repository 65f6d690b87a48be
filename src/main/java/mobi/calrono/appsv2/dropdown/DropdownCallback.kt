package mobi.calrono.appsv2.dropdown

import mobi.calrono.appsv2.dropdown.models.DropdownListItem

/**
 * What a dropdown type reports back while it loads options. The types name these under two
 * forms, so each second form passes to the first.
 */
interface DropdownCallback {
    fun setLoading(value: Boolean)

    fun postStatus(status: String)

    fun postError(status: String)

    fun postItems(newReports: ArrayList<DropdownListItem>)

    fun setState(status: String) = postStatus(status)

    fun setEmpty(empty: Boolean) = setLoading(empty)

    fun showError(error: String) = postError(error)

    fun showItems(items: ArrayList<DropdownListItem>) = postItems(items)
}
