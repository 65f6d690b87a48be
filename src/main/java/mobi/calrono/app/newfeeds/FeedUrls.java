/*
 * Builds feed endpoint URLs by appending fixed paths to the configured API base URL. The base URL
 * is read on every call, so a changed base is picked up. searchPath is public and can be
 * reassigned.
 */
package mobi.calrono.app.newfeeds;

import mobi.calrono.app.helpers.ApiConfig;

public class FeedUrls {
    public static String searchPath = "feeds/search/";

    public static String getProfileUrl() {
        return getBaseUrl() + "feeds/profile-data/";
    }

    public static String getWallUrl() {
        return getBaseUrl() + "feeds/wall/";
    }

    public static String getSearchUrl() {
        return getBaseUrl() + searchPath;
    }

    public static String getBaseUrl() {
        return ApiConfig.baseUrl;
    }

    public static String getChooseMembersUrl() {
        return getBaseUrl() + "feeds/choose-members/";
    }
}
