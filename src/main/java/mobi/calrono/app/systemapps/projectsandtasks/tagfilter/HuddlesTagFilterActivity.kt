/*
 * Shows a tag filter screen with a toolbar whose menu opens TagSelectActivity, a horizontal strip
 * of the selected tags, and a ViewPager of filter pages. The selection lives in the selectedTags
 * LiveData of a TagFilterViewModel scoped to this activity, so pages that fetch the model from the
 * activity share the same list. onCreate reads the extras before the first viewModel access, then
 * seeds the selection, builds the views and finally the pager. The list the tag picker returns is
 * written back into the same LiveData.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tagfilter

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import mobi.calrono.app.BaseActivity
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.systemapps.projectsandtasks.models.TagsDetail
import mobi.calrono.appsv2.theme.AppTheme

class HuddlesTagFilterActivity : BaseActivity() {
    private lateinit var topToolbar: Toolbar
    private lateinit var appTheme: AppTheme
    private lateinit var appBar: AppBarLayout
    private lateinit var viewPager: ViewPager
    private lateinit var viewPagerTabs: TabLayout
    private lateinit var tagsTabList: RecyclerView
    /**
     * Null unless the intent carries a projectId extra. It is passed to the view model factory and
     * the pager adapter, and a non-null value also hides the tab row.
     */
    private var projectId: String? = null

    /**
     * Created on first access, with projectId captured at that moment, so it must not be touched
     * before onCreate reads the extra. Fragments that look the model up by activity get this same
     * instance.
     */
    private val viewModel: TagFilterViewModel by lazy {
        val factory = TagFilterViewModelFactory(projectId, application)
        ViewModelProviders.of(this, factory).get(TagFilterViewModel::class.java)
    }

    private lateinit var tagAdapter: SelectedTagsAdapter

    /**
     * Set from the from_project extra; when true, the pager opens on its second page (index 1)
     * instead of the first.
     */
    private var fromProject = false

    override fun initExtras() {
    }

    private fun initViews() {
        appTheme = AppTheme(this, AppTheme.TYPE_LIGHT)
        topToolbar = findViewById(R.id.tool_bar)
        appBar = findViewById(R.id.appBar)
        viewPager = findViewById(R.id.viewPager)
        viewPagerTabs = findViewById(R.id.tabLayout)
        tagsTabList = findViewById(R.id.tagsTabList)
        topToolbar.inflateMenu(R.menu.huddles_tag_select_menu)
        viewPagerTabs.setSelectedTabIndicatorColor(
            ContextCompat.getColor(
                applicationContext,
                R.color.calrono_title
            )
        )
        topToolbar.title = "Tag Filter"
        topToolbar.navigationIcon =
            ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_black_24dp)
        topToolbar.setNavigationOnClickListener { this.onBackPressed() }
        topToolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.tagSelect -> {
                    // Opens the picker with the current selection and request code 42, which
                    // onActivityResult checks before it accepts the returned list.
                    startActivityForResult(
                        TagSelectActivity.createIntentWithSelectedTags(
                            this,
                            viewModel.selectedTags.value as ArrayList<TagsDetail>,
                            accountId
                        ), 42
                    )
                }
            }
            true
        }

        tagAdapter = SelectedTagsAdapter()
        tagsTabList.setHasFixedSize(true)
        tagsTabList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        tagsTabList.adapter = tagAdapter

        // Every new selection, whether seeded from the intent or returned by the picker, replaces
        // the tags shown in the strip.
        viewModel.selectedTags.observe(this, {
            tagAdapter.setTags(it)
        })
    }

    private fun setupViewPager() {
        viewPagerTabs.setTabTextColors(appTheme.tabTextColor, appTheme.textColor)
        // With a project id, the tabs are hidden and the tag strip gets the default bottom margin
        // instead.
        if (projectId != null) {
            viewPagerTabs.visibility = View.GONE
            val params = tagsTabList.layoutParams as ViewGroup.MarginLayoutParams
            params.bottomMargin = resources.getDimensionPixelOffset(R.dimen.default_margin)
        }
        val adapter = TagFilterPagerAdapter(supportFragmentManager, projectId)
        viewPager.adapter = adapter
        viewPagerTabs.setupWithViewPager(viewPager)
        if (fromProject) {
            viewPager.currentItem = 1;
        }


    }


    override fun getAnalyticsName(): String {
        return ""
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a successful result for request 42 updates the selection, so a cancelled picker
        // leaves the current tags unchanged.
        if (requestCode == 42 && resultCode == Activity.RESULT_OK) {
            viewModel.selectedTags.value = data?.getParcelableArrayListExtra("selectedTags")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.huddles_tag_filter_activity)

        // Read before the first viewModel access below, so the lazy factory receives the id.
        if (intent.hasExtra("projectId")) {
            projectId = intent.getStringExtra("projectId")
        }
        fromProject = intent.getBooleanExtra("from_project",false)

        // Seeded before initViews, so the strip observer and the fragments receive this list as
        // soon as they subscribe, because LiveData hands new observers its latest value.
        viewModel.selectedTags.value = intent.getParcelableArrayListExtra("selectedTags")

        initViews()
        initExtras()
        setupViewPager()


    }

    companion object


}
