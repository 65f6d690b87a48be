/*
 * Decodes local images into bitmaps shrunk below a size cap, and loads images into views through
 * Picasso at fixed or given heights. loadSampledBitmap first calls calculateSampleSize, which
 * reads only the image bounds and picks a power-of-two scale against getMaxImageSize, then opens
 * and decodes the stream again with that scale. The cap comes from the OpenGL texture limit, held
 * to at most 4096, with 2048 when the limit reads as zero. Each Picasso loader returns early on a
 * null or blank string and differs only in resize height, cropping, callback or target.
 */
package mobi.calrono.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.opengl.GLES10;
import android.util.Log;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ImageLoader {
    public static int calculateSampleSize(Context context, Uri uri) throws FileNotFoundException {
        // Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels, which is
        // why the stream must be opened a second time for the real decode.
        o.inJustDecodeBounds = true;
        InputStream boundsStream = context.getContentResolver().openInputStream(uri);
        try {
            BitmapFactory.decodeStream(boundsStream, null, o);
        } finally {
            closeQuietly(boundsStream);
        }

        // Find the correct scale value. It should be the power of 2.
        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        int scale = 1;


        int maxImageSize = getMaxImageSize();

        // Doubles scale until both sides divided by it fit the cap. For 5000x3000 with a cap of
        // 2048: 5000/1 and 5000/2 are too big, while 5000/4=1250 and 3000/4=750 fit, so 4 is
        // returned. If the sizes are not positive, the loop breaks at once and 1 is returned.
        while (true) {
            if (height_tmp / scale > maxImageSize || width_tmp / scale > maxImageSize) {

            } else {
                break;
            }
            scale *= 2;
        }
        return scale;
    }

    /*
     * Decodes the image behind the given URI, downsampled so that it does not
     * exceed the maximum image size.
     *
     * @param imageUri The URI of the image to decode
     * @return Decoded bitmap, or null on failure
     */
    public static Bitmap loadSampledBitmap(Context context, Uri imageUri) {
        Bitmap b = null;
        // Any exception, including the FileNotFoundException thrown by calculateSampleSize, and
        // any OutOfMemoryError are logged and turned into a null result.
        try {
            int sampleSize = calculateSampleSize(context, imageUri);

            InputStream is = context.getContentResolver().openInputStream(imageUri);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDither = false;
            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inJustDecodeBounds = false;
            // A sample size of 4 keeps every fourth pixel in each direction, so a 5000x3000 image
            // decodes to about 1250x750.
            options.inSampleSize = sampleSize;
            try {
                b = BitmapFactory.decodeStream(is, null, options);
            } finally {
                closeQuietly(is);
            }
        } catch (Exception e) {
            Log.e("calrono", "Error reading image: " + e.getMessage());
            return null;
        } catch (OutOfMemoryError e) {
            Log.e("calrono", "OOM reading image: " + e.getMessage());
            return null;
        }
        return b;
    }

    private static int getMaxImageSize() {
        int textureLimit = getMaxTextureSize();
        // For example, a limit of 8192 becomes 4096, while 2048 stays 2048.
        if (textureLimit == 0) {
            return 2048;
        } else {
            return Math.min(textureLimit, 4096);
        }
    }

    private static int getMaxTextureSize() {
        // The OpenGL texture size is the maximum size that can be drawn in an ImageView
        int[] maxSize = new int[1];
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);
        return maxSize[0];
    }

    /**
     * Null streams are skipped and close failures ignored, so the finally blocks that call this
     * never throw.
     */
    private static void closeQuietly(InputStream stream) {
        if (stream == null) return;
        try {
            stream.close();
        } catch (IOException ignored) {
        }
    }

    public static void loadWithCallback(String url, ImageView imageView, Callback callback) {
        if (url == null || url.trim().equals("")) return;
        // Width 0 makes Picasso keep the aspect ratio for a 100-pixel height, and onlyScaleDown
        // leaves shorter images at their own size.
        Picasso.get().load(url).resize(0, 100).onlyScaleDown().into(imageView, callback);
    }

    public static void loadResource(int resource, ImageView imageView) {
        // fit waits for the view's measured size, and centerCrop fills that size by cropping the
        // overflow.
        Picasso.get().load(resource).fit().centerCrop().into(imageView);
    }

    public static void loadThumbnail(String url, ImageView imageView) {
        // Any Throwable raised while building the request is printed and swallowed, leaving the
        // view as it was.
        try {
            if (url == null || url.trim().equals("")) return;
            Picasso.get().load(url).fit().centerCrop().noFade().into(imageView);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    public static void loadSmall(String url, ImageView imageView) {
        if (url == null || url.trim().equals("")) return;
        Picasso.get().load(url).resize(0, 500).onlyScaleDown().into(imageView);
    }

    public static void loadMedium(String url, ImageView imageView, Callback callback) {
        if (url == null || url.trim().equals("")) return;
        Picasso.get().load(url).resize(0, 1024).onlyScaleDown().into(imageView, callback);
    }

    public static void loadHighRes(String url, ImageView imageView, Callback callback) {
        if (url == null || url.trim().equals("")) return;
        Picasso.get().load(url).resize(0, 1024).onlyScaleDown().into(imageView, callback);
    }

    public static void loadWithoutResize(String url, ImageView imageView, Callback callback) {
        if (url == null || url.trim().equals("")) return;
        // Without onlyScaleDown, images shorter than 200 pixels are scaled up to that height.
        Picasso.get().load(url).resize(0, 200).into(imageView, callback);
    }

    public static void loadIntoTarget(String url, Target target) {
        if (url == null || url.trim().equals("")) return;
        Picasso.get().load(url).into(target);
    }

    public static void loadPlain(String url, ImageView imageView) {
        if (url == null || url.trim().equals("")) return;
        Picasso.get().load(url).into(imageView);
    }

    public static void loadIntoTargetWithView(String url, ImageView imageView, Target target) {
        if (url == null || url.trim().equals("")) return;
        // The imageView argument is not passed to Picasso; only the target receives the bitmap.
        Picasso.get().load(url).into(target);
    }

    public static void loadLarge(String url, ImageView imageView, Callback callback) {
        if (url == null || url.trim().equals("")) return;
        Picasso.get().load(url).resize(0, 1000).onlyScaleDown().into(imageView, callback);
    }

    public static void loadCropped(String url, ImageView imageView) {
        if (url == null || url.trim().equals("")) return;
        Picasso.get().load(url).resize(0, 100).onlyScaleDown().into(imageView);
    }
    public static void loadDefault(String url, ImageView imageView, Callback callback) {
        if (url == null || url.trim().equals("")) return;
        Picasso.get().load(url).resize(0, 100).onlyScaleDown().into(imageView, callback);
    }
    public static void loadSized(String url, ImageView imageView, int size) {
        if (url == null || url.trim().equals("")) return;
        // size is the target height in pixels, with the width following the aspect ratio.
        Picasso.get().load(url).resize(0, size).onlyScaleDown().into(imageView);
    }

    public static void loadByType(String imagePath, ImageView imageView) {
        try {
            // After the blank check, the prefix picks the source: "http" also matches https,
            // "content" is parsed as a content URI, and anything else is opened as a file path.
            // Every branch caps the height at 1024.
            if (imagePath == null || imagePath.trim().equals("")) return;
            // File types
            if (imagePath.startsWith("http")) {
                // URL
                Picasso.get().load(imagePath).resize(0, 1024).onlyScaleDown().into(imageView);
            } else if (imagePath.startsWith("content")) {
                // Content
                Picasso.get().load(Uri.parse(imagePath)).resize(0, 1024).onlyScaleDown().into(imageView);
            } else {
                Picasso.get().load(new File(imagePath)).resize(0, 1024).onlyScaleDown().into(imageView);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
