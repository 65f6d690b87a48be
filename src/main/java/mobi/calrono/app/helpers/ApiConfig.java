/*
 * Constants only, read once when the class loads. Several names share one value: BASE_URL,
 * baseUrl, FEEDS_BASE_URL and FEEDBACK_BASE_URL are the same text, and so are USER_ID, USER_ID_KEY
 * and userIdKey. Other pairs that look alike differ, such as APP_ID and APP_ID_KEY or SOURCE_ID
 * and SOURCE_ID_KEY, so they are not interchangeable. The nested classes hold plain static strings
 * that are not final.
 */
package mobi.calrono.app.helpers;

/**
 * Server address and the keys shared by requests. The server address is one setting, read under
 * the names BASE_URL and baseUrl. It comes from the system property "calrono.baseUrl"
 * and defaults to a server on this machine.
 */
public class ApiConfig {

    /**
     * The property is read once at class load; setting it later changes nothing. Paths are
     * appended straight onto this value, so it must end in "/".
     */
    public static final String BASE_URL = System.getProperty("calrono.baseUrl", "http://127.0.0.1:8080/");
    public static final String baseUrl = BASE_URL;
    public static final String FEEDS_BASE_URL = BASE_URL;
    public static final String FEEDBACK_BASE_URL = BASE_URL;

    /**
     * Built from BASE_URL at load time, so it follows the same property. SYNC_PARAM holds the same
     * text.
     */
    public static final String SYNC_URL = BASE_URL + "calrono/sync/";
    public static final String SYNC_PARAM = SYNC_URL;

    public static final String ID_KEY = "_id";
    public static final String APP_ID = "appId";
    public static final String APP_ID_KEY = "app_id";
    public static final String SOURCE_ID = "source_id";
    public static final String SOURCE_ID_KEY = "sourceId";
    public static final String USER_ID = "userId";
    public static final String USER_ID_KEY = "userId";
    public static final String userIdKey = "userId";
    public static final String ENTITY_KEY = "entity";
    public static final String ENTITY_DISPLAY_KEY = "entity_display";
    public static final String COMBO_KEY = "combo";
    public static final String REASON = "reason";
    /**
     * DUE_DATE and KEY_DUE_DATE are the same key, while DUE_DATE_SOURCE is a separate "source"
     * key.
     */
    public static final String DUE_DATE = "due_date";
    public static final String DUE_DATE_SOURCE = "source";
    public static final String KEY_DUE_DATE = "due_date";
    public static final String LINK_KEY = "url_metadata";
    public static final String LINK_PREVIEW_KEY = "link_preview";
    public static final String SUMMARY_TYPE_KEY = "summary_type";
    public static final String CONTACT_FIELD_TYPE = "contact";
    public static final String REPORT_TYPE = "report";
    public static final String DD_SECTION_BREAK = "dd";
    public static final String DEFAULT_FIELD = "default";
    public static final String MODE_SALE = "sale";
    public static final String SINGLE_BATCH_ACTION = "single_batch";
    public static final String OTHER_SINGLE_BATCH_ACTION = "other_single_batch";
    public static final String SUB_PAGE_TAG = "subPage";
    public static final String APP_BACK_STACK = "appBackStack";
    public static final String THUMBNAIL_DIR = "thumbnails";
    public static final String DEBUG_TAG = "calrono";
    public static final String logPrefix = "account ";
    public static final String leaveIdExtra = "leave_id";
    public static final String todayLabel = "Today";

    /**
     * These fields are not final, so any code can reassign them, and every later reader sees the
     * new text.
     */
    public static class ApiConfigGroup {
        public static String screenName = "Leave";
        public static String title = "Leave";
        public static String pageName = "Follow list";
    }

    public static class ScreenInfo {
        public static String title = "Leave";
    }

    public static class AppInfo {
        public static String title = "App";
    }

    public static class Page {
        public static String pageName = "New event";
    }

    public static class PageInfo {
        public static String name = "Search";
    }

    public static class Pages {
        public static String pageName = "Feeds";
    }

    public static class PageNames {
        public static String feeds = "Feeds";
        public static String inviteSelection = "Invite";
    }

    public static class AppConstants {
        public static final String SCREEN_NAME_LEAVE_MANAGEMENT_HOME = "Leave management home";
    }
}
