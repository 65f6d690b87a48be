/*
 * Groups static helpers whose only shared state is one OkHttpClient. evaluate runs a small
 * recursive-descent parser over formula text. parseExpression handles + and -, parseTerm handles *
 * and /, and parseFactor handles signs, parentheses and numbers, all advancing one shared
 * position; the public method rejects any text left over. Address lookups send an HTTP request on
 * a fresh thread and deliver the result through the main looper. The remaining methods are
 * one-step conversions or reads of system and account state.
 */
package mobi.calrono.app.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Locale;

import mobi.calrono.app.feeds.ResponseListener;
import mobi.calrono.app.feeds.ResultCallback;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logging of caught errors, plus the small numeric, location and device helpers the screens share:
 * arithmetic evaluation of formula text, number formats, distances, the server address lookup used
 * when the device geocoder finds nothing, battery, mock location and account feature flags.
 */
public class AppUtils {

    private static final String TAG = "ErrorLogger";
    /**
     * One client is reused by every lookup, so OkHttp can share its connection pool across calls.
     */
    private static final OkHttpClient httpClient = new OkHttpClient();

    public static void logError(Context context, Exception e, JSONObject errorInfo) {
        // Writes to Logcat only. errorInfo becomes the message, and a null one gives an empty
        // message.
        Log.e(TAG, (errorInfo == null ? "" : errorInfo.toString()), e);
    }

    /**
     * Evaluates arithmetic text with + - * /, parentheses and decimals. Text that is not a valid
     * expression throws IllegalArgumentException.
     */
    public static double evaluate(String expression) {
        // null is treated as empty text, which then fails with "Incomplete expression".
        ExpressionParser parser = new ExpressionParser(expression == null ? "" : expression);
        double value = parser.parseExpression();
        // Catches text the parser stopped before. For example, "2+3*4" gives 14 because the term
        // 3*4 binds first, while "2)" stops at ")" and throws here.
        if (parser.pos < parser.text.length()) {
            throw new IllegalArgumentException("Unexpected '" + parser.text.charAt(parser.pos) + "' in " + expression);
        }
        return value;
    }

    /**
     * The value of the expression as text, rounded to the field's "precision" when it has one.
     */
    public static String evaluate(String expression, JSONObject field) {
        double value = evaluate(expression);
        if (field != null && field.has("precision")) {
            // With precision 2 the scale is 100, so 3.14159 becomes round(314.159) = 314, then
            // 3.14. String.valueOf still shows whole values as "3.0".
            double scale = Math.pow(10, field.optInt("precision"));
            value = Math.round(value * scale) / scale;
        }
        return String.valueOf(value);
    }

    /**
     * Formula text without blanks and thousands separators.
     */
    public static String parse(String text) {
        // For example, "1, 234 + 5" becomes "1234+5".
        return text == null ? "" : text.replace(",", "").replaceAll("\\s+", "");
    }

    private static class ExpressionParser {
        final String text;
        /**
         * Index of the next unread character, shared and advanced by all three parse methods.
         */
        int pos;

        ExpressionParser(String text) {
            // Blanks are removed up front, so the parse methods never need to skip them.
            this.text = text.replaceAll("\\s+", "");
        }

        double parseExpression() {
            double value = parseTerm();
            // The loop makes + and - left-associative: "8-3-2" is (8-3)-2 = 3.
            while (pos < text.length()) {
                char c = text.charAt(pos);
                if (c == '+') {
                    pos++;
                    value += parseTerm();
                } else if (c == '-') {
                    pos++;
                    value -= parseTerm();
                } else {
                    // Any other character ends this level and is left for the caller, either a
                    // closing parenthesis or leftover text that evaluate rejects.
                    break;
                }
            }
            return value;
        }

        double parseTerm() {
            double value = parseFactor();
            while (pos < text.length()) {
                char c = text.charAt(pos);
                if (c == '*') {
                    pos++;
                    value *= parseFactor();
                } else if (c == '/') {
                    pos++;
                    // Division by zero follows double arithmetic and gives Infinity or NaN rather
                    // than an exception.
                    value /= parseFactor();
                } else {
                    break;
                }
            }
            return value;
        }

        double parseFactor() {
            // Reached when the text ends where a value is needed, as in "5+" or "".
            if (pos >= text.length()) throw new IllegalArgumentException("Incomplete expression: " + text);
            char c = text.charAt(pos);
            if (c == '+') {
                pos++;
                return parseFactor();
            }
            if (c == '-') {
                pos++;
                // Signs recurse, so "--2" is 2 and "-(1+2)" is -3.
                return -parseFactor();
            }
            if (c == '(') {
                pos++;
                double value = parseExpression();
                // Text such as "(1+2" throws here.
                if (pos >= text.length() || text.charAt(pos) != ')') {
                    throw new IllegalArgumentException("Missing ')' in " + text);
                }
                pos++;
                return value;
            }
            int start = pos;
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) pos++;
            // No digits at this position, as in "*2" or "a".
            if (start == pos) throw new IllegalArgumentException("Unexpected '" + c + "' in " + text);
            return Double.parseDouble(text.substring(start, pos));
        }
    }

    /**
     * Whole numbers without decimals, others with up to two.
     */
    public static String formatNumber(double number) {
        // For example, 2.0 gives "2" and 3.14159 gives "3.14". The decimal separator follows the
        // device locale.
        return new DecimalFormat("0.##").format(number);
    }

    public static String formatAmount(double amount) {
        // Locale.US keeps a dot separator whatever the device locale, e.g. 5 gives "5.00".
        return String.format(Locale.US, "%.2f", amount);
    }

    /**
     * True when a value of the form differs from the page's, or from the saved report's when the
     * page has no value for it.
     */
    public static boolean hasUnsavedChanges(JSONObject formData, JSONObject currentPage, JSONObject report) {
        if (formData == null) return false;
        Iterator<String> keys = formData.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // optString returns "" for a missing key and the text form for numbers, so 5 and "5"
            // compare equal.
            String value = formData.optString(key);
            // The page wins when it has the key, otherwise the report is used. With no report the
            // value is compared with "", so an empty form value counts as unchanged.
            JSONObject saved = currentPage != null && currentPage.has(key) ? currentPage : report;
            String savedValue = saved == null ? "" : saved.optString(key);
            if (!value.equals(savedValue)) return true;
        }
        return false;
    }

    public static float distanceBetween(double startLatitude, double startLongitude, double endLatitude, double endLongitude) {
        float[] results = new float[1];
        Location.distanceBetween(startLatitude, startLongitude, endLatitude, endLongitude, results);
        // The distance is in metres, written by Location into the first array slot.
        return results[0];
    }

    /**
     * Asks the server for the address of a point, in the background. The callback gets the reply
     * object ("address" and the rest) on the main thread, or null when there is none.
     */
    public static void lookupAddress(Context context, double latitude, double longitude, final ResponseListener listener) {
        // Both public lookups share one request and differ only in the callback interface they
        // adapt to.
        requestAddress(latitude, longitude, new AddressReceiver() {
            @Override
            public void onAddress(JSONObject address) {
                listener.onResponse(address);
            }
        });
    }

    public static void fetchAddress(Context context, double latitude, double longitude, final ResultCallback callback) {
        requestAddress(latitude, longitude, new AddressReceiver() {
            @Override
            public void onAddress(JSONObject address) {
                callback.onAddressResult(address);
            }
        });
    }

    private interface AddressReceiver {
        void onAddress(JSONObject address);
    }

    private static void requestAddress(final double latitude, final double longitude, final AddressReceiver receiver) {
        // Bound to the main looper, so the result is delivered on the main thread whichever thread
        // made the call.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject address = null;
                Request request = new Request.Builder()
                        .url(ApiConfig.BASE_URL + "maps/reverse-geocode/?lat=" + latitude + "&lng=" + longitude)
                        .build();
                // execute blocks, which is why it runs on its own thread. try-with-resources
                // closes the response.
                try (Response response = httpClient.newCall(request).execute()) {
                    if (response.isSuccessful() && response.body() != null) {
                        JSONObject reply = JsonUtils.parseObject(response.body().string());
                        if (reply != null) {
                            // A "result" object is preferred when present. Otherwise the whole
                            // reply is passed on.
                            address = reply.has("result") && reply.optJSONObject("result") != null ? reply.optJSONObject("result") : reply;
                        }
                    }
                } catch (IOException e) {
                    // Network failures are logged and, like non-success replies, deliver null.
                    Log.e(TAG, "address lookup", e);
                }
                final JSONObject result = address;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        receiver.onAddress(result);
                    }
                });
            }
        }).start();
    }

    public static int batteryPercent(Context context) {
        // A null receiver returns the last sticky battery broadcast without registering anything.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) return -1;
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // For example, level 45 with scale 50 gives 90, with integer division truncating. The
        // result is -1 when either value is unknown.
        return level < 0 || scale <= 0 ? -1 : level * 100 / scale;
    }

    public static boolean isMockEnabled(Context context) {
        String setting = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
        // Any value other than "0" counts as enabled.
        return setting != null && !setting.equals("0");
    }

    /**
     * A flag is on when the account's "feature_flags" lists it.
     */
    public static boolean isFeatureFlagOn(String accountId, Context context, String flag) {
        JSONArray flags = JsonUtils.getAccountDetails(context, accountId).optJSONArray("feature_flags");
        if (flags == null) return false;
        for (int i = 0; i < flags.length(); i++) {
            // The comparison is an exact, case-sensitive match against each listed entry.
            if (flag.equals(flags.optString(i))) return true;
        }
        return false;
    }
}
