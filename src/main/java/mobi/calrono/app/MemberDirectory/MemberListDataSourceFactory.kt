/*
 * Creates a new paged member data source each time paging asks for one. Every source shares the
 * same network-state LiveData and method object, and the newest one is published through
 * sourceLiveData so callers can reach it.
 */
package mobi.calrono.app.MemberDirectory

import androidx.lifecycle.MutableLiveData
import androidx.paging.DataSource
import androidx.paging.ItemKeyedDataSource
import mobi.calrono.app.MemberDirectory.MemberModels.MemberDirMethodObj
import mobi.calrono.app.MemberDirectory.MemberModels.MemberListObj

class MemberListDataSourceFactory(private val networkState: MutableLiveData<String>, val memberMethodObj : MemberDirMethodObj) : DataSource.Factory<String, MemberListObj>() {
    val sourceLiveData = MutableLiveData<ItemKeyedDataSource<String, MemberListObj>>()
    override fun create(): ItemKeyedDataSource<String, MemberListObj> {
        val memberDataSource = MemberDataSource()
        // postValue delivers later on the main thread. The fields below are set before this method
        // returns the source.
        sourceLiveData.postValue(memberDataSource)
        memberDataSource.networkState = networkState
        memberDataSource.memberDirMethodObj = memberMethodObj
        return memberDataSource
    }
}
