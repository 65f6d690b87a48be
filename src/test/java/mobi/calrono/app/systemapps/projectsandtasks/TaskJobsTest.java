/*
 * Robolectric tests for the task jobs: creating a task from a project's detail screen, and, on
 * TaskDetailActivity, viewing, changing status, setting the due date, tagging and adding checklist
 * subtasks. Every test starts from project p1, seeded in signIn. Each then seeds a task through
 * ProjectsWorld, opens the detail screen with openTask, and drives it by tapping views found by
 * text or id. Assertions read back stored documents and the action log from the fixture, and wait
 * for the screen to redraw. openTask and scrollTo are package-visible so TaskRulesTest can reuse
 * them.
 */
package mobi.calrono.app.systemapps.projectsandtasks;

import static mobi.calrono.app.systemapps.projectsandtasks.ProjectsWorld.find;
import static mobi.calrono.app.systemapps.projectsandtasks.ProjectsWorld.row;
import static mobi.calrono.app.systemapps.projectsandtasks.ProjectsWorld.idle;
import static mobi.calrono.app.systemapps.projectsandtasks.ProjectsWorld.map;
import static mobi.calrono.app.systemapps.projectsandtasks.ProjectsWorld.shows;
import static mobi.calrono.app.systemapps.projectsandtasks.ProjectsWorld.tap;
import static mobi.calrono.app.systemapps.projectsandtasks.ProjectsWorld.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.Timestamp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.systemapps.projectsandtasks.projects.ProjectsDetailActivity;
import mobi.calrono.app.systemapps.projectsandtasks.tasks.TaskDetailActivity;

/** The task jobs: create, detail, status, due date, tags and the checklist of subtasks. */
@RunWith(RobolectricTestRunner.class)
public class TaskJobsTest {

    private ProjectsWorld world;

    @Before
    public void signIn() throws Exception {
        world = new ProjectsWorld();
        // Every test starts with project p1, the project the tasks below are filed under.
        world.project("p1", "Garden", "opened", "u1");
    }

    @Test
    public void aTaskCreatedInAProjectJoinsItsTasks() {
        // Opens the project's detail screen; the add button is only used once it exists.
        ProjectsDetailActivity screen = ProjectJobsTest.openProject("p1");
        waitFor(() -> screen.findViewById(R.id.addTask) != null);
        tap(screen.findViewById(R.id.addTask));
        // Lets the create sheet show, so getLatestDialog returns it.
        idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.nameInput)).setText("Water the lawn");
        tap(sheet.findViewById(R.id.createButton));

        waitFor(() -> shows(screen, "Water the lawn"));
        Map<String, Object> task = world.documents("tasks/", "name", "Water the lawn").get(0);
        // A task made inside the project is expected to be assigned to u1, filed under p1, and to
        // start in the created status.
        assertEquals(Arrays.asList("u1"), task.get("assignees"));
        assertEquals("p1", ((Map<?, ?>) task.get("project")).get("id"));
        assertEquals("created", ((Map<?, ?>) task.get("statusMap")).get("value"));
    }

    @Test
    public void theDetailShowsTheTaskItsUsersTagsAndChecklistAndItsProjectAndTheDescriptionIsEdited() {
        // Task t1 is assigned to u2 and given a description and one tag. Two checklist items are
        // stored under it, one closed and one open.
        world.task("t1", "Plant roses", "p1", "u2");
        world.update("tasks/t1", "taskDescription", "Red ones by the fence",
                "tagsDetails", Arrays.asList(map("id", "g1", "name", "Outdoor")));
        world.doc("tasks/t1/checkList/c1", "name", "Dig holes", "status", "closed", "deleted", false, "createdDate", Timestamp.now());
        world.doc("tasks/t1/checkList/c2", "name", "Buy roses", "status", "opened", "deleted", false, "createdDate", Timestamp.now());

        TaskDetailActivity screen = openTask("t1");
        waitFor(() -> shows(screen, "Plant roses"));
        for (String shown : new String[]{"Red ones by the fence", "Garden", "Created"}) {
            // Each label must be present in the view tree; the label itself is the assertion
            // message, so a failure names what was missing.
            assertNotNull(shown, find(screen.getWindow().getDecorView(), shown));
        }
        // Tapping the project row starts the project screen with the project id in the pid extra.
        tap(screen.findViewById(R.id.projectLayout));
        assertEquals("p1", shadowOf(screen).getNextStartedActivity().getStringExtra("pid"));
        // The description row opens an editor. The toolbar's done action saves the new text to the
        // screen and to the task document.
        tap(screen.findViewById(R.id.descriptionLayout));
        idle();
        ((EditText) screen.findViewById(R.id.editorInput)).setText("White ones by the gate");
        ((Toolbar) screen.findViewById(R.id.tool_bar)).getMenu().performIdentifierAction(R.id.action_done, 0);
        waitFor(() -> shows(screen, "White ones by the gate"));
        assertEquals("White ones by the gate", world.field("tasks/t1", "taskDescription"));
        // The detail list is a RecyclerView, so rows only bind after the list scrolls to them.
        // Position 5 brings the checklist into view, and 1/2 counts one closed item out of two.
        scrollTo(screen, 5);
        for (String shown : new String[]{"Dig holes", "Buy roses", "1/2"}) {
            assertNotNull(shown, find(screen.getWindow().getDecorView(), shown));
        }
        // Position 8 brings the assignee and the tags into view; the name shown is how the fixture
        // names user u2.
        scrollTo(screen, 8);
        waitFor(() -> shows(screen, "Cy Fox") && shows(screen, "Outdoor"));
    }

    @Test
    public void anAdminChangesTheStatus() {
        world.task("t1", "Plant roses", "p1", "u2");
        TaskDetailActivity screen = openTask("t1");

        // The status chip opens a dialog of statuses. Picking Closed is expected to store a
        // statusMap with id closed, set closed to true, and log an updated action.
        tap(screen.findViewById(R.id.statusChip));
        idle();
        tap(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Closed"));
        waitFor(() -> "closed".equals(((Map<?, ?>) world.field("tasks/t1", "statusMap")).get("id")));

        assertEquals(true, world.field("tasks/t1", "closed"));
        waitFor(() -> world.actions("task.id", "t1").contains("updated"));
        waitFor(() -> shows(screen, "Closed"));
    }

    @Test
    public void anAdminSetsTheDueDate() {
        world.task("t1", "Plant roses", "p1", "u2");
        TaskDetailActivity screen = openTask("t1");

        // The due date row reads Select while no date is set, and tapping it opens a
        // DatePickerDialog.
        tap(row(find(screen.getWindow().getDecorView(), "Select")));
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picked day is expected to be stored at hour 0 of that day and displayed as two-digit
        // day, short month and two-digit year.
        picker.updateDate(2030, Calendar.MARCH, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> world.field("tasks/t1", "endDate") != null);

        Calendar due = Calendar.getInstance();
        due.setTime(((Timestamp) world.field("tasks/t1", "endDate")).toDate());
        assertEquals(Arrays.asList(2030, Calendar.MARCH, 5, 0),
                Arrays.asList(due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DAY_OF_MONTH), due.get(Calendar.HOUR_OF_DAY)));
        waitFor(() -> shows(screen, "05 Mar 30"));
    }

    @Test
    public void anAdminTagsTheTask() {
        world.task("t1", "Plant roses", "p1", "u2");
        world.doc("tags/g1", "name", "Outdoor");
        world.doc("tags/g2", "name", "Urgent");
        TaskDetailActivity screen = openTask("t1");

        // Position 6 brings the tags row into view.
        scrollTo(screen, 6);
        tap(row(find(screen.getWindow().getDecorView(), "Add tags")));
        waitFor(() -> shows(screen, "Urgent"));
        // Only Urgent is picked, so Outdoor, though it exists as a tag, must not end up on the
        // task.
        tap(row(find(screen.getWindow().getDecorView(), "Urgent")));
        idle();
        ((Toolbar) screen.findViewById(R.id.tool_bar)).getMenu().performIdentifierAction(R.id.action_done, 0);
        waitFor(() -> world.field("tasks/t1", "tags") != null);

        // Saving writes the tag ids both as a list and as a map from each id to true.
        assertEquals(Arrays.asList("g2"), world.field("tasks/t1", "tags"));
        assertEquals(map("g2", true), world.field("tasks/t1", "tagsMap"));
        waitFor(() -> shows(screen, "Urgent") && !shows(screen, "Outdoor"));
    }

    @Test
    public void anAdminAddsASubtaskAndTicksItOff() {
        world.task("t1", "Plant roses", "p1", "u2");
        TaskDetailActivity screen = openTask("t1");

        scrollTo(screen, 5);
        tap(find(screen.getWindow().getDecorView(), "Add subtask"));
        idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.checklistEditText)).setText("Dig holes");
        // postImage is the sheet's send button. The counter shows done over total, so one new open
        // subtask reads 0/1.
        tap(sheet.findViewById(R.id.postImage));
        waitFor(() -> shows(screen, "0/1"));
        scrollTo(screen, 5);
        waitFor(() -> shows(screen, "Dig holes"));
        assertEquals("0/1", find(screen.getWindow().getDecorView(), "0/1").getText().toString());

        RecyclerView list = screen.findViewById(R.id.taskDetailList);
        // Once the checklist exists, the new subtask's row sits at adapter position 4. Ticking its
        // checkbox closes it, turns the counter to 1/1, and logs closed after added.
        CheckBox tick = list.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.check);
        tap(tick);
        waitFor(() -> shows(screen, "1/1"));
        List<Map<String, Object>> checklist = world.documents("tasks/t1/checkList/", "name", "Dig holes");
        assertEquals("closed", checklist.get(0).get("status"));
        assertEquals(Arrays.asList("added", "closed"), world.actions("task.id", "t1"));
    }

    /**
     * Builds TaskDetailActivity with the id in the tid extra. It returns only once one of the two
     * task names the tests seed is on screen, so callers can assert straight away; a task named
     * otherwise would never end the wait.
     */
    static TaskDetailActivity openTask(String id) {
        TaskDetailActivity screen = Robolectric.buildActivity(TaskDetailActivity.class,
                new Intent().putExtra("tid", id)).setup().get();
        waitFor(() -> shows(screen, "Plant roses") || shows(screen, "Water the lawn"));
        return screen;
    }

    /**
     * Scrolls so the row at that adapter position binds, then idles so the layout pass runs before
     * the caller looks up views.
     */
    static void scrollTo(TaskDetailActivity screen, int row) {
        ((RecyclerView) screen.findViewById(R.id.taskDetailList)).scrollToPosition(row);
        idle();
    }
}
