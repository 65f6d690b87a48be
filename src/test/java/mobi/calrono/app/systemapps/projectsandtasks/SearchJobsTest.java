package mobi.calrono.app.systemapps.projectsandtasks;

import static mobi.calrono.app.systemapps.projectsandtasks.ProjectsWorld.find;
import static mobi.calrono.app.systemapps.projectsandtasks.ProjectsWorld.row;
import static mobi.calrono.app.systemapps.projectsandtasks.ProjectsWorld.shows;
import static mobi.calrono.app.systemapps.projectsandtasks.ProjectsWorld.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import mobi.calrono.app.systemapps.projectsandtasks.projects.ProjectsLandingActivity;
import mobi.calrono.app.systemapps.projectsandtasks.search.PeopleSearchFragment;
import mobi.calrono.app.systemapps.projectsandtasks.search.SearchViewModel;
import mobi.calrono.app.systemapps.projectsandtasks.search.TopResultFragment;

/**
 * Searching projects, tasks and people. Nothing of the first commit hosts the search fragments,
 * so they are shown in a plain activity that shares their view model, as a search screen would.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

    private ProjectsWorld world;

    @Before
    public void signIn() throws Exception {
        world = new ProjectsWorld();
        add("projects", "{\"_id\":\"p1\",\"name\":\"Garden\",\"status\":\"opened\"}");
        add("projects", "{\"_id\":\"p2\",\"name\":\"Kitchen\",\"status\":\"opened\"}");
        add("tasks", "{\"_id\":\"t1\",\"name\":\"Water the garden\"}");
        add("tasks", "{\"_id\":\"t2\",\"name\":\"Paint walls\"}");
        add("users", "{\"_id\":\"x2\",\"uid\":\"u2\",\"name\":\"Gardner Bo\",\"designations\":[\"Gardener\"]}");
        add("users", "{\"_id\":\"x3\",\"uid\":\"u3\",\"name\":\"Cy Fox\"}");
    }

    @Test
    public void topResultsShowTheMatchingProjectsTasksAndPeople() {
        AppCompatActivity screen = host(new TopResultFragment());
        search(screen, "GARD");

        waitFor(() -> shows(screen, "Garden") && shows(screen, "Water the garden") && shows(screen, "Gardner Bo"));
        assertFalse(shows(screen, "Kitchen"));
        assertFalse(shows(screen, "Paint walls"));
        assertFalse(shows(screen, "Cy Fox"));
    }

    @Test
    public void aPersonFoundOpensTheirProjectsAndTasks() {
        AppCompatActivity screen = host(PeopleSearchFragment.newInstance());
        search(screen, "fox");
        waitFor(() -> shows(screen, "Cy Fox"));
        assertFalse(shows(screen, "Gardner Bo"));

        row(find(screen.getWindow().getDecorView(), "Cy Fox")).performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(ProjectsLandingActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("u3", opened.getStringExtra("userId"));
        assertEquals(2, opened.getIntExtra("viewType", 0));
    }

    private void add(String index, String json) {
        world.backend.insert(index, JsonParser.parseString(json).getAsJsonObject());
    }

    static AppCompatActivity host(Fragment fragment) {
        AppCompatActivity screen = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        screen.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return screen;
    }

    static void search(AppCompatActivity screen, String query) {
        new ViewModelProvider(screen).get(SearchViewModel.class).setSearchQuery(query);
    }
}
