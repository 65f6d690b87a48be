package mobi.calrono.app.systemapps.travelreimbursement;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import java.util.Locale;

import mobi.calrono.app.fair_exports.R;

/**
 * Shared pieces of the travel reimbursement screens.
 */
public class TravelHelper {

    /**
     * How an expense screen is opened; passed as its "expense_status" argument.
     */
    public enum Expense {
        READ_EXPENSE,
        UPDATE_EXPENSE
    }

    /**
     * Trips recorded by the trip meter get the trip icon; every other travel type the general one.
     */
    public static Drawable getTravelIcon(String travelType, Context context) {
        if ("trip".equals(travelType)) {
            return ContextCompat.getDrawable(context, R.drawable.ic_travel_trip);
        }
        return ContextCompat.getDrawable(context, R.drawable.ic_travel_other);
    }

    /**
     * A distance in metres as kilometres with two decimals, e.g. 12345 gives "12.35 km".
     */
    public static String formatDistance(long metres) {
        return String.format(Locale.US, "%.2f km", metres / 1000.0);
    }
}
