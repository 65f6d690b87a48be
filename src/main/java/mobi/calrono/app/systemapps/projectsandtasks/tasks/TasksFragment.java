/*
 * Lists one project's tasks in a RecyclerView, backed by a Firestore snapshot listener that
 * replaces the adapter's items on every update and shows emptyText when none are left. Arguments
 * set by newInstance are read back in onCreate; the view is built and the listener started in
 * onCreateView, and both the listener and the adapter are dropped in onDestroyView. reset restarts
 * the listener, and setTaskStatuses stores the statuses and redraws the rows.
 */
package mobi.calrono.app.systemapps.projectsandtasks.tasks;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kotlin.Unit;
import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.systemapps.projectsandtasks.ProjectsUtils;
import mobi.calrono.app.systemapps.projectsandtasks.models.TaskStatus;
import mobi.calrono.app.systemapps.projectsandtasks.models.Tasks;

/**
 * Tasks page of a project: the project's tasks, newest first, kept live. The project's statuses
 * are kept to label the rows.
 */
public class TasksFragment extends Fragment {

    private String userId;
    private String projectId;
    private String projectName;
    private Date endDate;
    private final List<TaskStatus> taskStatuses = new ArrayList<>();

    private TasksAdapter adapter;
    private TextView emptyText;
    private ListenerRegistration registration;

    public static TasksFragment newInstance(String userId, String projectId, String projectName, Date endDate) {
        TasksFragment fragment = new TasksFragment();
        Bundle args = new Bundle();
        args.putString("userId", userId);
        args.putString("projectId", projectId);
        args.putString("projectName", projectName);
        // A missing end date leaves the key out rather than storing a value, so onCreate can tell
        // no date from any time.
        if (endDate != null) {
            args.putLong("endDate", endDate.getTime());
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            userId = args.getString("userId");
            projectId = args.getString("projectId");
            projectName = args.getString("projectName");
            // Absence is decided by containsKey, not by a zero default, so an end date at epoch
            // millisecond 0 still comes back as a date.
            endDate = args.containsKey("endDate") ? new Date(args.getLong("endDate")) : null;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_project_tasks, container, false);
        RecyclerView list = view.findViewById(R.id.tasksList);
        emptyText = view.findViewById(R.id.emptyText);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        // Application context, no project column (showProject false), tags not clickable; the tag
        // callback is a Kotlin function type, so from Java it must return Unit.INSTANCE.
        adapter = new TasksAdapter(requireContext().getApplicationContext(), false, projectId, false, tag -> Unit.INSTANCE);
        list.setAdapter(adapter);
        // The project's task sheet: a task of this project, opened over the project screen.
        view.findViewById(R.id.addTask).setOnClickListener(v -> CreateTaskFragment.newInstance(projectId, projectName, endDate)
                .show(getParentFragmentManager(), "create"));
        // Listening starts with each new view and stops in onDestroyView, so a view recreated from
        // the back stack starts its own listener.
        subscribe();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (registration != null) {
            registration.remove();
            registration = null;
        }
        // Nulling the adapter makes a snapshot that arrives after the view is gone return early
        // instead of touching dead views.
        adapter = null;
    }

    private void subscribe() {
        // Without a BaseActivity host there is no account id, so no listener starts and the list
        // stays empty.
        if (!(getActivity() instanceof BaseActivity)) {
            return;
        }
        String accountId = ((BaseActivity) getActivity()).getAccountId();
        registration = FirebaseFirestore.getInstance()
                .collection(ProjectsUtils.getAccountPath(accountId) + "tasks/")
                .whereEqualTo("project.id", projectId)
                .whereEqualTo("deleted", false)
                .orderBy("createdDate", Query.Direction.DESCENDING)
                .addSnapshotListener((snapshot, error) -> {
                    if (error != null || snapshot == null || adapter == null) {
                        return;
                    }
                    // Every snapshot holds the full result, so the list is rebuilt from scratch;
                    // documents that fail to map to Tasks are logged and skipped.
                    adapter.getItems().clear();
                    for (QueryDocumentSnapshot document : snapshot) {
                        try {
                            adapter.getItems().add(document.toObject(Tasks.class));
                        } catch (Exception e) {
                            Log.d("HUDDLESPARSING", e.getMessage() + " " + e.getLocalizedMessage());
                        }
                    }
                    adapter.notifyDataSetChanged();
                    emptyText.setVisibility(adapter.getItems().isEmpty() ? View.VISIBLE : View.GONE);
                });
    }

    /**
     * Drops the rows and listens again, so the list is rebuilt against the latest project.
     */
    public void reset() {
        // The current listener is removed in any case, but the rows are cleared and the listener
        // restarted only while the view exists; with no view, the next onCreateView subscribes.
        if (registration != null) {
            registration.remove();
            registration = null;
        }
        if (adapter != null) {
            adapter.getItems().clear();
            adapter.notifyDataSetChanged();
            subscribe();
        }
    }

    public void setTaskStatuses(List<TaskStatus> statuses) {
        // Copies the statuses, with null clearing them, and redraws the rows only if the view
        // exists.
        taskStatuses.clear();
        if (statuses != null) {
            taskStatuses.addAll(statuses);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
