package mobi.calrono.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.ViewModelProvider;

import com.squareup.picasso.Picasso;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.misdashboard.WidgetsFragment;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.backend.Backend;

/**
 * The app's application for tests (robolectric.properties). Robolectric makes a new application, with new
 * files, for each test but keeps static fields, so the singletons that hold the last test's context and
 * database, and the process-wide widget cache, are dropped before the app starts again. After each test it
 * waits for the backend stand-in to go quiet, so a late answer to one test's request is not handed to the
 * next test's main looper.
 */
public class TestCalronoApplication extends CalronoApplication implements TestLifecycleApplication {

    @Override
    public void onCreate() {
        clear(AppDatabase.class, "instance");
        clear(CalronoDBTools.class, "instance");
        clear(ViewModelProvider.AndroidViewModelFactory.class, "sInstance");
        clear(Picasso.class, "singleton");
        WidgetsFragment.getCache().clear();
        super.onCreate();
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        try {
            Backend.awaitQuiet();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Runs the main looper until done holds, for up to ten seconds; a timeout fails and names the requests the
     * backend stand-in served.
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out; served:" + Backend.served(), done.getAsBoolean());
    }

    private static void clear(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
