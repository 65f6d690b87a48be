package mobi.calrono.app.feeds;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import org.json.JSONObject;

import java.io.File;
import java.text.DecimalFormat;

import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.fair_exports.R;

/**
 * Files of the app: where they are kept, their sizes, icons and types, opening and picking them,
 * plus the feed settings that limit uploads and access.
 */
public class FileUtils {

    /**
     * The documents a post can carry.
     */
    private static final String[] DOC_MIME_TYPES = {
            "application/pdf",
            "application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/vnd.ms-powerpoint",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "text/plain",
            "text/csv",
            "text/comma-separated-values"
    };

    // ---- where files are kept

    /**
     * The app's external files directory.
     */
    public static File getAppDir(Context context) {
        return context.getExternalFilesDir(null);
    }

    public static File getStorageDir(Context context) {
        return getAppDir(context);
    }

    /**
     * The path of the app's local copy of a file with this name.
     */
    public static String getFilePath(Context context, String fileName) {
        return new File(getAppDir(context), fileName).getAbsolutePath();
    }

    public static String getLocalFilePath(Context context, String fileName) {
        return getFilePath(context, fileName);
    }

    public static String getLocalPath(Context context, String fileName) {
        return getFilePath(context, fileName);
    }

    public static String getStorageFile(Context context, String fileName) {
        return getFilePath(context, fileName);
    }

    /**
     * The public directory type that attachments are downloaded to.
     */
    public static String getDownloadDirectory() {
        return Environment.DIRECTORY_DOWNLOADS;
    }

    /**
     * The file URI of a downloaded attachment of this name.
     */
    public static String getFileUri(String fileName) {
        File dir = Environment.getExternalStoragePublicDirectory(getDownloadDirectory());
        return Uri.fromFile(new File(dir, fileName)).toString();
    }

    // ---- sizes

    /**
     * 0 gives "0 bytes", 1536 gives "1.5 KB" and 5,242,880 gives "5 MB".
     */
    public static String formatSize(double bytes) {
        if (bytes <= 0) {
            return "0 bytes";
        }
        String[] units = {"bytes", "KB", "MB", "GB", "TB"};
        int unit = (int) (Math.log10(bytes) / Math.log10(1024));
        unit = Math.min(unit, units.length - 1);
        return new DecimalFormat("#,##0.#").format(bytes / Math.pow(1024, unit)) + " " + units[unit];
    }

    public static String formatFileSize(float bytes) {
        return formatSize((double) bytes);
    }

    /**
     * "0 bytes" when the file is missing or empty.
     */
    public static String getReadableSize(File file) {
        return formatSize(file.length());
    }

    public static String getReadableDocSize(DocumentFile file) {
        return formatSize(file.length());
    }

    // ---- types and icons

    /**
     * The icon for a file extension such as "pdf" or "docx"; "drive" gives the cloud file icon.
     * Unknown extensions get the plain file icon.
     */
    public static int getFileIcon(String extension) {
        if (extension == null) {
            return R.drawable.ic_file_generic;
        }
        switch (extension.toLowerCase()) {
            case "pdf":
                return R.drawable.ic_file_pdf;
            case "doc":
            case "docx":
                return R.drawable.ic_file_doc;
            case "xls":
            case "xlsx":
            case "csv":
                return R.drawable.ic_file_xls;
            case "ppt":
            case "pptx":
                return R.drawable.ic_file_ppt;
            case "txt":
                return R.drawable.ic_file_txt;
            case "drive":
                return R.drawable.ic_file_drive;
            default:
                return R.drawable.ic_file_generic;
        }
    }

    public static int getFileIconRes(String extension) {
        return getFileIcon(extension);
    }

    /**
     * The extension of the file behind uri, from its MIME type, or for file URIs from its name.
     * Null when neither tells.
     */
    public static String getFileExtension(Context context, Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        return extension == null || extension.equals("") ? null : extension.toLowerCase();
    }

    /**
     * "image" for images, "doc" for the documents a post can carry, "not_supported" for any other
     * type, and null when the type is unknown.
     */
    public static String getAttachmentType(Context context, Uri uri) {
        String mimeType = context.getContentResolver().getType(uri);
        if (mimeType == null) {
            String extension = getFileExtension(context, uri);
            mimeType = extension == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        if (mimeType == null) {
            return null;
        }
        if (mimeType.startsWith("image/")) {
            return "image";
        }
        for (String docType : DOC_MIME_TYPES) {
            if (docType.equals(mimeType)) {
                return "doc";
            }
        }
        return "not_supported";
    }

    public static boolean isDriveUri(Uri uri) {
        return "com.google.android.apps.docs.storage".equals(uri.getAuthority())
                || "com.google.android.apps.docs.storage.legacy".equals(uri.getAuthority());
    }

    /**
     * Files of cloud apps other than Drive (Photos, OneDrive, Dropbox), which are fetched before use.
     */
    public static boolean isCloudUri(Uri uri) {
        String authority = uri.getAuthority();
        return authority != null && (authority.startsWith("com.google.android.apps.photos.content")
                || authority.startsWith("com.microsoft.skydrive.content")
                || authority.startsWith("com.dropbox.product.android.dbapp"));
    }

    /**
     * The display name and the size in bytes of a file behind a content URI. The name falls back
     * to the URI's last segment and the size to "0".
     */
    public static String[] getRemoteFileInfo(Context context, Uri uri) {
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
        }
        return new String[]{name, size};
    }

    // ---- opening and picking

    /**
     * Opens the file in an app that views its type, or says that none is installed.
     */
    public static void openFile(Activity activity, Uri uri, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, activity.getString(R.string.no_app_to_open_file), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lets the user pick one or more of the documents a post can carry; the result comes to
     * onActivityResult with requestCode.
     */
    public static void pickDocuments(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, DOC_MIME_TYPES);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        activity.startActivityForResult(intent, requestCode);
    }

    // ---- feed settings of the account

    /**
     * {max file count, max upload size in bytes} from the account's feed settings
     * ("max_file_count", "max_upload_size_mb"), or null before the settings are synced.
     */
    public static int[] getUploadLimits(Context context, String accountId) {
        JSONObject settings = AppDatabase.getInstance(context).getModuleSettings("feeds", context, accountId);
        if (settings == null || !settings.has("max_file_count")) {
            return null;
        }
        return new int[]{settings.optInt("max_file_count", 1),
                settings.optInt("max_upload_size_mb", 1) * 1024 * 1024};
    }

    /**
     * True when the account's feed settings set "is_restricted"; such accounts may not use the
     * feed screens. Missing settings count as not restricted.
     */
    public static boolean isRestrictedAccount(Context context, String accountId) {
        JSONObject settings = AppDatabase.getInstance(context).getModuleSettings("feeds", context, accountId);
        return settings != null && settings.optBoolean("is_restricted", false);
    }

    public static boolean isAccessDenied(Context context, String accountId) {
        return isRestrictedAccount(context, accountId);
    }

    public static boolean shouldFinish(Context context, String accountId) {
        return isRestrictedAccount(context, accountId);
    }

    public static boolean shouldFinishActivity(Context context, String accountId) {
        return isRestrictedAccount(context, accountId);
    }

    public static boolean shouldExit(Context context, String accountId) {
        return isRestrictedAccount(context, accountId);
    }

    public static boolean shouldClose(Context context, String accountId) {
        return isRestrictedAccount(context, accountId);
    }
}
