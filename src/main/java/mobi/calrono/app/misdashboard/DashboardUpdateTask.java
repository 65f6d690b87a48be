/*
 * Applies one server change notification to the local Dashboards table on a background thread. The
 * first argument is a JSON object with accountId and action. "deleted" removes the first listed
 * dashboard, "widgets_added" stores a new row with empty data and then fetches its data, and
 * "widgets_removed" fetches fresh data for an existing row. Each fetch calls ApiService
 * synchronously, and only a successful response changes the data column. Any exception, including
 * a missing key, is logged and ends the task with an empty result.
 */
package mobi.calrono.app.misdashboard;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.JsonObject;

import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.network.ApiClient;
import mobi.calrono.app.network.ApiService;
import mobi.calrono.app.room.CalronoDBTools;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardUpdateTask extends AsyncTask<String, Void, String> {

    private Context context;

    public DashboardUpdateTask(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(String... strings) {

        try {
            JSONObject changes = JsonUtils.toJsonObject(strings[0]);
            String accountId = changes.getString("accountId");
            String action = changes.getString("action");

            CalronoDBTools mCalronoDBTools = CalronoDBTools.getInstance(context);
            ApiService apiService = ApiClient.getClient(context).create(ApiService.class);


            if (action.equals("deleted")) {
                // Only the first id in dashboard_ids is used. insertDashboard runs a delete keyed
                // on accountId and this id, so the three null columns are never written.
                String dashboardId = changes.getJSONArray("dashboard_ids").getString(0);
                DashboardTable dashboardTable = new DashboardTable(accountId, dashboardId,
                        null, null, null);
                mCalronoDBTools.misDashboardDao().insertDashboard(dashboardTable);
            }

            if (action.equals("widgets_added") ) {
                String dash_name = changes.getString("dashboard_name");
                String dashboardID = changes.getString("dashboard_id");

                String data = changes.optString("version");

                // The version comes from the optional "version" key, and data starts as "[]" until
                // the fetch below fills it.
                DashboardTable dashbrd = new DashboardTable(accountId, dashboardID, data, dash_name, "[]");
                mCalronoDBTools.misDashboardDao().insertDashboards(dashbrd);

                JsonObject params = new JsonObject();
                params.addProperty("dashboardId", dashboardID);
                String bulkData = params.toString();


                // The request is a multipart form with one field, bulkData, holding
                // {"dashboardId": id}. execute blocks this background thread until the reply
                // arrives.
                DashboardResponse response = apiService.fetchDashboard(new okhttp3.MultipartBody.Builder()
                        .setType(okhttp3.MultipartBody.FORM)
                        .addFormDataPart("bulkData", bulkData)
                        .build()
                ).execute().body();

                if (response != null && response.getSuccess()) {
                    mCalronoDBTools.misDashboardDao().updateDashboardData(accountId, dashboardID, response.getResult().getData());

                }

            }


            if (action.equals("widgets_removed") ) {

                String dashboardID = changes.getString("dashboard_id");

                JsonObject params = new JsonObject();
                params.addProperty("dashboardId", dashboardID);
                String bulkData = params.toString();


                DashboardResponse response = apiService.fetchDashboard(new okhttp3.MultipartBody.Builder()
                        .setType(okhttp3.MultipartBody.FORM)
                        .addFormDataPart("bulkData", bulkData)
                        .build()
                ).execute().body();

                if (response != null && response.getSuccess()) {
                    JSONArray responseData = new JSONArray( response.getResult().getData());

                    // An empty array reply is stored as "[]". A reply that is not a JSON array
                    // throws and ends the task through the catch.
                    if(responseData.length() >= 1){
                        mCalronoDBTools.misDashboardDao().updateDashboardData(accountId, dashboardID, response.getResult().getData());
                    }else{
                        mCalronoDBTools.misDashboardDao().updateDashboardData(accountId, dashboardID, "[]");
                    }

                }

            }

        } catch(Exception e){
            e.printStackTrace();
            Log.e("tag", Log.getStackTraceString(e));
            return "";
        }

        return "";
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
    }
}
