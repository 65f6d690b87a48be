package mobi.calrono.app.MemberDirectory

import androidx.lifecycle.p
import androidx.lifecycle.r
import c.r.d_2
import c.r.e_2
import mobi.calrono.app.MemberDirectory.MemberModels.MemberDirMethodObj
import mobi.calrono.app.MemberDirectory.MemberModels.MemberListObj

class MemberListDataSourceFactory(private val networkState: r<String>, val memberMethodObj : MemberDirMethodObj) : d_2.a<String, MemberListObj>() {
    val sourceLiveData = p<e_2<String, MemberListObj>>()
    override fun a(): e_2<String, MemberListObj> {
        // Each call builds a fresh source, and every source shares the same networkState and
        // memberMethodObj.
        val memberDataSource = MemberDataSource()
        sourceLiveData.m(memberDataSource)
        memberDataSource.networkState = networkState
        memberDataSource.memberDirMethodObj = memberMethodObj
        return memberDataSource
    }
}
