/*
 * Checks the picker's validation rules and the upload service's handling of several files. The
 * first test opens the picker with no Intent and checks three things: done refuses an empty
 * selection with a toast and keeps the screen open, an mp3 is rejected with the not-supported
 * toast and left off the list, and a text file is listed. The second test picks two documents in
 * one multi-select reply and takes the Attachments list the picker returns. It fills in the task
 * and project by hand, then starts the upload service directly with extras built here. It passes
 * once both files are stored for the task and the service's static pendingUploads is empty.
 */
package mobi.calrono.app.systemapps.projectsandtasks;

import static mobi.calrono.app.systemapps.projectsandtasks.ProjectsWorld.idle;
import static mobi.calrono.app.systemapps.projectsandtasks.ProjectsWorld.shows;
import static mobi.calrono.app.systemapps.projectsandtasks.ProjectsWorld.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.systemapps.projectsandtasks.attachments.PNTFileUploadActivity;
import mobi.calrono.app.systemapps.projectsandtasks.attachments.PNTFileUploadService;
import mobi.calrono.app.systemapps.projectsandtasks.models.Attachments;

/** The rules of attaching: only supported files, at least one, and several uploaded one after another. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentRulesTest {

    private ProjectsWorld world;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        // Only the world is created here; each test adds the project and task it needs.
        world = new ProjectsWorld();
    }

    @Test
    public void onlySupportedFilesAreListedAndDoneNeedsOne() throws Exception {
        PNTFileUploadActivity picker = Robolectric.buildActivity(PNTFileUploadActivity.class).setup().get();
        shadowOf(picker).clickMenuItem(R.id.done);
        // With nothing picked, done must show exactly this text and leave the picker running.
        assertEquals("Please select atleast 1 item", ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());

        // The same string serves as file name and content. This pick and the next differ only by
        // extension, mp3 against txt.
        pick(picker, world.document("song.mp3", "song.mp3"));
        assertEquals(picker.getString(R.string.fileNotSupported), ShadowToast.getTextOfLatestToast());
        assertFalse(shows(picker, "song.mp3"));
        pick(picker, world.document("notes.txt", "notes.txt"));
        assertTrue(shows(picker, "notes.txt"));
    }

    @Test
    public void severalFilesAreUploadedOneAfterAnother() throws Exception {
        world.project("p1", "Garden", "opened", "u1");
        world.task("t1", "Plant roses", "p1", "u1");
        PNTFileUploadActivity picker = Robolectric.buildActivity(PNTFileUploadActivity.class).setup().get();
        picker.findViewById(R.id.openDocsInEmpty).performClick();
        ShadowActivity.IntentForResult toDocuments = shadowOf(picker).getNextStartedActivityForResult();
        // Both files arrive in one reply as ClipData, the multi-select form, instead of a single
        // data Uri.
        ClipData both = ClipData.newRawUri("files", world.document("plan.pdf", "plan.pdf"));
        both.addItem(new ClipData.Item(world.document("list.txt", "list.txt")));
        Intent picked = new Intent();
        picked.setClipData(both);
        shadowOf(picker).receiveResult(toDocuments.intent, Activity.RESULT_OK, picked);
        shadowOf(picker).clickMenuItem(R.id.done);
        // Each returned attachment gets task t1 and project p1 set on it, because the service is
        // started here directly and not through a task screen.
        ArrayList<Attachments> attachments = shadowOf(picker).getResultIntent().getParcelableArrayListExtra("attachments");
        for (Attachments attachment : attachments) {
            attachment.setTask(new Attachments.Task("t1", "Plant roses"));
            attachment.setProject(new Attachments.Project("p1", "Garden"));
        }

        // The service Intent is built entirely here: isTask, tid, pid, accountId from
        // world.account, and userId.
        Robolectric.buildService(PNTFileUploadService.class, new Intent(app, PNTFileUploadService.class)
                .putParcelableArrayListExtra("attachments", attachments).putExtra("isTask", true).putExtra("tid", "t1")
                .putExtra("pid", "p1").putExtra("accountId", world.account).putExtra("userId", "u1")).create().startCommand(0, 1);
        // Waits for exactly two attachment documents on t1, one for each picked file.
        waitFor(() -> world.documents("attachments/", "task.id", "t1").size() == 2);

        List<Object> names = new ArrayList<>();
        for (Map<String, Object> attachment : world.documents("attachments/", "task.id", "t1")) names.add(attachment.get("name"));
        assertTrue(names.contains("plan.pdf") && names.contains("list.txt"));
        // pendingUploads is static on the service class, so it outlives the service instance. It
        // must be empty once both uploads are stored.
        assertTrue(PNTFileUploadService.pendingUploads.isEmpty());
    }

    /**
     * Picks one document through the openDocs button. The request that button starts is answered
     * with RESULT_OK and the Uri, and then idle() runs before the caller asserts.
     */
    private static void pick(PNTFileUploadActivity picker, Uri document) {
        picker.findViewById(R.id.openDocs).performClick();
        ShadowActivity.IntentForResult toDocuments = shadowOf(picker).getNextStartedActivityForResult();
        shadowOf(picker).receiveResult(toDocuments.intent, Activity.RESULT_OK, new Intent().setData(document));
        idle();
    }
}
