package mobi.calrono.appsv2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.fair_exports.R;

import org.json.JSONArray;

/**
 * One tab of the conflict details: the workflow nodes (passed as "nodes") taken by one of the
 * conflicting actions, each with its user and action.
 */
public class ConflictNodesFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.conflict_nodes_fragment, container, false);
        RecyclerView list = rootView.findViewById(R.id.recyclerView);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        JSONArray nodes = getArguments() != null ? JsonUtils.parseArray(getArguments().getString("nodes")) : null;
        list.setAdapter(new WorkflowUsersAdapter((AppReportActivity) getActivity(), nodes != null ? nodes : new JSONArray()));
        return rootView;
    }
}
