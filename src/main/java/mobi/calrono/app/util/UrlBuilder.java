package mobi.calrono.app.util;

import mobi.calrono.app.helpers.ApiConfig;

/**
 * Urls of the login flow, on the configured server.
 */
public class UrlBuilder {

    /**
     * The login call made once the number or token is verified.
     */
    public static String build() {
        return ApiConfig.BASE_URL + "calrono/login/";
    }

    /**
     * The call that sends the one-time code to the phone number.
     */
    public static String getOtpUrl() {
        return ApiConfig.BASE_URL + "calrono/login/otp/";
    }

    public static String getMissionsUrl() {
        return ApiConfig.BASE_URL + "calrono/signup/missions/";
    }
}
