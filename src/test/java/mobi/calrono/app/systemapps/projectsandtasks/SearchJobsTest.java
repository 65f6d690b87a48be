/*
 * Tests the search screen reached from the projects landing screen's toolbar, against backend
 * indexes seeded before each test with two projects, two tasks and two users. search() opens the
 * screen through the toolbar action, which checks the class that was started, then types the
 * query. Each test then waits for results to show before checking what is absent, since results
 * arrive later. Tapping a person opens the landing screen for that person.
 */
package mobi.calrono.app.systemapps.projectsandtasks;

import static mobi.calrono.app.systemapps.projectsandtasks.ProjectsWorld.action;
import static mobi.calrono.app.systemapps.projectsandtasks.ProjectsWorld.find;
import static mobi.calrono.app.systemapps.projectsandtasks.ProjectsWorld.idle;
import static mobi.calrono.app.systemapps.projectsandtasks.ProjectsWorld.row;
import static mobi.calrono.app.systemapps.projectsandtasks.ProjectsWorld.shows;
import static mobi.calrono.app.systemapps.projectsandtasks.ProjectsWorld.tap;
import static mobi.calrono.app.systemapps.projectsandtasks.ProjectsWorld.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.systemapps.projectsandtasks.projects.ProjectsLandingActivity;
import mobi.calrono.app.systemapps.projectsandtasks.search.ProjectsSearchActivity;

/** Searching projects, tasks and people from the projects screen's search action. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

    private ProjectsWorld world;

    @Before
    public void signIn() throws Exception {
        // The world must exist first, because add writes into its backend.
        world = new ProjectsWorld();
        add("projects", "{\"_id\":\"p1\",\"name\":\"Garden\",\"status\":\"opened\"}");
        add("projects", "{\"_id\":\"p2\",\"name\":\"Kitchen\",\"status\":\"opened\"}");
        add("tasks", "{\"_id\":\"t1\",\"name\":\"Water the garden\"}");
        add("tasks", "{\"_id\":\"t2\",\"name\":\"Paint walls\"}");
        // The user is stored under index id x2 but carries uid u2, and the screens route by the
        // uid.
        add("users", "{\"_id\":\"x2\",\"uid\":\"u2\",\"name\":\"Gardner Bo\",\"designations\":[\"Gardener\"]}");
        add("users", "{\"_id\":\"x3\",\"uid\":\"u3\",\"name\":\"Cy Fox\"}");
    }

    @Test
    public void topResultsShowTheMatchingProjectsTasksAndPeople() throws Exception {
        // The query is upper case while the data is mixed case, so matching ignores case; "Gardner
        // Bo" matches through the name.
        AppCompatActivity screen = search(world.openProjects(), "GARD");

        waitFor(() -> shows(screen, "Garden") && shows(screen, "Water the garden") && shows(screen, "Gardner Bo"));
        // Non-matches are checked only after the matches show, so an empty result cannot pass by
        // mistake.
        assertFalse(shows(screen, "Kitchen"));
        assertFalse(shows(screen, "Paint walls"));
        assertFalse(shows(screen, "Cy Fox"));
    }

    @Test
    public void allPeopleFoundAreListedAndOneOpensTheirProjectsAndTasks() throws Exception {
        // With Ed and Di added, three users match "fox", but the top results list Cy and Di and
        // not Ed, so that section shows fewer people than match.
        add("users", "{\"_id\":\"x4\",\"uid\":\"u4\",\"name\":\"Di Fox\"}");
        add("users", "{\"_id\":\"x5\",\"uid\":\"u5\",\"name\":\"Ed Fox\"}");
        AppCompatActivity screen = search(world.openProjects(), "fox");
        waitFor(() -> shows(screen, "Cy Fox") && shows(screen, "Di Fox"));
        assertFalse(shows(screen, "Ed Fox"));
        assertFalse(shows(screen, "Gardner Bo"));

        tap(screen.findViewById(R.id.peopleViewAll));
        waitFor(() -> shows(screen, "Ed Fox"));
        // row() climbs from the name's text view to its list row; tapping the row opens the
        // landing screen for uid u5, not x5, with viewType 2.
        tap(row(find(screen.getWindow().getDecorView(), "Ed Fox")));
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(ProjectsLandingActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("u5", opened.getStringExtra("userId"));
        assertEquals(2, opened.getIntExtra("viewType", 0));
    }

    private void add(String index, String json) {
        world.backend.insert(index, JsonParser.parseString(json).getAsJsonObject());
    }

    /** The search the projects screen opens, with the query typed. */
    static AppCompatActivity search(Activity projects, String query) {
        // action() fails unless the search item starts ProjectsSearchActivity.
        AppCompatActivity screen = action(projects, R.id.menu_item_search, ProjectsSearchActivity.class);
        idle();
        // Before any query is typed, the screen shows no empty-result text.
        assertFalse(shows(screen, "No results"));
        ((EditText) screen.findViewById(R.id.searchInput)).setText(query);
        // Returns without waiting, so callers wait for the results themselves.
        return screen;
    }
}
