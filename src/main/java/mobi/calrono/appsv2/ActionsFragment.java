/*
 * Presents one input page per workflow action in a ViewPager and, when the toolbar's filter item
 * is pressed, validates what was gathered for every action before handing it on. Each action's
 * entered values live in the host activity's nodeMap, keyed by the action's _id. The checks read
 * those nodes and call error methods on the matching page fragment, whose list index equals the
 * action's index. On success the nodes are written into the host's current page. The result then
 * goes either back to the target form fragment as an intent, or straight to saveAndSubmit, after
 * which the back stack is unwound.
 */
package mobi.calrono.appsv2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.appsv2.workflow.EditAfterSaveChecker;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActionsFragment extends Fragment {

    View rootView;
    JSONArray actions;
    JSONArray allActions;//used for the self-assign check
    LinearLayout holder;
    ViewPager pager;
    /**
     * Index-aligned with actions: entry i is the page for action i, which lets checkActions reach
     * a page's error methods by the action's index.
     */
    public List<ActionInputsFragment> fragments=new ArrayList<>();
    AppReportActivity hostActivity;
    String buttonId;
    String tempLocationId;
    JSONObject attndCheckinAction;

    RecordFormFragment targetFragment;


    /**
     * Builds one page fragment per action, passing that action's JSON and the button id as
     * arguments; it must run after loadArguments has set actions and buttonId.
     */
    private void buildFragments(){
        for (int i=0; i<actions.length(); i++){
            ActionInputsFragment fragment=new ActionInputsFragment();
            Bundle bundle=new Bundle();
            bundle.putString("action",actions.optJSONObject(i).toString());
            bundle.putString("buttonId",buttonId);
            fragment.setArguments(bundle);
            fragments.add(fragment);
        }

    }

    /**
     * Runs every check on every action rather than stopping at the first failure, so each failing
     * page shows all of its errors; the pager then jumps to the lowest failing index. An action
     * with no entry in nodeMap counts as failed. For example, failures at pages 0 and 2 leave
     * errorPosition at 0, since only the first failure sets it.
     */
    private boolean checkActions(){
        int errorPosition=-1;
        for (int i=0; i<actions.length(); i++){
            JSONObject action=actions.optJSONObject(i);

            JSONObject node=hostActivity.nodeMap.get(action.optString("_id"));
            if(node!=null){
                if(!isAssignValid(action,node)){
                    fragments.get(i).showAssignError();
                    if(errorPosition==-1){errorPosition=i;}
                }
                if(!isReasonValid(action,node)){
                    fragments.get(i).showReasonError();
                    if(errorPosition==-1){errorPosition=i;}
                }
                if(!isCommentValid(action,node)){
                    fragments.get(i).showCommentError();
                    if(errorPosition==-1){errorPosition=i;}
                }
                // A short comment has no page-level error method; isCommentLengthValid shows a
                // toast itself.
                if(!isCommentLengthValid(action,node)){

                    if(errorPosition==-1){errorPosition=i;}
                }// the toast will be shown
                if(!isTagsValid(action,node)){
                    fragments.get(i).showTagsError();
                    if(errorPosition==-1){errorPosition=i;}
                }

            }else{
                // With no node, nothing has been entered for this action; the pager moves here,
                // though the final setCurrentItem below may move it again.
                pager.setCurrentItem(i);
                if(errorPosition==-1){errorPosition=i;}

            }
        }
        if(errorPosition==-1)
            return true;

        pager.setCurrentItem(errorPosition);
        return false;
    }


    /**
     * Only a manual assign action needs a non-empty "to" array on its node: type "assign" with
     * mode "manual" and "to" [] fails, while any other type or mode passes.
     */
    private boolean isAssignValid(JSONObject action, JSONObject node){

        return !action.optString("type").equals("assign") || !action.optString("mode").equals("manual") ||
                (node.optJSONArray("to")!=null &&  node.optJSONArray("to").length()!=0);
    }

    /**
     * When the action's reason block is enabled, the node's reason must be a non-empty string; a
     * missing or disabled reason block passes.
     */
    private boolean isReasonValid(JSONObject action, JSONObject node){

        JSONObject reason=action.optJSONObject(ApiConfig.REASON);
        return reason==null || !reason.optBoolean("enabled") ||  !node.optString(ApiConfig.REASON).equals("");
    }

    /**
     * A comment is needed only when the action's comment block is both enabled and required; then
     * the node's comment must be non-empty.
     */
    private boolean isCommentValid(JSONObject action, JSONObject node){
        JSONObject comment=action.optJSONObject("comment");
        return comment==null || !comment.optBoolean("enabled") ||
                !comment.optBoolean("required") || !node.optString("comment").equals("");
    }

    /**
     * Checks the minimum length only for a non-empty comment, leaving emptiness to isCommentValid.
     * minLength defaults to -1, meaning no limit; with minLength 10 and the comment "ok" (2 chars)
     * it toasts "Minimum 10 character required" and returns false.
     */
    private boolean isCommentLengthValid(JSONObject action, JSONObject node){
        JSONObject comment=action.optJSONObject("comment");
        if(comment!=null && comment.optBoolean("enabled")){
            if(!node.optString("comment").equals("")){
                int minLength=action.optJSONObject("comment").optInt("minLength",-1);
                String comm=node.optString("comment");
                if(minLength!=-1 && comm.length()<minLength){

                    Toast.makeText(hostActivity,"Minimum "+minLength+" character required",Toast.LENGTH_LONG).show();

                    return false;
                }
            }

        }
        return true;
    }


    /**
     * An action listing one or more tags requires its node to carry a tags array; the array's
     * contents are not inspected here.
     */
    private boolean isTagsValid(JSONObject action, JSONObject node){

        return action.optJSONArray("tags")==null || action.optJSONArray("tags").length()<=0 ||
                (node.optJSONArray("tags")!=null);
    }

    /**
     * Reads the actions shown here, the full action list used by the self-assign check, the button
     * and temporary location ids, and the optional check-in action; the fragment must be created
     * with arguments.
     */
    private void loadArguments(){
        targetFragment=(RecordFormFragment)getTargetFragment();
        Bundle bundle=getArguments();
        actions=JsonUtils.parseArray(bundle.getString("actions"));
        allActions=JsonUtils.parseArray(bundle.getString("all_actions"));
        buttonId=bundle.getString("buttonId");
        tempLocationId=bundle.getString("temp_location_id");
        // attndCheckinAction stays null unless this argument is present.
        if(bundle.getString("attndCheckinAction")!=null){
            attndCheckinAction=JsonUtils.parseObject(bundle.getString("attndCheckinAction"));
        }
    }

    /**
     * Gathers every node held in the host's nodeMap into one array, in the map's key iteration
     * order; this becomes the page's stageActions.
     */
    private JSONArray collectActions(){
        JSONArray array=new JSONArray();
        Set<String> keys=hostActivity.nodeMap.keySet();
        for(String key:keys){
            array.put(hostActivity.nodeMap.get(key));
        }
        return array;
    }



    /**
     * Reuses the landing menu: search is hidden, and the filter item, given a bookmark icon, acts
     * as the confirm button handled in onOptionsItemSelected. Toolbar navigation is routed to the
     * host's back handling.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.app_landing,menu);
        MenuItem searchItem=menu.findItem(R.id.menu_item_search);
        searchItem.setVisible(false);
        menu.findItem(R.id.menu_item_filter).setIcon(R.drawable.ic_filter_bookmark);
        hostActivity.getToolbarHelper().attachMenu(menu);
        hostActivity.getToolbarHelper().setNavigationIcon(ContextCompat.getDrawable(hostActivity,R.drawable.ic_arrow_back));
        hostActivity.getToolbarHelper().setTitle(hostActivity.getString(R.string.actions));
        hostActivity.getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hostActivity.handleBackPress();
            }
        });

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The view and page list are built only once per fragment instance, so returning to this
        // fragment from the back stack keeps the same pages instead of rebuilding them.
        if(rootView==null){
            rootView=inflater.inflate(R.layout.workflow_actions,null,false);
            pager=rootView.findViewById(R.id.pager);
            holder=rootView.findViewById(R.id.holder);
            hostActivity= (AppReportActivity) getActivity();
            setHasOptionsMenu(true);
            loadArguments();
            buildFragments();
            // An offscreen limit equal to the action count keeps every action page retained rather
            // than destroyed when it scrolls off screen.
            pager.setOffscreenPageLimit(actions.length());
            // The adapter uses the activity's fragment manager and serves the prebuilt fragments
            // list.
            pager.setAdapter(new ActionsPagerAdapter(hostActivity.getSupportFragmentManager()));

        }

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        // Confirm flow: nothing is stored, returned or submitted unless every action passes
        // checkActions.
        if(item.getItemId()==R.id.menu_item_filter){
            if(checkActions()){

                JsonUtils.putValue(hostActivity.getCurrentPage(),"stageActions",collectActions());
                // The stage id is taken from the first action only.
                JsonUtils.putValue(hostActivity.getCurrentPage(),"stageId",actions.optJSONObject(0).optString("stage_id"));

                // If any action closes the report, the host's saved reports are cleared before the
                // result is passed on.
                if(hasCloseAction()){
                    hostActivity.clearSavedReports();
                }

                // Opened from a form: the result goes back to that form through onActivityResult
                // with ACTION_REQUEST_CODE and RESULT_OK.
                if(getTargetFragment()!=null){

                    Intent intent=new Intent();
                    intent.putExtra("temp_location_id",tempLocationId);
                    intent.putExtra("action",actions.optJSONObject(0).toString());
                    intent.putExtra("all_actions",actions.toString());

                    // Self-assign needs both a network connection and one of all the actions
                    // assigning the report to the user.
                    boolean selfAssign=NetworkUtils.isNetworkAvailable(hostActivity.getApplicationContext()) &&
                            new EditAfterSaveChecker().shouldEditAfterSave(hostActivity.getUserId(),allActions,hostActivity.getCurrentPage(),hostActivity.getReport());
                    intent.putExtra("selfAssign",selfAssign);
                    getTargetFragment().onActivityResult(RecordFormFragment.ACTION_REQUEST_CODE,Activity.RESULT_OK,intent);
                    // Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, so entries up to and
                    // including the one named "wfActions" are popped.
                    hostActivity.getSupportFragmentManager().popBackStack("wfActions",1);
                }else{
                    // Without a target fragment the actions are submitted directly and the stack
                    // is unwound to its first entry.
                    hostActivity.saveAndSubmit(tempLocationId,"",actions,false);
                    this.popToRoot();
                }

            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pops all but the bottom back-stack entry: with 4 entries it queues 3 pops, and with 0 or 1
     * entries it pops nothing.
     */
    public void popToRoot(){
        int count=hostActivity.getSupportFragmentManager().getBackStackEntryCount(); //backstack count
        for(int i=1;i<count;i++){
            hostActivity.getSupportFragmentManager().popBackStack();
        }
    }




    /**
     * True when at least one action has type "close".
     */
    private boolean hasCloseAction(){
        for(int i=0;i<actions.length();i++){
            JSONObject action=actions.optJSONObject(i);
            if(action.optString("type").equals("close"))
                return  true;
        }

        return false;
    }

    /**
     * Serves the prebuilt pages by position; the page count follows actions.length(), matching the
     * size of the fragments list.
     */
    class ActionsPagerAdapter extends FragmentStatePagerAdapter {

        public ActionsPagerAdapter(@NonNull FragmentManager fm) {
            super(fm);
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return actions.length();
        }
        @NonNull
        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }
}
