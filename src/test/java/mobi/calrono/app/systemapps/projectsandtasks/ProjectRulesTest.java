/*
 * Robolectric tests that drive the project detail screen for the signed-in user u1. Each test
 * seeds project and task documents through ProjectsWorld, opens the screen, and triggers actions
 * or dialogs. It then checks views, dialogs, toasts and stored documents. The screen reacts to
 * document changes on later looper turns, so checks that follow a change go through waitFor, which
 * idles the main looper until the condition holds or times out. A new ProjectsWorld per test gives
 * each test its own random account.
 */
package mobi.calrono.app.systemapps.projectsandtasks;

import static mobi.calrono.app.systemapps.projectsandtasks.ProjectJobsTest.openProject;
import static mobi.calrono.app.systemapps.projectsandtasks.ProjectJobsTest.projectAction;
import static mobi.calrono.app.systemapps.projectsandtasks.ProjectsWorld.confirm;
import static mobi.calrono.app.systemapps.projectsandtasks.ProjectsWorld.idle;
import static mobi.calrono.app.systemapps.projectsandtasks.ProjectsWorld.map;
import static mobi.calrono.app.systemapps.projectsandtasks.ProjectsWorld.shows;
import static mobi.calrono.app.systemapps.projectsandtasks.ProjectsWorld.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.UUID;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.systemapps.projectsandtasks.projects.ProjectsDetailActivity;

/** The rules of the project screen: who may act, the close warning, the locks, progress and clone refusals. */
@RunWith(RobolectricTestRunner.class)
public class ProjectRulesTest {

    private ProjectsWorld world;

    /**
     * Runs before any activity is built, because the screens read the signed-in account and user
     * from the preferences the world writes.
     */
    @Before
    public void signIn() throws Exception {
        world = new ProjectsWorld();
    }

    @Test
    public void someoneOutsideTheProjectIsTurnedAwayAndAPlainUserGetsNoActions() {
        // The only member of p1 is its admin u9, so the signed-in u1 is an outsider.
        world.project("p1", "Garden", "opened", "u9");
        ProjectsDetailActivity outsider = Robolectric.buildActivity(ProjectsDetailActivity.class,
                new Intent().putExtra("pid", "p1")).setup().get();
        // The refusal comes as an AlertDialog once the project loads, so the test waits for it
        // rather than checking right away.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("You are not part of this project", message());
        // The pager stays hidden, so nothing of the project shows behind the refusal.
        assertEquals(View.GONE, outsider.findViewById(R.id.viewPager).getVisibility());
        // Accepting the refusal must end the activity, which isFinishing confirms.
        confirm();
        assertTrue(outsider.isFinishing());

        // u1 is passed as an extra user, and project() gives extra users the role "user".
        world.project("p2", "Kitchen", "opened", "u9", "u1");
        ProjectsDetailActivity user = openProject("p2");
        // A plain member reads as role 2, and for that role the actions button is hidden.
        assertEquals(2, user.userRole);
        assertEquals(View.GONE, user.findViewById(R.id.popupActions).getVisibility());
    }

    @Test
    public void closingWarnsOfOpenTasksAndNoKeepsTheProjectOpen() {
        // The one task, t1, is open because task() stores closed=false.
        world.project("p1", "Garden", "opened", "u1");
        world.task("t1", "Plant roses", "p1", "u1");
        ProjectsDetailActivity screen = openProject("p1");

        projectAction(screen, R.id.close_project);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // With an open task the confirmation carries the open-task warning in front of the usual
        // question.
        assertEquals("You still have open tasks.Are you sure to close?", message());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling lets the negative click be handled; the stored status must still be "opened"
        // afterwards.
        idle();
        assertEquals("opened", world.field("projects/p1", "status"));

        // Once the only task is closed, the screen must pick up the change before the warning
        // drops its open-task sentence, so the test waits for the shorter text.
        world.update("tasks/t1", "closed", true);
        projectAction(screen, R.id.close_project);
        waitFor(() -> "Are you sure to close?".equals(message()));
    }

    @Test
    public void aClosedProjectOffersReopenAndAProjectBeingDuplicatedIsLocked() {
        world.project("p1", "Garden", "closed", "u1");
        ProjectsDetailActivity closed = openProject("p1");
        // A closed project marks the screen as locked, yet the actions stay reachable so the
        // project can be reopened.
        assertTrue(closed.locked);
        assertEquals(View.VISIBLE, closed.findViewById(R.id.close_project).getVisibility());
        // The actions button opens a sheet as the latest dialog, which offers reopen and hides
        // close.
        closed.findViewById(R.id.popupActions).performClick();
        idle();
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.close_project).getVisibility());
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.reopen_project).getVisibility());

        world.project("p2", "Kitchen", "opened", "u1");
        // The duplication flag is set before the screen opens, so the screen loads already locked.
        world.update("projects/p2", "duplicationInProgress", true);
        ProjectsDetailActivity copying = openProject("p2");
        assertTrue(copying.locked);
        // While copying, the actions are hidden and only the lock image and the replication
        // message show.
        assertEquals(View.GONE, copying.findViewById(R.id.popupActions).getVisibility());
        assertEquals(View.VISIBLE, copying.findViewById(R.id.lockedImage).getVisibility());
        assertTrue(shows(copying, copying.getString(R.string.project_replication_msg)));
    }

    @Test
    public void theHeaderShowsTheShareOfClosedTasksRoundedDown() {
        world.project("p1", "Garden", "opened", "u1");
        ProjectsDetailActivity screen = openProject("p1");
        // A new project counts 0 of 0 tasks, and the header shows 0% for that.
        assertEquals("0%", ((TextView) screen.findViewById(R.id.percentComplete)).getText().toString());

        world.update("projects/p1", "counters", map("tasksCount", 8, "closedTasksCount", 3));
        // With 3 of 8 tasks closed the share is 37.5%, which shows as 37%, so the fraction is
        // rounded down.
        waitFor(() -> "37%".equals(((TextView) screen.findViewById(R.id.percentComplete)).getText().toString()));
    }

    @Test
    public void aCloneNeedsANameAndAProjectTheServerStillHolds() {
        String id = "p-" + UUID.randomUUID();
        world.project(id, "Garden", "opened", "u1");
        ProjectsDetailActivity screen = openProject(id);

        projectAction(screen, R.id.clone_project);
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.projectName)).setText("   ");
        // A name of spaces only is refused: a toast appears, the sheet stays open, and the backend
        // log stays empty, so no request is sent.
        sheet.findViewById(R.id.submitButton).performClick();
        idle();
        assertEquals("Name can not be empty", ShadowToast.getTextOfLatestToast());
        assertTrue(sheet.isShowing());
        assertTrue(world.backend.log.isEmpty());

        // Meanwhile the project is deleted on another device.
        world.update("projects/" + id, "deleted", true);
        ((EditText) sheet.findViewById(R.id.projectName)).setText("Garden two");
        // The name is now valid but the project is marked deleted, so the clone is refused with a
        // toast and no project named "Garden two" is stored.
        sheet.findViewById(R.id.submitButton).performClick();
        waitFor(() -> "Project not found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList(), world.documents("projects/", "name", "Garden two"));
    }

    @Test
    public void aCloneWithoutUsersOrTasksKeepsOnlyTheAdminsAndNoTasks() {
        String id = "p-" + UUID.randomUUID();
        // u1 is admin and u2 a plain user, and the task is assigned to u2.
        world.project(id, "Garden", "opened", "u1", "u2");
        world.task("t-" + id, "Plant roses", id, "u2");
        ProjectsDetailActivity screen = openProject(id);

        projectAction(screen, R.id.clone_project);
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.projectName)).setText("Garden two");
        sheet.findViewById(R.id.submitButton).performClick();
        // The clone is written later, so the test waits until a project with the new name exists.
        waitFor(() -> !world.documents("projects/", "name", "Garden two").isEmpty());

        // When the sheet is submitted with only a name typed, the copy keeps just the admin u1 and
        // gets no tasks.
        assertEquals(Arrays.asList("u1"), world.documents("projects/", "name", "Garden two").get(0).get("users"));
        assertEquals(Arrays.asList(), world.documents("tasks/", "project.name", "Garden two"));
    }

    /**
     * Reads the text of the latest dialog's standard message view, or null when that dialog has no
     * such view, as with an action sheet.
     */
    private static String message() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
