/*
 * Starts the system content picker for images only, wrapped in a chooser; the picked image or
 * images return to the activity's onActivityResult under requestCode.
 */
package mobi.calrono.app.feeds;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens the system picker for images, for one image or several.
 */
public class GalleryPicker {

    public static void openGallery(Activity activity, int requestCode, boolean allowMultiple) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Sent even when false, so the picker is told to allow a single image.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
        activity.startActivityForResult(Intent.createChooser(intent, null), requestCode);
    }
}
