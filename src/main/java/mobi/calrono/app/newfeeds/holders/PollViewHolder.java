/*
 * Binds poll items in a feed list: the question, an optional image, up to ten option rows with
 * progress bars, the vote count, time left and a vote button. bindActions chooses between
 * bindOptions, which shows selectable rows, and bindResults, which shows percentages, depending on
 * whether the poll is voted or expired. Each option row carries a JSON tag with the feed id and
 * its position. Taps read that tag after a 100 ms delay, change the shared Feeds object, refresh
 * the owning fragment's adapter and save the feed to two local DAOs. Single-choice taps go through
 * VoteClickListener and VoteRunnable. Multiple-choice taps only toggle locally, and the vote
 * button later sends all selected options at once.
 */
package mobi.calrono.app.newfeeds.holders;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.DialogUtils;
import mobi.calrono.app.feeds.FullScreenImageDisply;
import mobi.calrono.app.feedsV2.CalronoSearchActivity;
import mobi.calrono.app.feedsV2.models.BaseFeeds;
import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.feedsV2.models.Option;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.newfeeds.FeedListFragment;
import mobi.calrono.app.newfeeds.FeedsAdapter;
import mobi.calrono.app.newfeeds.FeedsFragment;
import mobi.calrono.app.newfeeds.GlobalSearchAllFragment;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.app.network.ApiCallback;
import mobi.calrono.app.network.ApiClient;
import mobi.calrono.app.network.ApiService;
import mobi.calrono.appsv2.FeedNavigator;
import mobi.calrono.appsv2.PollFeedFragment;
import mobi.calrono.appsv2.TagSearchActivity;

import okhttp3.MultipartBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PollViewHolder extends FeedViewHolder  {

    View likeCommentSection;

    ImageView pollImage = null;
    View option1View = null;
    View option2View = null;
    View option3View = null;
    View option4View = null;
    View option5View = null;
    View option6View = null;
    View option7View = null;
    View option8View = null;
    View option9View = null;
    View option10View = null;
    /**
     * Option rows in display order: row i shows options.get(i), so at most ten options are ever
     * drawn.
     */
    List<View> optionViews = null;

    TextView voteButton;
    TextView multiPollLabel;
    View voteDetailsSection;





    /**
     * These three lists run parallel to optionViews, and entry i of each is a child of option row
     * i, filled in the constructor.
     */
    List<ProgressBar> progressBars = new ArrayList<>();
    List<TextView> optionLabels = new ArrayList<>();
    List<TextView> progressLabels = new ArrayList<>();
/**
 * Either label may be null if the layout lacks it, and bindQuestion checks both before use.
 */
TextView totalVotesLabel;
    TextView timeLeftLabel;
    public PollViewHolder(View itemView, Fragment fragment,FeedsAdapter feedsAdapter) {
        super(itemView, fragment, feedsAdapter);



        pollImage = itemView.findViewById(R.id.pollImage);
        likeCommentSection = itemView.findViewById(R.id.likeCommentSection);
        voteButton = itemView.findViewById(R.id.voteBtn);
        multiPollLabel = itemView.findViewById(R.id.multiPollLbl);
        voteDetailsSection = itemView.findViewById(R.id.voteDetailsSection);
        option1View = itemView.findViewById(R.id.option1);
        option2View = itemView.findViewById(R.id.option2);
        option3View = itemView.findViewById(R.id.option3);
        option4View = itemView.findViewById(R.id.option4);
        option5View = itemView.findViewById(R.id.option5);
        option6View = itemView.findViewById(R.id.option6);
        option7View = itemView.findViewById(R.id.option7);
        option8View = itemView.findViewById(R.id.option8);
        option9View = itemView.findViewById(R.id.option9);
        option10View = itemView.findViewById(R.id.option10);
        totalVotesLabel = itemView.findViewById(R.id.totalVote);
        timeLeftLabel = itemView.findViewById(R.id.timeLeft);



        // This order fixes which option index each row binds and which position it reports in its
        // tag.
        optionViews = new ArrayList<>();
        optionViews.add(option1View);
        optionViews.add(option2View);
        optionViews.add(option3View);
        optionViews.add(option4View);
        optionViews.add(option5View);
        optionViews.add(option6View);
        optionViews.add(option7View);
        optionViews.add(option8View);
        optionViews.add(option9View);
        optionViews.add(option10View);

        // Every row layout reuses the same child ids, so each lookup is scoped to the row view
        // rather than to itemView.
        progressBars.add((ProgressBar) optionViews.get(0).findViewById(R.id.pollProgressBar));
        progressBars.add((ProgressBar) optionViews.get(1).findViewById(R.id.pollProgressBar));
        progressBars.add((ProgressBar) optionViews.get(2).findViewById(R.id.pollProgressBar));
        progressBars.add((ProgressBar) optionViews.get(3).findViewById(R.id.pollProgressBar));
        progressBars.add((ProgressBar) optionViews.get(4).findViewById(R.id.pollProgressBar));
        progressBars.add((ProgressBar) optionViews.get(5).findViewById(R.id.pollProgressBar));
        progressBars.add((ProgressBar) optionViews.get(6).findViewById(R.id.pollProgressBar));
        progressBars.add((ProgressBar) optionViews.get(7).findViewById(R.id.pollProgressBar));
        progressBars.add((ProgressBar) optionViews.get(8).findViewById(R.id.pollProgressBar));
        progressBars.add((ProgressBar) optionViews.get(9).findViewById(R.id.pollProgressBar));


        optionLabels.add((TextView) optionViews.get(0).findViewById(R.id.pollItems));
        optionLabels.add((TextView) optionViews.get(1).findViewById(R.id.pollItems));
        optionLabels.add((TextView) optionViews.get(2).findViewById(R.id.pollItems));
        optionLabels.add((TextView) optionViews.get(3).findViewById(R.id.pollItems));
        optionLabels.add((TextView) optionViews.get(4).findViewById(R.id.pollItems));
        optionLabels.add((TextView) optionViews.get(5).findViewById(R.id.pollItems));
        optionLabels.add((TextView) optionViews.get(6).findViewById(R.id.pollItems));
        optionLabels.add((TextView) optionViews.get(7).findViewById(R.id.pollItems));
        optionLabels.add((TextView) optionViews.get(8).findViewById(R.id.pollItems));
        optionLabels.add((TextView) optionViews.get(9).findViewById(R.id.pollItems));


        progressLabels.add((TextView) optionViews.get(0).findViewById(R.id.pollProgress));
        progressLabels.add((TextView) optionViews.get(1).findViewById(R.id.pollProgress));
        progressLabels.add((TextView) optionViews.get(2).findViewById(R.id.pollProgress));
        progressLabels.add((TextView) optionViews.get(3).findViewById(R.id.pollProgress));
        progressLabels.add((TextView) optionViews.get(4).findViewById(R.id.pollProgress));
        progressLabels.add((TextView) optionViews.get(5).findViewById(R.id.pollProgress));
        progressLabels.add((TextView) optionViews.get(6).findViewById(R.id.pollProgress));
        progressLabels.add((TextView) optionViews.get(7).findViewById(R.id.pollProgress));
        progressLabels.add((TextView) optionViews.get(8).findViewById(R.id.pollProgress));
        progressLabels.add((TextView) optionViews.get(9).findViewById(R.id.pollProgress));



        // Listeners are attached only after the fields above are found, because setActionListeners
        // dereferences pollImage and voteDetailsSection.
        bindClicks();

        setActionListeners();



    }

    /**
     * Opens the full feed for the tapped card. getAdapterPosition is negative when the holder is
     * not bound to a position, and the tap is then ignored.
     */
    private View.OnClickListener createItemClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int adapterPosition = getAdapterPosition();
                if (adapterPosition < 0) return;
                BaseFeeds feed = feedsAdapter.getFeed(adapterPosition);
                // From a tag search screen the current query is passed along; from anywhere else
                // openFeed is used with 0 as its last argument.
                if (fragment.getActivity() instanceof TagSearchActivity) {
                    FeedNavigator.openFeedFromTag(
                            fragment.getActivity(),
                            feed.getId(),
                            feedsAdapter.feedType,
                            ((TagSearchActivity) fragment.getActivity()).searchQuery.toString()
                    );
                } else {
                    FeedNavigator.openFeed(fragment.getActivity(), feed.getId(), feedsAdapter.feedType, 0);
                }
            }
        };
    }

    // Single-choice polls return the votes scaled by 100, to be read against a maximum of total votes * 100.
    private double computeOptionPercent(Feeds item, Option option) {
        // Worked example for single choice: 3 votes out of 10 gives 300, which bindResults draws
        // against a max of 1000 and labels as 30%.
        if (!item.getAllow_multiple_options()) {
            return option.getVotes() * 100;
        } else if (item.getVoted() || item.getTime_left() != null && item.getTime_left().toLowerCase().equals("expired")) {
            // Voted or expired multiple-choice polls get a true percentage, e.g. 2 of 8 votes
            // gives 25.0. A null or zero total gives 0 rather than dividing by zero.
            double totalVotes = item.getTotal_votes() == null ? 0.0D : item.getTotal_votes();
            double votesForOption = option.getVotes();
            double percent = 0.0D;
            if (totalVotes != 0.0D) {
                double votesPercent = (votesForOption / totalVotes) * 100.0D;
                percent = votesPercent;
            }
            return percent;
        } else {
            // Before submission, a multiple-choice option reads 100 if the user has selected it
            // and 0 otherwise, which shows as a full or empty bar.
            return option.getVoted() ? 100.0D : 0.0D;
        }
    }

    /**
     * Collects the list indexes of every option flagged voted, e.g. options 0 and 2 selected gives
     * [0,2]. This array is what the vote button sends.
     */
    private JSONArray getVotedOptionsArray(Feeds feeds) {
        JSONArray votedIndexes = new JSONArray();
        List<Option> voteOptions = feeds.getOptions();
        for (int i = 0; i < voteOptions.size(); i++) {
            if (voteOptions.get(i).getVoted()) {
                votedIndexes.put(i);
            }
        }
        return votedIndexes;
    }

    /**
     * Builds the tag stored on each option row. Click handlers later parse its string form to
     * learn which option was tapped.
     */
    private JSONObject buildOptionTag(String feedId, int position) {
        JSONObject object = new JSONObject();
        try {
            object.put("_id", feedId);
            object.put("position", position);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return object;
    }

    /**
     * Result label text: empty while a multiple-choice selection is still unsubmitted, "You 30%"
     * for the option the user picked, and plain "30%" otherwise.
     */
    private String formatOptionLabel(Feeds item, Option option, int percent) {
        if (item.getMultiple_option_selected() && !item.getVoted()) {
            return "";
        }
        if (option.getVoted()) {
            return "You " + percent + "%";
        }
        return percent + "%";
    }

    /**
     * Marks the feed voted and redraws the whole list, so bindActions switches this card to
     * results. The adapter is reached by casting the fragment, and for a fragment type not listed
     * nothing is refreshed.
     */
    private void notifyFeedChanged(Feeds item) {
        item.setVoted(true);
        try {
            if (fragment instanceof FeedListFragment) {
                ((FeedListFragment) fragment).adapter.notifyDataSetChanged();
            } else if (fragment instanceof FeedsFragment) {
                ((FeedsFragment) fragment).adapter.notifyDataSetChanged();
            } else if (fragment instanceof PollFeedFragment) {
                ((PollFeedFragment) fragment).adapter.notifyDataSetChanged();
            } else if (fragment instanceof GlobalSearchAllFragment) {
                ((GlobalSearchAllFragment) fragment).adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true at the first option flagged voted; an empty list gives false.
     */
    private boolean anyOptionVoted(List<Option> options) {
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).getVoted()) {
                return true;
            }
        }
        return false;
    }

    // Toggles the tapped option of a multiple-choice poll and stores the change locally.
    private void voteAfterDelay(Feeds item, BaseActivity activity, View view) {
        // The work runs 100 ms after the tap on the view's UI thread. A poll with no id yet, or a
        // disabled poll, ignores the tap.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (item.getId() == null || item.getId().equals("")) return;
                    if (item.getDisabled()) return;

                    // The tag set by buildOptionTag gives the tapped row's position. A missing or
                    // non-numeric position throws NumberFormatException, which is caught below.
                    JSONObject pollObject = JsonUtils.parseJson(view.getTag().toString());
                    int votePosition = Integer.parseInt(pollObject.optString("position"));
                    toggleOptionVote(item, votePosition);

                    // Only the selection and that option's vote count change here. The feed's
                    // voted flag and total votes stay as they are until the vote button submits.
                    try {
                        if (fragment instanceof FeedListFragment) {
                            ((FeedListFragment) fragment).adapter.notifyDataSetChanged();
                        } else if (fragment instanceof FeedsFragment) {
                            ((FeedsFragment) fragment).adapter.notifyDataSetChanged();
                        } else if (fragment instanceof PollFeedFragment) {
                            ((PollFeedFragment) fragment).adapter.notifyDataSetChanged();
                        } else if (fragment instanceof GlobalSearchAllFragment) {
                            ((GlobalSearchAllFragment) fragment).adapter.notifyDataSetChanged();
                        }

                        // Both stores are written so the toggled selection survives a reload: the
                        // feed row itself and the poll fields, with booleans stored as 1 or 0 and
                        // options as Gson JSON.
                        CalronoDBTools.getInstance(activity.getApplicationContext())
                            .feedsDao().updateFeed(item);

                        CalronoDBTools.getInstance(activity.getApplicationContext())
                            .otherPostsDao().updatePollVotes(item.getId(), item.getTotal_votes(),
                                item.getVoted() ? 1 : 0,
                                item.getMultiple_option_selected() ? 1 : 0,
                                new Gson().toJson(item.getOptions()));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                    return;
                }
            }
        }, 100);
    }

    /**
     * Sends the selected indexes as one multipart form field named bulkData holding {"_id": id,
     * "indexes": [...]}. Every outcome, including network and server errors, calls
     * notifyFeedChanged, so the card switches to results whatever the server replies.
     */
    private void sendMultiVote(Feeds item, BaseActivity activity, JSONArray votedIndexes) {
        JSONObject voteJsonObject = new JSONObject();
        JsonUtils.putSafely(voteJsonObject, "_id", item.getId());
        JsonUtils.putSafely(voteJsonObject, "indexes", votedIndexes);
        MultipartBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("bulkData", voteJsonObject.toString()).build();
        ApiClient.getClient(activity).createService(ApiService.class).submitMultiVote(requestBody)
            .enqueue(new ApiCallback<okhttp3.ResponseBody>() {
            @Override
            public void onNetworkError(IOException e) {
                notifyFeedChanged(item);
            }

            @Override
            public void onFailure(Throwable t) {
                notifyFeedChanged(item);
            }

            @Override
            public void onError(String result) {
                notifyFeedChanged(item);
            }

            @Override
            public void onSuccess(okhttp3.ResponseBody response) {
                notifyFeedChanged(item);
            }
        });
    }

    /**
     * These listeners read the current feed from the adapter at click time rather than capturing
     * an item, so they stay correct when the holder is rebound.
     */
    private void setActionListeners() {
        pollImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = getAdapterPosition();
                if (pos < 0) return;
                BaseFeeds item = feedsAdapter.getFeed(pos);
                // Only the first image opens full screen, passed as a one-element JSON array with
                // position 0.
                if (item.getImages() != null && item.getImages().size() > 0) {
                    Intent i = new Intent(fragment.getActivity(), FullScreenImageDisply.class);
                    JSONArray images = new JSONArray();
                    images.put(item.getImages().get(0));
                    i.putExtra("images", images.toString());
                    i.putExtra("position", 0);
                    v.getContext().startActivity(i);
                }
            }
        });

        voteDetailsSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = getAdapterPosition();
                if (pos < 0) return;
                // Opens CalronoSearchActivity with action "poll" for this feed, and only when the
                // owner has an id.
                BaseFeeds item = feedsAdapter.getFeed(pos);           if (item.getOwner().get_id() != null) {
                    Intent intent = new Intent(fragment.getActivity(), CalronoSearchActivity.class);
                    intent.putExtra("accountDetailsDto", ((BaseActivity) fragment.getActivity()).accountDetails.toString());
                    intent.putExtra("action", "poll");
                    intent.putExtra("_id", item.getId());
                    fragment.startActivity(intent);
                }
            }
        });

        // Taps elsewhere on the card open the feed.
        contentView.setOnClickListener(createItemClickListener());
    }

    /**
     * Fills the question text, poll image, vote count and time left for the bound item.
     */
    private void bindQuestion(Feeds item, Activity activity) {
        // Clearing the bitmap first keeps a rebound row from showing the previous item's image.
        pollImage.setImageBitmap(null);
        if (item.getQuestion() != null) {
            if (item.getTags() != null) {
                // Questions with tags become a spannable with links, and LinkMovementMethod is
                // needed for those spans to receive taps.
                SpannableString spannedString = DialogUtils.buildTagSpannable(fragment.getActivity(), item, ((BaseActivity) activity).accountDetails, true);
                textView.setMovementMethod(LinkMovementMethod.getInstance());
                textView.setText(spannedString);
            } else {
                textView.setText(item.getQuestion());
            }
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
        if (item.getImages() != null && item.getImages().size() > 0) {
            pollImage.setVisibility(View.VISIBLE);
            ImageLoader.loadSmall((String) item.getImages().get(0), this.pollImage);
        } else {
            pollImage.setVisibility(View.GONE);
        }
        if (totalVotesLabel != null) {
            // A null total counts as 0. Values of 0 and 1 use the singular ("0 vote", "1 vote"),
            // while 2 gives "2 votes".
            int items = item.getTotal_votes() == null ? 0 : item.getTotal_votes();
            if(items<=1){
                totalVotesLabel.setText(items+" vote");
            }else{
                totalVotesLabel.setText(items+" votes");

            }
        }
        if (timeLeftLabel != null) {
            // The time left is shown as given. The same string is compared case-insensitively with
            // "expired" elsewhere to lock the poll.
            String timeLeft = item.getTime_left() != null ? item.getTime_left() : "";
            timeLeftLabel.setText(timeLeft);
        }
    }

    /**
     * Multiple-choice rows toggle through voteAfterDelay; single-choice rows use a
     * VoteClickListener, which records the vote at once.
     */
    private View.OnClickListener createMultiVoteListener(Feeds item, BaseActivity activity) {
        return view -> voteAfterDelay(item, activity, view);
    }

    /**
     * Each call makes a new VoteClickListener bound to this holder and the given item.
     */
    private View.OnClickListener createSingleVoteListener(Feeds item, Activity activity, boolean animations) {
        return new VoteClickListener(this, item, activity);
    }

    /**
     * The vote details section shows only when the poll owner's id equals the adapter's current
     * user id. A null owner id hides it.
     */
    private void updateVoteSectionVisibility(Feeds item) {
        if (item.getOwner().get_id() != null && item.getOwner().get_id().equals(feedsAdapter.currentUserId)) {
            voteDetailsSection.setVisibility(View.VISIBLE);
        } else {
            voteDetailsSection.setVisibility(View.GONE);
        }
    }

    /**
     * The button shows only for a poll that is not voted, has multiple_option_selected set and is
     * not expired. Otherwise it is INVISIBLE, which keeps its layout space.
     */
    private void bindVoteButton(Feeds item) {
        if (voteButton != null) {
            if (!item.getVoted() && item.getMultiple_option_selected() && !(item.getTime_left() != null && item.getTime_left().toLowerCase().equals("expired"))) {
                voteButton.setVisibility(View.VISIBLE);
                voteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (item.getDisabled()) {
                            Toast.makeText(voteButton.getContext(), v.getContext().getString(R.string.post_disabled), Toast.LENGTH_LONG).show();
                        } else if (NetworkUtils.isNetworkAvailable(v.getContext())) {
                            // An empty index array shows a prompt and returns before any count or
                            // flag changes.
                            JSONArray votedIndexes = getVotedOptionsArray(item);
                            if (votedIndexes == null || votedIndexes.length() <= 0) {
                                Toast.makeText(voteButton.getContext(), v.getContext().getString(R.string.select_multi_options), Toast.LENGTH_LONG).show();
                                return;
                            }
                            // The total rises by one per voter, not per selected option, so a null
                            // total becomes 1. The feed is saved locally before the request is
                            // sent.
                            item.setTotal_votes(item.getTotal_votes() == null ? 1 : item.getTotal_votes() + 1);
                            item.setVoted(true);
                            CalronoDBTools.getInstance(voteButton.getContext()).feedsDao().updateFeed(item);
                            CalronoDBTools.getInstance(voteButton.getContext()).otherPostsDao().updatePollVotes(item.getId(), item.getTotal_votes(), item.getVoted() ? 1 : 0, item.getMultiple_option_selected() ? 1 : 0, new Gson().toJson(item.getOptions()));
                            sendMultiVote(item, (BaseActivity) fragment.getActivity(), votedIndexes);
                        } else {
                            Toast.makeText(voteButton.getContext(), v.getContext().getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } else {
                voteButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Applies a single-choice vote in memory for VoteRunnable: feed voted, option voted, option
     * votes +1, total +1 (a null total becomes 1). The feed is marked voted before the option
     * lookup, so an out-of-range position still leaves it voted while the exception is only
     * printed.
     */
    final void applySingleVote(Feeds item, int votePosition) {
        try {
            item.setVoted(true);
            item.getOptions().get(votePosition).setVoted(true);
            int currentVotes = item.getOptions().get(votePosition).getVotes();
            item.getOptions().get(votePosition).setVotes(currentVotes + 1);
            int newTotal = item.getTotal_votes() == null ? 1 : item.getTotal_votes() + 1;
            item.setTotal_votes(newTotal);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Flips one option of a multiple-choice poll. Deselecting lowers its votes by one and clears
     * multiple_option_selected once nothing is selected. Selecting raises its votes by one.
     */
    private void toggleOptionVote(Feeds item, int votePosition) {
        try {
            int currentVotes = item.getOptions().get(votePosition).getVotes();
            if (item.getOptions().get(votePosition).getVoted()) {
                item.getOptions().get(votePosition).setVoted(false);
                item.getOptions().get(votePosition).setVotes(currentVotes - 1);
                if (!anyOptionVoted(item.getOptions())) {
                    item.setMultiple_option_selected(false);
                }
            } else {
                item.getOptions().get(votePosition).setVotes(currentVotes + 1);
                // This check runs before the option is marked voted, so the flag is set only on
                // the first selection; e.g. none selected, tap row 1, and the flag becomes true.
                if (!anyOptionVoted(item.getOptions())) {
                    item.setMultiple_option_selected(true);
                }
                item.getOptions().get(votePosition).setVoted(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows selectable rows before voting. Each visible row gets its JSON tag and, when voting is
     * allowed, a listener matching the poll type. Rows past the option count are hidden and reset.
     */
    public void bindOptions(Feeds item, Activity activity, boolean animations) {
        List<Option> options = item.getOptions();
        int totalVotes=0;
        if (item.getTotal_votes()!=null) {
            totalVotes = item.getTotal_votes();
        }

        for (int i = 0; i < optionViews.size(); i++) {
            if (i < options.size()) {
                if (i > 9) {
                    return;
                }

                Option option = options.get(i);
                JSONObject ob = buildOptionTag(item.getId(), i);
                optionViews.get(i).setVisibility(View.VISIBLE);
                ProgressBar progressBar = progressBars.get(i);
                TextView textView = optionLabels.get(i);
                TextView percentTextView = progressLabels.get(i);
                percentTextView.setVisibility(View.GONE);


                // Setting 1 and then subtracting 1 below leaves unselected rows at 0, while a
                // selected multiple-choice row is filled to 100 with white text.
                progressBar.setMax(100);
                progressBar.setProgress(1);


                textView.setText(option.getText());
                optionViews.get(i).setTag(ob);
                if(item.getAllow_multiple_options() && option.getVoted()){
                    progressBar.setProgress(100);
                    textView.setTextColor(Color.parseColor("#ffffff"));
                }else{
                    progressBar.setProgress(progressBar.getProgress()-1);

                    textView.setTextColor(Color.parseColor("#323232"));

                }


                // Rows stay disabled, so taps are not delivered, when the user cannot vote or the
                // time left reads "expired" in any letter case.
                if (!item.getCan_vote() || item.getTime_left() != null && item.getTime_left().toLowerCase().equals("expired")) {
                    optionViews.get(i).setEnabled(false);
                } else {

                    if (item.getAllow_multiple_options()) {
                        optionViews.get(i).setOnClickListener(createMultiVoteListener(item, (BaseActivity) activity));
                    } else {
                        optionViews.get(i).setOnClickListener(createSingleVoteListener(item, activity, animations));
                    }
                    optionViews.get(i).setEnabled(true);
                }
            } else {
                // Unused rows are hidden and their bars reset, so a rebound holder shows no
                // leftover progress.
                ProgressBar progressBar = progressBars.get(i);
                progressBar.setProgress(0);
                progressBar.clearAnimation();
                optionViews.get(i).setVisibility(View.GONE);
            }
        }
    }


    /**
     * Shows result rows. Single-choice bars use a max of total votes × 100 against a progress of
     * votes × 100, so each bar fills by its share. Multiple-choice bars use a max of 100 with the
     * value from computeOptionPercent.
     */
    public void bindResults(Feeds item, BaseActivity activity) {



        List<Option> options = item.getOptions();

       int maxProgress =0;
        int totalVotes= item.getTotal_votes() == null ? 0 : item.getTotal_votes();

            // With zero total votes the single-choice max is 0, and the label branch below then
            // shows 0% rather than dividing by it.
            maxProgress=100*totalVotes;


        for (int i = 0; i < optionViews.size(); i++) {
            if (i < options.size()) {
                if (i > 9) {
                    return;
                }

                Option option = options.get(i);
                optionViews.get(i).setVisibility(View.VISIBLE);
                ProgressBar progressBar = progressBars.get(i);
                TextView textView = optionLabels.get(i);
                TextView percentTextView = progressLabels.get(i);

                percentTextView.setVisibility(View.VISIBLE);
                textView.setText(option.getText());

                if(item.getAllow_multiple_options()){
                    progressBar.setMax(100);
                }else{
                    progressBar.setMax(maxProgress);
                }
                progressBar.setProgress(1);

                double percent = computeOptionPercent(item, option);
                if(item.getAllow_multiple_options()){
                    percentTextView.setText(formatOptionLabel(item, option, (int) Math.round(percent)));
                }else{
                    if(maxProgress==0){
                        percentTextView.setText(formatOptionLabel(item, option, 0));
                    }else{
                        // Dividing by maxProgress and multiplying by 100 turns the scaled votes
                        // back into a share, e.g. 300 / 1000 * 100 = 30. The cast truncates, so 2
                        // of 3 shows 66, while multiple-choice labels round instead.
                        percentTextView.setText(formatOptionLabel(item, option, (int) (percent / maxProgress * 100)));

                    }

                }


                // The bar value is rounded. For single choice it is votes × 100, read against
                // maxProgress.
                progressBar.setProgress((int)Math.round(percent));
                // This is the same tag shape as buildOptionTag: feed id plus row position.
                JSONObject ob = new JSONObject();
                try {
                    ob.put("_id", item.getId());
                    ob.put("position", i);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                optionViews.get(i).setTag(ob);


                // Result rows also lock once the user has voted, and their listeners are removed.
                if (!item.getCan_vote() || item.getTime_left() != null && item.getTime_left().toLowerCase().equals("expired")
                    || item.getVoted()) {
                    optionViews.get(i).setEnabled(false);
                    optionViews.get(i).setOnClickListener(null);
                } else {
                    if (item.getAllow_multiple_options()) {
                        optionViews.get(i).setOnClickListener(createMultiVoteListener(item, activity));
                    } else {
                        optionViews.get(i).setOnClickListener(createSingleVoteListener(item, activity, false));
                    }
                    optionViews.get(i).setEnabled(true);
                }
            } else {
                ProgressBar progressBar = progressBars.get(i);
                progressBar.setProgress(0);
                progressBar.clearAnimation();
                optionViews.get(i).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each override forwards one FeedViewHolder hook to a base helper, paired by call and not by
     * name: for example, bindMedia binds likes and bindText binds the date.
     */
    @Override
    public void bindCaption(Feeds item) {
        onBindEmpty(item);
    }

    @Override
    public void bindFooter(Feeds item) {
        bindPins(item);
    }

    @Override
    public void bindMedia(Feeds item) {
        bindLikes2(item);
    }

    @Override
    public void bindText(Feeds item) {
        bindDate(item);
    }

    @Override
    public void bindTime(Feeds item) {
        bindOverflow(item);
    }

    @Override
    public void bindLikes(Feeds item) {
        bindCommentCount(item);
    }

    @Override
    public void bindUser(Feeds item) {
        bindHeader(item);
    }

    /**
     * Binds the poll body. Voted or expired polls show results, and all others show selectable
     * options with animations requested.
     */
    @Override
    public void bindActions(Feeds item) {
        bindQuestion(item, fragment.getActivity());
        if (item.getVoted() || item.getTime_left() != null && item.getTime_left().toLowerCase().equals("expired")) {
            bindResults(item, (BaseActivity) fragment.getActivity());
            // Marking the feed voted here makes bindVoteButton below, and later binds, treat an
            // expired poll as voted, which keeps the vote button hidden.
            item.setVoted(true);
            item.setAnimated(true);
        } else {
            bindOptions(item, fragment.getActivity(), true);
        }
        bindVoteButton(item);
        updateVoteSectionVisibility(item);
    }

    @Override
    public void bindShare(Feeds item) {
        bindShare2(item);
    }

    @Override
    public void bindTitle(Feeds item) {
        bindText2(item);
    }

}
