/*
 * Shows a list of applied leaves in a RecyclerView. The list comes either from the local database,
 * when the arguments carry type "individual_details", or from setLeaves called by the host.
 * onCreateView builds the view and adapter only once per fragment instance and reuses them after
 * that. setLeaves works before or after the view exists: before, it only stores the array that
 * setupRecyclerView will later hand to the adapter; after, it also pushes the array into the live
 * adapter.
 */
package mobi.calrono.app.leavemanagement.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.leavemanagement.Adapter.AppliedLeaveAdapter;

import org.json.JSONArray;

public class AppliedLeaveFragment extends Fragment {
    View rootView;
    RecyclerView appliedLeaveList;
    public AppliedLeaveAdapter appliedLeaveAdapter;

    BaseActivity hostActivity;
    /**
     * Starts as an empty array so the adapter always receives a non-null list, even when nothing
     * has been loaded yet.
     */
    private JSONArray leaves = new JSONArray();

    private void setupRecyclerView(View rootView) {
        appliedLeaveList = rootView.findViewById(R.id.rv_applied_leave);
        appliedLeaveAdapter = new AppliedLeaveAdapter(leaves);
        appliedLeaveList.setAdapter(appliedLeaveAdapter);
        appliedLeaveList.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));

    }

    private boolean isIndividualDetails() {
        if (getArguments() == null) {
            return false;
        }
        // With no arguments the fragment is not in individual mode and shows whatever setLeaves
        // supplied.
        return getArguments().getString("type").equals("individual_details");
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a BaseActivity; the toolbar helper used in onCreateOptionsMenu is
        // reached through this reference.
        hostActivity = (BaseActivity) getActivity();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Runs because onCreateView calls setHasOptionsMenu(true), so the title is set again each
        // time the options menu is created.
        hostActivity.getToolbarHelper().setTitle("My Leave Details");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is cached, so returning to this fragment keeps the same adapter and
        // data rather than inflating and reloading.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_user_leave_balance, container, false);
            setHasOptionsMenu(true);
            // The database read happens before setupRecyclerView so that the adapter is built with
            // the stored leaves and not the empty array.
            if (isIndividualDetails()) {
                AppDatabase database = AppDatabase.getInstance(getActivity().getApplicationContext());
                leaves = database.getAppliedLeaves();
            }
            setupRecyclerView(rootView);
        }
        return rootView;
    }

    /**
     * Replaces the stored array; the adapter is updated only when it already exists, and otherwise
     * the new array is picked up when the view is first created.
     */
    public void setLeaves(JSONArray leaveList) {
        this.leaves = leaveList;
        if (appliedLeaveAdapter != null) {
            appliedLeaveAdapter.updateLeaves(leaveList);
        }

    }


}
