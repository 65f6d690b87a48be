/*
 * Declares the Dashboards table operations, mostly keyed by account and dashboard id. LiveData
 * queries observe dashboard names or one dashboard's data, alongside inserts, per-field updates
 * and deletes.
 */
package mobi.calrono.app.misdashboard;

import androidx.lifecycle.LiveData;

import java.util.List;

/**
 * Room access to the Dashboards table, implemented by DashboardDaoImpl.
 */
public interface DashboardDao {

    LiveData<List<DashboardNameTuple>> observeDashboardNames(String accountId);

    void insertDashboard(DashboardTable dashboard);

    void updateDashboardData(String accountId, String dashboardId, String data);

    void deleteDashboardsExcept(String[] keepDashboardIds, String accountId);

    void insertDashboards(DashboardTable... dashboards);

    void deleteAll();

    void deleteByAccount(String accountId);

    void updateDashboardName(String accountId, String dashboardId, String name);

    LiveData<String> observeDashboardData(String dashboardId, String accountId);
}
