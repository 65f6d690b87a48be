/*
 * Reduces raw sensor angles from OrientationEventListener to four quadrants and reports a portrait
 * or landscape Configuration value to subclasses through onOrientationResolved. The device's
 * natural orientation is computed lazily from the display rotation and the current configuration,
 * then cached. Each quadrant either keeps or swaps that natural orientation. A callback fires only
 * when the quadrant changes, so small wobbles inside a quadrant produce no repeats.
 */
package mobi.calrono.app.newfeeds;

import android.content.Context;
import android.content.res.Configuration;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import java.util.concurrent.locks.ReentrantLock;

public abstract class ScreenOrientationListener extends OrientationEventListener {

    /**
     * volatile, so a value cached under the lock is seen by callers that skip the lock.
     */
    private volatile int naturalOrientation = Configuration.ORIENTATION_UNDEFINED;
    /**
     * The last quadrant, 0 to 3, or -1 while the angle sits in a gap between quadrants.
     */
    public int currentOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
    private ReentrantLock lock = new ReentrantLock(true);
    private Context context;

    public ScreenOrientationListener(Context context) {
        super(context);
        this.context = context;
    }

    private int getNaturalOrientation() {
        if (naturalOrientation == Configuration.ORIENTATION_UNDEFINED) {
            lock.lock();
            naturalOrientation = computeNaturalOrientation(context);
            lock.unlock();
        }

        return naturalOrientation;
    }

    private int computeNaturalOrientation(Context context) {
        int naturalOrientation = Configuration.ORIENTATION_UNDEFINED;

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Configuration configuration = context.getResources().getConfiguration();

        int rotation = windowManager.getDefaultDisplay().getRotation();

        // The device's natural orientation is landscape
        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
                configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) ||
                ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
                        configuration.orientation != Configuration.ORIENTATION_LANDSCAPE)) {
            naturalOrientation = Configuration.ORIENTATION_LANDSCAPE;
        } else {
            // The device's natural orientation is portrait
            naturalOrientation = Configuration.ORIENTATION_PORTRAIT;
        }
        return naturalOrientation;
    }

    // Quadrants 0 and 2 keep the natural orientation, 1 and 3 swap it
    private void applyOrientation(int orientation) {
        int naturalOrientation = getNaturalOrientation();
        if (orientation == 0 || orientation == 2) {
            onOrientationResolved(naturalOrientation);
            return;
        }
        onOrientationResolved(
                naturalOrientation == Configuration.ORIENTATION_LANDSCAPE ?
                        Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE
        );
    }

    public abstract void onOrientationResolved(int orientation);

    @Override
    public void onOrientationChanged(int rotation) {
        // Each quadrant spans 60 degrees around 0, 90, 180 and 270, and the 30-degree gaps between
        // them leave orientation at -1. For example, 75 gives 1 while 45 gives -1.
        int orientation = -1;
        if (rotation >= 330 || rotation < 30) {
            orientation = 0;
        } else if (rotation >= 60 && rotation < 120) {
            orientation = 1;
        } else if (rotation >= 150 && rotation < 210) {
            orientation = 2;
        } else if (rotation >= 240 && rotation < 300) {
            orientation = 3;
        }

        // ORIENTATION_UNKNOWN is -1, the same value as the gap marker. Entering a gap therefore
        // records -1 without a callback, and the next quadrant fires again even if it is the one
        // just left. An unknown raw rotation changes nothing. Example: on a portrait-natural
        // phone, 80 gives quadrant 1, which resolves to landscape.
        if (currentOrientation != orientation && rotation != OrientationEventListener.ORIENTATION_UNKNOWN) {
            currentOrientation = orientation;
            if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN)
                applyOrientation(orientation);

        }
    }
}
