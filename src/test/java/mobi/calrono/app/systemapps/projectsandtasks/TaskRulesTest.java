/*
 * Robolectric tests for the rules that TaskDetailActivity, the create task sheet and
 * CrudStatusActivity enforce. They cover access for watchers, assignees and outsiders, locking by
 * a closed project, which status and date picks write anything, a new task's due date, custom
 * statuses and subtask editing. signIn seeds project p1 and task t1 assigned to u2, and each test
 * changes those documents through ProjectsWorld before or while the screen is open. Assertions
 * read the activity's accessLevel, projectLocked and editing fields, the click listeners and menu
 * items on offer, and the fixture's documents and action log.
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
import static mobi.calrono.app.systemapps.projectsandtasks.TaskJobsTest.openTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.Timestamp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.systemapps.projectsandtasks.projects.ProjectsLandingActivity;
import mobi.calrono.app.systemapps.projectsandtasks.tasks.CreateTaskFragment;
import mobi.calrono.app.systemapps.projectsandtasks.tasks.CrudStatusActivity;
import mobi.calrono.app.systemapps.projectsandtasks.tasks.TaskDetailActivity;

/** The rules of tasks: who may edit, locks, status and date writes, new tasks and custom statuses. */
@RunWith(RobolectricTestRunner.class)
public class TaskRulesTest {

    private ProjectsWorld world;

    @Before
    public void signIn() throws Exception {
        world = new ProjectsWorld();
        world.project("p1", "Garden", "opened", "u1");
        world.task("t1", "Plant roses", "p1", "u2");
    }

    @Test
    public void aWatcherOnlyViewsATaskUnlessItIsAssignedToThem() {
        // With u1 listed only as a watcher and not assigned, the test expects access level 9, a
        // status chip without a click listener, and no delete item.
        world.update("tasks/t1", "projectMembersDetails", Arrays.asList(map("id", "u1", "name", "Ann Lee", "role", "watcher")));
        TaskDetailActivity watcher = openTask("t1");
        assertEquals(9, watcher.accessLevel);
        assertFalse(watcher.findViewById(R.id.statusChip).hasOnClickListeners());
        assertFalse(deleteOffered(watcher));

        // Assigning u1 while the screen is open is expected to raise the level to 10 and enable
        // status and delete without reopening the screen.
        world.update("tasks/t1", "assignees", Arrays.asList("u1"));
        waitFor(() -> watcher.accessLevel == 10);
        assertTrue(watcher.findViewById(R.id.statusChip).hasOnClickListeners());
        assertTrue(deleteOffered(watcher));
    }

    @Test
    public void someoneOutsideTheTaskIsTurnedAway() {
        // The members list names only u9, so the screen shows an alert, and confirming it finishes
        // the activity.
        world.update("tasks/t1", "projectMembersDetails", Arrays.asList(map("id", "u9", "name", "Di Lu", "role", "admin")));
        TaskDetailActivity outsider = Robolectric.buildActivity(TaskDetailActivity.class,
                new Intent().putExtra("tid", "t1")).setup().get();
        waitFor(() -> "You are not part of this task".equals(message()));
        confirm();
        assertTrue(outsider.isFinishing());

        // t2 has an empty project and is assigned only to u2, and opening it should bring up a
        // removal notice. The wait scans every shown dialog, because the notice need not be the
        // latest one.
        world.doc("tasks/t2", "name", "Water the lawn", "deleted", false, "assignees", Arrays.asList("u2"),
                "project", map("id", "", "name", ""), "statusMap", ProjectsWorld.status("201", "created"));
        Robolectric.buildActivity(TaskDetailActivity.class, new Intent().putExtra("tid", "t2")).setup();
        waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                && ProjectsWorld.shows(d.getWindow().getDecorView(), "You have been removed from the task")));
    }

    @Test
    public void aClosedProjectLocksItsTasks() {
        // A closed project leaves access at 10 but sets projectLocked, keeps editing off, and
        // offers neither status changes nor delete.
        world.update("projects/p1", "status", "closed");
        TaskDetailActivity screen = openTask("t1");
        waitFor(() -> screen.projectLocked);
        assertEquals(10, screen.accessLevel);
        assertFalse(screen.editing);
        assertFalse(screen.findViewById(R.id.statusChip).hasOnClickListeners());
        assertFalse(deleteOffered(screen));
    }

    @Test
    public void theCurrentStatusWritesNothingAndReopeningClearsClosed() {
        // t2 has no project. Picking the status it already has should write no version field and
        // log no action.
        world.doc("tasks/t2", "name", "Water the lawn", "deleted", false, "assignees", Arrays.asList("u1"),
                "project", map("id", "", "name", ""), "statusMap", ProjectsWorld.status("201", "created"));
        TaskDetailActivity standalone = openTask("t2");
        pickStatus(standalone, "Created");
        assertNull(world.field("tasks/t2", "version"));
        assertEquals(Arrays.asList(), world.actions("task.id", "t2"));

        // t1 starts closed. Picking Open is expected to set closed to false and the statusMap id
        // to opened.
        world.update("tasks/t1", "statusMap", ProjectsWorld.status("closed", "closed"), "closed", true);
        TaskDetailActivity screen = openTask("t1");
        pickStatus(screen, "Open");
        waitFor(() -> Boolean.FALSE.equals(world.field("tasks/t1", "closed")));
        assertEquals("opened", ((Map<?, ?>) world.field("tasks/t1", "statusMap")).get("id"));
    }

    @Test
    public void theDueDateStaysWithinTheProjectAndTheSameDayWritesNothing() {
        // day gives local midnight, so these bounds equal the project's stored dates exactly, and
        // the picker's min and max dates must match them to the millisecond.
        Calendar start = day(2030, Calendar.MARCH, 1);
        Calendar end = day(2030, Calendar.MARCH, 31);
        world.update("projects/p1", "startDate", new Timestamp(start.getTime()), "endDate", new Timestamp(end.getTime()));
        world.update("tasks/t1", "endDate", new Timestamp(day(2030, Calendar.MARCH, 5).getTime()));
        TaskDetailActivity screen = openTask("t1");

        waitFor(() -> shows(screen, "05 Mar 30"));
        row(find(screen.getWindow().getDecorView(), "05 Mar 30")).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(start.getTimeInMillis(), picker.getDatePicker().getMinDate());
        assertEquals(end.getTimeInMillis(), picker.getDatePicker().getMaxDate());
        // Confirming the picker on the day the task already has should log no action.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList(), world.actions("task.id", "t1"));
    }

    @Test
    public void aNewTaskNeedsANameAndIsDueTodayUnlessTheDateIsCleared() {
        // The create sheet is shown on the projects landing screen, with no project picked.
        ProjectsLandingActivity host = Robolectric.buildActivity(ProjectsLandingActivity.class).setup().get();
        Dialog sheet = createSheet(host);
        // An empty name is refused with a toast.
        sheet.findViewById(R.id.createButton).performClick();
        idle();
        assertEquals("Task must have a name", ShadowToast.getTextOfLatestToast());

        ((EditText) sheet.findViewById(R.id.nameInput)).setText("Call the bank");
        sheet.findViewById(R.id.createButton).performClick();
        waitFor(() -> !world.documents("tasks/", "name", "Call the bank").isEmpty());
        // A new task defaults to today at 23:59. Year, day of year, hour and minute are compared,
        // so seconds do not matter.
        Calendar due = Calendar.getInstance();
        due.setTime(((Timestamp) world.documents("tasks/", "name", "Call the bank").get(0).get("endDate")).toDate());
        Calendar today = Calendar.getInstance();
        assertEquals(Arrays.asList(today.get(Calendar.YEAR), today.get(Calendar.DAY_OF_YEAR), 23, 59),
                Arrays.asList(due.get(Calendar.YEAR), due.get(Calendar.DAY_OF_YEAR), due.get(Calendar.HOUR_OF_DAY), due.get(Calendar.MINUTE)));

        // Clearing the date before creating leaves the new task without an endDate.
        sheet.findViewById(R.id.clearDateButton).performClick();
        ((EditText) sheet.findViewById(R.id.nameInput)).setText("Pay the rent");
        sheet.findViewById(R.id.createButton).performClick();
        waitFor(() -> !world.documents("tasks/", "name", "Pay the rent").isEmpty());
        assertNull(world.documents("tasks/", "name", "Pay the rent").get(0).get("endDate"));
    }

    @Test
    public void anAdminAddsACustomStatusBeforeClosedButNoDuplicateOrBlankOne() {
        TaskDetailActivity screen = openTask("t1");
        screen.findViewById(R.id.statusChip).performClick();
        idle();
        // The status dialog's add button starts CrudStatusActivity, which is built here from the
        // Intent the detail screen started.
        ShadowDialog.getLatestDialog().findViewById(R.id.add_edit_status_button).performClick();
        Intent toStatus = shadowOf(screen).getNextStartedActivity();
        CrudStatusActivity statuses = Robolectric.buildActivity(CrudStatusActivity.class, toStatus).setup().get();
        TextInputLayout input = statuses.findViewById(R.id.inputTxt);

        // The expected outcomes: spaces only count as blank; Opened is refused because it matches
        // opened. A padded name is trimmed, lowercased and inserted before closed, after which the
        // form finishes and one added action is logged on the project.
        submit(statuses, input, "  ");
        assertEquals("Status can't be blank", String.valueOf(input.getError()));
        submit(statuses, input, "Opened");
        assertEquals("Status already exists...", String.valueOf(input.getError()));
        submit(statuses, input, " Review ");
        waitFor(statuses::isFinishing);

        List<String> values = new ArrayList<>();
        for (Object status : (List<?>) world.field("projects/p1", "taskStatuses")) values.add((String) ((Map<?, ?>) status).get("value"));
        assertEquals(Arrays.asList("created", "opened", "review", "closed"), values);
        assertEquals(Arrays.asList("added"), world.actions("project.id", "p1"));
    }

    @Test
    public void aSubtaskIsRenamedOrDeletedFromItsEditor() {
        // One open subtask, which the editor opens on when its name is tapped.
        world.doc("tasks/t1/checkList/c1", "name", "Dig holes", "status", "opened", "deleted", false, "createdDate", Timestamp.now());
        TaskDetailActivity screen = openTask("t1");

        editSubtask(screen, "Dig holes", "Dig deep holes");
        waitFor(() -> shows(screen, "Dig deep holes"));
        assertEquals("Dig deep holes", world.field("tasks/t1/checkList/c1", "name"));

        // Saving a blank name marks the subtask deleted instead of renaming it. The log holds
        // updated from the rename, then deleted.
        editSubtask(screen, "Dig deep holes", " ");
        waitFor(() -> !shows(screen, "Dig deep holes"));
        assertEquals(true, world.field("tasks/t1/checkList/c1", "deleted"));
        assertEquals(Arrays.asList("updated", "deleted"), world.actions("task.id", "t1"));
    }

    /**
     * Scrolls to the checklist, taps the subtask by its name, checks that the editor opened with
     * that name, and saves the new text with the send button. It then scrolls again so the list
     * rebinds before the caller waits on it.
     */
    private static void editSubtask(TaskDetailActivity screen, String name, String newName) {
        TaskJobsTest.scrollTo(screen, 5);
        waitFor(() -> shows(screen, name));
        tap(find(screen.getWindow().getDecorView(), name));
        idle();
        Dialog editor = ShadowDialog.getLatestDialog();
        assertEquals(name, ((EditText) editor.findViewById(R.id.checklistEditText)).getText().toString());
        ((EditText) editor.findViewById(R.id.checklistEditText)).setText(newName);
        tap(editor.findViewById(R.id.postImage));
        idle();
        TaskJobsTest.scrollTo(screen, 5);
    }

    /**
     * Types the text and triggers the form's done item, then idles so any error or finish has
     * happened before the caller asserts.
     */
    private static void submit(CrudStatusActivity screen, TextInputLayout input, String text) {
        input.getEditText().setText(text);
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.done, 0);
        idle();
    }

    /**
     * Shows a new CreateTaskFragment on the host and returns its dialog. The idle is needed
     * because DialogFragment.show commits its transaction asynchronously.
     */
    private static Dialog createSheet(ProjectsLandingActivity host) {
        CreateTaskFragment.newInstance().show(host.getSupportFragmentManager(), "create");
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Opens the status dialog from the chip and clicks the given label, idling after each step so
     * the dialog and the write can run.
     */
    private static void pickStatus(TaskDetailActivity screen, String label) {
        screen.findViewById(R.id.statusChip).performClick();
        idle();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label).performClick();
        idle();
    }

    /**
     * The test treats the visibility of the toolbar's delete item as whether deletion is offered.
     */
    private static boolean deleteOffered(TaskDetailActivity screen) {
        return ((Toolbar) screen.findViewById(R.id.tool_bar)).getMenu().findItem(R.id.delete).isVisible();
    }

    /**
     * clear zeroes every field before set, so the result is local midnight with zero milliseconds.
     * Months are zero-based, as Calendar.MARCH is.
     */
    private static Calendar day(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day);
        return calendar;
    }

    /**
     * Gives the latest dialog's message text, or null when that dialog is not an AlertDialog or
     * has no message view, so waitFor can poll it before the alert exists.
     */
    private static String message() {
        if (!(ShadowDialog.getLatestDialog() instanceof AlertDialog)) return null;
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
