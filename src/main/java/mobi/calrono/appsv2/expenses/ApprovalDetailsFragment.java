/*
 * Builds its view in code: a details container that fills the height, above a bar of two equal
 * buttons, Reject then Approve. The container's id is kept in a field and in the saved state, so
 * it stays the same when the view is rebuilt. Each build puts a new DetailsFragment there with
 * this screen's arguments. A button click returns the status and closes this screen.
 */
package mobi.calrono.appsv2.expenses;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.appsv2.DetailsFragment;

/**
 * A record waiting for the user's approval: its details, with Approve and Reject. The choice
 * ("Approved" or "Rejected", under "status") goes back to the target fragment, which sends it.
 */
public class ApprovalDetailsFragment extends Fragment {

    private static final String STATE_DETAILS_ID = "detailsId";

    /**
     * NO_ID means no container id has been chosen yet.
     */
    private int detailsId = View.NO_ID;

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_DETAILS_ID, detailsId);
    }

    /**
     * The result goes to the target only when one is set, but the back stack is popped either way,
     * so without a target the choice goes nowhere.
     */
    private Button addButton(LinearLayout bar, String text, final String status) {
        Button button = new Button(bar.getContext());
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                result.putExtra("status", status);
                if (getTargetFragment() != null) {
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, result);
                }
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        // Width 0 with weight 1 gives each button an equal share of the bar.
        bar.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setId(View.generateViewId());
        LinearLayout details = new LinearLayout(inflater.getContext());
        // The saved id is used only when the field is unset, as after the fragment is recreated. A
        // field that survived keeps its value.
        if (detailsId == View.NO_ID && savedInstanceState != null) {
            detailsId = savedInstanceState.getInt(STATE_DETAILS_ID, View.NO_ID);
        }
        if (detailsId == View.NO_ID) {
            detailsId = View.generateViewId();
        }
        // A stable id lets child fragments restored by the child FragmentManager find their
        // container again.
        details.setId(detailsId);
        root.addView(details, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout bar = new LinearLayout(inflater.getContext());
        addButton(bar, getString(R.string.reject), "Rejected");
        addButton(bar, getString(R.string.approve), "Approved");
        root.addView(bar);

        DetailsFragment detailsFragment = new DetailsFragment();
        detailsFragment.setArguments(getArguments());
        getChildFragmentManager().beginTransaction().replace(details.getId(), detailsFragment).commit();
        return root;
    }
}
