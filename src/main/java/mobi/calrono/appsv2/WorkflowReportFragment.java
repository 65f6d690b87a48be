/*
 * Shows a workflow report as a scrolling list, with the header showing the app name and report id
 * taken from the host activity. The list rows come from the report's stageActions array: each
 * stage becomes a title row followed by one row per recognised action. Each row is a JSON object
 * tagged with a displyType key, plus lastStage and divider flags that the adapter reads. The
 * stages array from the app config is shared state: it resolves stage labels while rows are built
 * and is also handed to the adapter. The back and comment buttons delegate to the host activity.
 */
package mobi.calrono.appsv2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.ReportAdapter;
import mobi.calrono.app.ReportPresenter;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.workflow.WorkflowUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkflowReportFragment extends Fragment {
    View rootView;
    RecyclerView recyclerView;
    AppReportActivity host;
    TextView nameView;
    TextView idView;
    ImageView backButton;
    ImageView commentButton;
    ReportPresenter presenter;
    JSONArray stages;
    ReportAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_workflow_report, container, false);
        // The cast throws ClassCastException if the fragment is attached to any other activity
        // type, and every later step reads the report and config through host.
        host = (AppReportActivity) getActivity();
        recyclerView = rootView.findViewById(R.id.recyclerView);
        nameView = rootView.findViewById(R.id.name);
        idView = rootView.findViewById(R.id.id);
        backButton = rootView.findViewById(R.id.imageView1);
        commentButton = rootView.findViewById(R.id.comment);

        // bindHeader must run before setupRecycler because it fills stages, which buildItems and
        // the adapter both read; in the reverse order they would be given a null array.
        bindHeader();
        setupRecycler();

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                host.handleBackPress();
            }
        });
        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the app id, the report's _id and whether the workflow is closed, so the
                // comments screen receives the report's closed state.
                host.openComments(host.getAppId(), host.getReport().optString("_id"),
                        WorkflowUtils.isWorkflowClosed(host.getReport()));
            }
        });

        return rootView;
    }

    private void setupRecycler() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(host);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        JSONObject report = JsonUtils.toJsonObject(host.getReport().toString());
        presenter = new ReportPresenter(report, host.getAppConfig());
        adapter = new ReportAdapter(host, buildItems(), stages);
        recyclerView.setAdapter(adapter);
    }

    private void bindHeader() {
        getArguments();
        nameView.setText(host.getAppConfig().optString("appname"));
        idView.setText(host.getReport().optString("repId"));
        stages = host.getAppConfig().optJSONArray("stages");
    }

    // Flattens the report's stage actions into adapter rows: a title row per stage followed by its action rows.
    private JSONArray buildItems() {
        JSONArray items = new JSONArray();
        JSONArray stageActions = host.getReport().optJSONArray("stageActions");
        if (stageActions == null) {
            return items;
        }
        for (int i = 0; i < stageActions.length(); i++) {
            JSONObject stage = stageActions.optJSONObject(i);
            // Only the final stage gets lastStage true; with three stages, that is index 2.
            boolean lastStage = i == stageActions.length()-1;
            // The title row is added before actions is checked, so a stage without actions still
            // shows its title, followed by the toast below.
            items.put(titleJson(
                    WorkflowUtils.getLabelById(stages, stage.optString("stage_id")),
                    lastStage,
                    lastIsClose(stage.optJSONArray("actions"))));
            JSONArray actions = stage.optJSONArray("actions");

            if (actions != null) {

                for (int i1 = 0; i1 < actions.length(); i1++) {
                    // True only for the last action of the stage: with three actions, indices 0
                    // and 1 get false and index 2 gets true; a single action is index 0 and also
                    // the last.
                    boolean disableDivider = (actions.length() == 1) || i1 == actions.length()-1;
                    JSONObject action = actions.optJSONObject(i1);
                    // Actions with any other type string add no row but still count toward the
                    // divider index, so if such an action comes last, no row of that stage has
                    // disableDivider true.
                    switch (action.optString("action")) {
                        case "submit":
                        case "linkApp":
                            items.put(subActionJson(
                                    WorkflowUtils.getLabelById(stages, stage.optString("stage_id")),
                                        JsonUtils.toJsonObject(action.toString()), lastStage, disableDivider));
                            break;
                        case "create":
                        case "assign":
                        case "close":
                            items.put(userJson(JsonUtils.toJsonObject(action.toString()), lastStage, disableDivider));
                            break;
                    }
                }
            } else {
                // Shown once for each stage lacking an actions array, while the loop goes on to
                // the next stage.
                Toast.makeText(host, R.string.action_not_found, Toast.LENGTH_LONG).show();
            }
        }
        return items;
    }

    /**
     * Tags the given action object in place and returns that same object, adding the stage label
     * that the title row also shows.
     */
    private JSONObject subActionJson(String title, JSONObject json, boolean lastStage, boolean disableDivider) {
        JsonUtils.putValue(json, "displyType", "wfSubActions");
        JsonUtils.putValue(json, "lastStage", lastStage);
        JsonUtils.putValue(json, "stageName", title);
        JsonUtils.putValue(json, "disableDivider", disableDivider);
        return json;
    }

    private JSONObject titleJson(String title, boolean lastStage, boolean lastIsClose) {
        JSONObject title2 = new JSONObject();
        JsonUtils.putValue(title2, "displyType", "wfRepTitle");
        JsonUtils.putValue(title2, "name", title);
        // Both name and status carry the stage label.
        JsonUtils.putValue(title2, "status", title);
        JsonUtils.putValue(title2, "lastStage", lastStage);
        JsonUtils.putValue(title2, "closed", lastIsClose);
        return title2;
    }

    /**
     * Tags the action object in place like subActionJson, but without a stage name.
     */
    private JSONObject userJson(JSONObject user, boolean lastStage, boolean disableDivider) {
        JsonUtils.putValue(user, "displyType", "wfUser");
        JsonUtils.putValue(user, "lastStage", lastStage);
        JsonUtils.putValue(user, "disableDivider", disableDivider);
        return user;
    }

    /**
     * False for a missing or empty array and true only when the final action's type is close; for
     * example, create, assign, close gives true, while close, assign gives false.
     */
    private boolean lastIsClose(JSONArray actions) {
        return actions != null && actions.length() > 0
                    && actions.optJSONObject(actions.length()-1).optString("action").equals("close");
    }
}
