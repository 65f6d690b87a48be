/*
 * On run, a closed report sends the host to the app list page with empty arguments. Any other
 * status opens the host's node editor for the card's report and id within the current app report,
 * passing false.
 */
package mobi.calrono.appsv2;

import android.os.Bundle;

import org.json.JSONObject;

class ReportCardOpenRunnable implements Runnable {
    final ReportCardClickListener listener;

    ReportCardOpenRunnable(ReportCardClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener.report.optString("status").equals("closed")) {
            listener.fragment.host.openAppListPage(new Bundle());
        } else {
            AppReportActivity host = listener.fragment.host;
            JSONObject appReport = host.getReport();
            host.openNodeEditor(appReport, listener.report, listener.fragment.reportId, false);
        }
    }
}
