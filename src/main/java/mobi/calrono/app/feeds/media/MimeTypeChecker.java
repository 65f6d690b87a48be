package mobi.calrono.app.feeds.media;

import android.content.Context;

import androidx.documentfile.provider.DocumentFile;

/**
 * Tells whether a picked video can be posted: its MIME type must be one the players of the feed
 * handle (mp4, 3gpp, webm or matroska).
 */
public class MimeTypeChecker {

    private static final String[] SUPPORTED = {"video/mp4", "video/3gpp", "video/webm", "video/x-matroska"};

    private final Context context;

    public MimeTypeChecker(Context context) {
        this.context = context;
    }

    public boolean isSupported(DocumentFile file) {
        String type = file.getType();
        if (type == null) {
            return false;
        }
        for (String supported : SUPPORTED) {
            if (supported.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }
}
