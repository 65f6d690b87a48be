/*
 * Fetches the member directory from the network and shows it as a vertical list of sections.
 * onCreate sets up the toolbar, then the list and its adapter, then starts the request, so the
 * adapter already exists when the callback fills it. The response's "result" array is parsed into
 * section objects. Entries with id "new_user" become NewUsers and entries with id "members_grid"
 * become MemberCards. The whole list is then handed to the adapter in one call. Views are looked
 * up once and cached by id.
 */
package mobi.calrono.app.MemberDirectory

import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import mobi.calrono.app.BaseActivity
import mobi.calrono.app.ViewIds
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.MemberDirectory.MemberModels.BaseMember
import mobi.calrono.app.MemberDirectory.MemberModels.MemberCards
import mobi.calrono.app.MemberDirectory.MemberModels.MemberProfileObj
import mobi.calrono.app.MemberDirectory.MemberModels.MemberCard
import mobi.calrono.app.MemberDirectory.MemberModels.NewUsers
import mobi.calrono.app.MemberDirectory.MemberModels.ResponseResultObj
import mobi.calrono.app.MemberDirectory.api.MemberApi
import mobi.calrono.app.network.ApiClient
import mobi.calrono.appsv2.ToolbarController
import mobi.calrono.appsv2.theme.AppTheme
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MemberDirectory : BaseActivity() {

    private var adapter : MemberDirectoryAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_member_directory)
        setupToolbar()
        setupRecycler()
        loadMembers()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The title comes from the "app_name" extra and is set each time the options menu is
        // created.
        requireActionBar().setTitle(intent.getStringExtra("app_name"))
        return super.onCreateOptionsMenu(menu)
    }

    override fun getScreenTitle(): String? = null

    val viewCache = mutableMapOf<Int, View>()
    @Suppress("UNCHECKED_CAST")
    fun <T : View> findCachedView(viewId: Int): T? {
        // The first call for an id runs findViewById and stores the view if it is found; later
        // calls return the stored view. A lookup that finds nothing is not stored, so it is tried
        // again next time. Because the cast is unchecked, asking for the wrong view type fails
        // only where the result is used as that type.
        return (viewCache[viewId] ?: findViewById<T>(viewId)?.also { viewCache[viewId] = it }) as T?
    }

    fun setupToolbar() {
        val appTheme = AppTheme(applicationContext, AppTheme.TYPE_LIGHT)
        val toolbar = findCachedView<Toolbar>(ViewIds.toolbar) as Toolbar
        toolbarController = ToolbarController(toolbar, appTheme)
        setSupportActionBar(toolbar)
        applyTheme(appTheme.statusBarColor)
        requireActionBar().setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_arrow_back))
        // Back navigation runs 50 ms after the tap, through the tapped view's message queue, and
        // ends in onBackPressed.
        requireActionBar().setNavigationOnClickListener { v -> finishDelayed(v) }
    }

    private fun setupRecycler() {
        findCachedView<RecyclerView>(ViewIds.rv_member_directory)!!.layoutManager = LinearLayoutManager(applicationContext)
        adapter = MemberDirectoryAdapter(this)
        findCachedView<RecyclerView>(ViewIds.rv_member_directory)!!.adapter = adapter
    }

    private fun finishDelayed(v: View) {
        v.postDelayed({goBack()}, 50)
    }
    private fun goBack() {
        onBackPressed()
    }

    private fun loadMembers() {
        val api = ApiClient.getClient(applicationContext).create(MemberApi::class.java)
        val call = api.getMembers()
        // Retrofit on Android delivers these callbacks on the main thread, so they can change
        // views and show toasts directly.
        call.enqueue(object : Callback<JsonElement> {
            override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                findCachedView<ProgressBar>(ViewIds.directory_progress_bar)!!.visibility = View.GONE
                Toast.makeText(applicationContext, getString(R.string.errorToast), Toast.LENGTH_SHORT).show()
            }

            override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
                // Every response hides the progress bar. A 2xx response fills the list, a 500 gets a
                // server error toast, and other codes get the general error toast.
                findCachedView<ProgressBar>(ViewIds.directory_progress_bar)!!.visibility = View.GONE
                if (response.isSuccessful) {
                    onMembersResponse(response.body())
                } else if (response.code() == 500) {
                    Toast.makeText(applicationContext, "Server Error, Please Try after some time", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(applicationContext, getString(R.string.errorToast), Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    private fun onMembersResponse(response: JsonElement?) {
        val baseMemberList = ArrayList<BaseMember>()
        // Expects a JSON object whose "result" array holds entries that each carry id, name and
        // results.
        val memberJson: JsonElement? = response?.asJsonObject?.get("result")?.asJsonArray
        val type = object : TypeToken<List<ResponseResultObj>>(){}.type
        // The array is turned back into text and parsed again by Gson into typed section objects;
        // the nested results are handled the same way below.
        val responseObjList : ArrayList<ResponseResultObj> = Gson().fromJson(memberJson.toString(), type)
        responseObjList.forEach {
            // The two ids are checked separately. Entries matching neither are dropped, and the
            // kept sections stay in response order.
            if (it.id == "new_user") {
                val profileListType = object : TypeToken<List<MemberProfileObj>>(){}.type
                val profileList : ArrayList<MemberProfileObj> = Gson().fromJson(it.results.toString(), profileListType)
                baseMemberList.add(NewUsers(it.name, it.id, profileList))
            }
            if (it.id == "members_grid") {
                val cardListType = object : TypeToken<List<MemberCard>>(){}.type
                val cardList : ArrayList<MemberCard> = Gson().fromJson(it.results.toString(), cardListType)
                baseMemberList.add(MemberCards(it.name, it.id, cardList))
            }
        }
        // The adapter is created in setupRecycler, before loadMembers runs.
        adapter?.setMemberList(baseMemberList)
    }
}
