/*
 * Shows a report's workflow stages. onCreate takes everything from the launching intent: app data
 * for the StageFinder and the stage list, stage actions for the adapter, the name and report id
 * for the header, and a working copy looked up in PendingObjectStore by UUID. The adapter receives
 * this activity together with the stage actions and the app's stages array.
 */
package mobi.calrono.app;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.util.PendingObjectStore;
import mobi.calrono.appsv2.StageFinder;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportWorkFlowActivity extends AppCompatActivity {
    RecyclerView recyclerView;
    ReportAdapter adapter;
    JSONArray stageActions;
    /**
     * Found in PendingObjectStore with the UUID string from the workingCopyUUID extra, because the
     * object itself is not put in the intent.
     */
    public JSONObject workingCopy;
    TextView nameView;
    TextView idView;
    ImageView backButton;
    private String appId;
    private ReportDetails reportDetails;
    public StageFinder workflowModel;
    public JSONObject appData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_workflow_report);
        recyclerView = findViewById(R.id.recyclerView);
        nameView = findViewById(R.id.name);
        idView = findViewById(R.id.id);
        backButton = findViewById(R.id.imageView1);

        appData = JsonUtils.parseObject(getIntent().getStringExtra("appData"));
        workflowModel = new StageFinder(appData);

        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        stageActions = JsonUtils.parseArray(getIntent().getStringExtra("stageActions"));
        // The stored object is cast to JSONObject; an object of any other type would throw
        // ClassCastException here.
        workingCopy = (JSONObject) PendingObjectStore.take(getIntent().getStringExtra("workingCopyUUID"));
        appId = getIntent().getStringExtra("appId");
        reportDetails = getIntent().getParcelableExtra("reportDetails");

        // The stages array is null when appData is null or has no "stages" array.
        adapter = new ReportAdapter(this, stageActions, appData != null ? appData.optJSONArray("stages") : null);
        recyclerView.setAdapter(adapter);
        nameView.setText(getIntent().getStringExtra("name"));
        idView.setText(getIntent().getStringExtra("repId"));

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
