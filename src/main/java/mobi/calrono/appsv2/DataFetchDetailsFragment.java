/*
 * Shows a list of JSON field objects, passed as the "fields" argument, in a RecyclerView through
 * DetailsAdapter. It also gives the adapter the target fragment as a RecordFormFragment. The
 * toolbar's back arrow hands control to the activity's handleBackPress.
 */
package mobi.calrono.appsv2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;

import org.json.JSONObject;

public class DataFetchDetailsFragment extends Fragment {
    AppReportActivity activity;
    public RecyclerView recyclerView;
    public DetailsAdapter adapter;
    View rootView;
    RecordFormFragment listener;
    ArrayList<JSONObject> fields;

    /**
     * "fields" is parsed from a JSON string into a list. The target fragment must be a
     * RecordFormFragment, or the cast throws.
     */
    private void readArguments() {
        Bundle bundle = this.getArguments();
        fields = (ArrayList<JSONObject>) JsonUtils.toList(JsonUtils.parseValue(bundle.getString("fields")));
        listener = (RecordFormFragment) getTargetFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With no parent given, the root's layout_ attributes are not applied on inflate.
        rootView = inflater.inflate(R.layout.datafetch_details, null, false);
        setHasOptionsMenu(true);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

        activity = (AppReportActivity) getActivity();
        activity.getToolbar().setNavigationIcon(ContextCompat.getDrawable(activity, R.drawable.ic_arrow_back));
        readArguments();

        // activity must already be set here, because setupRecyclerView uses its application
        // context.
        setupRecyclerView();
        activity.getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.handleBackPress();
            }
        });
        return rootView;
    }

    public void setupRecyclerView() {

        RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
        // New and removed rows each animate for 300 ms.
        animator.setAddDuration(300);
        animator.setRemoveDuration(300);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity.getApplicationContext());

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(animator);
        // Reads the arguments again, so fields and listener are current even when this method is
        // called on its own.
        readArguments();
        adapter = new DetailsAdapter(listener, fields);
        recyclerView.setAdapter(adapter);

    }


}
