package mobi.calrono.app.permissions;

/**
 * Told by PermissionHelper when a requested permission was granted.
 */
public abstract class PermissionCallback {

    public void onPermissionGranted(int requestCode) {
        onGranted(requestCode);
    }

    public void onGranted(int requestCode) {
    }
}
