/*
 * Lists, live from Firestore, the undeleted projects the shown user belongs to and the undeleted
 * tasks assigned to them, newest first. Two snapshot listeners feed the item lists of the two
 * adapters. Each snapshot replaces the whole list, and documents that fail to map are logged and
 * skipped. Both registrations are kept in one list and removed in onDestroy, so the listeners stop
 * with the screen.
 */
package mobi.calrono.app.systemapps.projectsandtasks.projects

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import mobi.calrono.app.BaseActivity
import mobi.calrono.app.fair_exports.R
import mobi.calrono.app.systemapps.projectsandtasks.ProjectsUtils
import mobi.calrono.app.systemapps.projectsandtasks.models.Projects
import mobi.calrono.app.systemapps.projectsandtasks.models.Tasks
import mobi.calrono.app.systemapps.projectsandtasks.search.ProjectsSearchActivity
import mobi.calrono.app.systemapps.projectsandtasks.tagfilter.TagSelectActivity
import mobi.calrono.app.systemapps.projectsandtasks.tasks.TasksAdapter

/**
 * Projects and tasks of one user. viewType 2 shows the user given under "userId" (a person picked
 * from search); any other value shows the signed-in user. The toolbar opens the search and the tag
 * filter (tags picked first).
 */
class ProjectsLandingActivity : BaseActivity() {

    /**
     * Collects both snapshot listener registrations so onDestroy can remove them together.
     */
    private val registrations = mutableListOf<ListenerRegistration>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_projects_landing)

        val toolbar = findViewById<Toolbar>(R.id.tool_bar)
        toolbar.setTitle(R.string.projects_and_tasks)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        toolbar.inflateMenu(R.menu.projects_landing)
        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.menu_item_search -> startActivity(Intent(this, ProjectsSearchActivity::class.java))
                // The tag filter opens for this account with false as the project flag.
                R.id.menu_item_filter -> startActivity(TagSelectActivity.createIntentWithFromProject(this, accountId, false))
            }
            true
        }

        // A missing viewType counts as 1, which means the signed-in user. With viewType 2 but no
        // "userId" extra, this is null and the queries below use "".
        val shownUserId = if (intent.getIntExtra("viewType", 1) == 2) intent.getStringExtra("userId") else userId

        // false leaves tags unclickable, so the empty callback is never reached.
        val projectsAdapter = ProjectsAdapter(false) { }
        findViewById<RecyclerView>(R.id.projectsList).apply {
            layoutManager = LinearLayoutManager(this@ProjectsLandingActivity)
            adapter = projectsAdapter
        }
        val tasksAdapter = TasksAdapter(applicationContext, true, null, false) { }
        findViewById<RecyclerView>(R.id.tasksList).apply {
            layoutManager = LinearLayoutManager(this@ProjectsLandingActivity)
            adapter = tasksAdapter
        }

        val firestore = FirebaseFirestore.getInstance()
        val accountPath = ProjectsUtils.getAccountPath(accountId)
        // Combines deleted == false, users contains the shown id, and newest createdDate first.
        // Firestore needs a composite index for equality plus array-contains with orderBy on
        // another field. An empty id matches only projects whose users array holds "".
        registrations += firestore.collection(accountPath + "projects/")
            .whereEqualTo("deleted", false)
            .whereArrayContains("users", shownUserId ?: "")
            .orderBy("createdDate", Query.Direction.DESCENDING)
            .addSnapshotListener { snapshot, error ->
                if (error != null || snapshot == null) return@addSnapshotListener
                // Every snapshot holds the full result set, so the list is cleared and rebuilt. An
                // error or null snapshot returns before this and leaves the last list on screen.
                projectsAdapter.items.clear()
                for (document in snapshot) {
                    // Mapping each document separately means one malformed project is skipped
                    // without losing the rest of the list.
                    try {
                        projectsAdapter.items.add(document.toObject(Projects::class.java))
                    } catch (e: Exception) {
                        Log.d("HUDDLESPARSING", "${e.message} ${e.localizedMessage}")
                    }
                }
                // The whole list was replaced, so every row is redrawn.
                projectsAdapter.notifyDataSetChanged()
            }
        // Same pattern for tasks, matching the shown id in assignees instead of users.
        registrations += firestore.collection(accountPath + "tasks/")
            .whereEqualTo("deleted", false)
            .whereArrayContains("assignees", shownUserId ?: "")
            .orderBy("createdDate", Query.Direction.DESCENDING)
            .addSnapshotListener { snapshot, error ->
                if (error != null || snapshot == null) return@addSnapshotListener
                tasksAdapter.items.clear()
                for (document in snapshot) {
                    try {
                        tasksAdapter.items.add(document.toObject(Tasks::class.java))
                    } catch (e: Exception) {
                        Log.d("HUDDLESPARSING", "${e.message} ${e.localizedMessage}")
                    }
                }
                tasksAdapter.notifyDataSetChanged()
            }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Without removal, the listeners would keep delivering snapshots to adapters of a
        // destroyed screen.
        registrations.forEach { it.remove() }
    }
}
