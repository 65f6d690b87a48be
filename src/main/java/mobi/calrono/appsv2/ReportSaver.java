package mobi.calrono.appsv2;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mobi.calrono.app.formdata.FormDataPopulator;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.reports.defaults.ReportDefaults;

import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns the pages being edited into what is saved and sent for one button press. Each page's
 * latest state becomes a node: a copy with its files written into the multipart builder and its
 * defaults applied; a page without an _id carries its page key as temp_id. The payload sent to
 * manage-app-data holds these nodes; a new report kept on the device holds them as its nodes.
 */
public class ReportSaver {
    Context context;
    JSONObject appConfig;
    JSONObject report;
    LinkedHashMap<String, List> pagesByKey;
    String actionId;
    String accountId;
    String userId;
    MultipartEntityBuilder builder;
    String buttonId;
    JSONArray nodes;
    JSONArray savedReportIds = new JSONArray();

    public ReportSaver(Context context, JSONObject appConfig, JSONObject report, LinkedHashMap<String, List> pagesByKey,
                       String actionId, String accountId, String userId, MultipartEntityBuilder builder, String buttonId) {
        this.context = context;
        this.appConfig = appConfig;
        this.report = report != null ? report : new JSONObject();
        this.pagesByKey = pagesByKey;
        this.actionId = actionId;
        this.accountId = accountId;
        this.userId = userId;
        this.builder = builder;
        this.buttonId = buttonId;
    }

    private void buildNodes() {
        nodes = new JSONArray();
        JSONObject fieldMap = JsonUtils.getFieldMap(appConfig, context);
        JSONObject savedReports = report.optJSONObject("savedReports");
        for (Map.Entry<String, List> entry : pagesByKey.entrySet()) {
            List list = entry.getValue();
            if (list == null || list.isEmpty()) continue;
            JSONObject node = JsonUtils.toJsonObject(list.get(list.size() - 1).toString());
            FormDataPopulator.populate(node, fieldMap, builder, context);
            ReportDefaults.apply(node, fieldMap);
            if (node.optString("_id").equals("")) {
                node.remove("_id");
                JsonUtils.put(node, "temp_id", entry.getKey());
            }
            JsonUtils.put(node, "buttonId", buttonId);
            if (actionId != null && !actionId.equals("")) {
                JsonUtils.put(node, "actionId", actionId);
            }
            String key = node.has("_id") ? node.optString("_id") : entry.getKey();
            if (savedReports != null && savedReports.has(key)) {
                savedReportIds.put(key);
            }
            nodes.put(node);
        }
    }

    /**
     * The manage-app-data request for the pages; tag is the report's temporary id when the report
     * has no _id yet.
     */
    public JSONObject buildPayload(String tag) {
        if (nodes == null) buildNodes();
        JSONObject payload = new JSONObject();
        if (report.optString("_id").equals("")) {
            JsonUtils.put(payload, "temporary_report_id", tag);
        } else {
            JsonUtils.put(payload, "_id", report.optString("_id"));
        }
        JsonUtils.put(payload, "nodes", nodes);
        JsonUtils.put(payload, "matchRule", 1);
        JsonUtils.put(payload, "appId", appConfig.optString("_id"));
        JsonUtils.put(payload, "type", ApiConfig.REPORT_TYPE);
        JsonUtils.put(payload, "accountId", accountId);
        JsonUtils.put(payload, "userId", userId);
        JsonUtils.put(payload, "buttonId", buttonId);
        return payload;
    }

    /**
     * A new report for the device, before the server has one: the nodes keyed by their _id (or
     * temp_id), all of them leaves. editable marks it as one the user may still change.
     */
    public JSONObject buildReport(String tag, boolean editable, JSONObject payload) {
        if (nodes == null) buildNodes();
        JSONObject newReport = new JSONObject();
        JSONObject nodeMap = new JSONObject();
        JSONArray leafNodes = new JSONArray();
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject node = nodes.optJSONObject(i);
            String key = node.has("_id") ? node.optString("_id") : node.optString("temp_id");
            JsonUtils.put(nodeMap, key, node);
            leafNodes.put(key);
        }
        JsonUtils.put(newReport, "temporary_report_id", tag);
        JsonUtils.put(newReport, "app_id", appConfig.optString("_id"));
        JsonUtils.put(newReport, "created_by", userId);
        JsonUtils.put(newReport, "nodes", nodeMap);
        JsonUtils.put(newReport, "leafNodes", leafNodes);
        JsonUtils.put(newReport, "status", "open");
        JsonUtils.put(newReport, "isEditable", editable);
        JsonUtils.put(newReport, "modified_on",
                new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US).format(Calendar.getInstance().getTime()));
        return newReport;
    }

    /**
     * Ids of the report's saved drafts that these pages send, so they can be dropped.
     */
    public JSONArray getSavedReportIds() {
        if (nodes == null) buildNodes();
        return savedReportIds;
    }

    public JSONArray getNodes() {
        if (nodes == null) buildNodes();
        return nodes;
    }
}
