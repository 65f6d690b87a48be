/*
 * Reports whether the device has an active network that is connected, either as a boolean or as a
 * short status text. isConnected does the check, and three other boolean methods return its result
 * unchanged. getConnectionStatus repeats the same lookup so it can also name the network type.
 */
package mobi.calrono.app.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity checks. Every check asks the ConnectivityManager for the active network.
 */
public class NetworkUtils {

    public static boolean isConnected(Context context) {
        // A null context or a missing connectivity service counts as offline rather than throwing.
        if (context == null) return false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return false;
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable(Context context) {
        return isConnected(context);
    }

    public static boolean isOnline(Context context) {
        return isConnected(context);
    }

    public static boolean checkInternet(Context context) {
        return isConnected(context);
    }

    public static String getConnectionStatus(Context context) {
        if (context == null) return "Not connected to Internet";
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return "Not connected to Internet";
        // Only Wi-Fi and mobile data get their own text; any other connected network type gets the
        // generic "Connected".
        if (info.getType() == ConnectivityManager.TYPE_WIFI) return "Wifi enabled";
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) return "Mobile data enabled";
        return "Connected";
    }
}
