package mobi.calrono.app.systemapps.projectsandtasks;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.PrefsHelper;
import mobi.calrono.app.landing.HomeApps;
import mobi.calrono.app.systemapps.projectsandtasks.projects.ProjectsLandingActivity;
import mobi.calrono.backend.Backend;
import mobi.calrono.backend.ProjectsRoutes;
import mobi.calrono.backend.ShellRoutes;

/**
 * What the projects tests share: user u1 (Ann Lee) signed in to an account of its own, so the
 * documents of other tests never show; the account's documents in the app's document store; the
 * backend stand-in; and waiting for what the screens show.
 */
public final class ProjectsWorld {

    final Backend backend;
    final FirebaseFirestore store = FirebaseFirestore.getInstance();
    final String account = "acc-" + UUID.randomUUID();
    private boolean documentsReady;

    ProjectsWorld() throws Exception {
        backend = Backend.start(ProjectsRoutes::register, ShellRoutes::register);
        Application app = RuntimeEnvironment.getApplication();
        forgetEarlierScreens();
        // The device is online, on a network that reaches the internet.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        try {
            // On a device WorkManager's start-up provider, of the merged manifest, does this at app start.
            WorkManager.initialize(app, new Configuration.Builder().build());
        } catch (IllegalStateException alreadyInitialized) {
            // once per test run
        }
        PrefsHelper.putString(app, "currentAccountId", account);
        PrefsHelper.putArrayPref(app, "accountDetails", new JSONArray()
                .put(new JSONObject().put("accountId", account).put("userId", "u1")));
        PrefsHelper.putJson(app, "userDetails_" + account,
                new JSONObject().put("_id", "u1").put("userid", "u1").put("firstName", "Ann").put("lastName", "Lee")
                        .put("accountId", account).put("userId", "u1"));
    }

    /** The projects area as the user opens it: the account's Projects and tasks app on home's Apps tab. */
    Activity openProjects() throws Exception {
        JsonObject app = new JsonObject();
        app.addProperty("_id", "pnt");
        app.addProperty("accountId", account);
        app.addProperty("appname", "Projects and tasks");
        app.addProperty("type", "projects");
        backend.insert("apps", app);
        Intent open = HomeApps.open("Projects and tasks");
        return Robolectric.buildActivity(ProjectsLandingActivity.class, open).setup().get();
    }

    /** The screen a toolbar action of the activity opens. */
    static <T extends Activity> T action(Activity screen, int item, Class<T> next) {
        ((Toolbar) screen.findViewById(R.id.tool_bar)).getMenu().performIdentifierAction(item, 0);
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertTrue(started.getComponent().getClassName(), next.getName().equals(started.getComponent().getClassName()));
        return Robolectric.buildActivity(next, started).setup().get();
    }

    /**
     * The document store lives as long as the test run, so the listeners of the screens of earlier
     * tests are dropped, as their process would have ended.
     */
    private void forgetEarlierScreens() throws Exception {
        Field listeners = FirebaseFirestore.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        List<?> registered = (List<?>) listeners.get(store);
        synchronized (registered) {
            registered.clear();
        }
    }

    /**
     * A file the user picks from their documents, offered through the app's file provider (one
     * provider per test: the roots it keeps for the process are dropped before and after).
     */
    Uri document(String name, String content) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        if (!documentsReady) {
            ((Map<?, ?>) cache.get(null)).clear();
            ProviderInfo info = new ProviderInfo();
            info.authority = "mobi.calrono.app.fileprovider";
            info.grantUriPermissions = true;
            Robolectric.buildContentProvider(FileProvider.class).create(info);
            documentsReady = true;
        }
        File file = new File(app.getFilesDir(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        Uri uri = FileProvider.getUriForFile(app, "mobi.calrono.app.fileprovider", file);
        ((Map<?, ?>) cache.get(null)).clear();
        // Reading through the provider's file descriptor needs java.io opened to Robolectric
        // (--add-opens java.base/java.io), which the test run lacks; the same bytes come directly.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        return uri;
    }

    /**
     * Picasso, started from its provider with one test's app, is dropped after the test, so later
     * tests start without it, as a new process would.
     */
    public static void forgetPicasso() throws Exception {
        for (String[] field : new String[][]{{"com.squareup.picasso.Picasso", "singleton"}, {"com.squareup.picasso.PicassoProvider", "context"}}) {
            Field held = Class.forName(field[0]).getDeclaredField(field[1]);
            held.setAccessible(true);
            held.set(null, null);
        }
    }

    /** A project of admin (Ann Lee when u1) with the default statuses; the other users (Bo Ray) are plain users. */
    void project(String id, String name, String status, String admin, String... users) {
        List<Object> ids = new ArrayList<>();
        List<Object> details = new ArrayList<>();
        ids.add(admin);
        details.add(map("id", admin, "name", "Ann Lee", "role", "admin"));
        for (String user : users) {
            ids.add(user);
            details.add(map("id", user, "name", "Bo Ray", "role", "user"));
        }
        doc("projects/" + id, "name", name, "status", status, "deleted", false, "users", ids, "usersDetails", details,
                "counters", map("tasksCount", 0, "closedTasksCount", 0), "createdDate", Timestamp.now(),
                "taskStatuses", new ArrayList<>(Arrays.asList(status("201", "created"), status("opened", "opened"),
                        status("closed", "closed"))));
    }

    static Map<String, Object> status(String id, String value) {
        return map("id", id, "value", value, "type", "default", "primaryStatus", value);
    }

    /** An open task of the project, assigned to one user (Cy Fox unless u1), in status created. */
    void task(String id, String name, String projectId, String assignee) {
        doc("tasks/" + id, "name", name, "deleted", false, "closed", false, "assignees", Arrays.asList(assignee),
                "assigneesDetails", Arrays.asList(map("id", assignee, "name", assignee.equals("u1") ? "Ann Lee" : "Cy Fox")),
                "project", map("id", projectId, "name", "Garden"), "createdDate", Timestamp.now(), "priority", 1,
                "projectMembers", Arrays.asList("u1"),
                "projectMembersDetails", Arrays.asList(map("id", "u1", "name", "Ann Lee", "role", "admin")),
                "statusMap", status("201", "created"));
    }

    void doc(String path, Object... fieldsAndValues) {
        store.document(path(path)).set(map(fieldsAndValues));
    }

    void update(String path, Object... fieldsAndValues) {
        store.document(path(path)).update(map(fieldsAndValues));
    }

    String path(String path) {
        return "accounts/" + account + "/" + path;
    }

    Object field(String path, String name) {
        Map<String, Object> data = store.document(path(path)).get().getResult().getData();
        return data == null ? null : data.get(name);
    }

    List<Map<String, Object>> documents(String collection, String field, Object value) {
        List<Map<String, Object>> found = new ArrayList<>();
        store.collection(path(collection)).whereEqualTo(field, value).get().getResult()
                .forEach(d -> found.add(d.getData()));
        return found;
    }

    /** The actions of the activities recorded for the project or task (field "project.id" or "task.id"). */
    List<Object> actions(String field, String id) {
        List<Object> actions = new ArrayList<>();
        for (Map<String, Object> activity : documents("activities/", field, id)) actions.add(activity.get("action"));
        return actions;
    }

    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    static boolean shows(Activity screen, String text) {
        return shows(screen.getWindow().getDecorView(), text);
    }

    static boolean shows(View view, String text) {
        return find(view, text) != null;
    }

    /** The shown text view that reads text, or null. */
    static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The list row holding the view. */
    static View row(View view) {
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        return view;
    }

    /**
     * Taps the view as a user can: shown, with size and on the screen (Robolectric's phone screen,
     * 320x470dp, smaller than the 360x640dp phone).
     */
    static void tap(View view) {
        idle();
        assertTrue("not shown", view.isShown());
        assertTrue("no size: " + view.getWidth() + "x" + view.getHeight(), view.getWidth() > 0 && view.getHeight() > 0);
        assertTrue("off screen", view.getGlobalVisibleRect(new Rect()));
        view.performClick();
    }

    static void confirm() {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
