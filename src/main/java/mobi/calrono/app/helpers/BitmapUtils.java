/*
 * Crops to the centred square of the smaller side, then paints a circle filled with that square
 * onto a new transparent bitmap.
 */
package mobi.calrono.app.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * Bitmap helpers for notification icons.
 */
public class BitmapUtils {

    /**
     * The bitmap cut to a circle of its smaller side, centred. Null gives null.
     */
    public static Bitmap roundBitmap(Bitmap source) {
        if (source == null) {
            return null;
        }
        int size = Math.min(source.getWidth(), source.getHeight());
        // For a 200 by 100 bitmap, size is 100, left is 50 and top is 0.
        int left = (source.getWidth() - size) / 2;
        int top = (source.getHeight() - size) / 2;
        Bitmap squared = Bitmap.createBitmap(source, left, top, size, size);
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Both bitmaps are size by size, so the shader maps pixels one to one. The corners outside
        // the circle stay transparent because the new ARGB_8888 bitmap starts clear.
        paint.setShader(new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        float radius = size / 2f;
        canvas.drawCircle(radius, radius, radius, paint);
        return result;
    }
}
