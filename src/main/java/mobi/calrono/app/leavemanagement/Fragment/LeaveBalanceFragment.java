/*
 * Shows leave balances in a non-scrolling RecyclerView inside a LeaveLandingActivity, which the
 * cast in onCreateView requires. The adapter is created with the fragment, so setLeaveBalances can
 * fill it before or after the view exists. A "view all" link asks the landing activity to open the
 * "leave_balance" screen, passing type "individual_details" and the account id.
 */
package mobi.calrono.app.leavemanagement.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.leavemanagement.Activity.LeaveLandingActivity;
import mobi.calrono.app.leavemanagement.LeaveBalanceAdapter;
import mobi.calrono.app.leavemanagement.model.BaseData;
import mobi.calrono.app.leavemanagement.model.LeaveBalanceObj;
import mobi.calrono.app.views.CalronoTextView;

public class LeaveBalanceFragment extends LeaveBaseFragment {
    CalronoTextView viewAllText;
    RecyclerView leaveTakerList;
    View rootView;
    LeaveLandingActivity landingActivity;
    /**
     * Created with the fragment, so setLeaveBalances can fill it before the view is created.
     */
    LeaveBalanceAdapter balanceAdapter = new LeaveBalanceAdapter();

    private void setupRecyclerView(View rootView) {
        leaveTakerList = rootView.findViewById(R.id.rv_leave_takers);
        leaveTakerList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Nested scrolling is turned off so that an enclosing scroll container scrolls this list
        // along with the rest of the screen.
        leaveTakerList.setNestedScrollingEnabled(false);
        leaveTakerList.setHasFixedSize(true);
        viewAllText = (CalronoTextView) rootView.findViewById(R.id.txt_view_all);
        leaveTakerList.setAdapter(balanceAdapter);
        Bundle bundle = new Bundle();
        bundle.putString("type", "individual_details");
        // The account id is read once, when the view is first set up, and reused on every click of
        // "view all".
        bundle.putString("accountId", landingActivity.getAccountId());
        viewAllText.setOnClickListener(view -> openLeaveBalance(bundle, view));
    }

    private void openLeaveBalance(Bundle bundle, View view) {
        landingActivity.openScreen("leave_balance", bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.leave_balance_fragment, container, false);
            landingActivity = (LeaveLandingActivity) getActivity();
            setupRecyclerView(rootView);
        }
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {


    }

    public void setLeaveBalances(List<BaseData> balances) {

        if (balanceAdapter != null) {
            // Every element must be a LeaveBalanceObj, or toArray throws ArrayStoreException. The
            // list is backed by a fixed-size array, and notifyDataSetChanged redraws all rows.
            List mappedArray = Arrays.asList(balances.toArray(new LeaveBalanceObj[balances.size()]));
            balanceAdapter.balances = mappedArray;
            balanceAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {


    }

}
