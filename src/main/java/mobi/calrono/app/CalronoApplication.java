package mobi.calrono.app;

import android.app.Application;

import net.danlew.android.joda.JodaTimeAndroid;

/**
 * The application object. The instance is kept statically so code without a context (data
 * sources, view models, downloaders) can reach the application context.
 */
public class CalronoApplication extends Application {

    private static CalronoApplication instance;

    public static CalronoApplication getInstance() {
        return instance;
    }

    public static CalronoApplication getCalronoApp() {
        return getInstance();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The joda time zone data is loaded from the app's resources.
        JodaTimeAndroid.init(this);
    }
}
