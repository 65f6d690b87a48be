/*
 * attach must run first: it finds the title and picture views and inserts a new vertical options
 * layout, which render, renderUnvoted and renderVoted all use. render only sets the question and
 * picture. The caller picks renderUnvoted or renderVoted for the rows, and each clears the layout
 * and inflates fresh rows, so no old listener survives a redraw. Taps change the Feeds object and
 * its Option list in place, then write it to both the feeds table and the post table. castVote
 * also sends the single chosen index in a request whose answer is ignored.
 */
package mobi.calrono.app.feeds;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.feedsV2.models.Option;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.network.ApiCallback;
import mobi.calrono.app.network.ApiClient;
import mobi.calrono.app.network.ApiService;
import mobi.calrono.app.room.CalronoDBTools;
import okhttp3.MultipartBody;

/**
 * Draws a poll on its detail screen: the question, its picture and one row per option. Before
 * the user has voted the rows can be tapped: a single-choice poll takes the vote at once, a
 * multiple-choice one toggles the option until the screen's vote button sends them all. After
 * voting, or once the poll has closed, each row shows its share of the votes, "You 40%" on the
 * user's own choices. Every change is stored locally, which redraws the screen.
 */
public class FeedCardBinder {

    /**
     * Inflates rows, reaches the database and shows toasts for the private methods; the render
     * methods take their own Activity, which their click handlers use instead.
     */
    private final Activity activity;
    private String accountId;
    private TextView questionText;
    private ImageView pollImage;
    private LinearLayout optionsLayout;

    public FeedCardBinder(Activity activity) {
        this.activity = activity;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    /**
     * The option rows go right under the poll picture.
     */
    public void attach(View content) {
        questionText = content.findViewById(R.id.tvTitle);
        pollImage = content.findViewById(R.id.pollImage);
        optionsLayout = new LinearLayout(activity);
        optionsLayout.setOrientation(LinearLayout.VERTICAL);
        // Inserting at the picture's index plus one keeps the rows directly below it even while
        // the picture is GONE; the cast requires the picture's parent to be a ViewGroup.
        ViewGroup parent = (ViewGroup) pollImage.getParent();
        parent.addView(optionsLayout, parent.indexOfChild(pollImage) + 1,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void render(final Feeds poll, final Activity activity) {
        // A null question shows as empty text instead of the word "null".
        questionText.setText(poll.getQuestion() == null ? "" : poll.getQuestion());
        if (poll.getImages() != null && poll.getImages().size() > 0) {
            pollImage.setVisibility(View.VISIBLE);
            // Only the first image is shown. Tapping it passes that same image to the full-screen
            // viewer as a one-element JSON array, starting at position 0.
            Picasso.get().load(poll.getImages().get(0)).into(pollImage);
            pollImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, FullScreenImageDisply.class);
                    intent.putExtra("images", new JSONArray().put(poll.getImages().get(0)).toString());
                    intent.putExtra("position", 0);
                    activity.startActivity(intent);
                }
            });
        } else {
            // With no images the picture is hidden, so it takes no space above the rows.
            pollImage.setVisibility(View.GONE);
        }
    }

    public void renderUnvoted(final Feeds poll, final Activity activity) {
        List<Option> options = poll.getOptions();
        optionsLayout.removeAllViews();
        // Voting is open only when can_vote is true and time_left is not "expired" in any letter
        // case; otherwise rows are disabled and get no listener.
        boolean open = poll.getCan_vote() && !"expired".equalsIgnoreCase(poll.getTime_left());
        for (int i = 0; options != null && i < options.size(); i++) {
            Option option = options.get(i);
            View row = addRow(option.getText());
            ProgressBar bar = row.findViewById(R.id.pollProgressBar);
            TextView label = row.findViewById(R.id.pollItems);
            bar.setMax(100);
            // A checked option of a multiple-choice poll shows as a full bar.
            boolean checked = poll.getAllow_multiple_options() && option.getVoted();
            bar.setProgress(checked ? 100 : 0);
            // White text is used over a full bar and dark text over an empty one.
            label.setTextColor(checked ? Color.parseColor("#ffffff") : Color.parseColor("#323232"));
            // The percentage label is hidden until the results view.
            row.findViewById(R.id.pollProgress).setVisibility(View.GONE);
            // The row index is captured for the click handler; toggleOption and castVote look up
            // the option by it in poll.getOptions().
            final int position = i;
            row.setEnabled(open);
            if (open) {
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The disabled flag is checked at tap time, so a disabled post shows a
                        // message and changes nothing.
                        if (poll.getDisabled()) {
                            Toast.makeText(activity, activity.getString(R.string.post_disabled), Toast.LENGTH_LONG).show();
                        } else if (poll.getAllow_multiple_options()) {
                            toggleOption(poll, position);
                        } else {
                            castVote(poll, position);
                        }
                    }
                });
            }
        }
    }

    public void renderVoted(Feeds poll, Activity activity) {
        List<Option> options = poll.getOptions();
        optionsLayout.removeAllViews();
        // A null total counts as zero, which gives every row 0% instead of dividing by zero.
        int total = poll.getTotal_votes() == null ? 0 : poll.getTotal_votes();
        for (int i = 0; options != null && i < options.size(); i++) {
            Option option = options.get(i);
            View row = addRow(option.getText());
            ProgressBar bar = row.findViewById(R.id.pollProgressBar);
            TextView percentText = row.findViewById(R.id.pollProgress);
            // 3 of 12 votes gives 25.
            int percent = total == 0 ? 0 : (int) Math.round(option.getVotes() * 100.0 / total);
            bar.setMax(100);
            bar.setProgress(percent);
            percentText.setVisibility(View.VISIBLE);
            percentText.setText(option.getVoted() ? "You " + percent + "%" : percent + "%");
            // Result rows are made inert: no press state and no handler.
            row.setEnabled(false);
            row.setOnClickListener(null);
        }
    }

    private View addRow(String text) {
        // Inflating with the parent supplies its layout params, but attachToRoot is false; addView
        // then appends, so rows follow the order of the options.
        View row = activity.getLayoutInflater().inflate(R.layout.feeds_poll_option, optionsLayout, false);
        ((TextView) row.findViewById(R.id.pollItems)).setText(text);
        optionsLayout.addView(row);
        return row;
    }

    /**
     * The selection flag is set with the first checked option and cleared with the last.
     */
    private void toggleOption(Feeds poll, int position) {
        Option option = poll.getOptions().get(position);
        option.setVoted(!option.getVoted());
        // Example: checking an option with 4 votes makes 5, and unchecking it returns 4. The
        // poll's total votes and voted flag are left unchanged here.
        option.setVotes(option.getVoted() ? option.getVotes() + 1 : option.getVotes() - 1);
        boolean anyChecked = false;
        for (Option each : poll.getOptions()) {
            anyChecked = anyChecked || each.getVoted();
        }
        poll.setMultiple_option_selected(anyChecked);
        // Saving to the feeds table and then the post table keeps both stored copies of the poll
        // the same.
        CalronoDBTools.getInstance(activity.getApplicationContext()).feedsDao().update(poll);
        storeVote(poll);
    }

    /**
     * Polls opened from other lists live in the post table; they are redrawn from there.
     */
    private void storeVote(Feeds poll) {
        // The booleans are stored as 1 or 0, and the whole option list as one Gson JSON string.
        CalronoDBTools.getInstance(activity.getApplicationContext()).otherPostsDao().updateVote(poll.getId(),
                poll.getTotal_votes(), poll.getVoted() ? 1 : 0, poll.getMultiple_option_selected() ? 1 : 0, new Gson().toJson(poll.getOptions()));
    }

    private void castVote(Feeds poll, int position) {
        // The network check comes before any change, so an offline tap leaves no local vote
        // behind.
        if (!NetworkUtils.isConnected(activity)) {
            Toast.makeText(activity, activity.getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
            return;
        }
        Option option = poll.getOptions().get(position);
        option.setVoted(true);
        option.setVotes(option.getVotes() + 1);
        // A null total becomes 1; otherwise it goes up by one, for example 12 to 13.
        poll.setTotal_votes(poll.getTotal_votes() == null ? 1 : poll.getTotal_votes() + 1);
        poll.setVoted(true);
        CalronoDBTools.getInstance(activity.getApplicationContext()).feedsDao().update(poll);
        storeVote(poll);

        // For the third option the form field "bulkData" carries {"_id": poll id, "indexes": [2]};
        // a single-choice vote always sends one index.
        JSONObject vote = new JSONObject();
        JsonUtils.put(vote, "_id", poll.getId());
        JsonUtils.put(vote, "indexes", new JSONArray().put(position));
        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("bulkData", vote.toString())
                .build();
        // The vote is kept locally whatever the server answers.
        ApiClient.getInstance(activity).create(ApiService.class).submitVote(requestBody).enqueue(new ApiCallback<okhttp3.ResponseBody>() {
            // All four callbacks are empty, so neither success nor failure changes the local
            // state.
            @Override
            public void onSuccess(String message) {

            }

            @Override
            public void onFailure(IOException error) {

            }

            @Override
            public void onError(Throwable t) {

            }

            @Override
            public void onResponse(okhttp3.ResponseBody response) {

            }
        });
    }
}
