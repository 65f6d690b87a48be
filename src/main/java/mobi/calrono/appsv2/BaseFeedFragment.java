/*
 * Feed-fragment base that shares three jobs with its host AppReportActivity: starting a new blank
 * report, building the JSON parameters for a feed request, and wrapping the last known location as
 * JSON. Every method reads state from host, so host must be set before any of them is called. When
 * filters are wanted, the request builder also reads tagProvider and the host's pendingObject.
 */
package mobi.calrono.appsv2;

import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.appsv2.data.ReportRepository;

import org.json.JSONObject;

public class BaseFeedFragment extends Fragment {
    AppDatabase helper;
    EditText searchBox;
    String sourceTag;
    public View contentView;
    ReportListAdapter listHelper;
    FloatingActionButton addButton;
    ReportRepository dataSource;
    SwipeRefreshLayout refreshLayout;
    public AppReportActivity host;
    String entityType;
    String moduleName;
    FilterTagAdapter tagProvider;
    public Location currentLocation;

    /**
     * For customers and contacts the id comes from the app summary entry keyed by the entity type;
     * any other type, including null, uses the _id of the app config.
     */
    private String resolveAppId() {
        return (entityType != null && (entityType.equals("customers") || entityType.equals("contacts"))) ? host.getAppSummary().optJSONObject(entityType).optString("_id")
                : host.getAppConfig().optString("_id");
    }

    /**
     * Resets the host to create mode with an empty report and an empty page stack, then opens the
     * linked page with request code 1. For customers and contacts, non-blank search text is
     * trimmed and passed as defaultName.
     */
    public void startCreate(Fragment contextFragment) {
        host.clearPagesByKey();
        host.isEditable = true;
        host.pageStack.clear();
        host.mode = "create";
        host.pageMode = "create";
        host.setReport(new JSONObject());
        Bundle bundle = new Bundle();
        bundle.putString("mode", "create");
        bundle.putBoolean("pageReadMode", false);
        bundle.putString("fieldId", host.getAppConfig().optString("linked_page"));

        if (entityType != null && (entityType.equals("customers") || entityType.equals("contacts"))) {
            EditText searcBx = host.searchInput;
            if (searcBx != null && !searcBx.getText().toString().trim().equals("")) {
                bundle.putString("defaultName", host.searchInput.getText().toString().trim());
            }
        }

        host.openPageWithCode(bundle, contextFragment, 1);
    }

    public JSONObject buildRequestParams(boolean includeFilters) {
        JSONObject params = new JSONObject();
        JsonUtils.put(params, "groupByStages", 1);
        JsonUtils.put(params, "appId", resolveAppId());
        JsonUtils.put(params, "userId", host.getUserId());
        JsonUtils.put(params, "accountId", host.getAccountId());
        // Filters and tags are added only when includeFilters is true, and tags are skipped while
        // no tag adapter is set.
        if (includeFilters) {
            JsonUtils.put(params, "filters", host.pendingObject);
            if (tagProvider != null) {
                JsonUtils.put(params, "filter_tags", tagProvider.getSelectedTags());
            }
        }
        return params;
    }

    /**
     * Returns null, not an empty object, when no location is known, so callers must check. With
     * latitude 12.5 and longitude 77.6 it yields {"location":{"lat":12.5,"lon":77.6}}.
     */
    public JSONObject buildLocationJson() {
        JSONObject result = new JSONObject();
        if (currentLocation != null) {
            JSONObject coords = new JSONObject();
            JsonUtils.put(coords, "lat", currentLocation.getLatitude());
            JsonUtils.put(coords, "lon", currentLocation.getLongitude());
            JsonUtils.put(result, "location", coords);
            return result;
        }
        return null;
    }
}
