/*
 * Builds a paged list of user profiles for one user type, loaded through UserDataSourceFactory in
 * pages of 20. The factory gets networkState and is kept so that applyFilter can change its search
 * string later. The init block depends on declaration order: networkState is declared above it, so
 * it is set before the factory receives it.
 */
package mobi.calrono.app.leavemanagement.Adapter

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.paging.DataSource
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import mobi.calrono.app.leavemanagement.model.UserProfile

class UserListViewModel(private val userType: String) : ViewModel() {
    lateinit var pagedList: LiveData<PagedList<UserProfile>>
    lateinit var itemDataSourceFactory: DataSource.Factory<String, UserProfile>

    val networkState = MutableLiveData<kotlin.String>()

    init {
        itemDataSourceFactory = UserDataSourceFactory(networkState, userType)
        initPagedList()
    }

    private var currentKey = ""

    private fun initPagedList() {
        val pagedListConfig = PagedList.Config.Builder()
                .setEnablePlaceholders(false)
                .setPageSize(20)
                .build()
        // Placeholders are off, so the list only counts rows that have loaded, and rows arrive 20
        // at a time.
        pagedList = LivePagedListBuilder<String, UserProfile>(itemDataSourceFactory, pagedListConfig).build()
    }

    /**
     * Only sets searchString on the factory. The cast throws ClassCastException if
     * itemDataSourceFactory has been given some other factory type.
     */
    fun applyFilter(key: String) {
        val isUserFactory = itemDataSourceFactory is UserDataSourceFactory
        (itemDataSourceFactory as UserDataSourceFactory).searchString = key
    }
}
