package mobi.calrono.app;

import androidx.lifecycle.ViewModelProvider;

import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;

import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.misdashboard.WidgetsFragment;
import mobi.calrono.app.room.CalronoDBTools;

/**
 * The app's application for tests (robolectric.properties). Robolectric makes a new application, with new
 * files, for each test but keeps static fields, so the singletons that hold the last test's context and
 * database, and the process-wide widget cache, are dropped before the app starts again.
 */
public class TestCalronoApplication extends CalronoApplication {

    @Override
    public void onCreate() {
        clear(AppDatabase.class, "instance");
        clear(CalronoDBTools.class, "instance");
        clear(ViewModelProvider.AndroidViewModelFactory.class, "sInstance");
        clear(Picasso.class, "singleton");
        WidgetsFragment.getCache().clear();
        super.onCreate();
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
