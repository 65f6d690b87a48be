package mobi.calrono.app.feedsV2;

import org.json.JSONArray;

/**
 * What an email thread list asks the server for: one report's threads (app_code and report id),
 * or, when multiApp is set, the threads of all the given apps. searchKey is null when not
 * searching.
 */
public class EmailSearchParams {
    private String accountId;
    private String appCode;
    private String reportId;
    private JSONArray appIds;
    private boolean multiApp;
    private String searchKey;
    private String requestTag;

    public EmailSearchParams(String accountId, String appCode, String reportId, JSONArray appIds, boolean multiApp) {
        this.accountId = accountId;
        this.appCode = appCode;
        this.reportId = reportId;
        this.appIds = appIds;
        this.multiApp = multiApp;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getAppCode() {
        return appCode;
    }

    public String getReportId() {
        return reportId;
    }

    public JSONArray getAppIds() {
        return appIds;
    }

    public boolean isMultiApp() {
        return multiApp;
    }

    public String getSearchKey() {
        return searchKey;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    public String getRequestTag() {
        return requestTag;
    }

    public void setRequestTag(String requestTag) {
        this.requestTag = requestTag;
    }
}
