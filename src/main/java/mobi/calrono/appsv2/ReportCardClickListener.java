/*
 * Opens the clicked report card by posting ReportCardOpenRunnable on the card's layout with zero
 * delay, so opening runs after the click handler returns.
 */
package mobi.calrono.appsv2;

import android.view.View;

import org.json.JSONObject;

class ReportCardClickListener implements View.OnClickListener {
    final ReportCardFragment fragment;
    final JSONObject report;

    ReportCardClickListener(ReportCardFragment reportCardFragment, JSONObject report) {
        this.fragment = reportCardFragment;
        this.report = report;
    }

    @Override
    public void onClick(View view) {
        fragment.cardLayout.postDelayed(new ReportCardOpenRunnable(this), 0l);
    }
}
