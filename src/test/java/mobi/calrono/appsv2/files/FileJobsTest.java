/*
 * Downloads a file through FileDownloaderService and checks both the saved file and the progress
 * that reaches the caller's ProgressReceiver. An in-process Backend with the tools routes serves a
 * "files" row by name. The test calls onHandleWork directly with the intent a caller would send,
 * then idles the main looper so results posted to the receiver's Handler are delivered. Each
 * callback is recorded as its result code plus either the download_progress value or "done".
 */
package mobi.calrono.appsv2.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.backend.Backend;
import mobi.calrono.backend.ToolsRoutes;

/** Downloading a file through the download service, with its progress handed to the caller's receiver. */
@RunWith(RobolectricTestRunner.class)
public class FileJobsTest {

    private Backend backend;

    @Before
    public void start() throws Exception {
        backend = Backend.start(ToolsRoutes::register);
    }

    @Test
    public void downloadAVideoWithItsProgressIntoTheVideosFolder() throws Exception {
        JsonObject file = new JsonObject();
        file.addProperty("name", "clip9.mp4");
        file.addProperty("content", "frames of a short clip");
        backend.insert("files", file);
        List<String> results = new ArrayList<>();
        // The receiver's Handler is on the main looper, so its callbacks only run once that looper
        // is idled below.
        ProgressReceiver receiver = new ProgressReceiver(new Handler(Looper.getMainLooper()), (code, data) ->
                results.add(code + " " + (data.containsKey("download_progress") ? data.getInt("download_progress") : "done")));

        Context context = RuntimeEnvironment.getApplication();
        // The URL names the stored file by its name under ApiConfig.BASE_URL; fileType VIDEO
        // selects where the download is saved.
        Intent intent = new Intent(context, FileDownloaderService.class)
                .putExtra("url", ApiConfig.BASE_URL + "files/clip9.mp4").putExtra("extension", "mp4")
                .putExtra("fileType", CalronoFiles.FileType.VIDEO).putExtra("receiver", receiver);
        // The service is created through Robolectric, but its work is run by calling onHandleWork
        // on this thread rather than by enqueueing it.
        FileDownloaderService service = Robolectric.buildService(FileDownloaderService.class).create().get();
        service.onHandleWork(intent);
        shadowOf(Looper.getMainLooper()).idle();

        // The expected location comes from CalronoFiles.getVideoPath, the same path logic used to
        // place videos.
        File video = new File(new CalronoFiles().getVideoPath(context, "clip9.mp4"));
        assertTrue(video.exists());
        assertEquals("frames of a short clip", new String(Files.readAllBytes(video.toPath())));
        // The first callback already reports progress 100 and the last reports completion, both
        // under the same result code.
        assertEquals("73 100", results.get(0));
        assertEquals("73 done", results.get(results.size() - 1));
    }
}
