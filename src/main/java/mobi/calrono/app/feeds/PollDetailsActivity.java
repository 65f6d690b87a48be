/*
 * Shows one poll post on its own screen. onCreate reads the post id, the source and optional pins
 * from the launching intent, then observes a local database row for that post and redraws the
 * whole card through bindFeed whenever a non-null row arrives. When that row is null, or the
 * screen was opened from a notification, loadPollFromServer fetches the post and stores it in the
 * other-posts table, and the observed query then delivers it. Likes and votes change the in-memory
 * Feeds object and both local tables before calling the server. The comments and invite screens
 * report back through onActivityResult, and feedLiveData holds the current post shared by the menu
 * and result handlers.
 */
package mobi.calrono.app.feeds;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feedsV2.FeedPinsAdapter;
import mobi.calrono.app.feedsV2.CalronoSearchActivity;
import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.feedsV2.models.Option;
import mobi.calrono.app.feedsV2.models.OtherPosts;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.newfeeds.holders.FeedViewHolder;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.app.util.CircularImageView;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.app.network.ApiCallback;
import mobi.calrono.app.network.ApiClient;
import mobi.calrono.app.network.ApiService;
import mobi.calrono.appsv2.IntentContactsConfig;
import mobi.calrono.appsv2.ContactsConfig;
import mobi.calrono.appsv2.FeedNavigator;
import mobi.calrono.appsv2.ToolbarController;

import okhttp3.MultipartBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class PollDetailsActivity extends FeedBaseActivity implements Animation.AnimationListener, ContactsConfig {

    String resultKey = "pollResult";
    String pollKey = "poll";

    RecyclerView tagList;
    FeedPinsAdapter pinAdapter;

    String postId;
    String source;
    /**
     * Parsed from the optional pins extra. When it is null for a wall post, onCreate watches the
     * feeds table instead of the other-posts table.
     */
    public JSONArray pins;

    /**
     * Read by onCreateOptionsMenu to decide whether the Invite action is added. bindFeed sets it
     * after its checks pass, and each change is followed by invalidateOptionsMenu so the menu is
     * rebuilt.
     */
    private boolean canInvite;
    private View shareSection;
    protected FeedCardBinder feedCardBinder;

    TextView titleText, timeText, nameText, secondNameText,commentCountText,voteButton;
    LinearLayout likeSection, commentSection;
    RelativeLayout headSection;
    ImageView pollImage, profilePic;
    View content;
    ProgressBar loader;
    LinearLayout headerSection;
    TextView titleName;
    TextView totalVoteText;
    TextView timeLeftText;
    TextView multiPollLabel;
    RelativeLayout viewSection;
    View voteDetailsSection;
    /**
     * Parses createdAt after DateUtils.reformat. The fixed US locale keeps the numeric pattern
     * independent of the device language.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
    /**
     * Starts as an empty MutableLiveData so removeObservers and getValue can be called before
     * onCreate picks the real DAO query. onCreate and loadPollFromServer replace it, and the menu
     * and result handlers read the current post from its value.
     */
    LiveData<Feeds> feedLiveData = new MutableLiveData<>();

    /**
     * The four ContactsConfig methods all delegate to IntentContactsConfig with this activity, so
     * contact settings come from that helper rather than from state kept here.
     */
    @Override
    public boolean isFieldEnabled(String fieldKey) {
        return IntentContactsConfig.isFieldEnabled(this, fieldKey);
    }

    /**
     * Handles two launch modes. A notification carries a JSON payload whose _id is the post, and
     * source becomes "notification", which later makes onCreate force a server load. Otherwise _id
     * and source are plain extras. Pins are read in either mode.
     */
    private void readIntentExtras() {
        if (getIntent().getBooleanExtra("notification", false)) {
            JSONObject pushdata = JsonUtils.parseObject(getIntent().getStringExtra("notification_data"));
            this.postId = pushdata.optString("_id");
            // When the push action is "commented", this opens the comments screen on top of this
            // one. Its result returns to onActivityResult under REQUEST_COMMENTS.
            startCommentsFromPush(pushdata);
            source = "notification";
        } else {
            this.postId = getIntent().getStringExtra("_id");
            source = getIntent().getStringExtra("source");
        }
        if (getIntent().hasExtra("pins")) {
            pins = JsonUtils.parseArray(getIntent().getStringExtra("pins"));
        }

    }

    @Override
    public boolean hasContactsAccess() {
        return IntentContactsConfig.hasContactsAccess(this);
    }

    @Override
    public JSONArray getContactFields() {
        return IntentContactsConfig.getContactFields(this);
    }

    @Override
    public boolean canEditContacts() {
        return IntentContactsConfig.canEditContacts(this);
    }

    /**
     * Captures this exact Feeds instance. bindFeed installs a fresh listener on every rebind, so a
     * click acts on the latest row delivered.
     */
    private View.OnClickListener createLikeListener(Feeds pollPost) {
        return v -> toggleLike(pollPost, v);
    }

    /**
     * Returns the positions of ticked options. For example, options whose voted flags are false,
     * true, true give [1, 2]. An empty array means nothing is ticked, which the vote button
     * answers with a prompt to select options.
     */
    private JSONArray collectVotedIndexes(Feeds pollPost) {
        JSONArray vote = new JSONArray();
        List<Option> opts = pollPost.getOptions();
        for (int i = 0; i < opts.size(); i++) {
            if (opts.get(i).getVoted())
                vote.put(i);
        }
        return vote;
    }

    /**
     * Must run right after setContentView and before any bind method. Several targets here
     * (toolbar, shareIcon, emptyCaption) are fields of the base activity. emptyCaption receives
     * the likeCount view and shareIcon the like icon.
     */
    private void bindViews() {
        this.toolbar = findViewById(R.id.tool_bar);
        this.tagList = findViewById(R.id.tagList);
        this.shareSection = findViewById(R.id.shareSection);
        this.content = findViewById(R.id.content);
        this.shareIcon = findViewById(R.id.ivLike);
        this.emptyCaption = findViewById(R.id.likeCount);
        this.commentCountText = findViewById(R.id.commentCount);
        this.likeSection = findViewById(R.id.likeSection);
        this.commentSection = findViewById(R.id.commentSection);
        this.headSection = findViewById(R.id.head_section);
        this.viewSection=findViewById(R.id.viewSection);
        this.headerSection = findViewById(R.id.headerSection);
        this.titleName = findViewById(R.id.titleName);
        this.totalVoteText = findViewById(R.id.totalVote);
        this.timeLeftText = findViewById(R.id.timeLeft);
        this.voteDetailsSection = findViewById(R.id.voteDetailsSection);
        this.pollImage = findViewById(R.id.pollImage);
        this.profilePic = findViewById(R.id.feed_profile_pic);
        this.titleText = findViewById(R.id.tvTitle);
        this.timeText = findViewById(R.id.tvTime);
        this.nameText = findViewById(R.id.tvName);
        this.secondNameText = findViewById(R.id.tvSecondName);
        this.loader = findViewById(R.id.loader);
        this.voteButton = findViewById(R.id.voteBtn);
        this.multiPollLabel = findViewById(R.id.multiPollLbl);
    }

    /**
     * Offline, the user only gets a toast and nothing changes. Online, the server request goes out
     * first, with its action taken from the current liked flag. The local flag and count are then
     * flipped: a liked post with count 5 sends "unlike" and shows 4 with the outline icon. For a
     * disabled post the request is still sent, but the local state and both tables are left
     * unchanged.
     */
    private void toggleLike(Feeds pollPost, View v) {
        if (NetworkUtils.isConnected(getApplicationContext())) {
            FeedViewHolder.postFeedAction(getApplicationContext(), getAccountId(), getUserId(),
                    pollPost.getId(), pollPost.getLiked() ? "unlike" : "like");
            if (!pollPost.getDisabled()) {
                // A null id skips the count change but still reaches the two database writes
                // below.
                if (pollPost.getId() != null) {
                    if (pollPost.getLiked()) {
                        pollPost.setLiked(false);
                        pollPost.setLiked_count(pollPost.getLiked_count() - 1);
                        emptyCaption.setText(pollPost.getLiked_count()+"");
                        shareIcon.setImageResource(R.drawable.ic_like_icon);
                    } else {
                        pollPost.setLiked(true);
                        pollPost.setLiked_count(pollPost.getLiked_count() + 1);
                        emptyCaption.setText(pollPost.getLiked_count()+"");
                        shareIcon.setImageResource(R.drawable.ic_like_fill);
                    }
                }
                // Both tables are written so the feed lists and this screen show the same like
                // state. The other-posts table stores the flag as 1 or 0.
                CalronoDBTools.getInstance(getApplicationContext()).feedsDao().update(pollPost);
                CalronoDBTools.getInstance(getApplicationContext()).otherPostsDao()
                        .updateLikes(pollPost.getId(),pollPost.getLiked()?1:0,pollPost.getLiked_count());
            }
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the "commented" push action opens comments. Position and count are passed as zero, and
     * the raw push payload goes along as pushData.
     */
    private void startCommentsFromPush(JSONObject pushdata) {
        String action = pushdata.optString("action");
        if (action.equalsIgnoreCase("commented")) {
            Intent myIntent = new Intent(this, FeedCommentsActivity.class);
            myIntent.putExtra("accountDetailsDto", accountDetails.toString());
            myIntent.putExtra("position", 0);
            myIntent.putExtra("comment_count", 0);
            myIntent.putExtra("pushData", pushdata.toString());
            myIntent.putExtra("disabled", false);
            startActivityForResult(myIntent, FeedListAdapter.REQUEST_COMMENTS);
        }
    }

    /**
     * Shows the spinner, hides the content and requests feeds/{accountId}/{userId}/{postId}/get/
     * through ApiRequestTask, whose input is a JSON object holding just the url. On success the
     * post is stored in the other-posts table rather than bound directly, and the observed query
     * hands it to bindFeed. On a refusal that carries a reason, the activity toasts it and
     * finishes with RESULT_CANCELED.
     */
    private void loadPollFromServer() {
        loader.setVisibility(View.VISIBLE);
        content.setVisibility(View.GONE);
        JsonUtils.parseObject(getIntent().getStringExtra("notification_data"));
        String url = ApiConfig.baseUrl + "feeds/" + this.accountDetails.optString("accountId") + "/" + accountDetails.optString("userId") + "/" + postId + "/get/";
        JSONObject jsonObject = new JSONObject();
        JsonUtils.put(jsonObject, "url", url);
        // The account id is passed to the card binder and saved through JsonUtils before the
        // request is sent.
        feedCardBinder.setAccountId(accountDetails.optString("accountId"));
        String accountId = accountDetails.optString("accountId");
        JsonUtils.saveAccountId(PollDetailsActivity.this, accountId);
        new ApiRequestTask(this.getApplicationContext(), new ResponseCallback() {
            @Override
            public void onResponse(String response, int code) {

                if (code == 200 && response != null) {
                    JsonElement rootJsonElement = new JsonParser().parse(response);
                    if (rootJsonElement.getAsJsonObject().get("success").getAsBoolean()) {
                        content.setVisibility(View.VISIBLE);
                        OtherPosts feedPost = new Gson().fromJson(rootJsonElement.getAsJsonObject().get("result").getAsJsonObject(), OtherPosts.class);
                        // The row is tagged with the launch source, the same value onCreate passes
                        // to observeFeed when querying this table.
                        feedPost.setSourceType(source);
                        CalronoDBTools.getInstance(getApplicationContext()).otherPostsDao().insert(feedPost);
                        // Wall posts opened without pins were observed on the group table, so the
                        // screen now follows the unsynced row that was just stored.
                        if (source != null && source.equals("wall") && pins == null) {
                            // The old observer is removed before the query is swapped. Without
                            // this, the feeds-table query set up in onCreate would keep calling
                            // bindFeed alongside the new one.
                            feedLiveData.removeObservers(PollDetailsActivity.this);
                            feedLiveData = CalronoDBTools.getInstance(getApplicationContext()).otherPostsDao().observeFeed(postId, getAccountId(), source);
                            feedLiveData.observe(PollDetailsActivity.this, PollDetailsActivity.this::bindFeed);
                        }
                        // A notification launch also copies the server's liked flag, like count
                        // and comment count into both tables, so list screens match this one.
                        if (source != null && source.equals("notification")) {
                            CalronoDBTools.getInstance(getApplicationContext()).feedsDao().updateCounts(feedPost.getId(), feedPost.getLiked() ? 1 : 0, feedPost.getLiked_count(), feedPost.getComment_count());
                            CalronoDBTools.getInstance(getApplicationContext()).otherPostsDao().updateCounts(feedPost.getId(), feedPost.getLiked() ? 1 : 0, feedPost.getLiked_count(), feedPost.getComment_count());
                        }
                    } else {
                        // A failure without a reason leaves the screen open with the content still
                        // hidden.
                        if (rootJsonElement.getAsJsonObject().get("reason") != null) {
                            Toast.makeText(getApplicationContext(), rootJsonElement.getAsJsonObject().get("reason").getAsString(), Toast.LENGTH_LONG).show();
                            PollDetailsActivity.this.setResult(Activity.RESULT_CANCELED);
                            PollDetailsActivity.this.finish();
                        }
                    }
                }
                // Reached for every response, including non-200 ones, so the spinner never stays
                // up. The content stays hidden unless success was true.
                loader.setVisibility(View.GONE);
            }
        }, 1, accountDetails.optString("accountId")).execute(jsonObject);
    }

    /**
     * Sends a single multipart form field, bulkData, holding {"_id": postId, "indexes": [...]}.
     * The caller has already marked the post voted and written both tables, so the screen shows
     * the vote before the server answers.
     */
    private void submitVote(@NonNull Feeds pollPost, JSONArray vote) {
        JSONObject createData = new JSONObject();
        JsonUtils.put(createData, "_id", pollPost.getId());
        JsonUtils.put(createData, "indexes", vote);
        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("bulkData", createData.toString())
                .build();
        ApiClient.getInstance(PollDetailsActivity.this).create(ApiService.class).submitVote(requestBody).enqueue(new ApiCallback<okhttp3.ResponseBody>() {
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

    /**
     * Reads the feeds config for the account. A missing is_comment_enabled key defaults to true,
     * so comments stay visible unless the config turns them off. Any exception is printed and the
     * section is left as it was.
     */
    private void hideCommentsIfDisabled() {
        try {
            JSONObject configJSON = AppDatabase.getInstance(getApplicationContext()).getConfig("feeds", getApplicationContext(), getAccountId());

            if (configJSON != null) {
                boolean enableComments = configJSON.optBoolean("is_comment_enabled", true);
                if (!enableComments && commentSection != null) {
                    commentSection.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the timestamp and prints it as "dd MMM hh:mm a", adding the year when it differs from
     * the current year. The text is lowercased, then its first four characters are upper-cased:
     * "05 Mar 02:30 PM" becomes "05 mar 02:30 pm", then "05 Mar 02:30 pm". A parse failure is
     * printed and the text is left unchanged, although the view is already visible.
     */
    private void bindCreatedAt(Feeds pollPost) {
        if (pollPost.getCreatedAt() != null) {
            this.timeText.setVisibility(View.VISIBLE);
            try {
                Calendar calendar1 = Calendar.getInstance();
                calendar1.setTime(dateFormat.parse(DateUtils.reformat(pollPost.getCreatedAt())));

                String format = "dd MMM hh:mm a";
                Calendar calendar2 = Calendar.getInstance();
                if (calendar2.get(Calendar.YEAR) != calendar1.get(Calendar.YEAR)) {
                    format = "dd MMM yyyy hh:mm a";
                }
                SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
                String outputDate = sdf.format(dateFormat.parse(DateUtils.reformat(pollPost.getCreatedAt()))).toLowerCase();
                String capitalizedString = outputDate.substring(0, 4).toUpperCase() + outputDate.substring(4);
                timeText.setText(capitalizedString);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the owner's designations on the second name line, or hides that line when they are
     * null or empty.
     */
    private void bindDesignations(@NonNull Feeds pollPost) {
        if (pollPost.getOwner() != null && pollPost.getOwner().getDesignations() != null && !pollPost.getOwner().getDesignations().isEmpty()) {
            secondNameText.setText(pollPost.getOwner().getDesignations());
        } else
            secondNameText.setVisibility(View.GONE);
    }

    /**
     * Shows the server's time-left string as is. "expired", in any letter case, becomes the closed
     * label, and null clears the text.
     */
    private void bindTimeLeft(Feeds pollPost) {
        if (pollPost.getTime_left() != null) {
            if (pollPost.getTime_left().equalsIgnoreCase("expired")) {
                timeLeftText.setText(R.string.closed);
            } else
                timeLeftText.setText(pollPost.getTime_left());
        } else
            timeLeftText.setText("");
    }

    private void bindLikeState(Feeds pollPost) {
        if (pollPost.getLiked()) {
            shareIcon.setImageResource(R.drawable.ic_like_fill);
        } else {
            shareIcon.setImageResource(R.drawable.ic_like_icon);
        }
    }

    /**
     * Picks the header layout from postedIn. Channel posts put the channel's name, hashtag and
     * logo in the profile row and open the channel on tap. Event and group posts show a header row
     * with the event or group name above the owner's profile and open that event or group. Any
     * other non-null value is treated as a group. With no postedIn, the owner's profile is shown
     * and tapping it opens that profile.
     */
    private void bindPostedIn(Feeds pollPost) {
        if (pollPost.getPostedIn() != null) {
            // Hidden first so the channel branch, which does not show it, ends with it gone. The
            // event and group branches make it visible again.
            headerSection.setVisibility(View.GONE);

            if (pollPost.getPostedIn().equals("channel")) {
                nameText.setText(pollPost.getChannel().getName());
                secondNameText.setText(pollPost.getChannel().getHashtag() != null ? pollPost.getChannel().getHashtag() : "");
                CircularImageView logo = findViewById(R.id.profileSection).findViewById(R.id.profilePic);
                if (pollPost.getChannel().getProfile_pic_thumbnail() != null)
                    ImageLoader.loadSmall(pollPost.getChannel().getProfile_pic_thumbnail(), logo);
                else logo.setImageResource(R.drawable.ic_channels_medium);


                headSection.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FeedNavigator.openChannel(PollDetailsActivity.this, pollPost.getChannel().getId());
                    }
                });
            } else if (pollPost.getPostedIn().equals("event")) {
                headerSection.setVisibility(View.VISIBLE);
                titleName.setText(pollPost.getEvent().getName());
                nameText.setText(pollPost.getOwner().getName());
                bindDesignations(pollPost);
                // The owner is serialized with Gson and parsed into an org.json object, because
                // bindProfileSection takes a JSONObject.
                JSONObject param = JsonUtils.parseObject(new Gson().toJson(pollPost.getOwner()).toString());
                DialogUtils.bindProfileSection(findViewById(R.id.profileSection), param);
                CircularImageView logo = findViewById(R.id.profileTileSection).findViewById(R.id.profilePic);
                // The first event image is used as the logo. A null or empty list falls back to
                // the events icon.
                if (pollPost.getEvent().getImages() != null && pollPost.getEvent().getImages().size() > 0)
                    ImageLoader.loadSmall((String) pollPost.getEvent().getImages().get(0), logo);
                else logo.setImageResource(R.drawable.ic_events_medium);

                headerSection.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FeedNavigator.openEvent(PollDetailsActivity.this, pollPost.getEvent().getId(), "normal_post");
                    }
                });
            } else { //group
                headerSection.setVisibility(View.VISIBLE);
                titleName.setText(pollPost.getGroup().getName());
                nameText.setText(pollPost.getOwner().getName());
                bindDesignations(pollPost);
                JSONObject param = JsonUtils.parseObject(new Gson().toJson(pollPost.getOwner()).toString());
                DialogUtils.bindProfileSection(findViewById(R.id.profileSection), param);

                // Unlike the event branch, the group tile is filled by DialogUtils.bindPostedInRow
                // from the group serialized to JSON.
                DialogUtils.bindPostedInRow(3,findViewById(R.id.profileTileSection), JsonUtils.parseObject(new Gson().toJson(pollPost.getGroup()).toString()));

                headerSection.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FeedNavigator.openGroup(PollDetailsActivity.this, pollPost.getGroup().getId(), "group_details", pollPost.getGroup().getName());
                    }
                });

            }

        } else {
            nameText.setText(pollPost.getOwner().getName());
            JSONObject param = JsonUtils.parseObject(new Gson().toJson(pollPost.getOwner()).toString());
            DialogUtils.bindProfileSection(findViewById(R.id.profileSection), param);
            bindDesignations(pollPost);

            headSection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FeedNavigator.openUserProfile(PollDetailsActivity.this, pollPost.getOwner().get_id(), accountDetails);
                }
            });

        }
    }

    /**
     * The vote button is shown only when the poll is not yet voted, getMultiple_option_selected is
     * true and the poll has not expired. Otherwise it is INVISIBLE, which keeps its layout space.
     * On tap, disabled posts and offline devices only get a toast. Otherwise, if at least one
     * index is ticked, the total goes up by one (null becomes 1), the post is marked voted, both
     * tables are written and the request is sent.
     */
    private void bindVoteButton(@NonNull Feeds pollPost) {

        if(voteButton!=null){
            if(!pollPost.getVoted() && pollPost.getMultiple_option_selected() && !"expired".equalsIgnoreCase(pollPost.getTime_left())) {

                voteButton.setVisibility(View.VISIBLE);
                voteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(pollPost.getDisabled()) {
                            Toast.makeText(voteButton.getContext(), v.getContext().getString(R.string.post_disabled), Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (NetworkUtils.isConnected(v.getContext())) {
                            JSONArray vote = collectVotedIndexes(pollPost);
                            if (vote != null && vote.length() > 0) {
                                pollPost.setTotal_votes(pollPost.getTotal_votes() == null ? 1 : pollPost.getTotal_votes() + 1);
                                pollPost.setVoted(true);
                                CalronoDBTools.getInstance(voteButton.getContext()).feedsDao().update(pollPost);
                                // The options are stored as a JSON string, so the other-posts row
                                // keeps each option's voted flag alongside the totals.
                                CalronoDBTools.getInstance(getApplicationContext()).otherPostsDao()
                                        .updateVote(pollPost.getId(), pollPost.getTotal_votes(), pollPost.getVoted()?1:0, pollPost.getMultiple_option_selected()?1:0, new Gson().toJson(pollPost.getOptions()));
                                submitVote(pollPost, vote);
                            } else {
                                Toast.makeText(voteButton.getContext(), v.getContext().getString(R.string.select_multi_options), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(v.getContext(), PollDetailsActivity.this.getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }else {
                voteButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Null counts as zero, and zero and one take the singular form, so the text reads "0 vote", "1
     * vote", "2 votes".
     */
    private void bindTotalVotes(@NonNull Feeds pollPost) {
        int total_votes = pollPost.getTotal_votes() == null ? 0 : pollPost.getTotal_votes();
        if (total_votes <= 1)
            totalVoteText.setText(total_votes + " vote");
        else
            totalVoteText.setText(total_votes + " votes");
    }

    /**
     * Called from onCreate after bindViews because it needs the toolbar view. It applies the
     * theme's status bar colour, wraps the toolbar in a new ToolbarController and installs it as
     * the action bar, which onCreateOptionsMenu then styles.
     */
    @Override
    public void onFeedLoaded() {
        super.onFeedLoaded();
        setStatusBarColor(themeConfig.statusBarColor);
        this.toolbarController = new ToolbarController(toolbar, themeConfig);
        setSupportActionBar(toolbar);
    }


    /**
     * Redraws the whole screen from one Feeds snapshot, and every listener set here captures that
     * snapshot. A null post is ignored. The card binder renders the shared card first, then either
     * the unvoted or the voted layout. A voted or expired poll is also flagged voted and animated
     * in memory; those flags are not written to the database here.
     */
    public void bindFeed(Feeds pollPost) {
        if (pollPost == null) return;

        feedCardBinder.render(pollPost,this);
        bindVoteButton(pollPost);
        // Expired polls take the voted path even when the user never voted.
        if (!pollPost.getVoted() && !(pollPost.getTime_left() != null && pollPost.getTime_left().toLowerCase().equals("expired"))) {
            feedCardBinder.renderUnvoted(pollPost,this);
        } else {
            feedCardBinder.renderVoted(pollPost,this);
            pollPost.setVoted(true);
            pollPost.setAnimated(true);
        }

        emptyCaption.setText(String.valueOf(pollPost.getLiked_count()));
        commentCountText.setText(String.valueOf(pollPost.getComment_count()));
        bindCreatedAt(pollPost);
        bindLikeState(pollPost);
        // Only the poll owner sees the vote-details section, whose click listener below opens the
        // poll search screen for this post.
        if(pollPost.getOwner().get_id().equals(accountDetails.optString("userId")))
            voteDetailsSection.setVisibility(View.VISIBLE);
        else voteDetailsSection.setVisibility(View.GONE);
        bindTotalVotes(pollPost);
        bindTimeLeft(pollPost);
        bindPostedIn(pollPost);
        // Hidden once the post is voted, which includes expired polls flagged voted just above.
        if(pollPost.getAllow_multiple_options() && !pollPost.getVoted()){
            multiPollLabel.setVisibility(View.VISIBLE);
        } else {
            multiPollLabel.setVisibility(View.GONE);
        }
        shareIcon.setOnClickListener(createLikeListener(pollPost));
        likeSection.setOnClickListener(DialogUtils.createLikeClickListener(PollDetailsActivity.this, pollPost));
        commentSection.setOnClickListener(DialogUtils.createCommentClickListener(PollDetailsActivity.this, pollPost));

        // Invite needs all four conditions: the user owns the poll, it is not expired, it was
        // posted directly with no channel, event or group, and it is not disabled. Later binds do
        // not clear canInvite, so once the action is shown it stays for the rest of this screen's
        // life.
        if (pollPost.getOwner().get_id().equals(accountDetails.optString("userId")) && !"expired".equalsIgnoreCase(pollPost.getTime_left()) && pollPost.getPostedIn() == null && !pollPost.getDisabled()) {
            canInvite = true;
            invalidateOptionsMenu();
        }

        voteDetailsSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(pollPost.getOwner().get_id().equals(accountDetails.optString("userId"))){
                    Intent intent = new Intent(PollDetailsActivity.this, CalronoSearchActivity.class);
                    intent.putExtra("accountDetailsDto", accountDetails.toString());
                    intent.putExtra("action", "poll");
                    intent.putExtra("_id", pollPost.getId());
                    PollDetailsActivity.this.startActivity(intent);
                }
            }
        });

        shareSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null or empty share link makes the tap do nothing.
                if(pollPost.getShare_link()==null || pollPost.getShare_link().length()==0)
                    return;
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, pollPost.getShare_link());
                sendIntent.setType("text/plain");
                PollDetailsActivity.this.startActivity(Intent.createChooser(sendIntent, "Send To"));
            }
        });
        tagList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // Pins on a post of type "post" are shown as wall pins. Any other type is passed to the
        // adapter unchanged.
        if (pollPost.getType().equals("post")) {
            this.pinAdapter = new FeedPinsAdapter(pollPost.getPins(), "wall", Boolean.FALSE, "");
        } else {
            this.pinAdapter = new FeedPinsAdapter(pollPost.getPins(), pollPost.getType(), Boolean.FALSE, "");
        }
        tagList.setAdapter(this.pinAdapter);
        this.pinAdapter.setCallback(this);
    }


    /**
     * Handles two results. From comments, result code 1 carries the new comment_count, which is
     * written to the current post and both tables. From the invite picker (request code
     * FeedBaseActivity.pageSize), a non-empty selectedId array is posted to add-members as {type:
     * "poll", _id, members}.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FeedListAdapter.REQUEST_COMMENTS && resultCode == 1) {
            // getValue returns the last post the observer delivered, so this assumes a post has
            // already been loaded before the comments screen returns.
            feedLiveData.getValue().setComment_count(data.getIntExtra("comment_count", 0));
            CalronoDBTools.getInstance(getApplicationContext()).feedsDao().update(feedLiveData.getValue());
            CalronoDBTools.getInstance(getApplicationContext()).otherPostsDao()
                    .updateCommentCount(feedLiveData.getValue().getId(), feedLiveData.getValue().getComment_count());

        }
        else if (requestCode == FeedBaseActivity.pageSize && resultCode == 1) {
            JSONArray selectedIds = JsonUtils.parseArray(data.getStringExtra("selectedId"));
            if (selectedIds != null && selectedIds.length() > 0) {
                JSONObject createData = new JSONObject();
                JSONObject postData = new JSONObject();
                JsonUtils.put(createData, "type", "poll");
                JsonUtils.put(createData, "_id", this.postId);
                JsonUtils.put(createData, "members", selectedIds);
                JsonUtils.put(postData, "data", createData);
                JsonUtils.put(postData, "url", ApiConfig.baseUrl + "feeds/" + this.accountDetails.optString("accountId") + "/" + accountDetails.optString("userId") + "/add-members/");
                new ApiRequestTask(this.getApplicationContext(), 2, accountDetails.optString("accountId")).execute(postData);
            }
        }
    }

    /**
     * The order matters. Restricted accounts leave before any layout is set. bindViews comes
     * before onFeedLoaded because the toolbar must exist. The extras are read before the query is
     * chosen, since source and pins select the table. The card binder is created before the
     * observer can call bindFeed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(FileUtils.isRestrictedAccount(getApplicationContext(),getAccountId())){
            finish();
            return;
        }
        setContentView(R.layout.feed_poll_result);
        bindViews();
        onFeedLoaded();
        readIntentExtras();
        feedCardBinder = new FeedCardBinder(this);
        feedCardBinder.attach(this.content);

        canInvite = false;
        invalidateOptionsMenu();

        // A wall post without pins is watched in the feeds table by id. Every other launch watches
        // the other-posts row matching this id, account and source.
        if(source!=null && source.equals("wall") && pins==null)
            feedLiveData = CalronoDBTools.getInstance(getApplicationContext()).feedsDao().observeById(postId);
        else
            feedLiveData = CalronoDBTools.getInstance(getApplicationContext()).otherPostsDao().observeFeed(postId,getAccountId(),source);
        feedLiveData.observe(PollDetailsActivity.this, new Observer<Feeds>() {
            @Override
            public void onChanged(Feeds feeds) {
                // A null row means the post is not stored locally yet, so it is fetched. The
                // stored result then reaches bindFeed through the observed query.
                if(feeds!=null){
                    bindFeed(feeds);
                }else {
                    loadPollFromServer();
                }
            }
        });

        hideCommentsIfDisabled();
        // Notification launches always fetch from the server as well, so the counts written to
        // both tables come from the server rather than the cache.
        if(source!=null && source.equals("notification"))
            loadPollFromServer();
    }

    /**
     * Runs again after each invalidateOptionsMenu and resets the back icon, title and back handler
     * each time. The Invite action is inflated only while canInvite is true. Tapping it opens
     * InviteSelectionActivity for a result under FeedBaseActivity.pageSize, which onActivityResult
     * matches, passing the current post's id.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getToolbarController().setNavigationIcon(androidx.core.content.ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_back_icon));
        getToolbarController().setTitle(getString(R.string.post));
        getToolbarController().setNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PollDetailsActivity.this.finish();
            }
        });


        if(canInvite) {
            getMenuInflater().inflate(R.menu.filter_page_menu, menu);
            TextView textView = menu.findItem(R.id.action_done).getActionView().findViewById(R.id.menuItemText);
            textView.setText(getString(R.string.invite));
            textView.setTextColor(themeConfig.toolbarTextColor);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(PollDetailsActivity.this, InviteSelectionActivity.class);
                    intent.putExtra("accountDetailsDto", PollDetailsActivity.this.accountDetails.toString());
                    intent.putExtra("action", "poll");
                    intent.putExtra("title", "Select User");
                    intent.putExtra("_id", PollDetailsActivity.this.feedLiveData.getValue().getId());
                    PollDetailsActivity.this.startActivityForResult(intent, FeedBaseActivity.pageSize);
                }
            });
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
