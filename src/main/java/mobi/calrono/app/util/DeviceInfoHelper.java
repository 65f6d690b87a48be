/*
 * Gathers device and SIM details for the login requests: the SIM's country code, its dial code
 * from a fixed table filled when the class loads, the subscriber id, and a JSON object of OS,
 * model, maker and app version. Each string getter returns an empty string instead of null when
 * its value is missing.
 */
package mobi.calrono.app.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import mobi.calrono.app.helpers.JsonUtils;

/**
 * Device and SIM details sent with the login requests.
 */
public class DeviceInfoHelper {

    private static final Map<String, String> DIAL_CODES = new HashMap<>();

    static {
        // The array alternates a country code and its dial code; two codes can share one, as CA
        // and US both give +1.
        String[] codes = {
                "AE", "+971", "AR", "+54", "AT", "+43", "AU", "+61", "BD", "+880", "BE", "+32",
                "BH", "+973", "BR", "+55", "CA", "+1", "CH", "+41", "CL", "+56", "CN", "+86",
                "CO", "+57", "DE", "+49", "DK", "+45", "EG", "+20", "ES", "+34", "FI", "+358",
                "FR", "+33", "GB", "+44", "GH", "+233", "GR", "+30", "HK", "+852", "ID", "+62",
                "IE", "+353", "IL", "+972", "IN", "+91", "IT", "+39", "JP", "+81", "KE", "+254",
                "KR", "+82", "KW", "+965", "LK", "+94", "MX", "+52", "MY", "+60", "NG", "+234",
                "NL", "+31", "NO", "+47", "NP", "+977", "NZ", "+64", "OM", "+968", "PH", "+63",
                "PK", "+92", "PL", "+48", "PT", "+351", "QA", "+974", "RU", "+7", "SA", "+966",
                "SE", "+46", "SG", "+65", "TH", "+66", "TR", "+90", "TZ", "+255", "UG", "+256",
                "US", "+1", "VN", "+84", "ZA", "+27"
        };
        // Stepping by two while i + 1 is in range reads whole pairs, so a trailing unpaired entry
        // is skipped.
        for (int i = 0; i + 1 < codes.length; i += 2) {
            DIAL_CODES.put(codes[i], codes[i + 1]);
        }
    }

    /**
     * The SIM's country as an upper-case ISO code, or "" without a SIM.
     */
    public static String getSimCountryCode(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = manager == null ? null : manager.getSimCountryIso();
        return country == null ? "" : country.toUpperCase(Locale.US);
    }

    /**
     * The dial code of an ISO country code, for example "+91" for "IN"; "" when unknown.
     */
    public static String getDialCode(String countryCode) {
        // Upper-casing the key lets "in" match "IN"; a null code or one not in the table gives "".
        String dialCode = countryCode == null ? null : DIAL_CODES.get(countryCode.toUpperCase(Locale.US));
        return dialCode == null ? "" : dialCode;
    }

    /**
     * The subscriber id, or "" when it cannot be read.
     */
    public static String getImsi(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imsi = manager == null ? null : manager.getSubscriberId();
            return imsi == null ? "" : imsi;
        } catch (SecurityException e) {
            return "";
        }
    }

    public static JSONObject getDeviceInfo(Context context) {
        return JsonUtils.buildJson("os", "android", "os_version", Build.VERSION.RELEASE, "model", Build.MODEL,
                "manufacturer", Build.MANUFACTURER, "app_version", JsonUtils.getAppVersion(context));
    }
}
