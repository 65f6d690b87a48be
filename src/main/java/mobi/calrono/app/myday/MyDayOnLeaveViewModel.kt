/*
 * Builds a paged LiveData list of users on leave, loading its pages through TeamUpdateDataSource
 * with the card's params.
 */
package mobi.calrono.app.myday

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.paging.DataSource
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import mobi.calrono.app.myday.data.models.TeamUpdateUserModel

/**
 * Pages through the users on leave for one My Day card. loadingState carries the data source's
 * initialLoading, loading and loaded states.
 */
class MyDayOnLeaveViewModel(private val detailsParams: LeaveDetailsParams) : ViewModel() {
    @JvmField
    val loadingState = MutableLiveData<String>()
    @JvmField
    val userList: LiveData<PagedList<TeamUpdateUserModel>>

    init {
        // Paging asks the factory for a fresh source after each invalidation. Every source gets
        // the same params and the same loadingState, so observers keep one state stream across
        // reloads.
        val factory = object : DataSource.Factory<String, TeamUpdateUserModel>() {
            override fun create(): DataSource<String, TeamUpdateUserModel> {
                val source = TeamUpdateDataSource()
                source.setTeamUpdateMethod(detailsParams)
                source.networkState = loadingState
                return source
            }
        }
        // Pages hold 20 users and there are no placeholders, so the list only ever holds users
        // already loaded.
        val config = PagedList.Config.Builder()
            .setPageSize(20)
            .setEnablePlaceholders(false)
            .build()
        userList = LivePagedListBuilder(factory, config).build()
    }
}
