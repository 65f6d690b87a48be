package mobi.calrono.app;

import org.json.JSONObject;

/**
 * Holds the copy of the report whose workflow trail is shown, with the config of its app.
 */
public class ReportPresenter {
    JSONObject report;
    JSONObject appConfig;

    public ReportPresenter(JSONObject report, JSONObject appConfig) {
        this.report = report;
        this.appConfig = appConfig;
    }
}
