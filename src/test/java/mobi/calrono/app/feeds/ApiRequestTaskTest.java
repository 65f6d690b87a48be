/*
 * Tests ApiRequestTask against a JDK HttpServer on the loopback address. The first test checks
 * that JSON data is posted as the request body and that the answer and its status reach the
 * callback on the main looper. The second aims at a port with no server and expects onError with
 * status 0. The local waitFor sleeps and idles the main looper in turns, so callbacks posted there
 * can run.
 */
package mobi.calrono.app.feeds;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

/** The request task every feed job sends through: JSON posted to a server on this machine, the answer on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class ApiRequestTaskTest {

    /**
     * Started only by the test that needs it; stopped after each test.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        // stop(0) closes at once without waiting for open exchanges.
        if (server != null) server.stop(0);
    }

    @Test
    public void postsJsonAndHandsTheAnswerToTheCallbackOnTheMainThread() throws Exception {
        AtomicReference<String> received = new AtomicReference<>();
        // Port 0 lets the system choose a free port, read back when the url is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feeds/wall/", exchange -> {
            // Records the method and the raw body, which the test compares with POST {"page":1}.
            received.set(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = "{\"success\":true}".getBytes(StandardCharsets.UTF_8);
            // Sends the exact body length before writing; try-with-resources closes the stream and
            // ends the exchange.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/feeds/wall/";
        String[] answer = new String[2];
        // The callback keeps the body and appends "main" or "other" to the status depending on the
        // calling looper.
        new ApiRequestTask(RuntimeEnvironment.getApplication(), (response, statusCode) -> {
            answer[0] = response;
            answer[1] = statusCode + (Looper.myLooper() == Looper.getMainLooper() ? " main" : " other");
        }, 2).execute(new JSONObject().put("url", url).put("data", new JSONObject().put("page", 1)));
        waitFor(answer);
        assertEquals("POST {\"page\":1}", received.get());
        assertEquals("{\"success\":true}", answer[0]);
        assertEquals("200 main", answer[1]);
    }

    @Test
    public void aRequestThatGetsNoAnswerReachesOnErrorWithStatusZero() throws Exception {
        String[] answer = new String[2];
        new ApiRequestTask(RuntimeEnvironment.getApplication(), new ResponseCallback() {
            @Override
            public void onResponse(String response, int statusCode) {
                answer[0] = "onResponse";
            }

            @Override
            public void onError(String response, int responseCode) {
                answer[0] = "onError";
                answer[1] = String.valueOf(responseCode);
            }
        }, 1).execute(new JSONObject().put("url", "http://127.0.0.1:1/feeds/wall/"));
        waitFor(answer);
        assertEquals("onError", answer[0]);
        assertEquals("0", answer[1]);
    }

    /**
     * Up to 200 rounds of 25 ms, about 5 seconds, stopping once answer[0] is set. A timeout
     * returns silently, and the assertions then fail.
     */
    private static void waitFor(String[] answer) throws InterruptedException {
        for (int i = 0; i < 200 && answer[0] == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
