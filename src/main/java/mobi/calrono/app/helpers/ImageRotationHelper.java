package mobi.calrono.app.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import mobi.calrono.app.feeds.DialogUtils;

/**
 * Writes a photo upright: the rotation its EXIF orientation asks for is applied to the pixels, and
 * a front-camera photo is mirrored so it looks as it did in the preview. The result is a new JPEG
 * file from DialogUtils.createImageFile.
 */
public class ImageRotationHelper {

    private final boolean frontCamera;

    public ImageRotationHelper() {
        this(false);
    }

    public ImageRotationHelper(boolean frontCamera) {
        this.frontCamera = frontCamera;
    }

    /**
     * Null when the image cannot be read or the new file cannot be written.
     */
    public File toFile(Context context, Uri uri) {
        try {
            Bitmap bitmap;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in);
            }
            if (bitmap == null) {
                return null;
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(readRotation(context, uri));
            if (frontCamera) {
                matrix.postScale(-1, 1);
            }
            Bitmap upright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            File file = DialogUtils.createImageFile(context);
            try (OutputStream out = new FileOutputStream(file)) {
                upright.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public File rotateImage(Context context, Uri uri) {
        return toFile(context, uri);
    }

    private int readRotation(Context context, Uri uri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            int orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        }
    }
}
