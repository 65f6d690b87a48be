package mobi.calrono.app.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Runtime permission checks for one activity. A request's answer arrives in the activity's
 * onRequestPermissionsResult, which hands it back here together with a callback.
 */
public class PermissionHelper {

    private final Activity activity;

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when the permission is already held. Otherwise it is requested under requestCode and
     * false is returned.
     */
    public boolean checkPermission(String permission, int requestCode) {
        if (hasPermission(permission)) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        return false;
    }

    public boolean requestPermission(String permission, int requestCode) {
        return checkPermission(permission, requestCode);
    }

    public boolean checkOrRequest(String permission, int requestCode) {
        return checkPermission(permission, requestCode);
    }

    /**
     * The callback hears only of a grant of every permission asked; a null callback or an empty
     * result (the request was cancelled) does nothing.
     */
    public void onRequestPermissionsResult(int requestCode, PermissionCallback callback, String[] permissions, int[] grantResults) {
        if (callback == null || grantResults == null || grantResults.length == 0) {
            return;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        callback.onPermissionGranted(requestCode);
    }

    public void onRequestResult(int requestCode, PermissionCallback callback, String[] permissions, int[] grantResults) {
        onRequestPermissionsResult(requestCode, callback, permissions, grantResults);
    }

    public void handleResult(int requestCode, PermissionCallback callback, String[] permissions, int[] grantResults) {
        onRequestPermissionsResult(requestCode, callback, permissions, grantResults);
    }
}
