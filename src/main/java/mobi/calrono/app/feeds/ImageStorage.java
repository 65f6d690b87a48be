package mobi.calrono.app.feeds;

import android.content.Context;

/**
 * Where the crop screen keeps its pictures: the app's own files directory.
 */
public class ImageStorage {

    private final Context context;

    public ImageStorage(Context context) {
        this.context = context;
    }
}
