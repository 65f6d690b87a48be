/*
 * Lets the user pick tags for an account from a Firestore tag collection, narrow them with a
 * search box, and then either return the picks to the caller or open the tag filter screen with
 * them. onCreate reads the launch extras into fields before setupViews builds the list, so the
 * adapter starts with any preselected tags, and loadTags runs once from there. Loaded tags are
 * kept in allTags, which both the load callback and every search edit turn into TagsDetail lists
 * for the adapter. The done menu item picks the outcome from whether selected tags came in the
 * launch intent.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tagfilter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView

import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot

import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.systemapps.projectsandtasks.ProjectsUtils
import mobi.calrono.app.systemapps.projectsandtasks.models.Tags
import mobi.calrono.app.systemapps.projectsandtasks.models.TagsDetail

class TagSelectActivity : AppCompatActivity() {

    /**
     * Required extra: every factory below sets it, and onCreate reads it with !!.
     */
    private lateinit var accountId : String
    /**
     * True only when the launch extras carried selectedTags; it makes the done action return a
     * result instead of starting another screen.
     */
    private var selectedTagsProvided : Boolean = false
    private var fromProject : Boolean = false
    lateinit var tagList : RecyclerView
    lateinit var toolbar : Toolbar
    private lateinit var searchTagEdit : EditText
    private lateinit var tagAdapter : TagSelectionAdapter
    /**
     * Full set of tags parsed from the load; search results are always rebuilt from it, never from
     * the adapter's current list.
     */
    private val allTags = ArrayList<Tags>()
    private var projectId : String? = null
    private var preselectedTags = mutableListOf<TagsDetail>()

    /**
     * Each factory writes the extra keys that onCreate reads; createIntentWithSelectedTags is the
     * only one that puts the activity in result mode.
     */
    companion object {
        @JvmStatic
        fun createIntentWithFromProject(context : Context, accountId : String, fromProject : Boolean) : Intent {
            val intent = Intent(context, TagSelectActivity::class.java)
            val bundle = Bundle()
            bundle.putString("accountId", accountId)
            bundle.putBoolean("from_project", fromProject)
            intent.putExtras(bundle)
            return intent
        }

        fun createIntentWithSelectedTags(
            context : Context,
            selectedTags : ArrayList<TagsDetail>,
            accountId : String
        ) : Intent {
            val intent = Intent(context, TagSelectActivity::class.java)
            val bundle = Bundle()
            bundle.putParcelableArrayList("selectedTags", selectedTags)
            bundle.putString("accountId", accountId)
            intent.putExtras(bundle)
            return intent
        }

        @JvmStatic
        fun createIntentWithProject(context : Context, accountId : String, projectId : String) : Intent {
            val intent = Intent(context, TagSelectActivity::class.java)
            val bundle = Bundle()
            bundle.putString("accountId", accountId)
            bundle.putString("projectId", projectId)
            intent.putExtras(bundle)
            return intent
        }
    }
    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tag_select)
        // With no extras at all nothing is read and every field keeps its default.
        intent.extras?.let { data ->
            accountId = data.getString("accountId")!!
            // containsKey, not the list contents, decides result mode, so an empty selectedTags
            // list still counts as provided.
            if (data.containsKey("selectedTags")) {
                preselectedTags.addAll(data.getParcelableArrayList("selectedTags")!!)
                selectedTagsProvided = true
            }
            fromProject = data.getBoolean("from_project", false)
            if (data.containsKey("projectId"))
                projectId = data.getString("projectId")
        }
        setupViews()
    }

    private fun setupViews(){
        tagList = findViewById(R.id.tagList)
        toolbar = findViewById(R.id.tool_bar)
        toolbar.setNavigationOnClickListener(this::onNavigationClick)
        toolbar.inflateMenu(R.menu.huddles_tag_done_menu)
        toolbar.setOnMenuItemClickListener(this::onMenuItemClick)
        searchTagEdit = findViewById(R.id.tagSearchEditText)
        // The adapter is built with the preselected tags before any tags are loaded.
        tagAdapter = TagSelectionAdapter(preselectedTags)
        tagList.layoutManager = createLayoutManager()
        tagList.adapter = tagAdapter
        // Loading starts before the search watcher is attached; a search typed before the load
        // completes filters an empty allTags, and onTagsLoaded later sets every tag regardless of
        // the query.
        loadTags()
        searchTagEdit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s : Editable?) {
                // Trimmed, so a query of only spaces counts as empty and restores every tag.
                val query = s.toString().trim()
                filterTags(query)
            }

            override fun beforeTextChanged(p0 : CharSequence?, p1 : Int, p2 : Int, p3 : Int) {
            }

            override fun onTextChanged(p0 : CharSequence?, p1 : Int, p2 : Int, p3 : Int) {
            }

        })
    }

    private fun onNavigationClick(view: View){
        onBackPressed()
    }

    private fun onMenuItemClick(menuItem : MenuItem) : Boolean{
        // The forward intent is built here but is used only in the last branch below.
        if(menuItem.itemId == R.id.done){
            val intent = Intent(this, HuddlesTagFilterActivity::class.java)
            intent.putParcelableArrayListExtra("selectedTags", tagAdapter.selectedTags)
            projectId?.let {
                intent.putExtra("projectId", it)
            }
            if(fromProject)
                intent.putExtra("from_project", true)
            when {
                // The empty check comes first, so neither a result nor a new screen is produced
                // without at least one selected tag.
                tagAdapter.selectedTags.isEmpty() -> {
                    Toast.makeText(this, "Please select atleast one tag", Toast.LENGTH_SHORT).show()
                }
                selectedTagsProvided -> {
                    val resultIntent = Intent()
                    resultIntent.putParcelableArrayListExtra("selectedTags", tagAdapter.selectedTags)
                    setResult(Activity.RESULT_OK, resultIntent)
                    finish()
                }
                else -> {
                    startActivity(intent)
                }
            }
        }
        return true
    }
    private fun loadTags(){
        // Reads the whole tags collection under the account path once; the callback runs on this
        // activity.
        FirebaseFirestore.getInstance().collection(ProjectsUtils.getAccountPath(accountId)+"tags/").get().addOnCompleteListener(this::onTagsLoaded)
    }

    private fun onTagsLoaded(task : Task<QuerySnapshot>){
        // A failed query leaves allTags empty and the list unchanged, with no message shown.
        if (!task.isSuccessful) return
        val iterator = task.result!!.iterator()
        while (iterator.hasNext()){
            // The try is per document, so one that fails to map, or maps to null and trips the !!,
            // is logged and skipped without losing the rest.
            try {
                val tags = iterator.next().toObject(Tags::class.java)
                allTags.add(tags!!)
            } catch (ex : Exception){
                Log.d("HUDDLESPARSING", ex.message + " " + ex.localizedMessage)
            }
        }

        // With zero parsed tags the adapter is not updated and keeps what it already held.
        if(allTags.size > 0) {
            val tagsDetails = ArrayList<TagsDetail>()
            for(tag in allTags){
                // Each tag becomes a TagsDetail of its document id and name, the same mapping
                // filterTags uses.
                tagsDetails.add(TagsDetail(tag.getDocumentId(), tag.getName()))
            }

            tagAdapter.setTags(tagsDetails)
        }
    }

    private fun filterTags(query : String){
        when {
            // An empty query rebuilds the full list from allTags.
            query == "" -> {
                val allTagsDetails = arrayListOf<TagsDetail>()
                for(tag in allTags){
                    allTagsDetails.add(TagsDetail(tag.getDocumentId(), tag.getName()))
                }
                tagAdapter.setTags(allTagsDetails)
            }
            else -> {
                val matchedTags = arrayListOf<Tags>()
                for(tag in allTags){
                    // Tags with no name never match a non-empty query; matching is a
                    // case-insensitive substring test, so the query "Work" matches a tag named
                    // "homework".
                    tag.getName()?. let {
                        if(it.lowercase().contains(query.lowercase(), false)){
                            matchedTags.add(tag)
                        }
                    }
                }
                val matchedTagsDetails = arrayListOf<TagsDetail>()
                for(tag in matchedTags){
                    matchedTagsDetails.add(TagsDetail(tag.getDocumentId(), tag.getName()))
                }
                tagAdapter.setTags(matchedTagsDetails)
            }
        }
    }

    private fun createLayoutManager() : FlexboxLayoutManager{
        val layMan = FlexboxLayoutManager(this)
        layMan.setFlexDirection(0)
        layMan.setJustifyContent(2)
        layMan.setAlignItems(2)
        layMan.setItemPrefetchEnabled(false)
        return layMan
    }
}
