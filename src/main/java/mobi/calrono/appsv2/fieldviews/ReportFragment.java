/*
 * Shows a record's fields as a read-only list in a RecyclerView, with the mode chosen by the
 * fragment arguments. onCreateView inflates the layout and finds the list. It then runs
 * readArguments, which also sets the host activity and a read-only FormDataBuilder, and then
 * loadReport, which uses those results. loadReport has three modes: a conflict report, a
 * repeating-field display built from workingCopy, and the default node view built from nodeJson.
 * In the node view, a matching stage comment from the node's stageActions is placed above the
 * field rows.
 */
package mobi.calrono.appsv2.fieldviews;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.db.AppLoader;
import mobi.calrono.app.stages.ProcessDefinition;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.helpers.PrefsHelper;
import mobi.calrono.appsv2.AppReportActivity;
import mobi.calrono.appsv2.DetailsAdapter;
import mobi.calrono.appsv2.FieldValueResolver;
import mobi.calrono.appsv2.FormDataBuilder;
import mobi.calrono.appsv2.RecordFormFragment;
import mobi.calrono.appsv2.StageFinder;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportFragment extends RecordFormFragment {
    RecyclerView recyclerView3;
    DetailsAdapter adapter3;
    String fieldId;
    String appId;
    boolean conflictReport=false;
    boolean repeatingFieldDisplay=false;
    public JSONObject appInfo;
    Activity hostActivity;
    AppReportActivity host;
    JSONArray allFields;

    JSONObject nodeJson;
    JSONObject workingCopy;

    ArrayList<JSONObject> fieldList;
    FormDataBuilder fieldProcessor;
    public FieldValueResolver dataFetcher;
    View rootView;
    /**
     * Rows of type "comment" put in front of fieldList in node mode; at most one entry is added
     * per call.
     */
    List<JSONObject> comments=new ArrayList<>();
    boolean parallelWF;
    /**
     * Finds the stage for fieldId through StageFinder on the host's app config. It then takes the
     * first stageActions entry that is not a "create" action, has the stage's _id as its stage_id
     * and has a non-empty comment. If there is no stage, no stageActions array or no match,
     * comments is left unchanged.
     */
    private void addStageComment(){
        StageFinder stageFinder=new StageFinder(host.getAppConfig());
        JSONObject stage=stageFinder.findStage(fieldId);
        JSONObject object;
        if(stage!=null){
            JSONArray array=nodeJson.optJSONArray("stageActions");
            if(array!=null){
                for(int i=0;i<array.length();i++){
                    object=array.optJSONObject(i);
                    if(!object.optString("action").equals("create") && object.optString("stage_id").equals(stage.optString("_id")) && !object.optString("comment").equals("")){
                        // The string round-trip builds a separate object, so adding "type" does
                        // not change the entry inside nodeJson.
                        object=JsonUtils.parseObject(object.toString());
                        JsonUtils.put(object,"type","comment");
                        comments.add(object);
                        break;
                    }
                }
            }
        }

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView= inflater.inflate(R.layout.report_view_fragment, container, false);
        setHasOptionsMenu(true);
        findRecyclerView();
        readArguments();
        loadReport();
        // host is only set inside readArguments, so this line must stay after that call.
        host.getToolbar().setNavigationIcon(ContextCompat.getDrawable(host, R.drawable.ic_back));
        return rootView;
    }

    private void findRecyclerView(){

        recyclerView3=rootView.findViewById(R.id.recyclerView);


    }

    /**
     * Every flag defaults to false when its argument is absent. "node" and "workingCopy" arrive as
     * JSON strings and are parsed here.
     */
    private void readArguments(){
        Bundle args = getArguments();
        fieldId = args.getString("fieldId");
        conflictReport = args.getBoolean("conflict_report",false);
        repeatingFieldDisplay = args.getBoolean("repeatingFieldDisplay",false);
        parallelWF = args.getBoolean("parallelWF",false);
        appId=args.getString("appId");
        nodeJson=JsonUtils.parseObject(args.getString("node"));
        workingCopy=JsonUtils.parseObject(args.getString("workingCopy"));

        // The fragment must be hosted by an AppReportActivity; any other activity makes this cast
        // throw.
        host = (AppReportActivity) getActivity();
        fieldProcessor = new FormDataBuilder(host,true,false);
        fieldProcessor.setReadOnly(true);
        dataFetcher = new FieldValueResolver("data_fetch");

    }
    private void loadReport(){
        // Conflict mode loads the app definition for appId under the stored current account. If it
        // cannot be loaded, a toast is shown and the whole activity finishes.
        if(conflictReport){
            hostActivity = getActivity();

            AppLoader appLoader=new AppLoader((FragmentActivity) hostActivity);
            ProcessDefinition processDefinition=appLoader.loadApp(appId, PrefsHelper.getString(hostActivity,"currentAccountId"));
            if(processDefinition==null){
                Toast.makeText(hostActivity,R.string.app_not_available,Toast.LENGTH_LONG).show();
                hostActivity.finish();
                return;
            }
            // appInfo is set only in this mode; in the other two modes it stays null.
            appInfo=processDefinition.getJson();


            host.getToolbar().setTitle(appInfo.optString("appname"));
            setupLayoutManager();
            // Back navigation here closes the whole activity rather than only the fragment.
            host.getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hostActivity.finish();
                }
            });
        }else if(repeatingFieldDisplay){
            host.getToolbar().setTitle(host.getAppConfig().optString("appname"));
            // Repeating mode takes its field definitions from the "allFields" argument and its
            // values from workingCopy.
            allFields=JsonUtils.parseArray(getArguments().getString("allFields"));
            // A fresh parsed copy of allFields is passed, so buildItems cannot change allFields
            // itself.
            fieldList = fieldProcessor.buildItems(JsonUtils.parseArray(allFields.toString()),workingCopy, "dataFetchSub");
            setupAdapter();
        }else{
            host.getToolbar().setTitle(host.getAppConfig().optString("appname"));
            // comments is a field that lives as long as the fragment, so it is cleared before the
            // view is rebuilt; otherwise the stage comment would be added twice.
            comments.clear();
            addStageComment();
            // The host's page fields for fieldId are copied through a string.
            allFields=JsonUtils.parseArray(host.getPageFieldsById(fieldId).toString());
            fieldList = fieldProcessor.buildItems(JsonUtils.parseArray(allFields.toString()),nodeJson, "dataFetchSub");
            // The stage comment is shown above the fields.
            fieldList.addAll(0, comments);
            setupAdapter();
        }
    }

    /**
     * Uses hostActivity, which is assigned only in conflict mode.
     */
    public void setupLayoutManager(){

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(hostActivity.getApplicationContext());
        linearLayoutManager.setReverseLayout(false);
        recyclerView3.setLayoutManager(linearLayoutManager);
        recyclerView3.setItemAnimator(new DefaultItemAnimator());

    }

    /**
     * Binds fieldList to a DetailsAdapter that receives this fragment. It then replaces any layout
     * manager with a fresh vertical one that has auto-measure turned off.
     */
    public void setupAdapter(){
        recyclerView3.setItemAnimator(new DefaultItemAnimator());

        adapter3=new DetailsAdapter(this,this.fieldList);
        recyclerView3.setAdapter(adapter3);
        recyclerView3.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(host.getApplicationContext());
        linearLayoutManager.setAutoMeasureEnabled(false);
        linearLayoutManager.setReverseLayout(false);
        recyclerView3.setLayoutManager(linearLayoutManager);
    }

}
