package mobi.calrono.app.util;

import org.json.JSONObject;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Turns stored field values into the text shown for them, by the field's "type": numbers are
 * grouped in the device locale and get the field's unit, and dates and times are shown in the
 * patterns of the date fields. Values of other types are shown as they are.
 */
public class FormatUtils {

    /**
     * Numbers keep at most the field's "maxPrecision" digits (default 3) and are grouped in the
     * device locale; the account has no locale of its own here.
     */
    public static String formatValue(JSONObject field, String value, String accountId) {
        if (field == null || value == null || value.trim().equals("")) {
            return value;
        }
        switch (field.optString("type")) {
            case "number":
            case "formula":
                try {
                    NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());
                    numberFormat.setMaximumFractionDigits(field.optInt("maxPrecision", 3));
                    return withUnit(field, numberFormat.format(Double.parseDouble(value.trim())));
                } catch (NumberFormatException e) {
                    return value;
                }
            case "date":
                return reformat(value, "dd-MM-yyyy", "dd-MM-yyyy");
            case "time":
                return reformat(value, "HH:mm", "hh:mm a");
            case "date_time":
                return reformat(value, "dd-MM-yyyy HH:mm:ss", "dd-MM-yyyy hh:mm a");
            default:
                return value;
        }
    }

    public static String formatFieldValue(JSONObject field, String value, String accountId) {
        return formatValue(field, value, accountId);
    }

    /**
     * formatOptions names the account whose format settings apply, as formatValue's accountId.
     */
    public static String format(JSONObject field, Object value, String formatOptions) {
        return formatValue(field, value == null ? "" : value.toString(), formatOptions);
    }

    /**
     * The value in a DecimalFormat pattern: 1234.5 with "#,##0.00" gives "1,234.50".
     */
    public static String formatNumber(double value, String pattern) {
        return new DecimalFormat(pattern).format(value);
    }

    /**
     * The field's "unit" is {"pos": "prepend" or "append", "value": "Rs"}.
     */
    private static String withUnit(JSONObject field, String number) {
        JSONObject unit = field.optJSONObject("unit");
        if (unit == null || unit.optString("value").equals("")) {
            return number;
        }
        return unit.optString("pos").equals("prepend")
                ? unit.optString("value") + number : number + unit.optString("value");
    }

    private static String reformat(String value, String storedPattern, String shownPattern) {
        try {
            Date date = new SimpleDateFormat(storedPattern, Locale.US).parse(value);
            return new SimpleDateFormat(shownPattern, Locale.US).format(date);
        } catch (ParseException e) {
            return value;
        }
    }
}
