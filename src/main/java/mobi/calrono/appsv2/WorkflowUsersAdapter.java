/*
 * Fills a RecyclerView with the users of a workflow trail, one row per JSON node, showing picture,
 * name, designation, action label and comments. Each row keeps its node as its view tag. Tapping a
 * row opens that node's report view unless its action label is "pending", ignoring case. The page
 * to open comes from findLinkedPage, which looks up the node's stage in the app config's stages.
 */
package mobi.calrono.appsv2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.DialogUtils;
import mobi.calrono.app.helpers.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkflowUsersAdapter extends RecyclerView.Adapter<WorkflowUsersAdapter.UserViewHolder> {
    AppReportActivity activity;
    JSONArray users;
    LayoutInflater inflater;
    /**
     * Action label of rows that do not open on tap; compared ignoring case.
     */
    String pendingLabel = "pending";

    public WorkflowUsersAdapter(AppReportActivity activity, JSONArray users) {
        this.activity = activity;
        this.users = users;
        this.inflater = LayoutInflater.from(activity);
    }

    /**
     * Returns the linked_page of the first stage whose _id equals stageId, or "" when no stage
     * matches. For example, stages [{_id:"a",linked_page:"p1"}] with "a" gives "p1", and with "b"
     * gives "". stages must not be null.
     */
    public String findLinkedPage(String stageId, JSONArray stages) {
        for (int i = 0; i < stages.length(); i++) {
            JSONObject stage = stages.optJSONObject(i);
            if (stage.optString("_id").equals(stageId)) {
                return stage.optString("linked_page");
            }
        }
        return "";
    }

    @NonNull
    @Override
    public UserViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated without a parent, so the row does not take layout params from the RecyclerView.
        View itemView = inflater.inflate(R.layout.wf_trail_dtl_users_list, null, false);
        return new UserViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull UserViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        return users == null ? 0 : users.length();
    }

    public class UserViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        TextView nameText;
        TextView designationText;
        TextView actionText;
        View profileSection;
        LinearLayout commentLayout;

        public UserViewHolder(@NonNull View itemView) {
            super(itemView);
            this.itemView = itemView;

            nameText = itemView.findViewById(R.id.name);
            designationText = itemView.findViewById(R.id.desig);
            actionText = itemView.findViewById(R.id.actionName);
            profileSection = itemView.findViewById(R.id.profilePictureSection);
            commentLayout = itemView.findViewById(R.id.commentLayout);

        }

        public void bind(int position) {
            JSONObject node = users.optJSONObject(position);
            JSONObject owner = node.optJSONObject("user");
            // The node stored here is read again as a string in the click handler below, so each
            // click works on its own copy of the node.
            itemView.setTag(node);
            // Picture, name and designation are set only when a user object is present; otherwise
            // they are cleared.
            if (owner != null) {
                profileSection.setVisibility(View.VISIBLE);
                DialogUtils.bindProfileSection(profileSection, owner);
                nameText.setText(owner.optString("name"));
                designationText.setText(owner.optString("designations"));
            } else {
                // INVISIBLE rather than GONE keeps the row layout aligned.
                profileSection.setVisibility(View.INVISIBLE);
                nameText.setText("");
                designationText.setText("");
            }

            actionText.setText(node.optString("actionLbl"));
            NodeListAdapter.renderComments(activity, node, commentLayout, itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    JSONObject node = JsonUtils.toJsonObject(view.getTag().toString());
                    // Rows whose action label is "pending", ignoring case, do nothing when tapped.
                    if (node != null && !pendingLabel.equalsIgnoreCase(node.optString("actionLbl"))) {
                        Bundle taskOpenBundle = new Bundle();
                        taskOpenBundle.putString("node", node.toString());
                        // An empty object stands in when the activity has no report, so
                        // "workingCopy" is always a JSON string.
                        JSONObject report = activity.getReport() != null ? activity.getReport() : new JSONObject();
                        taskOpenBundle.putString("workingCopy", report.toString());
                        // Looks up the page linked to the node's stage; with no match, fieldId is
                        // "".
                        taskOpenBundle.putString("fieldId", findLinkedPage(node.optString("stageId"), activity.getAppConfig().optJSONArray("stages")));
                        activity.openReportView(taskOpenBundle);
                    }
                }
            });
        }
    }
}
