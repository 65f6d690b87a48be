/*
 * Sets up the projects search screen: a toolbar whose back arrow acts as the back button, a text
 * watcher that sends each trimmed query to an activity-scoped SearchViewModel, and one fragment
 * container. The container starts with TopResultFragment, and the pageIndex LiveData puts
 * PeopleSearchFragment on the back stack when it reaches 3, so back returns to the top results.
 */
package mobi.calrono.app.systemapps.projectsandtasks.search

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import mobi.calrono.app.BaseActivity
import mobi.calrono.app.fair_exports.R

/**
 * The projects search: the typed query goes to the shared SearchViewModel, the top results show
 * first, and the people "view all" (pageIndex 3) shows every person found.
 */
class ProjectsSearchActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_projects_search)
        val toolbar = findViewById<Toolbar>(R.id.tool_bar)
        toolbar.setTitle(R.string.projects_and_tasks)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        val viewModel = ViewModelProviders.of(this)[SearchViewModel::class.java]
        findViewById<EditText>(R.id.searchInput).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Runs after every edit, so each keystroke sends a query; trimming makes "  plan "
                // and "plan" the same query.
                viewModel.setSearchQuery(s.toString().trim())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        viewModel.pageIndex.observe(this) {
            // The type check keeps a second people page from being stacked when 3 is delivered
            // again, as LiveData does to an observer attached after recreation.
            if (it == 3 && supportFragmentManager.findFragmentById(R.id.container) !is PeopleSearchFragment) {
                supportFragmentManager.beginTransaction()
                    .replace(R.id.container, PeopleSearchFragment.newInstance())
                    .addToBackStack(null)
                    .commit()
            }
        }
        // On recreation the fragment manager restores the container's fragment itself, so adding
        // only on a fresh start avoids a duplicate top results page.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.container, TopResultFragment.newInstance())
                .commit()
        }
    }
}
