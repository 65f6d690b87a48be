package mobi.calrono.appsv2.data;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * One emission of a ReportRepository: whether a load is still running, and, once a page has
 * arrived, its rows and whether they extend the list (load more) or replace it (refresh).
 */
public class ReportsState {
    private final boolean loading;
    private final boolean loadMore;
    private final ArrayList<JSONObject> reports;

    public ReportsState(boolean loading, boolean loadMore, ArrayList<JSONObject> reports) {
        this.loading = loading;
        this.loadMore = loadMore;
        this.reports = reports;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isLoadMore() {
        return loadMore;
    }

    public boolean hasResult() {
        return reports != null;
    }

    public ArrayList<JSONObject> getReports() {
        return reports;
    }
}
