/*
 * onCreateView first sets the host, then loadNode fetches or creates the action's payload node in
 * the host's nodeMap, so a page rebuilt for the same action shows the earlier answers. Each input
 * is built only when the action's config turns it on. Text inputs write into the node on every
 * edit, so it needs no save step. The assign list and the tag dialog store their picks in the node
 * and then refresh the summary text. The show*Error methods do nothing when their view has not
 * been built yet.
 */
package mobi.calrono.appsv2;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One page of the workflow actions screen: the inputs one action asks for before it is taken.
 * Its node (the action payload) is kept in the host's nodeMap under the action's _id and filled
 * as the user answers: "to" (ids of the users a manual assign goes to, picked on the assign list,
 * which hands them back through onAssign), the reason, the comment and the tags. ActionsFragment
 * checks the node and calls the show*Error methods for what is missing.
 */
public class ActionInputsFragment extends Fragment {
    AppReportActivity host;
    JSONObject action;
    String buttonId;
    /**
     * The same object that host.nodeMap holds, so every write here is seen by whoever later reads
     * the map.
     */
    JSONObject node;
    View rootView;
    TextView assignView;
    EditText reasonInput;
    EditText commentInput;
    TextView tagsView;

    /**
     * Needs the fragment's arguments to carry "action" (JSON text) and "buttonId", and host to be
     * set already, because the node is looked up in host.nodeMap.
     */
    private void loadNode() {
        Bundle bundle = getArguments();
        action = JsonUtils.parseObject(bundle.getString("action"));
        buttonId = bundle.getString("buttonId");
        // Keyed by the action's _id, so two pages for the same action id share one node.
        node = host.nodeMap.get(action.optString("_id"));
        if (node == null) {
            node = host.buildActionPayload(action, buttonId, null);
            // The new payload goes into the map at once, so the next visit finds it instead of
            // building a blank one.
            host.nodeMap.put(action.optString("_id"), node);
        }
    }

    /**
     * True only when the action has an object under key whose "enabled" is true; a missing or
     * non-object entry hides that input.
     */
    private boolean isEnabled(String key) {
        JSONObject conf = action.optJSONObject(key);
        return conf != null && conf.optBoolean("enabled");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.action_form_page, container, false);
        // Must come before loadNode, which reads host.nodeMap.
        host = (AppReportActivity) getActivity();
        loadNode();

        ((TextView) rootView.findViewById(R.id.title)).setText(action.optString("label", action.optString("name")));
        assignView = rootView.findViewById(R.id.assignTo);
        reasonInput = rootView.findViewById(R.id.reason);
        commentInput = rootView.findViewById(R.id.comment);
        tagsView = rootView.findViewById(R.id.tags);

        // Only manual assign actions get a user picker; "toUsers" from an earlier pick is shown so
        // the choice survives the page being rebuilt.
        if (action.optString("type").equals("assign") && action.optString("mode").equals("manual")) {
            showAssignedUsers(node.optJSONArray("toUsers"));
            assignView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle data = new Bundle();
                    data.putString("action", action.toString());
                    data.putString("mode", action.optString("assign_mode", "anyOf"));
                    data.putBoolean("reassign", false);
                    // This fragment is passed along so the assign list can hand its pick back
                    // through onAssign.
                    host.openAssignPage(host.getSupportFragmentManager(), ActionInputsFragment.this, data);
                }
            });
        } else {
            assignView.setVisibility(View.GONE);
        }

        bindText(reasonInput, ApiConfig.REASON, isEnabled(ApiConfig.REASON));
        bindText(commentInput, "comment", isEnabled("comment"));

        final JSONArray tags = action.optJSONArray("tags");
        if (tags != null && tags.length() > 0) {
            showTags();
            tagsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickTags(tags);
                }
            });
        } else {
            tagsView.setVisibility(View.GONE);
        }
        return rootView;
    }

    /**
     * A hidden input never writes its key, so the node only gets reason or comment when the action
     * turns them on.
     */
    private void bindText(EditText input, final String key, boolean enabled) {
        if (!enabled) {
            input.setVisibility(View.GONE);
            return;
        }
        // optString gives "" for a missing key, so a new node starts with an empty box.
        input.setText(node.optString(key));
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimmed on every change: typing "  late " stores "late" while the box still
                // shows the spaces.
                JsonUtils.put(node, key, s.toString().trim());
            }
        });
    }

    /**
     * Tags may be objects with a "name" or plain strings; both kinds are listed by name.
     */
    private void pickTags(final JSONArray tags) {
        final String[] names = new String[tags.length()];
        final boolean[] checked = new boolean[tags.length()];
        JSONArray selected = node.optJSONArray("tags");
        for (int i = 0; i < tags.length(); i++) {
            JSONObject tag = tags.optJSONObject(i);
            names[i] = tag != null ? tag.optString("name") : tags.optString(i);
            for (int j = 0; selected != null && j < selected.length(); j++) {
                // A tag counts as ticked when the string form of a stored entry equals the string
                // form of the offered one, so object tags must match as whole JSON text.
                if (String.valueOf(selected.opt(j)).equals(String.valueOf(tags.opt(i)))) checked[i] = true;
            }
        }
        // The listener updates checked, and OK reads it; Cancel leaves the node's tags as they
        // were.
        new AlertDialog.Builder(host)
                .setMultiChoiceItems(names, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    JSONArray picked = new JSONArray();
                    for (int i = 0; i < tags.length(); i++) {
                        // picked follows the order of the action's tag list, not the order the
                        // boxes were ticked.
                        if (checked[i]) picked.put(tags.opt(i));
                    }
                    JsonUtils.put(node, "tags", picked);
                    showTags();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Shows the chosen tags joined by ", ", or the "select" text when none, and clears any error
     * now that the user has chosen.
     */
    private void showTags() {
        JSONArray selected = node.optJSONArray("tags");
        StringBuilder text = new StringBuilder();
        for (int i = 0; selected != null && i < selected.length(); i++) {
            JSONObject tag = selected.optJSONObject(i);
            if (text.length() > 0) text.append(", ");
            text.append(tag != null ? tag.optString("name") : selected.optString(i));
        }
        tagsView.setText(text.length() > 0 ? text.toString() : getString(R.string.select));
        tagsView.setError(null);
    }

    private void showAssignedUsers(JSONArray users) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; users != null && i < users.length(); i++) {
            if (names.length() > 0) names.append(", ");
            names.append(users.optJSONObject(i).optString("name"));
        }
        // With no users this falls back to the "select user" prompt.
        assignView.setText(names.length() > 0 ? names.toString() : getString(R.string.select_user));
    }

    /**
     * The users picked on the assign list: "selectedId" holds their ids and "user" the users.
     */
    public void onAssign(JSONObject selection) {
        // Ids go under "to" for the payload and the user objects under "toUsers", which
        // onCreateView uses to show names again.
        JsonUtils.put(node, "to", selection.optJSONArray("selectedId"));
        JsonUtils.put(node, "toUsers", selection.optJSONArray("user"));
        // The node is updated even when the view is not built yet; only the display waits for it.
        if (assignView != null) {
            showAssignedUsers(selection.optJSONArray("user"));
            assignView.setError(null);
        }
    }

    public void showAssignError() {
        if (assignView != null) assignView.setError(getString(R.string.select_user));
    }

    public void showReasonError() {
        if (reasonInput != null) reasonInput.setError(getString(R.string.field_required));
    }

    public void showCommentError() {
        if (commentInput != null) commentInput.setError(getString(R.string.field_required));
    }

    public void showTagsError() {
        if (tagsView != null) tagsView.setError(getString(R.string.field_required));
    }
}
