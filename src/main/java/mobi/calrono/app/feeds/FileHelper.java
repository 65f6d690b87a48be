package mobi.calrono.app.feeds;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * Picked-file helpers: the name, size and extension of a content uri, whether it comes from
 * Google Drive, and the system document picker.
 */
public class FileHelper {

    public static boolean isDriveUri(Uri uri) {
        return "com.google.android.apps.docs.storage.legacy".equals(uri.getAuthority());
    }

    public static boolean isDriveDocumentUri(Uri uri) {
        return "com.google.android.apps.docs.storage".equals(uri.getAuthority());
    }

    /**
     * {display name, size in bytes}. The last path segment and "0" stand in for what the
     * provider doesn't tell.
     */
    public static String[] queryNameAndSize(Context context, Uri uri) {
        String name = uri.getLastPathSegment();
        String size = "0";
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (nameIndex >= 0 && cursor.getString(nameIndex) != null) {
                    name = cursor.getString(nameIndex);
                }
                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                    size = String.valueOf(cursor.getLong(sizeIndex));
                }
            }
        } catch (RuntimeException ignored) {
        }
        return new String[]{name, size};
    }

    /**
     * The lower-case extension of the file's display name, e.g. "pdf"; empty when it has none.
     */
    public static String getExtensionFromName(Context context, Uri uri) {
        String name = queryNameAndSize(context, uri)[0];
        if (name == null || name.lastIndexOf('.') < 0) {
            return "";
        }
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * The extension for the uri's MIME type, falling back to the one of its name.
     */
    public static String getExtensionFromUri(Context context, Uri uri) {
        String type = context.getContentResolver().getType(uri);
        String extension = type == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
        return extension != null ? extension : getExtensionFromName(context, uri);
    }

    public static void openDocumentPicker(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        activity.startActivityForResult(intent, requestCode);
    }
}
