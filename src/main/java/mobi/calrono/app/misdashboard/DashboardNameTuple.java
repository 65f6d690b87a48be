/*
 * Immutable pair of a dashboard's id and name, built by DashboardDaoImpl.observeDashboardNames and
 * compared by value.
 */
package mobi.calrono.app.misdashboard;

import kotlin.text.StringsKt;

public final class DashboardNameTuple {
    private final String dashboardId;
    private final String dashboardName;

    public DashboardNameTuple(String id, String name){
        dashboardId = id;
        dashboardName = name;
    }

    public final String getDashboardId(){
        return dashboardId;
    }

    public final String getDashboardName(){
        return dashboardName;
    }

    @Override
    public boolean equals(Object other){
        // Compares both fields case-sensitively (ignoreCase is false); two null fields count as
        // equal.
        if(other instanceof DashboardNameTuple && StringsKt.equals(dashboardId,((DashboardNameTuple) other).dashboardId,false) && StringsKt.equals(dashboardName,((DashboardNameTuple) other).dashboardName,false)){
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        String dashboardId = this.dashboardId;
        // Combines the fields as 31 times the id hash plus the name hash, using 0 for a null
        // field, which agrees with equals.
        int idHash = dashboardId != null ? dashboardId.hashCode() : 0;
        int result = idHash * 31;
        String dashboardName = this.dashboardName;
        return result + (dashboardName != null ? dashboardName.hashCode() : 0);
    }

    @Override
    public String toString(){
        return "DashboardNameTuple(id=" + this.dashboardId + ", name=" + this.dashboardName + ")";
    }
}
