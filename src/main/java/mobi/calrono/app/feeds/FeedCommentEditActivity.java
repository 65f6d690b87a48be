/*
 * Edits a comment, or a name depending on the "activity" extra, whose JSON arrives in the "data"
 * extra, and keeps its mention tags. applyTagSpans rewrites each tag's range to the tagged user's
 * name and makes that range clickable. On Done, buildResultIntent returns the edited JSON only
 * when the text or the tag ids changed, and saveAndFinish adds back the "position" extra and
 * finishes with RESULT_OK. Leaving with changed text opens a discard dialog instead of closing.
 */
package mobi.calrono.app.feeds;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.tagview.TagSpan;
import mobi.calrono.app.feeds.tagview.TaggableEditText;
import mobi.calrono.app.helpers.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedCommentEditActivity extends FeedBaseActivity {

    /**
     * The JSON being edited. buildResultIntent overwrites its "comment" and "tags" and returns the
     * whole object as the result.
     */
    private JSONObject commentData;
    private JSONObject accountInfo;
    String activityType;
    TaggableEditText commentBox;
    String source;
    String sourceId;
    /**
     * List position from the launching screen, returned unchanged in the result intent.
     */
    int position;
    private RelativeLayout pieChartLayout;

    @Override
    protected void onCreate(Bundle pageState) {
        super.onCreate(pageState);
        // Restricted accounts leave before any layout is set or any extra is read.
        if (FileUtils.isRestrictedAccount(getApplicationContext(), getAccountMode())) {
            finish();
            return;
        }
        setContentView(R.layout.activity_feed_comment_edit);
        toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        // Must come before setupMentions and loadCommentText, which read accountInfo, source,
        // sourceId and commentData.
        readIntentExtras();
        commentBox = findViewById(R.id.commentBox);
        pieChartLayout = findViewById(R.id.pieChart_parentLayout);
        setupMentions();
        loadCommentText();
        String heading = "Edit";
        // The "activity" extra must be present, since equals is called on it. Any value other than
        // these two keeps the heading "Edit".
        if (activityType.equals("comment")) {
            heading = getString(R.string.edit_comment);
        } else if (activityType.equals("group")) {
            heading = getString(R.string.edit_name);
        }

        setupToolbar(heading, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getToolbarController().setTitle(heading);
        // Focuses the box and then opens the soft keyboard for it.
        commentBox.requestFocus();
        ((InputMethodManager) getSystemService("input_method")).toggleSoftInputFromWindow(commentBox.getApplicationWindowToken(), 2, 0);
    }

    private void readIntentExtras() {
        activityType = getIntent().getStringExtra("activity");
        commentData = JsonUtils.parseObject(getIntent().getStringExtra("data"));
        accountInfo = JsonUtils.loadAccountInfo(getApplicationContext(), getIntent().getStringExtra("accountId"));
        position = getIntent().getIntExtra("position", 0);
        if (getIntent().hasExtra("source")) {
            source = getIntent().getStringExtra("source");
        }
        if (getIntent().hasExtra("source_id")) {
            sourceId = getIntent().getStringExtra("source_id");
        }
    }

    /**
     * Returns null after a toast when the trimmed text is empty, or when neither the text nor the
     * tag ids changed. Otherwise it writes the new text into commentData, removes "tags" when none
     * remain, and returns an Intent that holds the whole JSON. The change test uses untrimmed
     * text, so added trailing spaces count as a change.
     */
    private Intent buildResultIntent() {
        Intent resultData;
        if (commentBox.getText().toString().trim().length() > 0) {
            resultData = new Intent();
            JSONArray extractedTags = DialogUtils.extractTags(commentBox);
            if (!commentBox.getText().toString().equals(commentData.optString("comment")) || !tagsUnchanged(extractedTags)) {
                JsonUtils.putValue(commentData, "comment", commentBox.getText().toString());
                if (extractedTags == null || extractedTags.length() == 0) {
                    commentData.remove("tags");
                } else {
                    JsonUtils.putValue(commentData, "tags", extractedTags);
                }
                resultData.putExtra("data", commentData.toString());
                return resultData;
            }
            Toast.makeText(getApplicationContext(), R.string.comment_not_changed, Toast.LENGTH_LONG).show();
            return null;
        }
        Toast.makeText(getApplicationContext(), R.string.empty_comment, Toast.LENGTH_LONG).show();
        return null;
    }

    private void setupMentions() {
        // Both ids come from the stored account info that was loaded for the "accountId" extra.
        commentBox.setAccountIds(accountInfo.optString("accountId"), accountInfo.optString("userId"));
        if (source != null) {
            // Group and channel sources set mentions from the source id alone, and events also
            // pass "event_mention_users". A missing or other source sets no mention source.
            if (source.equals("group") || source.equals("channel")) {
                commentBox.setMentionSource(source, null, sourceId);
            } else if (source.equals("event")) {
                commentBox.setMentionSource(source, "event_mention_users", sourceId);
            }
        }
        commentBox.setPieChartLayout(null, pieChartLayout);
    }

    private void loadCommentText() {
        applyTagSpans();
        // Puts the cursor at the end of the restored text.
        commentBox.setSelection(commentBox.getText().length());
    }

    private void saveAndFinish() {
        Intent resultData = buildResultIntent();
        if (resultData != null) {
            resultData.putExtra("position", position);
            setResult(RESULT_OK, resultData);
            finish();
        }
    }

    /**
     * The first loop writes each tag's shifted start and end back into the parsed tags, so the
     * second loop can lay a TagSpan exactly over each inserted name. Tags must be listed in text
     * order with ranges inside the text, or the offsets drift or substring throws.
     */
    private void applyTagSpans() {
        int i;
        StringBuilder editText = new StringBuilder(commentData.optString("comment"));
        SpannableString ss1 = new SpannableString(editText);
        if (commentData.optJSONArray("tags") != null) {
            JSONArray tags = JsonUtils.parseArray(commentData.optJSONArray("tags").toString());
            int offset = 0;

            // Replace each tagged range with the tag's name and shift its end accordingly
            for (i = 0; i < tags.length(); i++) {
                JSONObject mention = tags.optJSONObject(i);
                int start = mention.optInt("start") + offset;
                int end = mention.optInt("end") + offset;
                String strBefore = editText.substring(start, end);
                String strAfter = mention.optString("name");
                editText.replace(start, end, strAfter);
                // Example: a tag at 5..10 whose name is 9 characters long replaces 5 characters,
                // so offset is 4 and end becomes 14. The offset adds up and shifts the start and
                // end of later tags.
                offset += strAfter.length() - strBefore.length();
                JsonUtils.putValue(mention, "start", start);
                JsonUtils.putValue(mention, "end", start + strAfter.length());
            }
            ss1 = new SpannableString(editText);
            for (i = 0; i < commentData.optJSONArray("tags").length(); i++) {
                // Each span carries the tagged user's id, name and gender, plus "link" stored as
                // profile_pic_thumbnail, for TagClickListener.
                TagSpan clickableTagSpan = new TagSpan(getApplicationContext());
                JSONObject mention = tags.optJSONObject(i);
                JSONObject userData = new JSONObject();
                JsonUtils.putValue(userData, "_id", mention.optString("_id"));
                JsonUtils.putValue(userData, "name", mention.optString("name"));
                JsonUtils.putValue(userData, "gender", mention.optString("gender"));
                JsonUtils.putValue(userData, "profile_pic_thumbnail", mention.optString("link"));
                clickableTagSpan.setListener(new TagClickListener(userData));
                ss1.setSpan(clickableTagSpan, mention.optInt("start"), mention.optInt("end"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        commentBox.setText(ss1);
    }

    /**
     * Compares only the count and each "_id" in order, so moved ranges or changed names still
     * count as unchanged. A missing original array matches an empty extracted one, and extracted
     * must not be null.
     */
    private boolean tagsUnchanged(JSONArray extracted) {
        JSONArray original = commentData.optJSONArray("tags");
        if (original == null && extracted.length() > 0) {
            return false;
        }
        if (original == null && extracted.length() == 0) {
            return true;
        }
        if (original.length() != extracted.length()) {
            return false;
        }
        for (int i = 0; i < original.length(); i++) {
            if (!extracted.optJSONObject(i).optString("_id").equals(original.optJSONObject(i).optString("_id"))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Only the plain text is compared, so an edit that changes tags but not text leaves
        // without the discard dialog.
        if (commentData.optString("comment").equals(commentBox.getText().toString())) {
            super.onBackPressed();
            return;
        }
        hideKeyboard(commentBox);
        DialogUtils.showDiscardDialog(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.filter_page_menu, menu);
        TextView menuItemView = (TextView) menu.findItem(R.id.action_done).getActionView().findViewById(R.id.menuItemText);
        menuItemView.setText(getString(R.string.done));
        menuItemView.setTextColor(themeConfig.accentColor);
        menuItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(commentBox);
                // Empty text is refused here with its own message before saveAndFinish, which
                // checks it again.
                if (commentBox.getText().toString().trim().length() > 0) {
                    saveAndFinish();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.empty_text_msg), Toast.LENGTH_LONG).show();
                }
            }
        });
        return super.onCreateOptionsMenu(menu);
    }
}
