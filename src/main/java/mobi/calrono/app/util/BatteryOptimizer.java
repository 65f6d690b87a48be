package mobi.calrono.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.PrefsHelper;

/**
 * Battery optimisation stops the trip meter in the background. This tells whether to warn about
 * it, remembers when the user said it is fine, and opens the battery settings.
 */
public class BatteryOptimizer {

    private static final String BATTERY_OK_KEY = "battery_optimization_ok";

    /**
     * Now in milliseconds, as the time of a stored setting or notification.
     */
    public static String timestamp() {
        return String.valueOf(System.currentTimeMillis());
    }

    public static boolean shouldWarnBattery(Context context) {
        if ("true".equals(PrefsHelper.getString(context, BATTERY_OK_KEY))) {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && !pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    public static void markBatteryOk(Context context) {
        PrefsHelper.putString(context, BATTERY_OK_KEY, "true");
    }

    public static void openBatterySettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Explains the warning and offers the battery settings.
     */
    public static void showTripMeterHelp(Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.enable_battery_restrictions_msg)
                .setPositiveButton(R.string.take_me_there, (dialog, which) -> {
                    openBatterySettings(activity.getApplicationContext());
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                .show();
    }
}
