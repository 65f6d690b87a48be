/*
 * Runs the video download service under Robolectric against the local backend and checks two
 * outcomes. If a video is already at its saved path, no request is made and its bytes stay as they
 * were. If the server cannot serve a name, the download leaves no file at either of the two paths
 * that CalronoFiles gives for it.
 */
package mobi.calrono.appsv2.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.backend.Backend;
import mobi.calrono.backend.ToolsRoutes;

/** The download service's branches: a video already saved is not fetched again; a failed download leaves no file. */
@RunWith(RobolectricTestRunner.class)
public class FileRulesTest {

    private Backend backend;
    private Context context;

    @Before
    public void start() throws Exception {
        // Backend.start keeps one server across tests but empties its log and data each time. Each
        // test's log therefore holds only its own requests.
        backend = Backend.start(ToolsRoutes::register);
        context = RuntimeEnvironment.getApplication();
    }

    private void download(String name) {
        Intent intent = new Intent(context, FileDownloaderService.class)
                .putExtra("url", ApiConfig.BASE_URL + "files/" + name).putExtra("extension", "mp4")
                .putExtra("fileType", CalronoFiles.FileType.VIDEO);
        FileDownloaderService service = Robolectric.buildService(FileDownloaderService.class).create().get();
        // Calls onHandleWork directly on the test thread instead of enqueuing the intent.
        service.onHandleWork(intent);
        // Runs whatever the service posted to the main looper, so its effects are done before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aVideoAlreadySavedIsNotFetchedAgain() throws Exception {
        File saved = new File(new CalronoFiles().getVideoPath(context, "kept.mp4"));
        Files.write(saved.toPath(), "saved before".getBytes());
        download("kept.mp4");
        // The backend logs every request, even one with no route, so an empty log means the
        // service never called the server.
        assertTrue(backend.log.isEmpty());
        assertEquals("saved before", new String(Files.readAllBytes(saved.toPath())));
    }

    @Test
    public void aDownloadTheServerCannotServeLeavesNoFile() throws Exception {
        download("missing.mp4");
        // Exactly one request was made, whatever the server answered.
        assertEquals(1, backend.log.size());
        assertFalse(new File(new CalronoFiles().getVideoPath(context, "missing.mp4")).exists());
        assertFalse(new File(new CalronoFiles().getFilePath(context, CalronoFiles.FileType.VIDEO, "missing.mp4", true)).exists());
    }
}
