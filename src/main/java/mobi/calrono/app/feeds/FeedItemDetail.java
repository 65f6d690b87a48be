/*
 * Shows one feed post in full and lets the user like, comment on, share, play and download its
 * content. readIntentExtras decides the post id, the source and optional pins, and onCreate uses
 * them to pick which local table's LiveData to observe. Each non-null emission rebuilds the screen
 * through bindFeed. A null emission triggers fetchPostFromServer, which writes the result to the
 * local database instead of binding it directly. Audio plays through mediaPlayer2 with a handler
 * loop moving the seek bar. Video uses the ExoPlayer and player view owned by the AnalyticsTracker
 * singleton, which is released in onPause and onDestroy.
 */
package mobi.calrono.app.feeds;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import mobi.calrono.app.ComposerController;
import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.player.AnalyticsTracker;
import mobi.calrono.app.feedsV2.FeedPinsAdapter;
import mobi.calrono.app.feedsV2.DocumentBinder;
import mobi.calrono.app.feedsV2.models.DocumentModel;
import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.feedsV2.models.FeedsUser;
import mobi.calrono.app.feedsV2.models.OtherPosts;
import mobi.calrono.app.feedsV2.models.VideoObj;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.newfeeds.FullScreenPlayer;
import mobi.calrono.app.newfeeds.VideoDataSource;
import mobi.calrono.app.newfeeds.holders.FeedViewHolder;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.appsv2.IntentContactsConfig;
import mobi.calrono.appsv2.ContactsConfig;
import mobi.calrono.appsv2.DownloadListener;
import mobi.calrono.appsv2.FeedNavigator;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedItemDetail extends FeedBaseActivity implements Animation.AnimationListener, Player.EventListener, ContactsConfig {

    /**
     * Starts as an empty placeholder and is replaced in onCreate by a DAO LiveData before
     * observeFeed subscribes. Most click handlers read getValue() and expect it to hold a post by
     * then.
     */
    LiveData<Feeds> feedLiveData = new MutableLiveData<>();
    String feedId;
    /**
     * Read from the intent with a default of 0, and stays 0 in notification mode. Only used as the
     * index passed to playVideo.
     */
    int position;
    TextView nameText, timeText, secondNameText;
    View headerView;
    TextView commentCount;
    LinearLayout headerSection;
    ImageView profilePic, groupPic;
    TextView groupName;
    TextView defaultText,titleTextView,titleName;
    LinearLayout headSection, commentLayout;
    ImageView feedProfilePic;
    RecyclerView recycler;
    ProgressBar loader;
    LinearLayout likeSection, commentSection;
    ImageView tagIcon;
    RecyclerView tagList;
    private String source;
    View profileSection, linkDisplaySection;
    ComposerController linkPreviewHelper;
    /**
     * A JSON array of field-name strings from the "pins" extra. When non-null it also steers
     * onCreate to the other-posts table and enables the ContactsConfig answers below.
     */
    public JSONArray pins;
    FeedPinsAdapter pinsAdapter;
    private boolean isProfileSectionEnabled;
    PostImagesAdapter imagesAdapter;
    final int modeFirst = 1;
    final int modeSecond = 2;
    ProgressBar circleProgressBar;
    TextView downloadPercentage;
    RelativeLayout progressLayout;
    ImageView downloadButton;
    Animation zoomInAnimation;
    View mediaPlayerSection, shareSection;
    ImageView playIcon;
    TextView duration;
    SeekBar seekBar;
    MediaPlayer mediaPlayer2;
    /**
     * Parses createdAt values after DateUtils.normalize, so stored timestamps must match
     * day-month-year with 24-hour time.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
    LinearLayout playButton;
    LinearLayout videoSection, docSection;
    /**
     * Keyed by document filepath, so two documents with the same path leave only the later row
     * here.
     */
    private HashMap<String, View> documentViews = new HashMap<>();
    private Handler handler = new Handler();
    /**
     * onBackPressed cancels every task in this map with interruption.
     */
    private HashMap<String, DownloadTask> downloadTasks = new HashMap<>();
    private JSONArray extraArray = new JSONArray();
    View contentView;
    ImageView thumbPreview, playVideoButton, deleteButton;
    FrameLayout videoThumbnail;
    SimpleExoPlayer player;
    /**
     * Set by playVideo and consumed once, then cleared, by the first ready-state callback.
     */
    private Long pendingSavedPosition;
    RelativeLayout fullscreenButton;
    ImageView fullscreenIcon;

    /**
     * Reposts itself every 100 ms whether or not audio is playing. The seek bar and elapsed-time
     * text only change while mediaPlayer2 is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && mediaPlayer2 != null && mediaPlayer2.isPlaying()) {
                seekBar.setProgress(mediaPlayer2.getCurrentPosition());
                duration.setText(DialogUtils.formatDuration(mediaPlayer2.getCurrentPosition()));
            }
            handler.postDelayed(this, 100);
        }
    };

    /**
     * Shows only the first video's Picasso thumbnail and play button. It also creates the
     * ExoPlayer with this activity as its event listener, so onPlayerStateChanged and
     * onPlayerError receive its events. bindFeed calls it only when the video list is non-empty,
     * which makes get(0) valid.
     */
    private void showVideoThumbnail(Feeds feeds) {

        contentView = findViewById(R.id.content);
        thumbPreview = findViewById(R.id.thumbPrev);
        playVideoButton = findViewById(R.id.btn_playVideo);
        deleteButton = findViewById(R.id.ivDelete);

        videoThumbnail = findViewById(R.id.video_thumbnail);

        findViewById(R.id.ivDelete).setVisibility(View.GONE);

        player = AnalyticsTracker.getInstance().createPlayer(this,this);

        // Set thumbnail
        Picasso.get().load(feeds.getVideos().get(0).getThumbnail())
                .into(thumbPreview);

        playVideoButton.setVisibility(View.VISIBLE);

        thumbPreview.setVisibility(View.VISIBLE);
        // Play
        playVideoButton.setOnClickListener(v -> onVideoPlayClicked(feeds, v));

    }

    /**
     * refreshTimer is inherited, and it is cancelled only when it has been created.
     */
    private void stopTimer() {
        if (refreshTimer != null)
            refreshTimer.cancel();
    }

    /**
     * Linear scan comparing each element's optString form with fieldName. For example,
     * ["email","phone"] with "phone" matches at index 1. A null fieldName never matches, but a
     * null jsonArray throws, so callers check it first, as isFieldEnabled does.
     */
    public static boolean containsPin(String fieldName, JSONArray jsonArray) {
        for (int i = 0; i < jsonArray.length(); i++) {
            String value = jsonArray.optString(i);
            if (value.equals(fieldName))
                return true;
        }
        return false;
    }

    /**
     * Toolbar back path: runs the onLeave hook, then finishes. Unlike onBackPressed, it does not
     * go through the download-task cancellation loop.
     */
    private View.OnClickListener createBackListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FeedItemDetail.this.onLeave();
                FeedItemDetail.this.finish();
            }
        };
    }


    /**
     * Two modes. With the "notification" flag, the id comes from the "_id" of the parsed
     * notification_data and the source is forced to "notification". Otherwise "_id", "position"
     * and an optional "source" are read directly. Pins are read in both modes. It must run before
     * onCreate chooses the DAO, because source and pins drive that choice.
     */
    private void readIntentExtras() {
        isProfileSectionEnabled = getIntent().getBooleanExtra("isProfileSectionEnabled", true);
        if (getIntent().getBooleanExtra("notification", false)) {
            JSONObject notificationData = JsonUtils.parseObject(getIntent().getStringExtra("notification_data"));
            feedId = notificationData.optString("_id");
            // For comment-type actions this opens the comments screen straight away, on top of
            // this activity.
            handleNotification(notificationData);

            source = "notification";
        } else {
            feedId = getIntent().getStringExtra("_id");
            position = getIntent().getIntExtra("position", 0);
            if (getIntent().hasExtra("source"))
                source = getIntent().getStringExtra("source");
        }
        if (getIntent().hasExtra("pins")) {
            pins = JsonUtils.parseArray(getIntent().getStringExtra("pins"));
        }
    }

    /**
     * Shows the localized "you" label when the owner is the logged-in user, and the owner's name
     * otherwise.
     */
    private String getOwnerDisplayName(FeedsUser owner) {
        return owner.get_id().equals(getUserId())
                ? getResources().getString(R.string.you_feeds)
                : owner.getName();

    }

    /**
     * Rebuilds the document list from scratch, so repeated binds do not stack rows. Each document
     * gets an inflated row with name, size and type icon, is registered in documentViews, and then
     * FeedViewHolder.bindDocument wires its download action to the listener below.
     */
    private void showDocuments(Feeds feeds) {
        LayoutInflater inflater = LayoutInflater.from(this);
        docSection.removeAllViews(); // Clear previous views

        for (int i = 0; i < feeds.getDocs().size(); i++) {
            DocumentModel document = feeds.getDocs().get(i);
            View itemView = inflater.inflate(R.layout.document_viewer, null, false);

            TextView fileName = itemView.findViewById(R.id.fileName);
            TextView downloadPercentage = itemView.findViewById(R.id.downloadPercentage);
            ProgressBar progressBar = itemView.findViewById(R.id.download_progress_bar);
            String docFilepath = document.getFilepath();


            String docFileName = document.getFilename();
            // Takes the text after the last dot: "report.final.pdf" gives "pdf". With no dot,
            // lastIndexOf returns -1 and the whole name is used.
            String fileExtension = docFileName.substring(docFileName.lastIndexOf(".") + 1);

            fileName.setText(docFileName);

            TextView fileSizeText = itemView.findViewById(R.id.fileSize);
            View progressSection = itemView.findViewById(R.id.progressSection);
            View docView     = itemView.findViewById(R.id.docSection);

            String fileSize = document.getFilesize();
            try {
                // The size string is read as bytes, for example "2048". If parsing fails, the size
                // text keeps its layout value and only a log entry is written.
                float sizeInBytes = Float.parseFloat(fileSize);
                fileSizeText.setText(FileUtils.formatFileSize(sizeInBytes));
            } catch (Exception e) {
                Log.e("FeedItemDetail", Log.getStackTraceString(e));
            }

            ImageView fileTypeImage = itemView.findViewById(R.id.fileTypeImage);
            fileTypeImage.setImageResource(FileUtils.getFileIconRes(fileExtension));

            docSection.addView(itemView);
            documentViews.put(docFilepath, itemView);

            ImageView actionBtn   = itemView.findViewById(R.id.actionBtn);

            // DocumentBinder bundles the row's views so the shared binder can drive progress,
            // percentage, action button and visibility.
            FeedViewHolder.bindDocument(this,document,new DocumentBinder(progressBar, downloadPercentage, actionBtn, fileName, fileSizeText, progressSection, docView), new DownloadListener() {
                @Override
                public void onProgress(int progress) {

                    progressBar.setProgress(progress);
                    // Shows the progress value with the localized percent symbol appended, for
                    // example 42 followed by the symbol.
                    downloadPercentage.setText(
                            progress + FeedItemDetail.this.getString(R.string.percent_symbol)
                    );
                }

                @Override
                public void onComplete(boolean success) {
                    if (success) {
                        // Marks the document local in the in-memory Feeds object and hides the
                        // progress section. updateFeed then persists the whole post, including
                        // this status. Failed downloads change nothing here.
                        document.setStatus("local");
                        progressSection.setVisibility(View.GONE);

                        CalronoDBTools.getInstance(getApplicationContext()).feedsDao().updateFeed(feeds);
                    }
                }


            },null);

        }
    }

    /**
     * headerView is inflated detached, and most post widgets are looked up inside it. The toolbar,
     * bars and sections live in the activity layout. The header is attached in bindFeed. This must
     * run before the ComposerController is created and before observeFeed, which both use views
     * found here.
     */
    private void findViews() {


        headerView = getLayoutInflater().inflate(R.layout.feed_header, null, false);
        toolbar = findViewById(R.id.tool_bar);
        tagList = findViewById(R.id.tagList);
        tagIcon = findViewById(R.id.tagIcon);
        feedProfilePic = headerView.findViewById(R.id.feed_profile_pic);
        profilePic = headerView.findViewById(R.id.profilePic);

        headSection = headerView.findViewById(R.id.head_section);
        headerSection = headerView.findViewById(R.id.headerSection);
        // Group picture, name and default text are looked up inside headerSection, not the whole
        // header.
        groupPic = headerSection.findViewById(R.id.groupPic);
        groupName = headerSection.findViewById(R.id.groupName);
        defaultText = headerSection.findViewById(R.id.defText);
        titleTextView = headerView.findViewById(R.id.tvTitle);
        titleName = headerView.findViewById(R.id.titleName);
        timeText = headerView.findViewById(R.id.tvTime);
        nameText = headerView.findViewById(R.id.tvName);
        secondNameText = headerView.findViewById(R.id.tvSecondName);
        // shareIcon and emptyCaption are inherited fields. Here they hold the like toggle icon and
        // the like count text.
        shareIcon = findViewById(R.id.ivLike);
        commentLayout = findViewById(R.id.commentLayout);
        profileSection = headerView.findViewById(R.id.profileSection);
        linkDisplaySection = headerView.findViewById(R.id.linkDisplySection);
        emptyCaption = findViewById(R.id.likeCount);
        commentCount = findViewById(R.id.commentCount);
        likeSection = findViewById(R.id.likeSection);
        commentSection = findViewById(R.id.commentSection);
        recycler = findViewById(R.id.recycler);
        loader = findViewById(R.id.loader);
        mediaPlayerSection = headerView.findViewById(R.id.mediaPlayer);
        shareSection = findViewById(R.id.shareSection);
        playButton = headerView.findViewById(R.id.playButton);
        seekBar = headerView.findViewById(R.id.seekBar);
        downloadButton = headerView.findViewById(R.id.downloadButton);
        progressLayout = headerView.findViewById(R.id.progressLayout);
        downloadPercentage = headerView.findViewById(R.id.downloadPercentage);
        circleProgressBar = headerView.findViewById(R.id.circle_progress_bar);
        duration = headerView.findViewById(R.id.duration);
        playIcon = headerView.findViewById(R.id.ivPlay);
        docSection = findViewById(R.id.docSection);
        videoSection = findViewById(R.id.videoSection);

        // Needed so clickable spans added later by showText and Linkify respond to taps.
        if (titleTextView != null) {
            titleTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
    /**
     * The fullscreen controls belong to the player view, so this only works after playVideo has
     * added that view into videoThumbnail.
     */
    private void setupFullscreenButton() {
        fullscreenButton = videoThumbnail.findViewById(R.id.exo_fullscreen_button);
        fullscreenIcon = videoThumbnail.findViewById(R.id.exo_fullscreen_icon);
        fullscreenButton.setOnClickListener(v -> onFullscreenClicked(v));
    }
    private void onFullscreenClicked(View view) {
        pauseAndOpenFullscreen();
    }
    /**
     * Toggles audio. While playing it pauses, shows the play icon and calls stopTimer. Otherwise
     * it starts, sets the seek bar maximum to the duration in milliseconds, shows the pause icon
     * and schedules progressUpdater. With no player loaded it only logs.
     */
    private void onPlayClicked(View view) {

        if (mediaPlayer2==null) {
            // nothing has been loaded to play yet
        } else if (mediaPlayer2.isPlaying()) {
            mediaPlayer2.pause();
            playIcon.setImageResource(R.drawable.icon_play);
            stopTimer();
        } else if (!mediaPlayer2.isPlaying() && mediaPlayer2 != null) {
            mediaPlayer2.start();
            seekBar.setMax(mediaPlayer2.getDuration());
            playIcon.setImageResource(R.drawable.icon_pause);
            startProgressUpdates();

        }
        Log.v("calrono", getString(R.string.audio_recording_successful));

    }
    /**
     * Plays only the first video, passing the position from the intent as the tracker index.
     */
    private void onVideoPlayClicked(Feeds feeds,View view){

        // Play
        playVideo(feeds.getVideos().get(0), position);

    }
    /**
     * Only the four comment-related actions open FeedCommentsActivity. Any other action leaves the
     * user on this screen. The result comes back through onActivityResult with REQUEST_COMMENTS.
     */
    private void handleNotification(JSONObject notificationData) {
        switch (notificationData.optString("action")) {
            case "commented_in_group":
            case "commented":
            case "commented_in_channel":
            case "mentioned_in_comment":
                Intent intent = new Intent(FeedItemDetail.this, FeedCommentsActivity.class);

                intent.putExtra("position", 0);
                intent.putExtra("accountDetailsDto", accountDetails.toString());
                intent.putExtra("comment_count", 0);
                intent.putExtra("_id", notificationData.optString("_id"));
                intent.putExtra("disabled", false);

                startActivityForResult(intent, FeedListAdapter.REQUEST_COMMENTS);
                break;

        }
    }
    /**
     * Hands the first video's resolved file URI, id and current volume to the fullscreen player,
     * and marks it as the tracker's current video. onActivityResult here acts only on
     * REQUEST_COMMENTS, so the 104 result reaches only super.
     */
    private void startFullScreenPlayer() {
        Intent intent = new Intent(FeedItemDetail.this, FullScreenPlayer.class);

        intent.putExtra("uri", DialogUtils.getFileUri(this, feedLiveData.getValue().getVideos().get(0).getFilepath()));
        intent.putExtra("video_id", feedLiveData.getValue().getVideos().get(0).getId());
        intent.putExtra("volume", player.getVolume());
        AnalyticsTracker.getInstance().setCurrentVideo(feedLiveData.getValue().getVideos().get(0).getId());

        startActivityForResult(intent, 104);
    }

    /**
     * Fetches the post via ApiRequestTask, showing the loader until a response arrives. On success
     * the parsed OtherPosts is tagged with the source and inserted locally; notification opens
     * also copy like and comment counts into both tables. A failure with a "reason" shows it,
     * cancels the result and finishes. Exceptions while building the request are only printed.
     */
    private void fetchPostFromServer() {
        try {
            loader.setVisibility(View.VISIBLE);

            // For account a1, user u7 and post p9 this gives BASE_URL + "feeds/a1/u7/p9/get/".
            String url = ApiConfig.BASE_URL + "feeds/" +
                    accountDetails.optString("accountId") + "/" +
                    accountDetails.optString("userId") + "/" +
                    feedId + "/get/";

            JSONObject request = new JSONObject();
            JsonUtils.putValue(request, "url", url);

            new ApiRequestTask(getApplicationContext(), new ResponseCallback() {

                @Override
                public void onResponse(String response, int statusCode) {

                    if (statusCode == 200 && response != null) {
                        JsonElement jsonElement = new JsonParser().parse(response);

                        if (jsonElement.getAsJsonObject().get("success").getAsBoolean()) {
                            com.google.gson.Gson gson = new com.google.gson.Gson();

                            OtherPosts otherPost = gson.fromJson(jsonElement.getAsJsonObject().get("result").getAsJsonObject(), OtherPosts.class);
                            otherPost.setSourceType(source);

                            CalronoDBTools.getInstance(getApplicationContext())
                                    .otherPostsDao()
                                    .insertPost(otherPost);
                            if (source != null && source.equals("notification")) {
                                CalronoDBTools.getInstance(getApplicationContext())
                                        .feedsDao()
                                        .updateCounts(otherPost.getId(), otherPost.getLiked() ? 1 : 0, otherPost.getLiked_count(), otherPost.getComment_count());

                                CalronoDBTools.getInstance(getApplicationContext())
                                        .otherPostsDao()
                                        .updateCounts(otherPost.getId(), otherPost.getLiked() ? 1 : 0, otherPost.getLiked_count(), otherPost.getComment_count());

                            }

                        } else {
                            // A failure response without a "reason" leaves the screen open,
                            // showing whatever the observed table holds.
                            if (jsonElement.getAsJsonObject().get("reason") != null) {
                                Toast.makeText(getApplicationContext(), jsonElement.getAsJsonObject().get("reason").getAsString(), Toast.LENGTH_LONG).show();
                                FeedItemDetail.this.setResult(RESULT_CANCELED);
                                FeedItemDetail.this.finish();
                            }
                        }
                    }

                    // Runs for every response, including non-200 and null bodies, so the loader
                    // never stays up after a reply.
                    loader.setVisibility(View.GONE);
                }
            }, 1, accountDetails.optString("accountId")).execute(request);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * The comment section is hidden only when the feeds module settings explicitly set
     * is_comment_enabled to false. A missing key defaults to true. Lookup errors are printed and
     * the section stays visible.
     */
    private void hideCommentsIfDisabled() {
        try {
            JSONObject jsonObject = AppDatabase.getInstance(getApplicationContext()).getModuleSettings("feeds", getApplicationContext(),  getExtraArray());

            if (jsonObject != null && !jsonObject.optBoolean("is_comment_enabled", true) && commentSection != null) {
                commentSection.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Formats the creation time as day, short month and 12-hour time, adding the year only when it
     * differs from the current year. A null createdAt or a parse failure leaves timeText
     * unchanged.
     */
    private void showCreatedTime(Feeds feeds) {
        if (feeds.getCreatedAt() != null) {
            try {
                Calendar feedCalendar = Calendar.getInstance();
                Date feedDate = dateFormat.parse(DateUtils.normalize(feeds.getCreatedAt()));
                feedCalendar.setTime(feedDate);

                Calendar nowCalendar = Calendar.getInstance();

                boolean sameYear = nowCalendar.get(Calendar.YEAR) == feedCalendar.get(Calendar.YEAR);

                String pattern = sameYear
                        ? "dd MMM hh:mm a"
                        : "dd MMM yyyy hh:mm a";

                SimpleDateFormat outputFormat = new SimpleDateFormat(pattern, Locale.US);

                String formattedTime = outputFormat.format(
                        dateFormat.parse(DateUtils.normalize(feeds.getCreatedAt()))
                ).toLowerCase();

                // The whole string was lowercased, so uppercasing the first four characters (two
                // day digits, a space and the month's first letter) capitalizes the month and
                // leaves the am/pm marker lowercase. Shorter output would throw here and be caught
                // below.
                formattedTime = formattedTime.substring(0, 4).toUpperCase() + formattedTime.substring(4);
                timeText.setText(formattedTime);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Designations appear only for posts outside a channel whose owner has a non-empty value.
     * Every other case clears the text so a previous bind's value does not remain.
     */
    private void showDesignation(Feeds feeds) {
        if (feeds.getChannel() == null && feeds.getOwner() != null && feeds.getOwner().getDesignations() != null && !feeds.getOwner().getDesignations().isEmpty()) {
            secondNameText.setText(feeds.getOwner().getDesignations());
        } else {
            secondNameText.setText("");
        }



    }
    /**
     * Binds the link preview card when metadata exists. The post text is hidden when, after
     * trimming, it is exactly the previewed URL, so the link is not shown twice. Because it sets
     * titleTextView visibility, it runs after showText.
     */
    private void showLinkPreview(Feeds feeds) {
        if (feeds.getUrl_metadata() != null) {
            linkDisplaySection.setVisibility(View.VISIBLE);
            linkPreviewHelper.bind(feeds.getUrl_metadata());
            if (feeds.getUrl_metadata().getUrl().trim().equals(feeds.getText().trim()))
                titleTextView.setVisibility(View.GONE);
            else
                titleTextView.setVisibility(View.VISIBLE);

        } else linkDisplaySection.setVisibility(View.GONE);
    }
    /**
     * Precedence is channel, then group, then event, then plain owner. Channel posts show the
     * channel and open it on tap, hiding the group header. Group and event posts show the owner's
     * name plus a header for the group or event, each tap target opening its own screen. Plain
     * posts show only the owner, and both name and profile section open the profile.
     */
    private void showOwnerInfo(Feeds feeds) {
        if (feeds.getChannel() != null || feeds.getGroup() != null || feeds.getEvent() != null) {
            if (feeds.getChannel() != null) {
                nameText.setText(feeds.getChannel().getName());
                if (feeds.getChannel().getProfile_pic_thumbnail() != null) {
                    ImageLoader.loadCropped(feeds.getChannel().getProfile_pic_thumbnail(), profilePic);
                } else {
                    profilePic.setImageResource(R.drawable.ic_channels_medium);
                }
                profileSection.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FeedNavigator.openChannel(FeedItemDetail.this, feeds.getChannel().getId());

                    }
                });
                nameText.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        FeedNavigator.openChannel(FeedItemDetail.this, feeds.getChannel().getId());

                    }
                });
                headerSection.setVisibility(View.GONE);
            } else if (feeds.getGroup() != null) {
                // A null owner shows an empty name rather than failing.
                nameText.setText(feeds.getOwner() != null ? getOwnerDisplayName(feeds.getOwner()) : "");
                headerSection.setVisibility(View.VISIBLE);
                groupName.setText(feeds.getGroup().getName());
                headerSection.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        FeedNavigator.openGroup(FeedItemDetail.this, feeds.getGroup().getId(), "group_details", feeds.getGroup().getName());

                    }
                });
                // An empty thumbnail string is treated like a missing one and falls back to the
                // default group icon.
                if (feeds.getGroup().getProfile_pic_thumbnail() != null && !feeds.getGroup().getProfile_pic_thumbnail().equals("")) {
                    ImageLoader.loadCropped(feeds.getGroup().getProfile_pic_thumbnail(), groupPic);
                } else {
                    groupPic.setImageResource(R.drawable.ic_group_medium);
                }
                // Gson turns the owner model into a JSON string, which is parsed back into an
                // org.json object because bindProfileSection takes that type.
                DialogUtils.bindProfileSection(profileSection, JsonUtils.parseObject(new com.google.gson.Gson().toJson(feeds.getOwner()).toString()));
                profileSection.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FeedNavigator.openProfile(FeedItemDetail.this, feeds.getOwner().get_id(), accountDetails);

                    }
                });
            } else if (feeds.getEvent() != null) {
                nameText.setText(feeds.getOwner() != null ? getOwnerDisplayName(feeds.getOwner()) : "");
                headerSection.setVisibility(View.VISIBLE);
                groupName.setText(feeds.getEvent().getName());
                headerSection.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        FeedNavigator.openEvent(FeedItemDetail.this, feeds.getEvent().getId(), "normal_post");

                    }
                });
                // Uses the event's first image, falling back to the events icon when the list is
                // null or empty.
                if (feeds.getEvent().getImages()!=null && feeds.getEvent().getImages().size()>0) {
                    ImageLoader.loadCropped(feeds.getEvent().getImages().get(0), groupPic);
                } else {
                    groupPic.setImageResource(R.drawable.ic_events_medium);
                }
                DialogUtils.bindProfileSection(profileSection, JsonUtils.parseObject(new com.google.gson.Gson().toJson(feeds.getOwner()).toString()));
                profileSection.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        FeedNavigator.openProfile(FeedItemDetail.this, feeds.getOwner().get_id(), accountDetails);

                    }
                });
            }
        } else {
            nameText.setText(feeds.getOwner() != null ? getOwnerDisplayName(feeds.getOwner()) : "");
            DialogUtils.bindProfileSection(profileSection, JsonUtils.parseObject(new com.google.gson.Gson().toJson(feeds.getOwner()).toString()));
            nameText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    FeedNavigator.openProfile(FeedItemDetail.this, feeds.getOwner().get_id(), accountDetails);

                }
            });
            profileSection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FeedNavigator.openProfile(FeedItemDetail.this, feeds.getOwner().get_id(), accountDetails);

                }
            });
        }
    }

    /**
     * Tagged posts get a span string built from their tags. Untagged posts get their raw text
     * passed through createPlainText. Linkify then adds links for web, email, phone and map
     * patterns.
     */
    private void showText(Feeds feeds) {
        if (feeds.getTags() != null) {
            SpannableString spannableString = DialogUtils.createTaggedText(this, feeds, accountDetails, true);
            titleTextView.setText(spannableString);


        } else {
            titleTextView.setText(feeds.getText());
            SpannableString ss = DialogUtils.createPlainText(this, null, titleTextView.getText().toString(), accountDetails);
            titleTextView.setText(ss);

        }

        Linkify.addLinks(titleTextView, Linkify.ALL);
    }
    /**
     * True only when pins were supplied and contain fieldName.
     */
    @Override
    public boolean isFieldEnabled(String fieldName) {
        return pins != null && containsPin(fieldName, pins);
    }
    /**
     * The observer follows the activity lifecycle, and every non-null emission rebinds the whole
     * screen. A null emission starts a server fetch. The audio play button is wired here rather
     * than in bindFeed, so it is set once.
     */
    private void observeFeed(){

        feedLiveData.observe(this, new Observer<Feeds>() {

            @Override
            public void onChanged(Feeds feeds) {
                if (feeds != null) {
                    bindFeed(feeds);
                } else {
                    // fetch from server
                    fetchPostFromServer();
                }
            }
        });
        // On play press
        playButton.setOnClickListener(v -> onPlayClicked(v));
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
    /**
     * The first tick comes after 100 ms; after that progressUpdater reposts itself.
     */
    public void startProgressUpdates() {

        handler.postDelayed(progressUpdater, 100);
    }

    /**
     * Pauses the inline player before launching the fullscreen screen so the two do not play at
     * once.
     */
    public void pauseAndOpenFullscreen() {

        player.setPlayWhenReady(false);

        startFullScreenPlayer();

    }


    /**
     * The toast tells a playback failure apart from having no connection.
     */
    @Override
    public void onPlayerError(ExoPlaybackException error) {

        if (NetworkUtils.isOnline(this)) {
            Toast.makeText(this, "Error Playing video...", Toast.LENGTH_SHORT).show();

        } else
            Toast.makeText(this, "Internet not avaliable", Toast.LENGTH_SHORT).show();

    }
    /**
     * State 4 saves the position for the first video and reports the end to the tracker. State 3
     * applies any pending resume position once. A saved position at or beyond the duration
     * restarts from 0: 90000 ms saved with a 90000 ms duration gives 0, while 30000 gives 30000.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        String vid = feedLiveData.getValue().getVideos().get(0).getId();
        AnalyticsTracker an= AnalyticsTracker.getInstance();
        // 4: playback has ended
        if (playbackState == 4) {
            an.savePosition(vid);

            an.onVideoEnded();
        }
        // 3: ready, so the duration is known
        if (playbackState == 3 && pendingSavedPosition != null) {
            long savedPos = pendingSavedPosition;
            pendingSavedPosition = null;
            player.seekTo(savedPos >= player.getDuration() ? 0 : savedPos);
        }


    }
    /**
     * Releases any video the tracker still has active, then swaps the thumbnail for the tracker's
     * player view and wires its fullscreen control. It prepares a media source from the video's
     * resolved file URI and binds the view to this activity's player. It sets pendingSavedPosition
     * for the ready-state callback and starts playback.
     */
    public void playVideo(VideoObj video, int index) {
        AnalyticsTracker an= AnalyticsTracker.getInstance();

        if (an.isVideoActive)
            an.release();

        an.currentVideoId = video.getId();

        thumbPreview.setVisibility(View.GONE);
        playVideoButton.setVisibility(View.GONE);

        // currentIndex is static on the tracker, so it is shared with every other user of the
        // tracker.
        AnalyticsTracker.currentIndex = index;


        videoThumbnail.addView(an.getPlayerView(getApplicationContext()));

        setupFullscreenButton();

        String videoPath = DialogUtils.getFileUri(this, video.getFilepath());
        com.google.android.exoplayer2.source.MediaSource newSource = VideoDataSource.getInstance()
                .createMediaSource(Uri.parse(videoPath), video.getId());
        player.prepare(newSource);

        an.getPlayerView(getApplicationContext()).setPlayer(player);

        an.isVideoActive = true;

        // resume from the saved position, or restart if it was saved at the end, once the player
        // is ready and the duration is known
        pendingSavedPosition = an.playbackPositions.get(video.getId());

        player.setPlayWhenReady(true);
        an.activeVideoId = video.getId();
    }

    /**
     * After the comments screen returns anything but RESULT_CANCELED, the returned comment count
     * (default 0) is written into the current post and both local tables. Nothing happens if no
     * post is loaded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FeedListAdapter.REQUEST_COMMENTS) {
            if (resultCode != RESULT_CANCELED) {
                if (feedLiveData.getValue() != null) {
                    feedLiveData.getValue().setComment_count(data.getIntExtra("comment_count", 0));

                    CalronoDBTools.getInstance(getApplicationContext()).feedsDao().updateFeed(feedLiveData.getValue());
                    CalronoDBTools.getInstance(getApplicationContext()).otherPostsDao().updateCommentCount(feedLiveData.getValue().getId(), feedLiveData.getValue().getComment_count());
                }
            }
        }

    }
    /**
     * Runs the onLeave hook, then cancels each download task with interruption, printing its key,
     * before the normal back handling.
     */
    @Override
    public void onBackPressed() {
        onLeave();
        for (Map.Entry<String, DownloadTask> entry : downloadTasks.entrySet()) {
            System.out.println(entry.getKey() + " = " + entry.getValue());
            entry.getValue().cancel(true);

        }
        super.onBackPressed();
    }
    /**
     * Finishes at once if access is denied. It also finishes when restoring saved state, so the
     * screen never rebuilds itself after recreation. Otherwise it binds views, reads extras,
     * prepares the zoom animation and status bar color, and picks the data source. It then starts
     * observing, applies the comment setting, and for notifications fetches fresh data
     * immediately.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(FileUtils.isAccessDenied(getApplicationContext(),getExtraArray())){
            finish();
            return;
        }

        if (savedInstanceState != null) {
            finish();
            return;
        }

        setContentView(R.layout.feed_post_details);
        findViews();
        readIntentExtras();
        zoomInAnimation = AnimationUtils.loadAnimation(this, R.anim.zoom_in);
        zoomInAnimation.setAnimationListener(this);
        // Status bar coloring needs the system-bar flag, which exists from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.device_titlebar));
        }


        setupToolbar(getString(R.string.post), createBackListener());
        linkPreviewHelper = new ComposerController(linkDisplaySection);

        // Wall posts opened without pins come from the main feeds table. Every other case reads
        // the other-posts table, filtered by the source.
        if (source != null && source.equals("wall") && pins==null) {

            feedLiveData = CalronoDBTools.getInstance(getApplicationContext()).feedsDao().getFeed(feedId);


        } else {

            feedLiveData = CalronoDBTools.getInstance(getApplicationContext()).otherPostsDao().getPost(feedId, getExtraArray(), source);

        }
        observeFeed();

        hideCommentsIfDisabled();

        if (source != null && source.equals("notification"))
            fetchPostFromServer();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Sets the action bar title again whenever the menu is built.
        requireActionBar().setTitle(getString(R.string.post));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the shared tracker player even if onPause already did.
        AnalyticsTracker.getInstance().release();

    }
    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsTracker an= AnalyticsTracker.getInstance();
        // Video stops whenever the activity leaves the foreground.
        an.release();
    }

    /**
     * Empty hook called from both back paths.
     */
    public void onLeave() {
    }


    /**
     * Contacts access depends only on whether pins were passed in.
     */
    @Override
    public boolean hasContactsAccess() {
        return pins != null;
    }

    /**
     * Fills every section of the post in a fixed order. The owner section is emptied before
     * headerView is added back, so rebinding never adds the header twice. Images, pins, video,
     * documents, counts and click listeners are then set from the same Feeds object.
     */
    public void bindFeed(final Feeds feeds) {
        if (feeds != null) {
            showCreatedTime(feeds);
            showDesignation(feeds);

            showOwnerInfo(feeds);


            showText(feeds);

            showLinkPreview(feeds);

            // Clear old owner content
            ((LinearLayout) findViewById(R.id.ownerSection)).removeAllViews();
            ((LinearLayout) findViewById(R.id.ownerSection)).addView(headerView);

            // Setup recycler for images
            recycler.setLayoutManager(new LinearLayoutManager(this));
            if (feeds.getImages() != null) {
                imagesAdapter = new PostImagesAdapter(this, feeds.getImages());
                recycler.setAdapter(imagesAdapter);
            }else{
                imagesAdapter = new PostImagesAdapter(this, feeds.getImages());
                recycler.setAdapter(imagesAdapter);
            }

            // Setup tag pins list
            tagList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

            // Null, "myday" and "notification" sources show pins in wall mode with no parent id.
            // List-type sources pass themselves through. Event, channel and group sources also
            // pass the parent id and use its name as the title. Any other source creates no new
            // adapter.
            if (source == null || source.equals("myday") || source.equals("notification")) {
                pinsAdapter = new FeedPinsAdapter(feeds.getPins(), "wall",false,"");

            } else if (source.equals("wall") || source.equals("user")|| source.equals("poll") || source.equals("tags") || source.equals("global_search_post")) {

                pinsAdapter = new FeedPinsAdapter(feeds.getPins(), source,false,"");
            } else if (source.equals("event")) {
                pinsAdapter = new FeedPinsAdapter(feeds.getPins(), source,false, feeds.getEvent().getId());
                pinsAdapter.setTitle(feeds.getEvent().getName());
            } else if (source.equals("channel")) {
                pinsAdapter = new FeedPinsAdapter(feeds.getPins(), source,false, feeds.getChannel().getId());
                pinsAdapter.setTitle(feeds.getChannel().getName());
            } else if (source.equals("group")) {
                pinsAdapter = new FeedPinsAdapter(feeds.getPins(), source,false, feeds.getGroup().getId());
                pinsAdapter.setTitle(feeds.getGroup().getName());
            }



            // The video section appears only when at least one video exists; only the first one is
            // shown.
            if (feeds.getVideos() != null && feeds.getVideos().size()>0){
                videoSection.setVisibility(View.VISIBLE);
                showVideoThumbnail(feeds);
            }

            pinsAdapter.setConfig(FeedItemDetail.this);

            tagList.setAdapter(pinsAdapter);

            // Documents also make the scroll view visible.
            if (feeds.getDocs() != null) {
                showDocuments(feeds);
                findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
            }

            updateLikeIcon();

            // Update like & comment count
            emptyCaption.setText(String.valueOf(feeds.getLiked_count()));
            commentCount.setText(String.valueOf(feeds.getComment_count()));

            setClickListeners();
        }
    }
    /**
     * Chooses the filled or outline like icon from the current post's liked flag.
     */
    public void updateLikeIcon() {
        if (feedLiveData != null) {
            if (feedLiveData.getValue().getLiked()) {
                shareIcon.setImageResource(R.drawable.ic_like_fill);

            } else {
                shareIcon.setImageResource(R.drawable.ic_like_icon);
            }

        }
    }
    /**
     * The like toggle needs connectivity and is ignored for disabled posts. It sends "unlike" or
     * "like" from the state before the change, then flips the flag and moves the count by one. For
     * example, a liked post with 5 likes becomes unliked with 4. Both tables are then updated.
     * Share does nothing when the post has no share link.
     */
    public void setClickListeners() {
        shareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NetworkUtils.isOnline(getApplicationContext())) {
                    if (!feedLiveData.getValue().getDisabled()) {
                        FeedViewHolder.postFeedAction(getApplicationContext(),getExtraArray(),getUserId(), feedLiveData.getValue().getId(), feedLiveData.getValue().getLiked() ? "unlike" : "like");
                        if (feedLiveData.getValue().getId() != null) {

                            if (feedLiveData.getValue().getLiked()) {
                                feedLiveData.getValue().setLiked(false);
                                feedLiveData.getValue().setLiked_count(feedLiveData.getValue().getLiked_count() - 1);
                                emptyCaption.setText("" + feedLiveData.getValue().getLiked_count());
                                shareIcon.setImageResource(R.drawable.ic_like_icon);


                            } else {
                                feedLiveData.getValue().setLiked(true);
                                feedLiveData.getValue().setLiked_count(feedLiveData.getValue().getLiked_count() + 1);
                                emptyCaption.setText("" + feedLiveData.getValue().getLiked_count());

                                shareIcon.setImageResource(R.drawable.ic_like_fill);
                            }
                        }
                        CalronoDBTools.getInstance(getApplicationContext()).feedsDao().updateFeed(feedLiveData.getValue());
                        CalronoDBTools.getInstance(getApplicationContext()).otherPostsDao().updateLike(feedLiveData.getValue().getId(), feedLiveData.getValue().getLiked() ? 1 : 0, feedLiveData.getValue().getLiked_count());


                    }
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.network_not_available), Toast.LENGTH_LONG).show();
                }
            }
        });
        // These listeners are built from the post value at this moment, and each bindFeed creates
        // them again.
        commentSection.setOnClickListener(DialogUtils.createCommentClickListener(this, feedLiveData.getValue()));
        likeSection.setOnClickListener(DialogUtils.createLikeClickListener(this, feedLiveData.getValue()));
        shareSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (feedLiveData.getValue().getShare_link() == null || feedLiveData.getValue().getShare_link().length() == 0){
                    return;
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, feedLiveData.getValue().getShare_link());
                sendIntent.setType("text/plain");
                // Sends the share link as plain text through the system chooser.
                startActivity(Intent.createChooser(sendIntent, "Send To"));

            }
        });
    }


    /**
     * Never returns null: no pins yields an empty array.
     */
    @Override
    public JSONArray getContactFields() {
        return pins != null ? pins : new JSONArray();
    }

    /**
     * Editing rights are delegated to IntentContactsConfig.isProfileHost for this activity.
     */
    @Override
    public boolean canEditContacts() {
        return IntentContactsConfig.isProfileHost(this);
    }
}
