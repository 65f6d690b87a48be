/*
 * Robolectric tests that drive the tag picker, the tag filter screen and the share screen, and
 * check both what they show and the documents they write. Each test seeds documents through a
 * fresh ProjectsWorld, opens an activity from an Intent, taps views found by their text, and waits
 * for asynchronous loads before asserting. Robolectric records started activities instead of
 * launching them, so the test reads the picker's started Intent and builds the filter activity
 * from it. After each test the Picasso state is reset.
 */
package mobi.calrono.app.systemapps.projectsandtasks;

import static mobi.calrono.app.systemapps.projectsandtasks.ProjectsWorld.action;
import static mobi.calrono.app.systemapps.projectsandtasks.ProjectsWorld.find;
import static mobi.calrono.app.systemapps.projectsandtasks.ProjectsWorld.row;
import static mobi.calrono.app.systemapps.projectsandtasks.ProjectsWorld.idle;
import static mobi.calrono.app.systemapps.projectsandtasks.ProjectsWorld.shows;
import static mobi.calrono.app.systemapps.projectsandtasks.ProjectsWorld.tap;
import static mobi.calrono.app.systemapps.projectsandtasks.ProjectsWorld.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.Timestamp;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.systemapps.projectsandtasks.tagfilter.HuddlesTagFilterActivity;
import mobi.calrono.app.systemapps.projectsandtasks.tagfilter.TagSelectActivity;

/** Picking tags, filtering tasks by them, and sharing an image into a new task. */
@RunWith(RobolectricTestRunner.class)
public class TagJobsTest {

    /**
     * Replaced before every test by signIn; tests seed documents and read results back through it.
     */
    private ProjectsWorld world;
    /**
     * The Robolectric test application, used for its cache directory and as the Context of the
     * share Intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        world = new ProjectsWorld();
    }

    @Test
    public void pickedTagsFilterTheTasksAndATappedTagNarrowsThem() throws Exception {
        // Two tags and three tasks. The tasks carry Outdoor alone, Outdoor with Urgent, and Urgent
        // alone. Picking Outdoor should therefore match two tasks, and tapping Urgent should
        // narrow the list to one.
        world.doc("tags/g1", "name", "Outdoor");
        world.doc("tags/g2", "name", "Urgent");
        world.backend.insert("tasks", task("t1", "Plant roses", "[{\"id\":\"g1\",\"name\":\"Outdoor\"}]"));
        world.backend.insert("tasks", task("t2", "Fix the fence", "[{\"id\":\"g1\",\"name\":\"Outdoor\"},{\"id\":\"g2\",\"name\":\"Urgent\"}]"));
        world.backend.insert("tasks", task("t3", "Call the bank", "[{\"id\":\"g2\",\"name\":\"Urgent\"}]"));

        // The projects screen's filter menu item leads to the tag picker, which the test receives
        // as a running Activity.
        Activity picker = action(world.openProjects(), R.id.menu_item_filter, TagSelectActivity.class);
        // Tag names load asynchronously, so the test waits for one before it checks the picker's
        // title.
        waitFor(() -> shows(picker, "Outdoor"));
        assertTrue(shows(picker, "Select tags"));
        tap(row(find(picker.getWindow().getDecorView(), "Outdoor")));
        // Lets the selection settle before the done action reads it.
        idle();
        ((Toolbar) picker.findViewById(R.id.tool_bar)).getMenu().performIdentifierAction(R.id.done, 0);
        // Robolectric only records this Intent, so the filter activity is built from it by hand
        // and receives whatever the picker put into it.
        Intent toFilter = shadowOf(picker).getNextStartedActivity();
        assertEquals(HuddlesTagFilterActivity.class.getName(), toFilter.getComponent().getClassName());

        Activity filter = Robolectric.buildActivity(HuddlesTagFilterActivity.class, toFilter).setup().get();
        waitFor(() -> shows(filter, "Plant roses"));
        RecyclerView tasks = filter.findViewById(R.id.projectTasksList);
        // Only the two Outdoor tasks match. The adapter count is checked because the second row
        // may not be laid out yet.
        assertEquals(2, tasks.getAdapter().getItemCount());
        // Scrolling to position 1 binds the second row, so its task name can then be found by
        // text.
        tasks.scrollToPosition(1);
        waitFor(() -> shows(filter, "Fix the fence"));
        // The Urgent-only task never matched Outdoor, so it must be absent from the filtered list.
        assertFalse(shows(filter, "Call the bank"));

        // After Urgent is tapped, the test expects the Outdoor-only task to leave, the task
        // carrying both tags to stay, and the Urgent-only task to stay absent.
        tap(find(filter.getWindow().getDecorView(), "Urgent"));
        waitFor(() -> !shows(filter, "Plant roses"));
        assertTrue(shows(filter, "Fix the fence"));
        assertFalse(shows(filter, "Call the bank"));
    }

    @Test
    public void aSharedImageBecomesATaskOfTheChosenProjectWithTheImageAttached() throws Exception {
        world.project("p1", "Garden", "opened", "u1");
        // Registers Picasso's content provider, which Picasso uses to obtain its Context, before
        // the share screen loads the image.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        // A tiny file in the cache directory is shared; its file name is later used to look up the
        // attachment document.
        File image = new File(app.getCacheDir(), "roses.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(new byte[]{1, 2, 3});
        }

        // Started with a send Intent of JPEG type and the file Uri as EXTRA_STREAM, the way
        // another app shares an image.
        Activity share = Robolectric.buildActivity(HuddlesShareActivity.class, new Intent(Intent.ACTION_SEND)
                .setClass(app, HuddlesShareActivity.class).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image))).setup().get();
        tap(share.findViewById(R.id.projectSelectSec));
        // The project list shows in a dialog that fills asynchronously, so the wait checks that a
        // dialog exists and that it lists the project.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Garden"));
        Dialog projects = ShadowDialog.getLatestDialog();
        tap(row(find(projects.getWindow().getDecorView(), "Garden")));
        waitFor(() -> shows(share, "Garden"));
        ((EditText) share.findViewById(R.id.taskName)).setText("Plant these");
        tap(share.findViewById(R.id.createButton));
        // The task appears asynchronously. The attachment gets its own wait below, because the
        // task existing does not mean the attachment is stored yet.
        waitFor(() -> !world.documents("tasks/", "name", "Plant these").isEmpty());

        Map<String, Object> task = world.documents("tasks/", "name", "Plant these").get(0);
        assertEquals("p1", ((Map<?, ?>) task.get("project")).get("id"));
        // Creating the task also finishes the share screen.
        assertTrue(share.isFinishing());
        waitFor(() -> !world.documents("attachments/", "name", "roses.jpg").isEmpty());
        Map<String, Object> attachment = world.documents("attachments/", "name", "roses.jpg").get(0);
        // The attachment records as its creator the user the fixture signs in.
        assertEquals("Ann Lee", ((Map<?, ?>) attachment.get("creator")).get("name"));
    }

    @Test
    public void sharingToATaskWithAProjectPickedThenClearedKeepsTheTaskDueTodayNotIn1970() throws Exception {
        world.project("p1", "Garden", "opened", "u1");
        Activity share = Robolectric.buildActivity(HuddlesShareActivity.class, new Intent(Intent.ACTION_SEND)
                .setClass(app, HuddlesShareActivity.class).setType("text/plain")).setup().get();
        tap(share.findViewById(R.id.projectSelectSec));
        waitFor(() -> ShadowDialog.getLatestDialog() != null && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Garden"));
        tap(row(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Garden")));
        waitFor(() -> shows(share, "Garden"));
        // noProject clears the project picked a moment before, and the label goes back to its
        // prompt.
        tap(share.findViewById(R.id.noProject));
        assertTrue(shows(share, "Select Project"));
        ((EditText) share.findViewById(R.id.taskName)).setText("Water the lawn");
        tap(share.findViewById(R.id.createButton));
        waitFor(() -> !world.documents("tasks/", "name", "Water the lawn").isEmpty());

        // Only year and day of year are compared, so any time of day the app stores passes. A due
        // date left at epoch zero would fail on the year.
        Calendar due = Calendar.getInstance();
        due.setTime(((Timestamp) world.documents("tasks/", "name", "Water the lawn").get(0).get("endDate")).toDate());
        Calendar today = Calendar.getInstance();
        assertEquals(Arrays.asList(today.get(Calendar.YEAR), today.get(Calendar.DAY_OF_YEAR)),
                Arrays.asList(due.get(Calendar.YEAR), due.get(Calendar.DAY_OF_YEAR)));
    }

    @After
    public void forgetPicasso() throws Exception {
        // Picasso keeps a process-wide singleton, so it is reset after every test.
        ProjectsWorld.forgetPicasso();
    }

    /**
     * Builds a task document as a JSON string. tags is a JSON array of id and name objects: it is
     * stored whole as tagsDetails and reduced to ids for tags by the regex. For example, an array
     * holding g1 with Outdoor becomes an array holding just "g1". The reduction applies only to
     * ids of g plus one digit and names of word characters. id and name are spliced in unescaped,
     * so they must hold no quotes. Every task gets the same created status.
     */
    private static com.google.gson.JsonObject task(String id, String name, String tags) {
        return JsonParser.parseString("{\"_id\":\"" + id + "\",\"name\":\"" + name + "\",\"tagsDetails\":" + tags
                + ",\"tags\":" + tags.replaceAll("\\{\"id\":(\"g\\d\"),\"name\":\"\\w+\"\\}", "$1")
                + ",\"statusMap\":{\"id\":\"201\",\"value\":\"created\",\"type\":\"default\",\"primaryStatus\":\"created\"}}")
                .getAsJsonObject();
    }
}
