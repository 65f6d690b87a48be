/*
 * Shows one report node as a card with the author's name and designation, a profile section, the
 * last-modified time and the stage name. The node id arrives as the reportId argument, and the
 * data is looked up in the host activity's current report. A tap on the card is handed to
 * ReportCardClickListener to open it.
 */
package mobi.calrono.appsv2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.DateUtils;
import mobi.calrono.app.feeds.DialogUtils;
import mobi.calrono.app.util.DateFormatter;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportCardFragment extends Fragment {
    View cardView;
    AppReportActivity host;
    RelativeLayout cardLayout;
    String reportId;
    StageFinder stageNames;
    /**
     * Parses the string produced by DateUtils.toStandardFormat, which must match this
     * day-month-year pattern. The fixed US locale keeps parsing independent of the device
     * language.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
    private TextView nameView;
    private TextView designationView;
    private TextView commentView;
    private TextView dateView;
    private TextView stageView;
    private View profileSection;

    private void readReportId() {
        Bundle args = getArguments();
        reportId = args.getString("reportId");
    }

    /**
     * Prefers the last entry of the savedReports array under reportId and falls back to the node
     * under nodes only when no such array exists. An empty array gives null from
     * optJSONObject(-1), so no fallback happens then.
     */
    private JSONObject findReportJson() {
        if (host.getReport().optJSONObject("savedReports") != null) {
            JSONArray savedReports = host.getReport().optJSONObject("savedReports").optJSONArray(reportId);
            if (savedReports != null) {
                return savedReports.optJSONObject(savedReports.length() - 1);
            }
        }
        return host.getReport().optJSONObject("nodes").optJSONObject(reportId);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        cardView = inflater.inflate(R.layout.card_item, null, false);
        host = (AppReportActivity) getActivity();
        stageNames = new StageFinder(host.getAppConfig());
        nameView = cardView.findViewById(R.id.name);
        designationView = cardView.findViewById(R.id.desig);
        commentView = cardView.findViewById(R.id.comment);
        dateView = cardView.findViewById(R.id.date);
        stageView = cardView.findViewById(R.id.stageName);
        cardLayout = cardView.findViewById(R.id.card_top_layout);
        profileSection = cardView.findViewById(R.id.profilePicSection);
        readReportId();
        JSONObject report = findReportJson();
        if (report != null) {
            JSONObject user = report.optJSONObject("user");
            DialogUtils.bindProfileSection(profileSection, user);
            nameView.setText(user.optString("name"));
            designationView.setText(user.optString("designations"));
            // Shows the raw modified_on text first, so it remains on screen if the parse below
            // throws ParseException.
            dateView.setText(report.optString("modified_on"));
            try {
                dateView.setText(DateFormatter.format(dateFormat.parse(DateUtils.toStandardFormat(report.optString("modified_on")))));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // The stage name comes from the app config through StageFinder and is looked up by the
            // report's stageId.
            stageView.setText(stageNames.getStageName(report.optString("stageId")));
        }

        // The card gets a click listener only when the report was found, so an unknown id yields a
        // card that ignores taps.
        if (report != null) {
            cardLayout.setOnClickListener(new ReportCardClickListener(this, report));
        }
        return cardView;
    }
}
