package mobi.calrono.app.feeds;

import android.graphics.Color;
import android.widget.ImageView;

import org.json.JSONObject;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.util.ImageLoader;

/**
 * Helpers for the user rows of the feeds and member screens.
 */
public class FeedUtils {

    /**
     * Shows the user's profile thumbnail; without one, a circle in the user's pic_color.
     */
    public static void setUserImage(ImageView imageView, JSONObject user) {
        String thumbnail = user.optString("profile_pic_thumbnail", "");
        if (!thumbnail.equals("") && !thumbnail.equals("null")) {
            imageView.clearColorFilter();
            ImageLoader.loadThumbnail(DialogUtils.getFileUrl(imageView.getContext(), thumbnail), imageView);
            return;
        }
        imageView.setImageResource(R.drawable.circle_vector);
        try {
            imageView.setColorFilter(Color.parseColor(user.optString("pic_color", "")));
        } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
            imageView.clearColorFilter();
        }
    }
}
