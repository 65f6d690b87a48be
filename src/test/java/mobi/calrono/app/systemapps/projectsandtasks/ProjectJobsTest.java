/*
 * Covers the project screens over the state held by world: the landing list, the detail screen
 * with its tabs, the activities list, and the close, reopen, clone and delete actions. openProject
 * builds the detail screen for an id and waits until both the project and the user's role are set.
 * projectAction then opens that screen's actions sheet and taps a button, and confirm follows for
 * the actions that ask. Each result is checked on screen, in the stored project fields, and in the
 * project's action log, all read through world.
 */
package mobi.calrono.app.systemapps.projectsandtasks;

import static mobi.calrono.app.systemapps.projectsandtasks.ProjectsWorld.confirm;
import static mobi.calrono.app.systemapps.projectsandtasks.ProjectsWorld.find;
import static mobi.calrono.app.systemapps.projectsandtasks.ProjectsWorld.row;
import static mobi.calrono.app.systemapps.projectsandtasks.ProjectsWorld.idle;
import static mobi.calrono.app.systemapps.projectsandtasks.ProjectsWorld.map;
import static mobi.calrono.app.systemapps.projectsandtasks.ProjectsWorld.shows;
import static mobi.calrono.app.systemapps.projectsandtasks.ProjectsWorld.tap;
import static mobi.calrono.app.systemapps.projectsandtasks.ProjectsWorld.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.Timestamp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.systemapps.projectsandtasks.projects.ProjectsDetailActivity;
import mobi.calrono.app.systemapps.projectsandtasks.projects.ProjectsLandingActivity;

/** The project jobs: the list, a project with its tasks, people and activity, close, reopen, clone, delete. */
@RunWith(RobolectricTestRunner.class)
public class ProjectJobsTest {

    private ProjectsWorld world;

    @Before
    public void signIn() throws Exception {
        world = new ProjectsWorld();
    }

    @Test
    public void theListShowsTheProjectsAndTasksOfTheUser() throws Exception {
        // p1 and t1 are set up with u1, while p2 and t2 are set up with u9. Only the u1 pair is
        // expected in the list.
        world.project("p1", "Garden", "opened", "u1");
        world.project("p2", "Kitchen", "opened", "u9");
        world.task("t1", "Plant roses", "p1", "u1");
        world.task("t2", "Paint walls", "p2", "u9");

        Activity screen = world.openProjects();
        // Only the task name is waited on. The project checks after it run without waiting, so
        // they rely on everything having loaded by then.
        waitFor(() -> shows(screen, "Plant roses"));

        assertTrue(shows(screen, "Garden"));
        assertFalse(shows(screen, "Kitchen"));
        assertFalse(shows(screen, "Paint walls"));
    }

    @Test
    public void aProjectShowsItsTasksPeopleAndActivity() {
        // p1 has two members, u1 and u2. t2 belongs to p9, so it must not appear under p1.
        world.project("p1", "Garden", "opened", "u1", "u2");
        world.task("t1", "Plant roses", "p1", "u2");
        world.task("t2", "Paint walls", "p9", "u1");
        // One activity document tied to p1, with component "project" and action "created". The
        // activities list must render it as the user's name followed by "created project".
        world.doc("activities/a1", "component", "project", "action", "created", "createdDate", Timestamp.now(),
                "project", map("id", "p1", "name", "Garden"), "user", map("id", "u1", "name", "Ann Lee"));

        ProjectsDetailActivity screen = openProject("p1");
        waitFor(() -> shows(screen, "Plant roses"));
        assertFalse(shows(screen, "Paint walls"));
        // After a tap on the tab at index 2, the pager must move to page 2 and the second member's
        // name must appear.
        tap(((TabLayout) screen.findViewById(R.id.tabLayout)).getTabAt(2).view);
        assertEquals(2, ((ViewPager) screen.findViewById(R.id.viewPager)).getCurrentItem());
        waitFor(() -> shows(screen, "Bo Ray"));

        // The activities list is built straight from an Intent carrying projectId and
        // project_name, not reached through the detail screen.
        Activity activities = Robolectric.buildActivity(ProjectsActivitiesList.class,
                new Intent().putExtra("projectId", "p1").putExtra("project_name", "Garden")).setup().get();
        waitFor(() -> shows(activities, "Ann Lee created project"));
    }

    @Test
    public void anAdminClosesAndReopensTheProject() throws Exception {
        world.project("p1", "Garden", "opened", "u1");
        Activity list = world.openProjects();
        waitFor(() -> shows(list, "Garden"));
        // The project is opened as a user would open it: by tapping its row, then building the
        // detail screen from the Intent the list started.
        tap(row(find(list.getWindow().getDecorView(), "Garden")));
        ProjectsDetailActivity screen = Robolectric.buildActivity(ProjectsDetailActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        // Both fields are read directly from the screen, and a userRole of -1 is treated as a role
        // that has not loaded yet.
        waitFor(() -> screen.project != null && screen.userRole != -1);

        projectAction(screen, R.id.close_project);
        confirm();
        // The stored status changes first and the screen's Closed label follows later, so each
        // gets its own wait.
        waitFor(() -> "closed".equals(world.field("projects/p1", "status")));
        waitFor(() -> shows(screen, "Closed"));
        assertEquals(true, world.field("projects/p1", "readOnly"));

        projectAction(screen, R.id.reopen_project);
        confirm();
        waitFor(() -> "opened".equals(world.field("projects/p1", "status")));
        assertEquals(false, world.field("projects/p1", "readOnly"));
        // Exactly two actions in this order, so close and reopen were each logged once.
        assertEquals(Arrays.asList("closed", "opened"), world.actions("project.id", "p1"));
    }

    @Test
    public void anAdminClonesTheProjectWithItsTasksAndSeesTheCopyInTheList() {
        // The id is random, and the task id is derived from it as "t-" plus that id.
        String id = "p-" + UUID.randomUUID();
        world.project(id, "Garden", "opened", "u1", "u2");
        world.task("t-" + id, "Plant roses", id, "u2");
        ProjectsDetailActivity screen = openProject(id);

        projectAction(screen, R.id.clone_project);
        Dialog sheet = ShadowDialog.getLatestDialog();
        EditText name = sheet.findViewById(R.id.projectName);
        // The clone sheet proposes "Copy of " plus the source name. It is replaced here so the
        // copy can be told apart in the list.
        assertEquals("Copy of Garden", name.getText().toString());
        name.setText("Garden two");
        // Copying the tasks is switched on; the final check on the clone's task relies on it.
        tap(sheet.findViewById(R.id.COPY_TASKS));
        tap(sheet.findViewById(R.id.submitButton));

        Activity list = Robolectric.buildActivity(ProjectsLandingActivity.class).setup().get();
        waitFor(() -> shows(list, "Garden two"));
        // The test does not know the clone's id, so it reads it from the project map of the first
        // task whose project name is "Garden two".
        Map<?, ?> copied = (Map<?, ?>) world.documents("tasks/", "project.name", "Garden two").get(0).get("project");
        ProjectsDetailActivity clone = openProject((String) copied.get("id"));
        waitFor(() -> shows(clone, "Plant roses"));
    }

    @Test
    public void anAdminDeletesTheProject() {
        world.project("p1", "Garden", "opened", "u1");
        ProjectsDetailActivity screen = openProject("p1");

        projectAction(screen, R.id.delete_project);
        confirm();
        waitFor(() -> Boolean.TRUE.equals(world.field("projects/p1", "deleted")));

        // Deletion must finish the detail screen, set the stored deleted flag and log exactly one
        // "deleted" action.
        assertTrue(screen.isFinishing());
        assertEquals(Arrays.asList("deleted"), world.actions("project.id", "p1"));
        // A freshly built landing list must not show the deleted project.
        Activity list = Robolectric.buildActivity(ProjectsLandingActivity.class).setup().get();
        idle();
        assertFalse(shows(list, "Garden"));
    }

    /**
     * Passes the id as the pid extra and returns only once the project and userRole are loaded, so
     * callers can act on the screen right away.
     */
    static ProjectsDetailActivity openProject(String id) {
        ProjectsDetailActivity screen = Robolectric.buildActivity(ProjectsDetailActivity.class,
                new Intent().putExtra("pid", id)).setup().get();
        waitFor(() -> screen.project != null && screen.userRole != -1);
        return screen;
    }

    /** Opens the project's actions sheet and taps one of its buttons, which must be offered. */
    static void projectAction(ProjectsDetailActivity screen, int button) {
        tap(screen.findViewById(R.id.popupActions));
        // Idling after each tap lets the sheet appear before it is searched, and lets the chosen
        // action run before the method returns.
        idle();
        // The button is looked up in the newest dialog, which has to be the sheet just opened.
        tap(ShadowDialog.getLatestDialog().findViewById(button));
        idle();
    }
}
