/*
 * Shows the activity log of one task or project as a live list. onCreate takes the title and the
 * filter from the intent, then attaches a Firestore snapshot listener whose results replace the
 * activities list that the inner adapter reads by position. The registration returned by that call
 * is removed in onDestroy, which stops the updates once the screen is gone.
 */
package mobi.calrono.app.systemapps.projectsandtasks;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.systemapps.projectsandtasks.models.HuddlesActivityModel;

/**
 * All activities of a task ("isTask" with its id under "_id") or of a project ("projectId"),
 * newest first. The title is the task or project name.
 */
public class ProjectsActivitiesList extends BaseProjectActivity {

    /**
     * Read by the adapter; only the snapshot listener writes it, and it clears the list first each
     * time.
     */
    private final List<HuddlesActivityModel> activities = new ArrayList<>();
    private ListenerRegistration registration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_projects_activities_list);
        // Task screens pass "name" and project screens "project_name"; the first one that is not
        // null is used.
        title = getIntent().getStringExtra("name");
        if (title == null) {
            title = getIntent().getStringExtra("project_name");
        }
        screenTitle = title;
        setupToolbar();

        RecyclerView list = findViewById(R.id.activitiesList);
        list.setLayoutManager(new LinearLayoutManager(this));
        ActivitiesAdapter adapter = new ActivitiesAdapter();
        list.setAdapter(adapter);

        boolean isTask = getIntent().getBooleanExtra("isTask", false);
        // Activity documents embed the task or project, so the filter is on its nested id.
        String field = isTask ? "task.id" : "project.id";
        String id = isTask ? getIntent().getStringExtra("_id") : getIntent().getStringExtra("projectId");
        registration = FirebaseFirestore.getInstance()
                .collection(ProjectsUtils.getAccountPath(getAccountId()) + "activities/")
                .whereEqualTo(field, id)
                .orderBy("createdDate", Query.Direction.DESCENDING)
                .addSnapshotListener((snapshot, error) -> {
                    // On an error or a missing snapshot the list already shown is left as it is.
                    if (error != null || snapshot == null) {
                        return;
                    }
                    // Each snapshot carries the whole result, so the list is rebuilt rather than
                    // merged.
                    activities.clear();
                    for (QueryDocumentSnapshot document : snapshot) {
                        // A document that cannot be mapped is logged and skipped, so one bad
                        // record does not empty the list.
                        try {
                            activities.add(document.toObject(HuddlesActivityModel.class));
                        } catch (Exception e) {
                            Log.d("HUDDLESPARSING", e.getMessage() + " " + e.getLocalizedMessage());
                        }
                    }
                    adapter.notifyDataSetChanged();
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the registration stops the listener from updating this screen's adapter after
        // it is destroyed.
        if (registration != null) {
            registration.remove();
        }
    }

    private class ActivitiesAdapter extends RecyclerView.Adapter<ActivitiesAdapter.ActivityViewHolder> {

        @NonNull
        @Override
        public ActivityViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Platform two-line row: text1 holds the activity text and text2 its date.
            View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
            return new ActivityViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ActivityViewHolder holder, int position) {
            HuddlesActivityModel activity = activities.get(position);
            holder.text.setText(activity.getText());
            holder.date.setText(activity.getDate());
        }

        @Override
        public int getItemCount() {
            return activities.size();
        }

        class ActivityViewHolder extends RecyclerView.ViewHolder {
            final TextView text;
            final TextView date;

            ActivityViewHolder(View view) {
                super(view);
                text = view.findViewById(android.R.id.text1);
                date = view.findViewById(android.R.id.text2);
            }
        }
    }
}
