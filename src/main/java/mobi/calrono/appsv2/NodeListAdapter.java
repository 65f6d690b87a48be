/*
 * Shows a report's workflow nodes as rows and routes taps on them. Each row takes its owner's name
 * and designation from the node's "user" object, plus the action label and the comment lines. A
 * tap is ignored in read-only mode and for nodes without an _id. Otherwise the node is serialised
 * into a Bundle: a grouped node goes to openConflictDetails, and any other node goes to
 * openReportView with the activity's current report as workingCopy and its stage's linked_page as
 * fieldId. The node list is kept by reference, so getItemCount follows the caller's list.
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

import java.util.ArrayList;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.DialogUtils;

import org.json.JSONObject;

/**
 * The nodes of a report's workflow trail, oldest first: who took which action, with the comment
 * and reason they gave. Tapping a node that was acted on opens it on its stage's page; a step that
 * groups several actions opens a tab per action instead.
 */
public class NodeListAdapter extends RecyclerView.Adapter<NodeListAdapter.NodeHolder> {
    AppReportActivity activity;
    ArrayList<JSONObject> nodes;
    StageFinder rules;
    boolean readOnly;
    WorkflowNodeFragment fragment;

    public NodeListAdapter(AppReportActivity activity, ArrayList<JSONObject> nodes, StageFinder rules, boolean readOnly, WorkflowNodeFragment fragment) {
        this.activity = activity;
        // A null list becomes an empty one, so getItemCount returns 0 instead of throwing.
        this.nodes = nodes != null ? nodes : new ArrayList<>();
        this.rules = rules;
        this.readOnly = readOnly;
        this.fragment = fragment;
    }

    /**
     * Shows the node's comment and reason, one line each, in commentLayout; hides it when the node
     * has neither.
     */
    public static void renderComments(AppReportActivity activity, JSONObject node, LinearLayout commentLayout, View itemView) {
        if (commentLayout == null) return;
        // Rows are recycled, so the old lines must be removed first; otherwise a reused row would
        // add this node's lines after the previous node's.
        commentLayout.removeAllViews();
        for (String key : new String[]{"comment", "reason"}) {
            // optString gives "" for a missing key, and trim turns a blank value into "". For
            // example, comment "  " and reason "Late" give a single line, "Late".
            String text = node == null ? "" : node.optString(key).trim();
            if (!text.equals("")) {
                TextView line = new TextView(itemView.getContext());
                line.setText(text);
                commentLayout.addView(line);
            }
        }
        commentLayout.setVisibility(commentLayout.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    @NonNull
    @Override
    public NodeHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new NodeHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.wf_trail_dtl_users_list, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull NodeHolder holder, int position) {
        final JSONObject node = nodes.get(position);
        JSONObject owner = node.optJSONObject("user");
        // Without an owner the name and designation are blanked, so a reused row does not show the
        // previous node's person.
        if (owner != null) {
            DialogUtils.bindProfileSection(holder.profileSection, owner);
            holder.nameText.setText(owner.optString("name"));
            holder.designationText.setText(owner.optString("designations"));
        } else {
            holder.nameText.setText("");
            holder.designationText.setText("");
        }
        holder.actionText.setText(node.optString("actionLbl"));
        renderComments(activity, node, holder.commentLayout, holder.itemView);
        // The listener is set again on every bind and captures this bind's node. A recycled row
        // therefore acts on the node it currently shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A node whose "_id" is missing or empty counts as not acted on, so the tap does
                // nothing.
                if (readOnly || node.optString("_id").equals("")) return;
                Bundle data = new Bundle();
                data.putString("node", node.toString());
                // A grouped node returns early and skips the report and stage lookups.
                if (node.optBoolean("groupedNode")) {
                    data.putString("title", node.optString("displayAction"));
                    activity.openConflictDetails(data);
                    return;
                }
                // With no report on the activity, workingCopy is the string of an empty JSON
                // object rather than null.
                JSONObject report = activity.getReport() != null ? activity.getReport() : new JSONObject();
                data.putString("workingCopy", report.toString());
                // Without rules, or when no stage matches stageId, fieldId is sent as "".
                JSONObject stage = rules != null ? rules.findStage(node.optString("stageId")) : null;
                data.putString("fieldId", stage != null ? stage.optString("linked_page") : "");
                activity.openReportView(data);
            }
        });
    }

    @Override
    public int getItemCount() {
        return nodes.size();
    }

    /**
     * As an inner class, each holder keeps a reference to its adapter.
     */
    class NodeHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        TextView designationText;
        TextView actionText;
        View profileSection;
        LinearLayout commentLayout;

        NodeHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.name);
            designationText = itemView.findViewById(R.id.desig);
            actionText = itemView.findViewById(R.id.actionName);
            profileSection = itemView.findViewById(R.id.profilePictureSection);
            commentLayout = itemView.findViewById(R.id.commentLayout);
        }
    }
}
