/*
 * Exposes a paged, LiveData-backed member list together with the network state reported while it
 * loads. The factory receives the same networkState and method object. LivePagedListBuilder asks
 * the factory for a fresh data source after each invalidation, so searchMembers only changes the
 * key that the next source will read.
 */
package mobi.calrono.app.MemberDirectory

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.paging.ItemKeyedDataSource
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList

import mobi.calrono.app.MemberDirectory.MemberModels.MemberDirMethodObj
import mobi.calrono.app.MemberDirectory.MemberModels.MemberListObj

/**
 * Pages the members of one directory group; every data source built shares memberDirMethodObj, so
 * a search takes effect when the current source is invalidated.
 */
class MemberDetailsViewModel(private val memberDirMethodObj: MemberDirMethodObj) : ViewModel() {
    val networkState = MutableLiveData<String>()
    private val memberListDataSourceFactory = MemberListDataSourceFactory(networkState, memberDirMethodObj)
    val dataSource: LiveData<ItemKeyedDataSource<String, MemberListObj>> = memberListDataSourceFactory.sourceLiveData
    val memberList: LiveData<PagedList<MemberListObj>>

    init {
        // Pages hold 20 items and have no placeholders, so the list grows only as each page
        // arrives.
        val pagedListConfig = PagedList.Config.Builder()
                .setEnablePlaceholders(false)
                .setPageSize(20)
                .build()
        memberList = LivePagedListBuilder<String, MemberListObj>(memberListDataSourceFactory, pagedListConfig).build()
    }

    fun searchMembers(searchKey: String) {
        memberDirMethodObj.searchKey = searchKey
    }
}
