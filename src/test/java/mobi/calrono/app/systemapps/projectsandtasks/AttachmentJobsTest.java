/*
 * Drives one attachment through three components in a fixed order. The task screen starts the
 * picker for a result. The picker receives a document as a chooser reply and returns its
 * selection. Delivering that result to the task screen starts the upload service. Each hop is done
 * with Robolectric shadows, which feed one component's recorded Intent or result into the next, so
 * the steps cannot be reordered. The test passes once world lists an attachment for task t1 whose
 * name, creator and stored bytes match the picked document, and once the task's actions include
 * "added".
 */
package mobi.calrono.app.systemapps.projectsandtasks;

import static mobi.calrono.app.systemapps.projectsandtasks.ProjectsWorld.idle;
import static mobi.calrono.app.systemapps.projectsandtasks.ProjectsWorld.shows;
import static mobi.calrono.app.systemapps.projectsandtasks.ProjectsWorld.tap;
import static mobi.calrono.app.systemapps.projectsandtasks.ProjectsWorld.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.systemapps.projectsandtasks.attachments.PNTFileUploadActivity;
import mobi.calrono.app.systemapps.projectsandtasks.attachments.PNTFileUploadService;
import mobi.calrono.app.systemapps.projectsandtasks.tasks.TaskDetailActivity;

/** Attaching files to a task: picked on the attachments screen, uploaded by the upload service. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentJobsTest {

    /**
     * Created anew in signIn before each test, then given a project and a task, and later queried
     * for what the upload stored.
     */
    private ProjectsWorld world;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        world = new ProjectsWorld();
        world.project("p1", "Garden", "opened", "u1");
        world.task("t1", "Plant roses", "p1", "u2");
        // Paired with ProjectsWorld.forgetPicasso, which runs after every test.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
    }

    @After
    public void forgetPicasso() throws Exception {
        ProjectsWorld.forgetPicasso();
    }

    @Test
    public void aPickedDocumentIsUploadedAndAttachedToTheTask() throws Exception {
        TaskDetailActivity task = TaskJobsTest.openTask("t1");
        // The task screen is opened and scrolled with TaskJobsTest's helpers so that the
        // add-attachments button can be tapped.
        TaskJobsTest.scrollTo(task, 7);
        tap(task.findViewById(R.id.addAttachments));
        // The tap must start the picker for a result. The recorded Intent is reused twice: to
        // build the picker, and as the request when the result is delivered back.
        ShadowActivity.IntentForResult toPicker = shadowOf(task).getNextStartedActivityForResult();
        assertEquals(PNTFileUploadActivity.class.getName(), toPicker.intent.getComponent().getClassName());

        // Built from the exact Intent the task screen sent, so whatever extras it carries reach
        // the picker.
        PNTFileUploadActivity picker = Robolectric.buildActivity(PNTFileUploadActivity.class, toPicker.intent).setup().get();
        tap(picker.findViewById(R.id.openDocsInEmpty));
        ShadowActivity.IntentForResult toDocuments = shadowOf(picker).getNextStartedActivityForResult();
        // Answers the document request with RESULT_OK and a single Uri in the data field, as a
        // chooser does for one file.
        shadowOf(picker).receiveResult(toDocuments.intent, Activity.RESULT_OK, new Intent().setData(world.document("plan.pdf", "the plan")));
        idle();
        assertTrue(shows(picker, "plan.pdf"));
        // Done must set RESULT_OK. Its result Intent is what the task screen receives next.
        shadowOf(picker).clickMenuItem(R.id.done);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        // Handing the picker's result to the task screen is the step that starts the upload
        // service. getNextStartedService reads that start from the application's shadow.
        shadowOf(task).receiveResult(toPicker.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        Intent upload = shadowOf(app).getNextStartedService();
        assertEquals(PNTFileUploadService.class.getName(), upload.getComponent().getClassName());
        // Robolectric does not run the started service, so create and startCommand are called by
        // hand with flags 0 and start id 1. The upload then finishes asynchronously, which is why
        // waitFor follows.
        Robolectric.buildService(PNTFileUploadService.class, upload).create().startCommand(0, 1);
        waitFor(() -> !world.documents("attachments/", "task.id", "t1").isEmpty());

        Map<String, Object> attachment = world.documents("attachments/", "task.id", "t1").get(0);
        assertEquals("plan.pdf", attachment.get("name"));
        assertEquals("Ann Lee", ((Map<?, ?>) attachment.get("creator")).get("name"));
        // fileUrl is a URI string whose path is a local file here. Its bytes are read back and
        // compared with the content that was picked.
        File stored = new File(Uri.parse((String) attachment.get("fileUrl")).getPath());
        assertEquals("the plan", new String(java.nio.file.Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8));
        // The task's action log is waited on separately, because "added" can appear after the
        // attachment document does.
        waitFor(() -> world.actions("task.id", "t1").contains("added"));
    }
}
