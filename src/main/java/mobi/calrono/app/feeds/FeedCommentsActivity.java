/*
 * Mode and ids come from the launching intent in readIntentExtras. It runs before the views are
 * set up because readOnly decides whether the input bar shows, and the ids build every request
 * URL. Loading, posting and editing each send ApiRequestTask2 a JSON body of the form {url, data},
 * where url is the comments base URL plus get/, add/ or the comment id followed by edit/. All
 * three work on the one comments JSONArray that CommentsAdapter reads directly. Loading and
 * posting keep commentCount in step with that array. Edits go through FeedCommentEditActivity,
 * show at once and are put back if the request fails; finish returns the count.
 */
package mobi.calrono.app.feeds;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.helpers.PrefsHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Comments of one post ("_id", or the "_id" inside "pushData"), or with "appComment" of one app
 * record ("appId", "reportId"). New comments can be added unless the post is disabled or the record
 * closed; the user's own comments open for editing on a long press. On leaving, the new comment
 * count goes back with the list position ("position"), or for records with appId and reportId.
 */
public class FeedCommentsActivity extends FeedBaseActivity {

    /**
     * Request code for FeedCommentEditActivity, matched in onActivityResult.
     */
    static final int REQUEST_EDIT_COMMENT = 12;

    /**
     * Selects which extras are read, the URL shape and the result code set in finish.
     */
    boolean appComment;
    String postId, appId, reportId, source, sourceId, accountId, userId;
    int position, commentCount;
    /**
     * Hides the input bar and turns off long-press editing, even on the user's own comments.
     */
    boolean readOnly;
    /**
     * Replaced on load, appended to on post and changed at one index on edit; every change is
     * followed by an adapter notify.
     */
    JSONArray comments = new JSONArray();
    RecyclerView commentsList;
    ProgressBar progressBar;
    TextView emptyText;
    View inputSection;
    EditText commentBox;
    ImageView sendButton;
    CommentsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_comments);
        // Must come before the views are set up: readOnly is read just below, and the ids feed
        // loadComments.
        readIntentExtras();
        toolbar = findViewById(R.id.tool_bar);
        setupToolbar(getString(R.string.comments), v -> onBackPressed());
        setTitle(R.string.comments);

        commentsList = findViewById(R.id.commentsList);
        progressBar = findViewById(R.id.progress_bar);
        emptyText = findViewById(R.id.emptyText);
        inputSection = findViewById(R.id.inputSection);
        commentBox = findViewById(R.id.commentBox);
        sendButton = findViewById(R.id.sendButton);

        adapter = new CommentsAdapter();
        commentsList.setLayoutManager(new LinearLayoutManager(this));
        commentsList.setAdapter(adapter);
        inputSection.setVisibility(readOnly ? View.GONE : View.VISIBLE);
        sendButton.setOnClickListener(v -> postComment());
        // Loading starts at once; until it answers, the list is the empty array the field starts
        // with.
        loadComments();
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        appComment = intent.getBooleanExtra("appComment", false);
        // When parseObject gives null for "accountDetailsDto", the account and user ids come from
        // stored preferences instead.
        JSONObject account = JsonUtils.parseObject(intent.getStringExtra("accountDetailsDto"));
        if (account != null) {
            accountId = account.optString("accountId");
            userId = account.optString("userId");
        } else {
            accountId = PrefsHelper.getString(getApplicationContext(), "currentAccountId");
            userId = PrefsHelper.getUserId(getApplicationContext());
        }
        position = intent.getIntExtra("position", 0);
        // Starts at the caller's count, so finish returns that value unchanged if loading never
        // succeeds.
        commentCount = intent.getIntExtra("comment_count", 0);
        source = intent.getStringExtra("source");
        sourceId = intent.getStringExtra("source_id");
        if (appComment) {
            appId = intent.getStringExtra("appId");
            reportId = intent.getStringExtra("reportId");
            // Records use "closed" for read-only, while posts use "disabled".
            readOnly = intent.getBooleanExtra("closed", false);
        } else {
            postId = intent.getStringExtra("_id");
            // pushData is consulted only when no "_id" extra was given.
            if (postId == null && intent.hasExtra("pushData")) {
                JSONObject pushData = JsonUtils.parseObject(intent.getStringExtra("pushData"));
                if (pushData != null) postId = pushData.optString("_id");
            }
            readOnly = intent.getBooleanExtra("disabled", false);
        }
    }

    private String getCommentsUrl() {
        if (appComment) {
            // Example: baseUrl + "apps/A/reports/R/comments/"; each caller appends its own action
            // to this base.
            return ApiConfig.baseUrl + "apps/" + appId + "/reports/" + reportId + "/comments/";
        }
        return ApiConfig.baseUrl + "feeds/" + accountId + "/" + userId + "/" + postId + "/comments/";
    }

    private void loadComments() {
        // Offline: the spinner is hidden and the list stays empty, and no request is made.
        if (!NetworkUtils.isConnected(getApplicationContext())) {
            progressBar.setVisibility(View.GONE);
            Toast.makeText(getApplicationContext(), getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        JSONObject body = new JSONObject();
        JsonUtils.put(body, "url", getCommentsUrl() + "get/");
        JsonUtils.put(body, "data", new JSONObject());
        new ApiRequestTask2(getApplicationContext(), (response, statusCode) -> {
            progressBar.setVisibility(View.GONE);
            JSONObject json = JsonUtils.parseObject(response);
            // Success needs status 200, a parseable body and "success" true; otherwise the current
            // list is kept.
            if (statusCode == 200 && json != null && json.optBoolean("success")) {
                JSONArray result = json.optJSONArray("result");
                comments = result != null ? result : new JSONArray();
                // The count is reset to the fetched list's length, replacing the caller's value.
                commentCount = comments.length();
                adapter.notifyDataSetChanged();
            }
            // This runs after both success and failure, so an empty list shows the empty text
            // either way.
            emptyText.setVisibility(comments.length() == 0 ? View.VISIBLE : View.GONE);
        }, 2).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, body);
    }

    /**
     * The comment shows once the server has saved it.
     */
    private void postComment() {
        // The text is trimmed, so input of only spaces counts as empty.
        final String text = commentBox.getText().toString().trim();
        if (text.equals("")) {
            Toast.makeText(getApplicationContext(), R.string.empty_comment, Toast.LENGTH_LONG).show();
            return;
        }
        if (!NetworkUtils.isConnected(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
            return;
        }
        // Disabling the button until the answer arrives stops a second tap from posting the same
        // text twice.
        sendButton.setEnabled(false);
        JSONObject data = new JSONObject();
        JsonUtils.put(data, "comment", text);
        // Source fields are sent only when the opener passed "source".
        if (source != null) {
            JsonUtils.put(data, "source", source);
            JsonUtils.put(data, "source_id", sourceId);
        }
        JSONObject body = new JSONObject();
        JsonUtils.put(body, "url", getCommentsUrl() + "add/");
        JsonUtils.put(body, "data", data);
        new ApiRequestTask2(getApplicationContext(), (response, statusCode) -> {
            sendButton.setEnabled(true);
            JSONObject json = JsonUtils.parseObject(response);
            if (statusCode == 200 && json != null && json.optBoolean("success")) {
                JSONObject saved = json.optJSONObject("result");
                // Without a returned object, the sent data is shown instead; it has no "owner", so
                // its row shows no name and can't be long-pressed.
                if (saved == null) {
                    saved = data;
                }
                comments.put(saved);
                commentCount++;
                commentBox.setText("");
                emptyText.setVisibility(View.GONE);
                // Only the new last row is inserted, and the list scrolls to it.
                adapter.notifyItemInserted(comments.length() - 1);
                commentsList.scrollToPosition(comments.length() - 1);
            } else {
                Toast.makeText(getApplicationContext(), R.string.comment_not_posted, Toast.LENGTH_LONG).show();
            }
        }, 2).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, body);
    }

    private void editComment(int index) {
        Intent intent = new Intent(this, FeedCommentEditActivity.class);
        intent.putExtra("activity", "comment");
        // The editor gets the comment's JSON and its index; its result must carry "position" and
        // the edited "data".
        intent.putExtra("data", comments.optJSONObject(index).toString());
        intent.putExtra("accountId", accountId);
        intent.putExtra("position", index);
        if (source != null) {
            intent.putExtra("source", source);
            intent.putExtra("source_id", sourceId);
        }
        startActivityForResult(intent, REQUEST_EDIT_COMMENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_EDIT_COMMENT && resultCode == RESULT_OK && data != null) {
            // A result without "position" falls back to index 0.
            int index = data.getIntExtra("position", 0);
            JSONObject edited = JsonUtils.parseObject(data.getStringExtra("data"));
            if (edited == null) return;
            // The old comment is kept so a refused edit can be put back.
            JSONObject previous = comments.optJSONObject(index);
            // The edit is shown before the request is sent.
            try {
                comments.put(index, edited);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            adapter.notifyItemChanged(index);
            JSONObject body = new JSONObject();
            // Example: base URL + "C1/edit/" for a comment whose _id is C1.
            JsonUtils.put(body, "url", getCommentsUrl() + edited.optString("_id") + "/edit/");
            JsonUtils.put(body, "data", edited);
            new ApiRequestTask2(getApplicationContext(), (response, statusCode) -> {
                JSONObject json = JsonUtils.parseObject(response);
                // On any failure the previous comment goes back at the same index.
                if (statusCode != 200 || json == null || !json.optBoolean("success")) {
                    try {
                        comments.put(index, previous);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    adapter.notifyItemChanged(index);
                    Toast.makeText(getApplicationContext(), R.string.comment_not_posted, Toast.LENGTH_LONG).show();
                }
            }, 2).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, body);
        }
    }

    @Override
    public void finish() {
        // Overriding finish sets the result on every way out, including the toolbar's back action.
        Intent result = new Intent();
        result.putExtra("position", position);
        result.putExtra("comment_count", commentCount);
        if (appComment) {
            result.putExtra("appId", appId);
            result.putExtra("reportId", reportId);
            // Records return result code 1 with appId and reportId; posts return RESULT_OK, so the
            // caller can tell the two apart.
            setResult(1, result);
        } else {
            setResult(RESULT_OK, result);
        }
        super.finish();
    }

    /**
     * Reads the activity's comments field on each call, so replacing that array requires
     * notifyDataSetChanged.
     */
    class CommentsAdapter extends RecyclerView.Adapter<CommentsAdapter.CommentHolder> {

        @Override
        public CommentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_comment_item, parent, false);
            return new CommentHolder(view);
        }

        @Override
        public void onBindViewHolder(CommentHolder holder, int index) {
            holder.bind(comments.optJSONObject(index));
        }

        @Override
        public int getItemCount() {
            return comments.length();
        }

        class CommentHolder extends RecyclerView.ViewHolder {
            TextView nameView, commentView, timeView;

            CommentHolder(View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.commentAuthor);
                commentView = itemView.findViewById(R.id.commentText);
                timeView = itemView.findViewById(R.id.commentTime);
            }

            void bind(JSONObject comment) {
                // A comment without an "owner" object shows an empty name and can't be edited.
                JSONObject owner = comment.optJSONObject("owner");
                nameView.setText(owner != null ? owner.optString("name") : "");
                commentView.setText(comment.optString("comment"));
                timeView.setText(comment.optString("createdAt"));
                // A comment is the user's own when the owner's _id equals the userId read from the
                // intent or preferences.
                boolean own = owner != null && owner.optString("_id").equals(userId);
                if (own && !readOnly) {
                    // The index is read when pressed, not at bind time, since inserts can shift
                    // rows after binding.
                    itemView.setOnLongClickListener(v -> {
                        editComment(getAdapterPosition());
                        return true;
                    });
                } else {
                    // Holders are reused, so the listener must be cleared or another comment's
                    // edit handler could remain.
                    itemView.setOnLongClickListener(null);
                }
            }
        }
    }
}
