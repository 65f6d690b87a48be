/*
 * Creates a new UserProfileDataSource each time the paging library asks. It copies in the shared
 * networkState, the fixed type and the current searchString. A changed searchString therefore
 * reaches only sources created afterwards, so the current source must be invalidated before a new
 * search loads.
 */
package mobi.calrono.app.leavemanagement.Adapter

import androidx.lifecycle.MutableLiveData
import androidx.paging.DataSource
import androidx.paging.ItemKeyedDataSource

import mobi.calrono.app.MemberDirectory.MemberModels.MemberDirMethodObj
import mobi.calrono.app.leavemanagement.model.UserProfile

class UserDataSourceFactory(val networkState : MutableLiveData<String>,
                            val type : String): DataSource.Factory<String, UserProfile>() {

    var searchString : String = ""
    lateinit var memberDirMethodObj : MemberDirMethodObj
    override fun create(): ItemKeyedDataSource<String, UserProfile> {
        var dataSource = UserProfileDataSource()
        dataSource.networkState = networkState
        dataSource.type = type
        dataSource.searchKey = searchString
        memberDirMethodObj = MemberDirMethodObj()

        return dataSource
    }




}
