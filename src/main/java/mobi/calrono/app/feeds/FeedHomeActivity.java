/*
 * Shows a scrolling feed wall for a user profile, a channel or a group, picked by the "activity"
 * extra ("profile", "channel" or "group"). onCreate chooses a layout, binds views and takes a
 * mode-specific path. That path inflates a header, loads the entity from a local store (sometimes
 * on an AsyncTask), builds a FeedListAdapter with a paging scroll listener, shows the cached feed
 * and requests a fresh page. That request goes through loadFeed into channelFeedCallback or
 * groupFeedCallback, which append items through onFeedPageLoaded and rebind the header from the
 * server's "profile" object. Shared state ties these together: searchQuery holds the entity id,
 * feedUrl the endpoint, and statusIds and completeIds the download paths. A broadcast receiver
 * updates those download lists, and onBackPressed returns them to the caller. A setup*Feed method
 * must run before syncFeedFromCache, which reads feedAdapter.items.
 */
package mobi.calrono.app.feeds;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.Callback;

import java.io.File;

import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.feedsV2.NewChannelActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.systemapps.messaging.DetailedConversation;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.appsv2.camera.CameraActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields such as feedList, swipeRefresh, searchQuery, feedAdapter, accountDetails, titleView,
 * subtitleView, headerImage, sortIcon, filterIcon, mainView, loadOffset, pendingPosts and
 * postThreads are used here without being declared, so they come from FeedBaseActivity. Their
 * meaning here follows from how this class reads and writes them.
 */
public class FeedHomeActivity extends FeedBaseActivity {
    /**
     * Request codes for startActivityForResult, plus RESULT_POST_CREATED, the result code NewPost
     * must return. RESULT_POST_CREATED and REQUEST_POST_DETAIL share the value 2 without clashing,
     * because one is compared against resultCode and the other against requestCode. The permission
     * request codes 121 (camera) and 181 (gallery) are literals in openCamera and pickImage
     * instead.
     */
    static int RESULT_POST_CREATED = 2, REQUEST_COMMENTS = 1, REQUEST_POST_DETAIL = 2, REQUEST_NEW_POST = 6,
            REQUEST_EDIT_GROUP = 8, REQUEST_EDIT_CHANNEL = 18, REQUEST_PICK_COVER = 10, REQUEST_INVITE_MEMBERS = 12,
            REQUEST_CROP_PROFILE = 13, REQUEST_CROP_COVER = 14, REQUEST_PICK_PROFILE = 15,
            REQUEST_CAMERA_PROFILE = 16, REQUEST_CAMERA_COVER = 17;
    /**
     * The raw "activity" extra that selects the mode. Most checks compare it case-insensitively,
     * but bindViews and onBackPressed use equals, so callers should send the lowercase form.
     */
    String feedType2;
    /**
     * Taken from the "position" extra in initChannelData and echoed back to the caller by
     * putGroupResult.
     */
    int position;
    /**
     * Header text views. inflateStickyHeader and inflateChannelHeader each assign only their own
     * subset, so in the other mode some of these stay null.
     */
    TextView settingsView, inviteView, followingView, extraInfoView, zeroInfo, infoOne, infoTwo, infoThree, titleText,
            editButton;
    /**
     * True from loadFeed until a feed callback finishes. While true, FeedScrollListener leaves
     * pull-to-refresh enabled, so a scroll cannot disable a spinner that is already running.
     */
    private boolean headerLoading;
    RelativeLayout imageContainer;
    View headerView, profileSection, lineDivider;
    TextView titleView2;
    ImageView settingsIcon, postButton, followBtn, adminIcon;
    FloatingActionButton fab;
    LinearLayout profileContainer, followLayout, unfollowLayout, titleSection, editSection;
    /**
     * File paths still downloading, parsed from the "status" extra. The same array is handed to
     * the adapter as downloadingPaths. statusReceiver prunes finished paths, and onBackPressed
     * returns what remains.
     */
    public JSONArray statusIds;
    /**
     * Paths whose download broadcast reported "success" while this screen was open. They are
     * returned to the caller under "complete".
     */
    private JSONArray completeIds;
    /**
     * Estimated scroll distance in pixels, recomputed on every scroll callback and driving the
     * header collapse.
     */
    int scrollY = 0;
    /**
     * Records scrollY one pixel past the point where the first list row leaves or re-enters the
     * screen. It is set when scrollTopDone flips.
     */
    int pageOffset = 0;
    LinearLayout reachoutSection;
    TextView followersView;
    /**
     * Bookkeeping flags. hasChanges makes onBackPressed return result 1 with extras. The others
     * record follow, edit, cache and scroll state.
     */
    boolean headerVisible = false, scrollTopDone = false, unfollowed = false, groupEdited = false, hasChanges = false,
            groupChanged = false, fromCache = false;
    /**
     * Set by updateChannelControls from the stored channel and cleared when the user unfollows. It
     * also decides whether unfollowing is refused.
     */
    boolean isChannelAdmin = false;
    ChannelStore channelRepo;
    GroupStore groupRepo;
    String feedUrl;
    Channel channel;
    AppDatabase accountStore;
    Group group;
    ImageView messageButton;
    private RelativeLayout textContainer;
    /**
     * cameraForProfile remembers which picture the camera is for, because the camera may start
     * only after the permission answer arrives. refreshing tells onFeedPageLoaded to replace items
     * instead of appending.
     */
    boolean cameraForProfile, refreshing = false;
    /**
     * Set by groupFeedCallback. The runnable posted in onCreate shows the spinner only if no
     * response has arrived yet.
     */
    public boolean dataLoaded = false;
    /**
     * Cover fade level, computed as scrollY divided by dpToPx(125). It starts at 0 and can exceed
     * 1 on long scrolls, and it drives both the blurred overlay alpha and applyScrollOffset.
     */
    float headerAlpha = 0.0f;
    /**
     * Paging state shared by the PagedListLoader and the scroll listener, created fresh in each
     * setup*Feed method.
     */
    PagingScrollListener.ScrollLoadState feedPager;
    /**
     * Widest left shift in pixels for secondaryBack in applyScrollOffset, dpToPx(50).
     */
    int coverHeight;
    /**
     * Set while secondaryBack has been shifted, so the reset branch of applyScrollOffset runs only
     * once after the shift.
     */
    boolean headerShrunk;
    /**
     * userData is the stored or intent profile that pictures and follow state are edited against.
     * userProfile is the last "profile" object from the server, and the message button needs it
     * before it will open a conversation.
     */
    JSONObject userData, notificationData, userProfile;
    JSONObject emptyJson = new JSONObject();
    /**
     * Member ids returned by the invite screen, sent to the add-members endpoint.
     */
    JSONArray selectedMembers;
    /**
     * Image URI used by handleImageResult for the local preview and the upload. bindChannel also
     * sets it to the channel cover.
     */
    Uri cropUri;
    private ImageView primaryBack, secondaryBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When shouldExit reports true, the screen closes before any layout work. A recreated
        // instance (non-null savedInstanceState) is also finished, but the rest of onCreate still
        // runs for this pass.
        if (FileUtils.shouldExit(getApplicationContext(), getRequiredKey())) {
            finish();
            return;
        } else {
            if (savedInstanceState != null) {
                finish();
            }
        }

        // On API 21 and later the status bar gets a translucent dark color, so the cover image can
        // show through it.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#50000000"));
        }

        headerLoading = false;

        accountStore = AppDatabase.getInstance(getApplicationContext());

        // This extra is required: the branches below call equalsIgnoreCase on it directly.
        feedType2 = getIntent().getStringExtra("activity");

        // Any parse failure, including an absent extra, falls back to an empty list of downloading
        // paths.
        try {
            statusIds = new JSONArray(getIntent().getStringExtra("status"));
        } catch (Exception e) {
            statusIds = new JSONArray();
        }
        // Groups use a toolbar layout. The other modes draw full screen so the cover can sit under
        // the status bar.
        if (feedType2.equalsIgnoreCase("group")) {
            setContentView(R.layout.feed_group_detail);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            setContentView(R.layout.feed_home);
        }
        // notificationData is parsed only when the "notification" flag is set. The load*FromIntent
        // methods read it only under the same flag.
        if (hasNotificationExtra()) {
            notificationData = JsonUtils.parseObject(getIntent().getStringExtra("notification_data"));
        }

        // Used by applyScrollOffset. For example, on a density-2 screen this is 100 pixels.
        coverHeight = JsonUtils.dpToPx(50, this);
        completeIds = new JSONArray();

        // Views for the empty-feed state, assigned to fields declared by the base activity.
        emptyImage = (ImageView) findViewById(R.id.emptyImage);
        emptyTitle = (TextView) findViewById(R.id.info);
        emptyMessage = (TextView) findViewById(R.id.addInfo);
        errorView = findViewById(R.id.empty_list);

        channelRepo = new ChannelStore(getApplicationContext());
        groupRepo = new GroupStore(getApplicationContext());

        // bindViews must run before the footer is added because it is what assigns feedList and
        // swipeRefresh.
        bindViews();

        // The footer loader is added here. The same view is later passed to PagedListLoader and
        // the scroll listeners, which show or hide it while paging.
        mainView = getLayoutInflater().inflate(R.layout.feed_footer_loader, null);

        feedList.addFooterView(mainView);

        // Moves the refresh spinner down dpToPx(40) so it is not hidden under the cover.
        swipeRefresh.setProgressViewOffset(true, 0, JsonUtils.dpToPx(40, this));

        JsonUtils.handleAccount(this, accountDetails.optString("accountId"));

        // Profile mode. The template is read from data, or from data.owner when data has none, and
        // stays -1 when neither has it.
        if (feedType2.equalsIgnoreCase("profile")) {
            feedType = "user_profile";
            JSONObject b = JsonUtils.parseObject(getIntent().getStringExtra("data"));
            int template = -1;
            if (b.has("template")) {
                template = b.optInt("template");
            } else if (b.has("owner") && b.optJSONObject("owner").has("template")) {
                template = b.optJSONObject("owner").optInt("template");
            }
            if (template != 1) {
                inflateStickyHeader();
            } else {
                inflateStickyHeader();
            }
            // The header is inflated first, setupProfileHeader then hides it, and
            // loadProfileFromIntent shows it once profile data is bound.
            setupProfileHeader();
            applyHeaderState(JsonUtils.dpToPx(50, getApplicationContext()), true);
            loadProfileFromIntent();
        } else if (feedType2.equalsIgnoreCase("channel")) {
            try {
                feedType = "channel_details";
                inflateChannelHeader();
                resetEditState();
                bindChannelClicks();
                applyHeaderState(JsonUtils.dpToPx(120, getApplicationContext()), false);
                loadChannelFromIntent();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (feedType2.equalsIgnoreCase("group")) {
            try {
                feedType = "group_details";
                addHeaderSpacer();
                loadGroupFromIntent();
                bindGroupClicks();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        swipeRefresh.setEnabled(true);
        if (swipeRefresh != null) {
            // The runnable waits for the layout pass. Offline, it only shows a toast. Online, it
            // shows the spinner unless groupFeedCallback has already set dataLoaded.
            // channelFeedCallback does not set that flag.
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    if (!NetworkUtils.isOnline(getApplicationContext())) {

                        Toast.makeText(getApplicationContext(), R.string.no_connectivity, Toast.LENGTH_LONG).show();

                    } else if (!dataLoaded) {
                        swipeRefresh.setRefreshing(true);
                    }

                }
            });
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The toolbar arrow finishes directly instead of going through onBackPressed, so the result
        // extras built there are not set on this path.
        getActionBarHelper().setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.ic_arrow_back));
        getToolbarController().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewx) {
                finish();
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    private void applyHeaderState(int dp, boolean panelVisible) {
    }

    /**
     * Takes p = 1 - headerAlpha from FeedScrollListener. While p is at least 0, secondaryBack is
     * shifted left by coverHeight times p: with coverHeight 100 and headerAlpha 0.25, p is 0.75
     * and the margin becomes -75. Once headerAlpha passes 1, p turns negative and the margin is
     * reset to 0 a single time, guarded by headerShrunk. Changes are posted to the view so they
     * apply outside the current scroll callback.
     */
    private void applyScrollOffset(float p) {
        if (p >= 0) {
            headerShrunk = true;
            secondaryBack.post(new Runnable() {
                @Override
                public void run() {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) secondaryBack
                            .getLayoutParams();
                    params.leftMargin = (int) (coverHeight * p) * -1;
                    secondaryBack.setLayoutParams(params);
                }
            });
        } else {
            if (headerShrunk) {
                secondaryBack.post(new Runnable() {
                    @Override
                    public void run() {
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) secondaryBack
                                .getLayoutParams();
                        params.leftMargin = 0;
                        secondaryBack.setLayoutParams(params);
                        headerShrunk = false;
                    }
                });
            }
        }
    }

    /**
     * The flag is stored before the permission request so onRequestPermissionsResult can route the
     * later grant to the right request code.
     */
    private void openCamera(boolean forProfile) {
        this.cameraForProfile = forProfile;
        if (ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.CAMERA")
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.CAMERA"}, 121);
        } else {
            Intent intent = new Intent(this, CameraActivity.class);
            if (forProfile) {
                startActivityForResult(intent, REQUEST_CAMERA_PROFILE);
            } else {
                startActivityForResult(intent, REQUEST_CAMERA_COVER);
            }
        }
    }

    /**
     * Maps the numbered entries "0" to "3" of profile_data.fields onto zeroInfo, infoOne, infoTwo
     * and infoThree. An entry whose _id is "mobile" becomes tappable for dialing, "email" becomes
     * tappable for mail, and any other _id shows as plain text. The caller must pass profile_data
     * that contains a fields object.
     */
    private void bindContactFields(JSONObject profileData) {
        JSONObject fields = profileData.optJSONObject("fields");
        if (fields.has("0")) {
            zeroInfo.setText(fields.optJSONObject("0").optString("value"));
            if (fields.optJSONObject("0").optString("_id").equals("mobile")) {
                zeroInfo.setOnClickListener(phoneClickListener(zeroInfo));
            } else if (fields.optJSONObject("0").optString("_id").equals("email")) {
                zeroInfo.setOnClickListener(emailClickListener(zeroInfo));
            }
        }
        if (fields.has("1")) {
            infoOne.setText(fields.optJSONObject("1").optString("value"));
            if (fields.optJSONObject("1").optString("_id").equals("mobile")) {
                infoOne.setOnClickListener(phoneClickListener(infoOne));
            } else if (fields.optJSONObject("1").optString("_id").equals("email")) {
                infoOne.setOnClickListener(emailClickListener(infoOne));
            }
        }
        if (fields.has("2")) {
            infoTwo.setText(fields.optJSONObject("2").optString("value"));
            if (fields.optJSONObject("2").optString("_id").equals("mobile")) {
                infoTwo.setOnClickListener(phoneClickListener(infoTwo));
            } else if (fields.optJSONObject("2").optString("_id").equals("email")) {
                infoTwo.setOnClickListener(emailClickListener(infoTwo));
            }
        }
        if (fields.has("3")) {
            infoThree.setText(fields.optJSONObject("3").optString("value"));
            if (fields.optJSONObject("3").optString("_id").equals("mobile")) {
                infoThree.setOnClickListener(phoneClickListener(infoThree));
            } else if (fields.optJSONObject("3").optString("_id").equals("email")) {
                infoThree.setOnClickListener(emailClickListener(infoThree));
            }
        }
    }

    /**
     * The channel header stays invisible until channelFeedCallback gets a 200 response.
     * subtitleView here holds the follower count that bindChannel and the follow buttons update.
     * The profile picture slot shows the channel icon until bindChannel fills the profile section.
     */
    private void inflateChannelHeader() {
        headerView = getLayoutInflater().inflate(R.layout.feed_channel_header, null);
        headerView.setVisibility(View.INVISIBLE);
        reachoutSection = (LinearLayout) headerView.findViewById(R.id.reachout);
        feedList.addHeaderView(headerView);
        followersView = (TextView) headerView.findViewById(R.id.tvFollowers);
        subtitleView = (TextView) headerView.findViewById(R.id.tvFollowersCount);
        followLayout = (LinearLayout) headerView.findViewById(R.id.followLayout);
        unfollowLayout = (LinearLayout) headerView.findViewById(R.id.unFollowLayout);
        settingsIcon = (ImageView) headerView.findViewById(R.id.ivSettings);
        settingsView = (TextView) headerView.findViewById(R.id.tvSettings);
        inviteView = (TextView) headerView.findViewById(R.id.tvInvite);
        lineDivider = headerView.findViewById(R.id.line);
        adminIcon = (ImageView) headerView.findViewById(R.id.adminIcon);
        textContainer = (RelativeLayout) headerView.findViewById(R.id.textContainer);
        filterIcon.setImageResource(R.drawable.icon_channel);
    }

    /**
     * titleView and subtitleView, which hold the following and follower counts, are looked up on
     * the activity's layout. The other views are looked up inside the inflated header.
     */
    private void inflateStickyHeader() {
        headerView = getLayoutInflater().inflate(R.layout.feed_sticky_header, null);
        feedList.addHeaderView(headerView);
        messageButton = (ImageView) headerView.findViewById(R.id.messageButton);
        followBtn = (ImageView) headerView.findViewById(R.id.followBtn);
        zeroInfo = (TextView) headerView.findViewById(R.id.tvZero);
        titleView = (TextView) findViewById(R.id.tvFollowingCount);
        subtitleView = (TextView) findViewById(R.id.tvFollowersCount);
        followersView = (TextView) headerView.findViewById(R.id.tvFollowers);
        infoThree = (TextView) headerView.findViewById(R.id.tvThree);
        infoTwo = (TextView) headerView.findViewById(R.id.tvTwo);
        infoOne = (TextView) headerView.findViewById(R.id.tvOne);
        followingView = (TextView) headerView.findViewById(R.id.tvFollowing);
        textContainer = (RelativeLayout) headerView.findViewById(R.id.textContainer);
    }

    /**
     * Non-group modes use two back arrows (primaryBack and secondaryBack), and both route through
     * onBackPressed so the result extras are set. Groups use the themed toolbar instead. fab is
     * bound first because the setupToolbar override tints it. The accent tint at the end is set
     * last, so it overrides the primary tint that setupToolbar applies on the group path.
     */
    private void bindViews() {
        fab = (FloatingActionButton) findViewById(R.id.fab_btn);
        titleView2 = (TextView) findViewById(R.id.feed_home_title);
        toolbar = (Toolbar) findViewById(R.id.profile_toolbar);
        if (!feedType2.equals("group")) {
            secondaryBack = (ImageView) findViewById(R.id.secondaryBack);
            primaryBack = (ImageView) findViewById(R.id.primaryBack);
            primaryBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View viewx) {
                    onBackPressed();
                }
            });
            secondaryBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        } else {
            titleView2.setTextColor(themeConfig.titleColor);
            setupToolbar("", new View.OnClickListener() {

                @Override
                public void onClick(View viewx) {
                    onBackPressed();
                }
            });
        }
        feedList = (ListView) findViewById(R.id.feedsList);
        headerImage = (ImageView) findViewById(R.id.ivCoverPic);
        sortIcon = (ImageView) findViewById(R.id.ivCoverPicBlur);
        imageContainer = (RelativeLayout) findViewById(R.id.imageConteiner);
        filterIcon = (ImageView) findViewById(R.id.profilePic);
        extraInfoView = (TextView) findViewById(R.id.extra_info);
        postButton = (ImageView) findViewById(R.id.post);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        profileContainer = (LinearLayout) findViewById(R.id.profileContainer);
        titleText = (TextView) findViewById(R.id.tvTitle);
        titleSection = (LinearLayout) findViewById(R.id.titleSection);
        editSection = (LinearLayout) findViewById(R.id.editSection);
        editButton = (TextView) findViewById(R.id.edit);
        profileSection = findViewById(R.id.profileSection);
        fab.setBackgroundTintList(ColorStateList.valueOf(themeConfig.accentColor));
    }

    /**
     * Starts the blurred cover overlay at the current alpha and hides the header and extra info
     * until profile data arrives.
     */
    private void setupProfileHeader() {
        sortIcon.setAlpha(headerAlpha);
        headerView.setVisibility(View.INVISIBLE);
        extraInfoView.setVisibility(View.GONE);
        titleView2.setTextSize(18f);
        postButton.setImageResource(R.drawable.icon_camera_white);
    }

    /**
     * With a notification, the profile id comes from notificationData.by._id and the stored
     * profile is read on the main thread. If nothing is stored, fromCache is set and binding waits
     * for groupFeedCallback. Without a notification, the stored profile is read on a background
     * thread and the intent's "data" object is used when the store has none. Binding, feed setup,
     * cached items and the network request then follow in that order on the main thread.
     */
    private void loadProfileFromIntent() {
        if (hasNotificationExtra()) {
            searchQuery = notificationData.optJSONObject("by").optString("_id");
            feedUrl = ApiConfig.BASE_URL + "feeds/" + accountDetails.optString(
                    "accountId") + "/" + accountDetails.optString("userId") + "/profile/user/" + searchQuery + "/";
            JsonUtils.handleNotificationData(getApplicationContext(), notificationData.optString("notification_data"),
                    notificationData.optString("accountId"));
            loadFeed(groupFeedCallback());
            userData = accountStore.getProfile(searchQuery);
            if (userData == null || userData.length() == 0) {
                fromCache = true;
            } else {
                initChannelData();
            }
            setupProfileFeed();
            return;
        }
        final JSONObject a = JsonUtils.parseObject(getIntent().getStringExtra("data"));
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... paramVarArgs) {
                userData = accountStore.getProfile(a.optString(ApiConfig.ID_KEY));
                return null;
            }

            @Override
            protected void onPostExecute(Void p) {
                super.onPostExecute(p);
                if (userData == null || userData.length() == 0) {
                    userData = a;
                    fromCache = true;
                }
                initChannelData();
                setupProfileFeed();
                syncFeedFromCache();
                loadFeed(groupFeedCallback());
            }
        }.execute();

    }

    /**
     * Binds profile mode from userData. It sets searchQuery and feedUrl from the profile id, so it
     * must run before setupProfileFeed, which passes both to the pager. The header is made visible
     * here only when userData carries isCachedData; otherwise the feed callback reveals it.
     */
    private void initChannelData() {
        position = getIntent().getExtras().getInt("position", 0);
        searchQuery = userData.optString(ApiConfig.ID_KEY);
        feedUrl = ApiConfig.BASE_URL + "feeds/" + accountDetails.optString(
                "accountId") + "/" + accountDetails.optString("userId") + "/profile/user/" + searchQuery + "/";
        editSection.setVisibility(View.GONE);
        if (((userData.optBoolean("isCachedData")))) {
            headerView.setVisibility(View.VISIBLE);
        }
        bindProfileInfo(userData);
        bindProfileState(userData);
    }

    /**
     * b is the profile JSON, and the follow toggle edits it in place. This keeps a later tap
     * consistent: after unfollowing with "followers" at 10, b holds 9 and following false, so the
     * next tap follows and shows 10 again. The follower and following lists open only when their
     * count text is neither empty nor "0". bindProfileState calls this on every rebind, which
     * replaces the listeners with ones bound to the newest b.
     */
    private void bindProfileClicks(final JSONObject b) {
        swipeRefresh.setOnRefreshListener(createRefreshListener());
        followersView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewx) {
                if (!subtitleView.getText().toString().trim().equals("")) {
                    if (!subtitleView.getText().toString().trim().equals("0")) {
                        openFollowList(false, false);
                    }
                }
            }
        });
        followingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!titleView.getText().toString().trim().equals("")) {
                    if (!titleView.getText().toString().trim().equals("0")) {
                        openFollowList(false, true);
                    }
                }
            }
        });
        followBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewx) {
                if (b.has("following")) {
                    if (b.optBoolean("following")) {
                        // Unfollowing asks for confirmation first, while following takes effect
                        // immediately in the else branch below.
                        DialogUtils.showConfirmDialog(FeedHomeActivity.this, getString(R.string.unfollow_msg),
                                R.drawable.icon_unfollow_header,
                                getResources().getColor(R.color.logout_header),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View p1) {
                                        updateFollowState(false, false);
                                        followBtn.setImageResource(R.drawable.follow_user_vector);
                                        int subTitleValue = b.optInt("followers");
                                        followersView.setText(getResources()
                                                .getQuantityString(R.plurals.follower, subTitleValue - 1));
                                        subtitleView.setText(String.valueOf(subTitleValue - 1));
                                        JsonUtils.putValue(b, "followers", (subTitleValue - 1));
                                        JsonUtils.putValue(b, "following", Boolean.FALSE);
                                        DialogUtils.dialog.hide();
                                    }
                                }, null, getString(R.string.unfollow));
                    } else {
                        updateFollowState(false, true);
                        followBtn.setImageResource(R.drawable.following_user_vector);
                        int subTitleValue = b.optInt("followers");
                        followersView.setText(getResources().getQuantityString(R.plurals.follower, subTitleValue + 1));
                        subtitleView.setText(String.valueOf(subTitleValue + 1));
                        JsonUtils.putValue(b, "followers", (subTitleValue + 1));
                        JsonUtils.putValue(b, "following", Boolean.TRUE);
                    }

                }
            }
        });
        headerImage.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View viewx) {
                                                // On one's own profile the cover opens the picture
                                                // menu, except for one fixed accountId, which only
                                                // gets the full-screen view. Other profiles get the
                                                // full-screen view.
                                                if (accountDetails.optString("userId")
                                                        .equals(searchQuery) && !accountDetails.optString("accountId")
                                                        .equals("56b481b3872ef83203644221")) {
                                                    showPictureMenu(viewx, false);
                                                } else {
                                                    openFullScreenImage(false);
                                                }
                                            }
                                        }
        );
        filterIcon.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View viewx) {
                                              if (accountDetails.optString("userId").equals(searchQuery)) {
                                                  showPictureMenu(viewx, true);
                                              } else {
                                                  openFullScreenImage(true);
                                              }
                                          }
                                      }
        );

        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewx) {
                // The conversation screen needs the server's profile object, so the button does
                // nothing until groupFeedCallback has set userProfile.
                if (userProfile != null) {
                    Intent intent = new Intent(FeedHomeActivity.this, DetailedConversation.class);
                    intent.putExtra("accountDetailsDto", accountDetails.toString());
                    intent.putExtra("user", userProfile.toString());
                    intent.putExtra("conversation_page_entry_point", "entry_point_select_user");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("accountId", accountDetails.optString("accountId"));
                    startActivity(intent);
                }
            }
        });

    }

    private void addHeaderSpacer() {
        View spacer = new View(this);
        spacer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 4));
        feedList.addHeaderView(spacer);
    }

    /**
     * Channel feeds are read-only and use FeedScrollListener for the collapsing cover. The pager
     * receives searchQuery (the channel id) as its last argument. Like the other two setup
     * methods, this one replaces feedAdapter with an empty one that shares the statusIds array as
     * its downloadingPaths.
     */
    private void setupChannelFeed() {
        feedAdapter = new FeedListAdapter(this, new JSONArray(), "channel", false);
        feedAdapter.downloadingPaths = statusIds;
        feedAdapter.setEditable(false);
        PagedListLoader pagedListLoader = new PagedListLoader(feedAdapter, mainView, "channel", searchQuery);
        pagedListLoader.setScrollLoader(
                feedPager = new PagingScrollListener.ScrollLoadState(pagedListLoader, isEndReached, feedList, feedAdapter,
                        feedUrl, searchQuery));
        feedList.setOnScrollListener(new FeedScrollListener(getApplicationContext(), feedPager, mainView));
        feedList.setAdapter(feedAdapter);

    }

    /**
     * Group feeds are editable, and the adapter's removedIds and disabledIds feed putGroupResult.
     * They use the plain PagingScrollListener because the group layout has no collapsing cover,
     * and the pager gets the viewer's userId instead of the entity id.
     */
    private void setupGroupFeed() {
        feedAdapter = new FeedListAdapter(this, new JSONArray(), "group", false);
        feedAdapter.setEditable(true);
        feedAdapter.downloadingPaths = statusIds;
        PagedListLoader pagedListLoader = new PagedListLoader(feedAdapter, mainView, "group", searchQuery);
        pagedListLoader.setScrollLoader(
                feedPager = new PagingScrollListener.ScrollLoadState(pagedListLoader, isEndReached, feedList, feedAdapter,
                        feedUrl, accountDetails.optString("userId")));
        feedList.setOnScrollListener(new PagingScrollListener(getApplicationContext(), feedPager, mainView));
        feedList.setAdapter(feedAdapter);
    }

    /**
     * Profile feeds are built with the adapter's fourth argument set to true and are read-only.
     * Like channels, they use the collapsing-cover scroll listener.
     */
    private void setupProfileFeed() {
        feedAdapter = new FeedListAdapter(this, new JSONArray(), "profile", true);
        feedAdapter.setEditable(false);
        feedAdapter.downloadingPaths = statusIds;
        PagedListLoader pagedListLoader = new PagedListLoader(feedAdapter, mainView, "profile", searchQuery);
        pagedListLoader.setScrollLoader(
                feedPager = new PagingScrollListener.ScrollLoadState(pagedListLoader, isEndReached, feedList, feedAdapter,
                        feedUrl, accountDetails.optString("userId")));
        feedList.setOnScrollListener(new FeedScrollListener(getApplicationContext(), feedPager, mainView));
        feedList.setAdapter(feedAdapter);

    }

    /**
     * Restores a contact field to black, non-tappable text before it is rebound, so a rebind does
     * not keep the previous profile's link.
     */
    private void resetContactView(TextView view) {
        view.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.black));
        view.setOnClickListener(null);
    }

    /**
     * With a notification, the notification row identified by the "pk" extra is marked read and
     * the channel is loaded on the main thread. Without one, the id comes from "channel_id" and
     * the load runs in the background. bindChannel copes with a channel that is still null by
     * showing only the text container.
     */
    private void loadChannelFromIntent() {
        if (getIntent().getBooleanExtra("notification", false)) {
            long channelId = getIntent().getLongExtra("pk", -1);
            accountStore.markNotificationRead((int) channelId);
            searchQuery = notificationData.optString("channel_id");
            feedUrl = ApiConfig.BASE_URL + "feeds/" + accountDetails.optString(
                    "accountId") + "/" + accountDetails.optString("userId") + "/profile/channel/" + searchQuery + "/";
            JsonUtils.handleNotificationData(getApplicationContext(), notificationData.optString("notification_data"),
                    notificationData.optString("accountId"));
            channel = channelRepo.loadChannel(searchQuery);
            bindChannel(null);
            loadFeed(channelFeedCallback());
            setupChannelFeed();
            syncFeedFromCache();
        } else {
            searchQuery = getIntent().getStringExtra("channel_id");
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... paramVarArgs) {
                    channel = channelRepo.loadChannel(searchQuery);
                    return null;
                }

                @Override
                protected void onPostExecute(Void p) {
                    super.onPostExecute(p);
                    bindChannel(null);
                    setupChannelFeed();
                    syncFeedFromCache();
                    loadFeed(channelFeedCallback());
                }
            }.execute();
        }

    }

    /**
     * Coloring the view blue happens when the listener is built, not when it is tapped. The
     * address is read from the view's text at tap time, so later text changes are used.
     */
    private View.OnClickListener emailClickListener(final TextView view) {
        view.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.blue));
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("mailto:" + view.getText().toString()));
                startActivity(intent);
            }
        };
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
     * needed.
     */
    private View.OnClickListener phoneClickListener(final TextView view) {
        view.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.blue));
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + view.getText().toString()));
                startActivity(intent);
            }
        };
    }

    private void resetEditState() {
        sortIcon.setAlpha(headerAlpha);
        editSection.setVisibility(View.GONE);
        editButton.setText("");
    }

    /**
     * Following raises the local follower count by one immediately, without waiting for the
     * server. Unfollowing is refused when the viewer is admin and loadOffset, the member count
     * copied in updateChannelControls, is at most 1. Otherwise a confirmation runs, and confirming
     * clears the admin controls and sets unfollowed.
     */
    private void bindChannelClicks() {
        swipeRefresh.setOnRefreshListener(createRefreshListener());
        fab.setOnClickListener(createNewPostListener());
        followersView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewx) {
                openFollowList(true, false);
            }
        });
        reachoutSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewx) {
                Intent intent = new Intent(FeedHomeActivity.this, InviteSelectionActivity.class);
                intent.putExtra("accountDetailsDto", accountDetails.toString());
                intent.putExtra("action", "channel");
                // Organization channels get the "add" label on the invite screen's button.
                if (channel.getChannelType()
                        .equals("organization")) {
                    intent.putExtra("button_text", getString(R.string.add));
                }
                intent.putExtra("_id", searchQuery);
                startActivityForResult(intent, REQUEST_INVITE_MEMBERS);
            }
        });

        followLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewx) {
                updateFollowState(true, true);
                followLayout.setVisibility(View.GONE);
                unfollowLayout.setVisibility(View.VISIBLE);
                channel.setFollowersCount(channel.getFollowersCount() + 1);
                subtitleView.setText("" + channel.getFollowersCount());

            }
        });
        headerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewx) {
                if (headerImage.getTag() != null) {
                    openFullScreenImage(false);
                }
            }
        });
        filterIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewx) {
                if (filterIcon.getTag() != null) {
                    openFullScreenImage(true);
                }
            }
        });
        unfollowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View viewx) {
                if (isChannelAdmin && loadOffset <= 1) {
                    Toast.makeText(getApplicationContext(), getString(R.string.unfollow_failed), Toast.LENGTH_LONG)
                            .show();
                } else {

                    DialogUtils.showConfirmDialog(FeedHomeActivity.this, getString(R.string.unfollow_msg),
                            R.drawable.icon_channel_header,
                            getResources().getColor(R.color.channel_header),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View p1) {
                                    updateFollowState(true, false);
                                    followLayout.setVisibility(View.VISIBLE);
                                    unfollowLayout.setVisibility(View.GONE);
                                    reachoutSection.setVisibility(View.GONE);
                                    adminIcon.setVisibility(View.GONE);
                                    isChannelAdmin = false;
                                    unfollowed = true;
                                    channel.setFollowersCount(channel.getFollowersCount() - 1);
                                    subtitleView.setText("" + channel.getFollowersCount());
                                    DialogUtils.dialog.hide();
                                }
                            }, null, getString(R.string.unfollow));
                }
            }
        });

        settingsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewx) {
                Intent intent = new Intent(FeedHomeActivity.this, NewChannelActivity.class);
                intent.putExtra("accountDetailsDto", accountDetails.toString());
                intent.putExtra("mode", "edit");
                intent.putExtra("channel_id", searchQuery);
                FeedHomeActivity.this.startActivityForResult(intent, REQUEST_EDIT_CHANNEL);

            }
        });
    }

    /**
     * Admins get the settings, invite and post controls, and their member count is copied into
     * loadOffset for the unfollow check. Organization channels hide both follow and unfollow and
     * label the invite action "add". Other channels show whichever of follow and unfollow matches
     * isFollowing.
     */
    private void updateChannelControls() {
        if (channel.isAdmin()) {
            isChannelAdmin = true;
            adminIcon.setVisibility(View.VISIBLE);
            settingsView.setVisibility(View.VISIBLE);
            lineDivider.setVisibility(View.VISIBLE);
            reachoutSection.setVisibility(View.VISIBLE);
            editSection.setVisibility(View.GONE);
            fab.setVisibility(View.VISIBLE);
            loadOffset = channel.getMemberCount();
        } else {
            isChannelAdmin = false;
            adminIcon.setVisibility(View.GONE);
            reachoutSection.setVisibility(View.GONE);
            editSection.setVisibility(View.GONE);
            fab.setVisibility(View.GONE);
            settingsView.setVisibility(View.GONE);
        }
        if (channel.getChannelType().equals("organization")) {
            followLayout.setVisibility(View.GONE);
            unfollowLayout.setVisibility(View.GONE);
            inviteView.setText(R.string.add);
        } else {
            if (channel.isFollowing()) {
                unfollowLayout.setVisibility(View.VISIBLE);
                followLayout.setVisibility(View.GONE);
            } else {
                unfollowLayout.setVisibility(View.GONE);
                followLayout.setVisibility(View.VISIBLE);
            }
        }

    }

    private void bindGroupClicks() {
        swipeRefresh.setOnRefreshListener(createRefreshListener());
        // Group settings open only once a group with an id is loaded. A result from that screen is
        // handled under REQUEST_EDIT_GROUP.
        titleSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewx) {
                if (group != null) {
                    if (group.getId() != null) {
                        Intent intent = new Intent(FeedHomeActivity.this, NewGroupActivity.class);
                        intent.putExtra("accountDetailsDto", accountDetails.toString());
                        intent.putExtra("mode", "edit");
                        intent.putExtra("group_id", group.getId());
                        FeedHomeActivity.this.startActivityForResult(intent, REQUEST_EDIT_GROUP);
                    }
                }

            }
        });
        fab.setOnClickListener(createNewPostListener());

    }

    /**
     * Both paths read the group from the store on the main thread. The notification path starts
     * the network request before the adapter exists, and the other path first shows the cached
     * items.
     */
    private void loadGroupFromIntent() {
        if (getIntent().getBooleanExtra("notification", false)) {
            searchQuery = notificationData.optString("group_id");
            feedUrl = ApiConfig.BASE_URL + "feeds/" + accountDetails.optString(
                    "accountId") + "/" + accountDetails.optString("userId") + "/profile/group/" + searchQuery + "/";
            JsonUtils.handleNotificationData(getApplicationContext(), notificationData.optString("notification_data"),
                    notificationData.optString("accountId"));
            group = groupRepo.loadGroup(searchQuery);
            bindGroup(null);
            loadFeed(groupFeedCallback());
            setupGroupFeed();
            syncFeedFromCache();

        } else {
            searchQuery = getIntent().getStringExtra("group_id");
            group = groupRepo.loadGroup(searchQuery);
            bindGroup(null);
            setupGroupFeed();
            syncFeedFromCache();
            loadFeed(groupFeedCallback());
        }

    }

    /**
     * The request body holds only the URL, taken from feedUrl at call time, so the URL must be set
     * first. The spinner is posted to the view, and headerLoading stays true until the callback
     * clears it. A JSONException can only come from building the body.
     */
    public void loadFeed(ResponseCallback callback) {
        try {
            headerLoading = true;
            JSONObject request = new JSONObject();
            request.put("url", feedUrl);
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(true);
                }
            });
            new ApiRequestTask(getApplicationContext(), callback, 1, accountDetails.optString("accountId"))
                    .execute(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every toolbar setup also retints the post button with the theme's primary color.
     */
    @Override
    protected void setupToolbar(String title, View.OnClickListener listener) {
        super.setupToolbar(title, listener);
        fab.setBackgroundTintList(ColorStateList.valueOf(themeConfig.primaryColor));

    }

    /**
     * Channel lists get the channel id and the admin flag. Profile lists get the user id and a
     * pair of opposite booleans: following true opens the "following" list, and false opens the
     * followers list.
     */
    public void openFollowList(boolean channel, boolean following) {
        Intent intent = new Intent(this, FollowListActivity.class);
        intent.putExtra("accountDetailsDto", accountDetails.toString());
        if (channel) {
            intent.putExtra("channelId", searchQuery);
            intent.putExtra("isChannelAdmin", isChannelAdmin);
            intent.putExtra("activity", "channel");
            startActivity(intent);
        } else {
            intent.putExtra("activity", "profile");
            intent.putExtra("followers", !following);
            intent.putExtra("user_id", searchQuery);
            intent.putExtra("following", following);
            startActivity(intent);
        }
    }

    private boolean hasNotificationExtra() {
        return getIntent().getBooleanExtra("notification", false);
    }

    /**
     * Opens the URL stored in the tapped image's tag, and does nothing when the tag is null, which
     * marks a missing picture. On API 21 and later the image animates into the viewer using the
     * shared element name "image0".
     */
    private void openFullScreenImage(boolean isFilter) {
        Intent i = new Intent(this, FullScreenImageDisply.class);
        JSONArray urls = new JSONArray();
        View view = null;
        if (isFilter) {
            if (filterIcon.getTag() != null) {
                view = filterIcon;
                urls.put(filterIcon.getTag().toString());
            }
        } else {
            if (headerImage.getTag() != null) {
                urls.put(headerImage.getTag().toString());
                view = headerImage;
            }
        }
        if (urls.length() > 0) {
            i.putExtra("images", urls.toString());
            i.putExtra("position", 0);
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                        Pair.create(view, "image0"));
                startActivity(i, options.toBundle());
            } else {
                startActivity(i);
            }

        }
    }

    /**
     * The menu is configured after inflation so items can be hidden based on userData. The return
     * value is always false, and showPictureMenu ignores it.
     */
    private boolean showPicturePopup(View view, final boolean isFilterPic) {
        PopupMenu popup = new PopupMenu(this, view);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.delete_picture:
                        confirmDeletePicture(isFilterPic);
                        return true;
                    case R.id.take_picture:
                        openCamera(isFilterPic);
                        return true;
                    case R.id.update_picture:
                        pickImage(isFilterPic);
                        return true;
                    case R.id.view_image:
                        openFullScreenImage(isFilterPic);
                        return true;
                    default:
                        return false;
                }
            }
        });
        popup.inflate(R.menu.profile_popup);
        configurePopupMenu(popup, isFilterPic);
        popup.show();
        return false;
    }

    /**
     * Copies a fixed set of profile keys into a new object for the local store. Missing keys are
     * stored as empty strings because optString is used. profile_data.template is lifted to the
     * top level, where bindProfileInfo falls back to reading it.
     */
    public void saveUserProfile(JSONObject b) {
        JSONObject updedClient = new JSONObject();
        JsonUtils.putValue(updedClient, "_id", b.optString("_id"));
        JsonUtils.putValue(updedClient, "name", b.optString("name"));
        JsonUtils.putValue(updedClient, "designations", b.optString("designations"));
        JsonUtils.putValue(updedClient, "cover_pic", b.optString("cover_pic"));
        JsonUtils.putValue(updedClient, "profile_pic_thumbnail", b.optString("profile_pic_thumbnail"));
        JsonUtils.putValue(updedClient, "profile_pic_original", b.optString("profile_pic_original"));
        JsonUtils.putValue(updedClient, "doj", b.optString("doj"));
        JsonUtils.putValue(updedClient, "mobile", b.optString("mobile"));
        JsonUtils.putValue(updedClient, "email", b.optString("email"));
        JsonUtils.putValue(updedClient, "gender", b.optString("gender"));
        JsonUtils.putValue(updedClient, "versions", b.optJSONObject("versions"));
        JsonUtils.putValue(updedClient, "following_count", b.optString("following_count"));
        JsonUtils.putValue(updedClient, "followers", b.optString("followers"));
        JsonUtils.putValue(updedClient, "mobile", b.optString("mobile"));
        JsonUtils.putValue(updedClient, "designations", b.optString("designations"));
        JsonUtils.putValue(updedClient, "email", b.optString("email"));
        if (b.has("profile_data")) {
            JsonUtils.putValue(updedClient, "profile_data", b.optJSONObject("profile_data"));
            if (b.optJSONObject("profile_data").has("template")) {
                JsonUtils.putValue(updedClient, "template", b.optJSONObject("profile_data").optInt("template"));
            }
        }
        accountStore.saveProfile(updedClient);
    }

    /**
     * Profile mode, or any channel change flagged in hasChanges, returns result 1 with the entity
     * id and both download lists. Groups also return result 1 with the removed and disabled post
     * ids. Anything else returns 0.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent();
        if (hasChanges || feedType2.equals("profile")) {
            i.putExtra("channel_id", searchQuery);
            i.putExtra("status", statusIds.toString());
            i.putExtra("complete", completeIds.toString());
            setResult(1, i);
        } else {
            if (feedType2.equals("group")) {
                putGroupResult(i);
                i.putExtra("status", statusIds.toString());
                i.putExtra("complete", completeIds.toString());
                setResult(1, i);
            } else {
                setResult(0);
            }
        }
        super.onBackPressed();

    }

    /**
     * Each request code is handled independently. The pick and camera paths hand their image URI
     * to buildCropOutput with the matching crop code, and crop results go to handleImageResult.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_NEW_POST) {

            if (resultCode == RESULT_POST_CREATED) {

                createPostFromIntent(data);

            }

        } else if (requestCode == REQUEST_EDIT_GROUP) {
            // A result of 1 with "exit" means the user left the group, so this screen passes
            // "exit" on to its own caller and closes. Otherwise any returned group data is
            // rebound.
            if (resultCode == 1) {         // 1 for exit data
                if (data.getBooleanExtra("exit", false)) {
                    Intent i = new Intent();
                    i.putExtra("exit", true);
                    i.putExtra("group_id", searchQuery);
                    setResult(1, i);
                    finish();

                } else if (data.getStringExtra("data") != null) {
                    bindGroup(JsonUtils.parseObject(data.getStringExtra("data")));
                    groupEdited = true;
                }
            }
        } else if (requestCode == REQUEST_POST_DETAIL) {
            if (resultCode == 0 || data == null) {
                return;
            }
            // The detail screen returns the row index and the new counts, which are written into
            // that adapter row before the list is redrawn.
            int position = data.getIntExtra("position", 0);
            JsonUtils.putValue(feedAdapter.items.optJSONObject(position), "comment_count",
                    data.getIntExtra("comment_count", 0));
            JsonUtils.putValue(feedAdapter.items.optJSONObject(position), "liked",
                    data.getBooleanExtra("liked", false));
            JsonUtils.putValue(feedAdapter.items.optJSONObject(position), "liked_count",
                    data.getIntExtra("liked_count", 0));
            feedAdapter.notifyDataSetChanged();

        }
        else if (requestCode == REQUEST_COMMENTS) {
            if (resultCode == 0 || data == null) {
                return;
            }
            int position = data.getIntExtra("position", 0);
            JsonUtils.putValue(feedAdapter.items.optJSONObject(position), "comment_count",
                    data.getIntExtra("comment_count", 0));
            feedAdapter.notifyDataSetChanged();

        } else if (requestCode == REQUEST_EDIT_CHANNEL) {

            // A result of 1 carries the edited channel JSON, which is rebound and flagged in
            // hasChanges so the caller refreshes its copy.
            if ((resultCode == 1)) {
                if (data != null) {
                    if (data.getStringExtra("data") != null) {

                        JSONObject channelJson = JsonUtils.parseObject(data.getStringExtra("data").toString());
                        bindChannel(channelJson);
                        hasChanges = true;
                    }
                }

            } else if (resultCode == 3 || resultCode == RESULT_OK) {
                // 3 closes the wall; RESULT_OK is the edit screen's answer to a delete.
                Intent i = new Intent();
                i.putExtra("channel_id", searchQuery);
                setResult(3, i);
                finish();
            }

        } else if (requestCode == REQUEST_INVITE_MEMBERS) {
            // The invite screen returns the count as a string. A count above 0 posts the selected
            // member ids to the add-members endpoint with no response callback.
            if (resultCode == 1 && Integer.parseInt(data.getStringExtra("count")) > 0) {
                try {
                    selectedMembers = new JSONArray(data.getStringExtra("selectedId"));
                    JSONObject dataJson = new JSONObject();
                    JSONObject parentJson = new JSONObject();
                    JsonUtils.putValue(dataJson, "type", "channel");
                    JsonUtils.putValue(dataJson, "_id", searchQuery);
                    JsonUtils.putValue(dataJson, "members", selectedMembers);
                    JsonUtils.putValue(parentJson, "data", dataJson);
                    JsonUtils.putValue(parentJson, "url",
                            ApiConfig.BASE_URL + "feeds/" + accountDetails
                                    .optString("accountId") + "/" + accountDetails.optString(
                                    "userId") + "/add-members/");
                    new ApiRequestTask(getApplicationContext(), 2, accountDetails
                            .optString("accountId")).execute(parentJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == REQUEST_PICK_COVER) {

            if (resultCode == Activity.RESULT_OK) {
                Uri resultUri = data.getData();
                buildCropOutput(resultUri, REQUEST_CROP_COVER);
            }
        } else if (requestCode == REQUEST_PICK_PROFILE) {
            if (resultCode == Activity.RESULT_OK) {
                Uri resultUri = data.getData();
                buildCropOutput(resultUri, REQUEST_CROP_PROFILE);
            }

        } else if (requestCode == REQUEST_CROP_COVER || requestCode == REQUEST_CROP_PROFILE) {
            handleImageResult(resultCode, requestCode, data);

        } else if (requestCode == REQUEST_CAMERA_COVER) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                buildCropOutput(data.getData(), REQUEST_CROP_COVER);
            }
        } else if (requestCode == REQUEST_CAMERA_PROFILE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                buildCropOutput(data.getData(), REQUEST_CROP_PROFILE);
            }
        }

    }

    /**
     * For a cover, the cropped image is shown right away, a blurred copy is built for the overlay,
     * and cropUri is uploaded. A successful reply stores the server URL in userData, the image tag
     * and the cached thumbnail. For a profile picture the request body is empty, and a successful
     * reply updates the thumbnail, the original-size tag and the profile section. A JSONException
     * while building a request shows the upload error toast.
     */
    private void handleImageResult(int resultCode, int requestCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CROP_COVER || requestCode == REQUEST_CAMERA_COVER) {
                headerImage.setImageURI(null);
                ImageLoader.loadThumbnail(cropUri.toString(), headerImage);
                new CoverImageLoader(sortIcon, true).execute(cropUri);
                JSONObject parentJ = new JSONObject();
                JSONObject dataJ = new JSONObject();
                try {
                    dataJ.put("cover_pic", cropUri.toString());
                    parentJ.put("url", ApiConfig.BASE_URL + "feeds/" + accountDetails
                            .optString("accountId") + "/" + accountDetails.optString("userId") + "/cover-picture/");
                    parentJ.put("data", dataJ);
                    ApiRequestTask requestTask = new ApiRequestTask(getApplicationContext(),
                            new ResponseCallback() {
                                @Override
                                public void onResponse(String response, int statusCode) {
                                    if (statusCode == 200) {
                                        JSONObject results = JsonUtils.parseObject(response);
                                        if (results.optBoolean("success")) {
                                            JsonUtils
                                                    .putValue(userData, "cover_pic", results.optJSONObject("result")
                                                            .optString("cover_pic"));
                                            headerImage
                                                    .setTag(results.optJSONObject("result")
                                                            .optString("cover_pic"));
                                            DialogUtils.loadCoverThumb(getApplicationContext(),
                                                    results.optJSONObject("result")
                                                            .optString("cover_pic"));

                                        }
                                    }
                                }
                            }, 2, accountDetails.optString("accountId"));
                    requestTask.execute(parentJ);
                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), getString(R.string
                                    .image_upload_tech_glitch),
                            Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

            } else if (requestCode == REQUEST_CROP_PROFILE || requestCode == REQUEST_CAMERA_PROFILE) {
                JSONObject parentJ = new JSONObject();
                JSONObject dataJ = new JSONObject();
                try {
                    parentJ.put("url", ApiConfig.BASE_URL + "profile-picture/" + accountDetails
                            .optString("accountId") + "/" + accountDetails.optString("userId") + "/");
                    parentJ.put("data", dataJ);
                    new ApiRequestTask(getApplicationContext(), new
                            ResponseCallback() {
                                @Override
                                public void onResponse(String response, int statusCode) {
                                    if (statusCode == 200) {
                                        JSONObject results = JsonUtils.parseObject(response);
                                        if (results.optBoolean("success")) {
                                            JsonUtils
                                                    .putValue(userData, "profile_pic_thumbnail", results
                                                            .optJSONObject("result").optString("profile_pic_thumbnail"));
                                            filterIcon
                                                    .setTag(results.optJSONObject(
                                                            "result").optString("profile_pic_original"));
                                            DialogUtils
                                                    .loadProfileThumb(getApplicationContext(), results
                                                            .optJSONObject("result").optString("profile_pic_thumbnail"));
                                            DialogUtils.bindProfileSection(profileSection, results
                                                    .optJSONObject("result"));
                                        }
                                    }
                                }
                            }, 2, accountDetails.optString("accountId")).execute(parentJ);

                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), getString(R.string
                                    .image_upload_tech_glitch),
                            Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        }
    }

    private void buildCropOutput(Uri source, int requestCode) {
        if (requestCode == REQUEST_CROP_COVER) {
            Uri.fromFile(new File(getCacheDir(), "cover_cropped" + DialogUtils.timestampSuffix()));
        } else {
            if (requestCode == REQUEST_CROP_PROFILE) {
                Uri.fromFile(new File(getCacheDir(), "cropped" + DialogUtils.timestampSuffix()));
            } else {
                Uri.fromFile(new File(getCacheDir(), "cropped" + DialogUtils.timestampSuffix()));
            }
        }

    }

    /**
     * The receiver is registered in onResume and removed here, so the two calls stay balanced.
     * Unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(statusReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the camera request code 121 is handled here. A grant reopens the camera for the
        // target saved in cameraForProfile.
        if (requestCode == 121 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(this, CameraActivity.class);
            if (cameraForProfile) {
                startActivityForResult(intent, REQUEST_CAMERA_PROFILE);
            } else {
                startActivityForResult(intent, REQUEST_CAMERA_COVER);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Download broadcasts arrive only while the screen is in the foreground, between onResume
        // and onPause.
        registerReceiver(statusReceiver, new IntentFilter("downloadCompleteAlertFilter"));

    }

    /**
     * Scales the image to 300 dp wide and keeps its aspect ratio. For example, at density 2 a
     * 1200×800 source gives a scale of 0.5 and a 600×400 bitmap. In blurred mode the bitmap is
     * blurred into the target view. Otherwise the URI is loaded again through ImageLoader and the
     * bitmap is not used.
     */
    public class CoverImageLoader extends AsyncTask<Uri, Bitmap, Bitmap> {
        Uri uri;
        boolean blurred = false;
        ImageView imageView;

        public CoverImageLoader(ImageView imageView, boolean blurred) {
            this.imageView = imageView;
            this.blurred = blurred;
        }

        protected Bitmap doInBackground(Uri... paramVarArgs) {
            try {
                float newWidth = 300 * getResources().getDisplayMetrics().density;
                uri = paramVarArgs[0];
                Bitmap displayBitmap = ImageLoader.loadSampledBitmap(getApplicationContext(), paramVarArgs[0]);
                float scaleFactor = newWidth / (float) displayBitmap.getWidth();
                float newHeight = displayBitmap.getHeight() * scaleFactor;
                Bitmap bmp = Bitmap.createScaledBitmap(displayBitmap, (int) newWidth, (int) newHeight, true);
                return bmp;
            } catch (Exception p1) {
                p1.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Bitmap displayBitmap) {
            if (blurred) {
                Bitmap newDisplayBitmap = BlurUtils.blur(FeedHomeActivity.this, displayBitmap);
                imageView.setImageBitmap(newDisplayBitmap);
            } else {
                ImageLoader.loadThumbnail(uri.toString(), imageView);
            }
            super.onPostExecute(displayBitmap);

        }
    }

    /**
     * Each broadcast carries "status", "filepath" and "position". Marking the document must happen
     * before the path is removed from downloadingPaths, because markFilesLocallyPresent only
     * matches paths still listed there. A "failed" status also cancels that path's download task
     * if it is running. Any exception, such as a missing extra, is printed and ignored.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getStringExtra("status").equals("success")) {
                    markFilesLocallyPresent(intent, "true");
                    completeIds.put(intent.getStringExtra("filepath"));
                } else {
                    markFilesLocallyPresent(intent, "false");
                }

                // Both lists are rebuilt without the finished path, compared case-insensitively.
                // After this, the adapter and statusIds hold separate arrays instead of the shared
                // one set up in setup*Feed.
                JSONArray temp = new JSONArray();
                for (int i = 0; i < feedAdapter.downloadingPaths.length(); i++) {
                    if (!intent.getStringExtra("filepath").equalsIgnoreCase((String) feedAdapter.downloadingPaths.get(i))) {
                        temp.put(feedAdapter.downloadingPaths.get(i));
                    }
                }
                feedAdapter.downloadingPaths = temp;

                JSONArray temp2 = new JSONArray();
                for (int i = 0; i < statusIds.length(); i++) {
                    if (!intent.getStringExtra("filepath").equalsIgnoreCase(statusIds.optString(i))) {
                        temp2.put(statusIds.optString(i));
                    }
                }
                statusIds = temp2;
                if (feedAdapter.getDownloadTasks().get(intent.getStringExtra("filepath")) != null) {
                    if (intent.getStringExtra("status").equals("failed")) {
                        if (feedAdapter.getDownloadTasks()
                                .get(intent.getStringExtra("filepath")).getStatus() == AsyncTask.Status.RUNNING) {
                            feedAdapter.getDownloadTasks().get(intent.getStringExtra("filepath")).cancel(true);
                        }
                    }
                    feedAdapter.getDownloadTasks()
                            .remove(intent.getStringExtra("filepath"));
                }
                feedAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Sets "locally_present" on the doc in the item at the broadcast position whose filepath
     * matches the finished download. With no position extra, nothing changes.
     */
    private void markFilesLocallyPresent(Intent intent, String val) {
        try {
            int position = intent.getIntExtra("position", -1);
            if (position != -1) {
                JSONArray docs = ((JSONObject) feedAdapter.items.get(position)).optJSONArray("docs");
                for (int i = 0; i < feedAdapter.downloadingPaths.length(); i++) {
                    // The flag is stored as the string "true" or "false", not as a JSON boolean,
                    // so readers of locally_present must compare strings.
                    String path = feedAdapter.downloadingPaths.optString(i);
                    if (!path.equalsIgnoreCase(intent.getStringExtra("filepath"))) {
                        continue;
                    }
                    JSONObject jo = findByFilepath(path, docs);
                    if (jo == null) {
                        continue;
                    }
                    jo.remove("locally_present");
                    jo.put("locally_present", val);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Only channel and group modes post, and only once the channel or group has loaded. The new
     * post comes back through REQUEST_NEW_POST into createPostFromIntent.
     */
    public View.OnClickListener createNewPostListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FeedHomeActivity.this, NewPost.class);
                intent.putExtra("accountDetailsDto", accountDetails.toString());
                if (feedType2.equalsIgnoreCase("channel")) {
                    if (channel != null) {
                        intent.putExtra("channel_id", channel.getId());
                        intent.putExtra("action", "channelPost");
                        FeedHomeActivity.this.startActivityForResult(intent, REQUEST_NEW_POST);
                    }
                } else if (feedType2.equalsIgnoreCase("group")) {
                    if (group != null) {
                        intent.putExtra("group_id", group.getId());
                        intent.putExtra("action", "groupPost");
                        FeedHomeActivity.this.startActivityForResult(intent, REQUEST_NEW_POST);
                    }
                }
            }
        };
    }

    /**
     * With jj null, the existing channel field is rebound, which is how loaders and callbacks
     * refresh the view. updateChannelControls runs only once a channel is set.
     */
    public void bindChannel(final JSONObject jj) {
        textContainer.setVisibility(View.VISIBLE);
        if (jj != null) {
            channel = new Channel(jj);
        }
        // Header text is bound only when a channel exists. feedUrl is rebuilt from searchQuery
        // here, which is how a notification or channel_id path gets its URL once the stored
        // channel has been read.
        if (channel != null) {
            titleView2.setText(channel.getName());
            subtitleView.setText("" + channel.getFollowersCount());
            followersView.setText(getResources()
                    .getQuantityText(R.plurals.follower, channel.getFollowersCount()));
            extraInfoView.setText(channel.getDescription());
            feedUrl = ApiConfig.BASE_URL + "feeds/" + accountDetails.optString("accountId") + "/" +
                    accountDetails.optString("userId") + "/profile/channel/" + searchQuery + "/";
            DialogUtils.bindProfileSection(profileSection, channel.getProfileInfo());
            // When there is a cover, its URI also goes into cropUri, and its URL goes into the
            // image tag so a tap can open it full screen. Without a cover, a placeholder chosen by
            // the channel's theme index is shown and the tag is cleared, which disables the
            // full-screen view.
            if (!channel.getCoverPic().equals("")) {
                sortIcon.setTag("blur");
                cropUri = Uri.parse(channel.getCoverPic());
                ImageLoader.loadSmall(cropUri.toString(), headerImage);
                headerImage.setTag(channel.getCoverPic());
                new Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(Exception e) {

                    }
                };
            } else {
                headerImage.setImageResource(DialogUtils.resolvePlaceholder(channel.getThemeIndex()));
                sortIcon.setImageBitmap(null);
                headerImage.setTag(null);
            }
            // Seven spaces are appended to the title, and the organization icon replaces five of
            // them, starting two characters after the name. For "News" the text becomes 11
            // characters long, and the icon spans positions 6 to 11.
            if (channel.getChannelType().equals("organization")) {
                Drawable img = getResources()
                        .getDrawable(R.drawable.orgchannel_vector);
                img.setBounds(0, 0, img.getIntrinsicWidth(), img.getIntrinsicHeight());
                SpannableString ss = new SpannableString(titleView2.getText().toString() + "       ");
                ss.setSpan(new ImageSpan(img, ImageSpan.ALIGN_BASELINE), titleView2.getText().length() + 2,
                        titleView2.getText().length() + 2 + 5,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                titleView2.setText(ss);
            }
        }

        if (channel != null) {
            updateChannelControls();
        }
    }

    /**
     * A refresh clears the cached feed and the adapter before the new page is added, so stale
     * posts go away. Each page, first or later, is then written to the cache under the mode and
     * the entity id.
     */
    public void onFeedPageLoaded(JSONArray items) {
        if (refreshing) {
            refreshing = false;
            accountStore.clearFeedCache(feedType2, searchQuery,
                    accountDetails.optString("accountId"));
            feedAdapter.items = new JSONArray();
        }
        feedAdapter.appendItems(items);
        feedAdapter.notifyDataSetChanged();
        swipeRefresh.setRefreshing(false);

        accountStore.cacheFeedPage(items, feedType2, searchQuery);

    }

    /**
     * With g null, the current group is rebound. feedUrl is rebuilt only when a group exists.
     */
    public void bindGroup(JSONObject g) {
        if (g != null) {
            group = new Group(g);
        }
        if (group != null) {
            feedUrl = ApiConfig.BASE_URL + "feeds/" + accountDetails.optString("accountId") + "/" +
                    accountDetails.optString("userId") + "/profile/group/" + searchQuery + "/";
            titleView2.setText(group.getName());
            DialogUtils.bindProfileSection(profileSection, group.getProfileInfo());
        }

    }

    /**
     * Items at indexes 1 and 4 of the profile_popup menu are hidden when the chosen picture is
     * empty, and item 0 is retitled for the picture type. When userData has an "owner" object,
     * that object's picture fields are checked instead. userData must be set before this runs.
     */
    public void configurePopupMenu(PopupMenu popup, boolean isFilterPic) {
        if (isFilterPic) {
            Log.e("data", userData.toString());
            popup.getMenu().getItem(0).setTitle("Profile picture");
            if (!userData.has("owner")) {
                if (userData.optString("profile_pic_thumbnail").trim().equals("")) {
                    popup.getMenu().getItem(1).setVisible(false);
                    popup.getMenu().getItem(4).setVisible(false);
                }
            } else {
                if (userData.optJSONObject("owner").optString("profile_pic_thumbnail").equals("")) {
                    popup.getMenu().getItem(1).setVisible(false);
                    popup.getMenu().getItem(4).setVisible(false);
                }
            }
        } else {
            popup.getMenu().getItem(0).setTitle("Cover picture");
            if (!userData.has("owner")) {
                if (userData.optString("cover_pic").trim().equals("")) {
                    popup.getMenu().getItem(1).setVisible(false);
                    popup.getMenu().getItem(4).setVisible(false);
                }
            } else {
                if (userData.optJSONObject("owner").optString("cover_pic").equals("")) {
                    popup.getMenu().getItem(1).setVisible(false);
                    popup.getMenu().getItem(4).setVisible(false);
                }
            }
        }
    }

    public void showPictureMenu(View v, boolean isFilterPic) {
        showPicturePopup(v, isFilterPic);
    }

    /**
     * The follow and message buttons appear only when "following" is present. On one's own profile
     * (the _id matches userId) with following false, both buttons are hidden. The counts are
     * written as text, and "followers" also picks the plural label.
     */
    public void bindProfileState(JSONObject b) {
        if (b.has("following") || b.has("followers")) {
            textContainer.setVisibility(View.VISIBLE);
        } else {
            textContainer.setVisibility(View.GONE);
        }


        if (b.has("following")) {
            if (b.optBoolean("following")) {
                followBtn.setVisibility(View.VISIBLE);
                followBtn.setImageResource(R.drawable.following_user_vector);
                messageButton.setVisibility(View.VISIBLE);
            } else {
                if (!b.optBoolean("following")) {
                    if (b.optString("_id").equalsIgnoreCase(accountDetails.optString("userId"))) {
                        followBtn.setVisibility(View.GONE);
                        messageButton.setVisibility(View.GONE);
                    } else {
                        followBtn.setVisibility(View.VISIBLE);
                        followBtn.setImageResource(R.drawable.follow_user_vector);
                        messageButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        if (b.has("following_count")) {
            titleView.setText(b.optString("following_count"));
        }
        if (b.has("followers")) {
            subtitleView.setText(b.optString("followers"));
            int followers = b.optInt("followers");

            followersView.setText(getResources()
                    .getQuantityString(R.plurals.follower, followers));
        }

        bindProfileClicks(b);
    }

    public void bindProfileInfo(JSONObject profile) {
        // One fixed accountId always shows a bundled logo as the cover. Otherwise a non-blank
        // cover_pic is loaded and kept in the tag. With no cover, a blurred default image goes
        // into the overlay.
        if (accountDetails.optString("accountId").equals("56b481b3872ef83203644221")) {
            headerImage.setImageResource(R.drawable.edu_logo);
        } else if (profile.has("cover_pic") && !profile.optString("cover_pic").trim().equals("")) {
            ImageLoader.loadThumbnail(Uri.parse(profile.optString("cover_pic")).toString(), headerImage);
            headerImage.setTag(profile.optString("cover_pic"));
        } else {
            Bitmap blurred = BlurUtils.blur(this,
                    BitmapFactory.decodeResource(getResources(), R.drawable.default_cover_pic));
            sortIcon.setImageBitmap(blurred);
        }
        // The four contact fields are cleared and made non-tappable before rebinding, so nothing
        // from an earlier bind is left behind.
        zeroInfo.setText("");
        resetContactView(zeroInfo);
        infoOne.setText("");
        resetContactView(infoOne);
        infoTwo.setText("");
        resetContactView(infoTwo);
        infoThree.setText("");
        resetContactView(infoThree);
        int template = -1;
        if (profile.has("template")) {
            template = profile.optInt("template");
        }
        DialogUtils.bindProfileSection(profileSection, profile, JsonUtils.dpToPx(40, getApplicationContext()));
        JSONObject profileData = profile.optJSONObject("profile_data");
        if (profile.has("name")) {
            titleView2.setText(profile.optString("name"));
        }
        if (profileData != null) {
            // Template 1 profiles list their contact details in "fields"
            if ((profileData.has("template") ? profileData.optInt("template") : template) != 1) {
                if (profile.has("designations")) {
                    extraInfoView.setText(profile.optString("designations"));
                    DialogUtils.bindDesignation(profile, zeroInfo);
                }
                if (profile.has("email")) {
                    infoThree.setText(profile.optString("email"));
                    infoThree.setOnClickListener(emailClickListener(infoThree));
                    infoThree.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.blue));
                }
                if (profile.has("mobile")) {
                    infoTwo.setText(profile.optString("mobile"));
                    infoTwo.setOnClickListener(phoneClickListener(infoTwo));
                    infoTwo.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.blue));
                }
            } else {
                bindContactFields(profileData);
            }
        }
    }

    /**
     * Setting refreshing makes onFeedPageLoaded replace the list instead of appending to it.
     * Profile and group modes share groupFeedCallback.
     */
    public SwipeRefreshLayout.OnRefreshListener createRefreshListener() {
        return new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshing = true;
                if (feedType2.equalsIgnoreCase("channel")) {
                    loadFeed(channelFeedCallback());
                } else {
                    loadFeed(groupFeedCallback());
                }
            }
        };
    }

    public void pickImage(boolean isFilterPic) {
        String permission;
        // API 33 and later use the media-images permission. Older versions use external-storage
        // read. The request code is 181.
        if (Build.VERSION.SDK_INT >= 33) {
            permission = "android.permission.READ_MEDIA_IMAGES";
        } else {
            permission = "android.permission.READ_EXTERNAL_STORAGE";
        }
        if (ContextCompat.checkSelfPermission(getApplicationContext(), permission)
                == PackageManager.PERMISSION_GRANTED) {
            if (feedType2.equalsIgnoreCase("profile")) {
                searchQuery.equalsIgnoreCase(accountDetails.optString("userId"));
            }
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, 181);
        }
    }

    /**
     * The request body carries only the viewer's userId. The endpoint path chooses between a
     * channel follow and a user follow, and the request is sent with type 1 and no callback. For
     * channels, the new state is also saved to the channel store and hasChanges is set, so the
     * caller is told on back.
     */
    public void updateFollowState(boolean channel, boolean action) {
        JSONObject dataJson = new JSONObject();
        JSONObject parentJson = new JSONObject();
        JsonUtils.putValue(dataJson, "user_id", accountDetails.optString("userId"));
        JsonUtils.putValue(parentJson, "data", dataJson);
        if (channel) {
            JsonUtils.putValue(parentJson, "url",
                    ApiConfig.BASE_URL + "feeds/" + accountDetails.optString(
                            "accountId") + "/" + accountDetails.optString("userId") + "/follow/channel/" + searchQuery +
                            "/");
            this.channel.setFollowing(action);
            channelRepo.saveChannel(this.channel);
            hasChanges = true;

        } else {
            JsonUtils.putValue(parentJson, "url",
                    ApiConfig.BASE_URL + "feeds/" + accountDetails.optString(
                            "accountId") + "/" + accountDetails.optString("userId") + "/follow/" + searchQuery + "/");
        }
        new ApiRequestTask(getApplicationContext(), 1, accountDetails
                .optString("accountId")).execute(parentJson);
        JsonUtils.putValue(userData, "following", action);

    }

    public ResponseCallback channelFeedCallback() {
        return new ResponseCallback() {
            @Override
            public void onResponse(String response, int statusCode) {
                // The header becomes visible on any 200 response. A successful body adds its page,
                // and if it has a "profile" object, that object is cached, becomes the current
                // channel and is rebound. An unsuccessful body hides the post button and, when a
                // "reason" is given, shows it and closes with result 0. A non-200 status stops the
                // spinner and shows a generic error.
                if (statusCode == 200) {
                    headerView.setVisibility(View.VISIBLE);
                    JSONObject resJson = JsonUtils.parseObject(response);
                    if (resJson.optBoolean("success")) {
                        JSONArray fetchItems = resJson.optJSONArray("result");
                        onFeedPageLoaded(fetchItems);
                        if (resJson.has("profile")) {
                            JSONArray channels = new JSONArray();
                            channels.put(resJson.optJSONObject("profile"));
                            channelRepo.cacheChannels(channels);
                            searchQuery = resJson.optJSONObject("profile").optString("_id");
                            channel = new Channel(resJson.optJSONObject("profile"));
                            bindChannel(null);
                        }
                    } else {
                        fab.setVisibility(View.INVISIBLE);
                        if (resJson.has("reason")) {
                            Toast.makeText(getApplicationContext(), resJson.optString("reason"), Toast.LENGTH_LONG)
                                    .show();
                            setResult(0);
                            finish();
                        }
                    }
                } else {
                    swipeRefresh.setRefreshing(false);
                    Toast.makeText(getApplicationContext(), getString(R.string.error), Toast.LENGTH_LONG).show();
                    Log.v(getString(R.string.error), response);
                }
                headerLoading = false;
            }
        }
                ;
    }

    public ResponseCallback groupFeedCallback() {
        return new ResponseCallback() {
            @Override
            public void onResponse(String response, int statusCode) {
                // Used for both profile and group modes. A profile whose type is "group" rebinds
                // the group. Any other profile replaces the stored user profile (remove and then
                // save) and rebinds its info and follow state. An unsuccessful body closes the
                // screen whether or not a reason is given. The spinner stops on every path.
                dataLoaded = true;
                if (statusCode == 200) {
                    JSONObject resJson = JsonUtils.parseObject(response);
                    if (resJson.optBoolean("success")) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        JSONArray fetchItems = resJson.optJSONArray("result");
                        userProfile = resJson.optJSONObject("profile");
                        onFeedPageLoaded(fetchItems);
                        if (userProfile != null) {
                            if (userProfile.optString("type").equalsIgnoreCase("group")) {
                                JSONArray groups = new JSONArray();
                                groups.put(userProfile);
                                groupRepo.cacheGroups(groups);
                                searchQuery = userProfile.optString("_id");
                                group = new Group(userProfile);
                                bindGroup(null);
                            } else {
                                if (userData == null) {
                                    userData = userProfile;
                                }
                                bindProfileInfo(userProfile);
                                accountStore.removeProfile(userProfile.optString("_id"));
                                saveUserProfile(userProfile);
                                bindProfileState(userProfile);
                            }
                        }
                    } else {
                        fab.setVisibility(View.INVISIBLE);
                        if (resJson.has("reason")) {
                            Toast.makeText(getApplicationContext(), resJson.optString("reason"), Toast.LENGTH_LONG)
                                    .show();
                        }
                        finish();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.error), Toast.LENGTH_LONG).show();
                }
                swipeRefresh.setRefreshing(false);
                headerLoading = false;

            }
        }
                ;
    }

    /**
     * Returns the first document whose filepath matches exactly, including case, or null when none
     * does.
     */
    public JSONObject findByFilepath(String name, JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject temp = array.optJSONObject(i);
            if (temp.optString("filepath").equals(name)) {
                return temp;
            }
        }
        return null;
    }

    /**
     * Cached items are used only while the adapter is still empty, so they never overwrite a page
     * the network has already delivered. The header is shown at the same time so the cached rows
     * are not left without it.
     */
    public void syncFeedFromCache() {

        JSONArray cachedData = accountStore.
                getCachedFeed(feedType2, searchQuery, accountDetails.optString("accountId"));
        if (feedAdapter.items.length() == 0) {
            if (headerView != null) {
                headerView.setVisibility(View.VISIBLE);
            }
            feedAdapter.items = cachedData;
            feedAdapter.notifyDataSetChanged();
        }

        Log.v("feedapp", "sync");

    }

    /**
     * Gives the new post a temporary id, attaches the channel or group id, zeroes its counts and
     * shows it in the list right away. The post is recorded in pendingPosts under the temporary
     * id, and the upload thread is recorded in postThreads under the same id. The server reply
     * goes to DialogUtils.handlePostResponse. If the "data" extra cannot be parsed, nothing is
     * added and null is returned.
     */
    public JSONObject createPostFromIntent(Intent data) {
        JSONObject parentJ = null;
        try {
            final String tempId = accountStore.generateTempId();
            parentJ = new JSONObject(data.getStringExtra("data"));
            JsonUtils.putValue(parentJ.optJSONObject("data"), "temp_id", tempId);
            if (feedType2.equalsIgnoreCase("channel")) {
                JsonUtils.putValue(parentJ.optJSONObject("data"), "channel_id", searchQuery);
            } else if (feedType2.equalsIgnoreCase("group")) {
                JsonUtils.putValue(parentJ.optJSONObject("data"), "group_id", searchQuery);
                groupChanged = true;
            }
            JsonUtils.putValue(parentJ.optJSONObject("data"), "liked_count", 0);
            JsonUtils.putValue(parentJ.optJSONObject("data"), "comment_count", 0);
            pendingPosts.put(tempId, parentJ.optJSONObject("data"));
            if (feedAdapter == null) {
                feedAdapter = new FeedListAdapter(this, new JSONArray()
                        .put(parentJ.optJSONObject("data")), feedType2, false);
            } else {
                feedAdapter.items = JsonUtils.mergeArray(feedAdapter.items, parentJ.optJSONObject("data"));
            }
            feedAdapter.notifyDataSetChanged();
            NewPostTask urt = new NewPostTask(this, new ResponseCallback() {
                @Override
                public void onResponse(String response, int statusCode) {
                    DialogUtils.handlePostResponse(FeedHomeActivity.this, response, statusCode);
                }
            }, 2, accountDetails.optString("accountId"), parentJ, "newPost");
            Thread t = new Thread(urt);
            t.start();
            postThreads.put(tempId, t);


        } catch (JSONException e) {
            e.printStackTrace();
        }
        return parentJ;
    }

    /**
     * The removed and disabled id lists are included only when non-empty. The caller also gets the
     * row position it opened and the group id.
     */
    public void putGroupResult(Intent i) {
        JSONObject dataJ = new JSONObject();
        if (feedAdapter.removedIds.length() > 0) {
            JsonUtils.putValue(dataJ, "removed", feedAdapter.removedIds);
        }
        if (feedAdapter.disabledIds.length() > 0) {
            JsonUtils.putValue(dataJ, "disabled", feedAdapter.disabledIds);
        }
        i.putExtra("position", position);
        i.putExtra("data", dataJ.toString());
        i.putExtra("group_id", searchQuery);

    }

    /**
     * Collapses the cover image and shortens the title as the feed list scrolls.
     */
    public class FeedScrollListener extends PagingScrollListener {
        public FeedScrollListener(Context context, ScrollLoadState loadState, View loader) {
            super(context, loadState, loader);
        }

        @Override
        public void onScroll(AbsListView abslistview, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Work happens only when the inherited loadState is non-zero. The paging logic of the
            // superclass runs first, then the header adjustments.
            if (loadState != 0) {
                super.onScroll(abslistview, firstVisibleItem, visibleItemCount, totalItemCount);
                swipeRefresh.setEnabled(true);
                if (feedList.getChildCount() > 0) {
                    View firstChild = feedList.getChildAt(0);

                    // Once the first header row has scrolled off, scrollY adds dpToPx(200) to stand
                    // in for it. For example, a top of -30 at position 2 with 400-pixel rows gives
                    // 30 + 800 + dpToPx(200).
                    if (firstVisibleItem >= 1) {
                        scrollY = -firstChild.getTop() + (feedList
                                .getFirstVisiblePosition() * firstChild.getHeight()) + (JsonUtils.dpToPx(200, FeedHomeActivity.this));
                        // pageOffset records the crossing point once per direction: scrollY - 1
                        // when the first row scrolls away, and scrollY + 1 when it comes back.
                        if (!scrollTopDone) {
                            pageOffset = scrollY - 1;
                            scrollTopDone = true;
                        }

                    } else {
                        scrollY = -firstChild.getTop() + (feedList
                                .getFirstVisiblePosition() * firstChild.getHeight());
                        if (scrollTopDone) {
                            pageOffset = scrollY + 1;
                            scrollTopDone = false;
                        }
                    }
                    // This threshold compares raw pixels, unlike the dpToPx-based thresholds below.
                    if (scrollY > 200) {
                        titleView2.setMaxEms(15);
                        titleView2.setMaxLines(1);
                        titleView2.setEllipsize(TextUtils.TruncateAt.END);
                    } else {
                        titleView2.setMaxEms(30);
                        titleView2.setMaxLines(2);

                    }
                    // The cover slides up with the list until dpToPx(115) and then stays pinned.
                    // headerAlpha keeps growing past 1 beyond dpToPx(125). For example, if dpToPx(125)
                    // is 250, a scrollY of 125 gives 0.5.
                    if (scrollY < JsonUtils.dpToPx(115, FeedHomeActivity.this)) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageContainer
                                .getLayoutParams();
                        layoutParams.topMargin = scrollY * -1;
                        imageContainer.setLayoutParams(layoutParams);
                        headerAlpha = scrollY / (float) JsonUtils.dpToPx(125, FeedHomeActivity.this);
                        sortIcon.setAlpha(headerAlpha);
                        headerVisible = false;
                        if (!headerLoading) {
                            swipeRefresh.setEnabled(false);
                        }
                    } else {

                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageContainer
                                .getLayoutParams();
                        layoutParams.topMargin = (-JsonUtils.dpToPx(115, FeedHomeActivity.this));
                        imageContainer.setLayoutParams(layoutParams);
                        headerAlpha = scrollY / (float) JsonUtils.dpToPx(125, FeedHomeActivity.this);
                        sortIcon.setAlpha(headerAlpha);
                        if (!headerLoading) {
                            swipeRefresh.setEnabled(false);
                        }
                    }

                    // Pull-to-refresh is turned back on only when the list is exactly at the top,
                    // where the cover is fully restored and its overlay is transparent.
                    if (scrollY == 0) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageContainer
                                .getLayoutParams();
                        layoutParams.topMargin = 0;
                        imageContainer.setLayoutParams(layoutParams);
                        headerAlpha = scrollY / 250.f;
                        sortIcon.setAlpha(headerAlpha);
                        swipeRefresh.setEnabled(true);
                    }

                    // Passes 1 - headerAlpha, so the back arrow slides in as the cover fades. With
                    // headerAlpha 0.4 the argument is 0.6.
                    applyScrollOffset(1 - headerAlpha);

                }
            }
        }
    }

    /**
     * Deletion runs only after the user confirms, and the dialog is hidden after the request has
     * been started.
     */
    public void confirmDeletePicture(final boolean isFilterPic) {
        DialogUtils.showConfirmDialog(FeedHomeActivity.this, getString(R.string.delete_assurance_prompt),
                R.drawable.icon_delete_header,
                getResources().getColor(R.color.logout_header),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View p1) {
                        deletePicture(isFilterPic);
                        DialogUtils.dialog.hide();
                    }
                }, null, getString(R.string.delete));
    }

    /**
     * The endpoint depends on which picture is chosen, and the URL is built only when that image
     * has a tag. On success, the stored profile is removed so the next open fetches it again. The
     * reply's "pic" field, "cover" or "profile", says which image view, userData keys and cache to
     * clear.
     */
    public void deletePicture(boolean isFilterPic) {
        String url = "";
        if (isFilterPic) {
            if (filterIcon.getTag() != null) {
                url = ApiConfig.BASE_URL + "delete-profile-picture/" + accountDetails.optString("accountId") + "/" + accountDetails.optString("userId") + "/";
            }

        } else {
            if (headerImage.getTag() != null) {
                url = ApiConfig.BASE_URL + "feeds/" + accountDetails.optString("accountId") + "/" + accountDetails.optString("userId") + "/delete-cover-picture/";
            }

        }
        JSONObject jo = new JSONObject();
        JsonUtils.putValue(jo, "url", url);
        ApiRequestTask requestTask = new ApiRequestTask(getApplicationContext(),
                new ResponseCallback() {
                    @Override
                    public void onResponse(String response, int statusCode) {
                        if (statusCode == 200) {
                            JSONObject res = JsonUtils.parseObject(response);
                            if (res.optBoolean("success")) {
                                accountStore.removeProfile(accountDetails.optString("userId"));
                                if (res.optString("pic").equals("cover")) {
                                    headerImage.setImageResource(R.drawable.default_channel);
                                    headerImage.setTag(null);
                                    userData.remove("cover_pic");
                                    DialogUtils.clearCoverCache(getApplicationContext());
                                } else if (res.optString("pic")
                                        .equals("profile")) {
                                    filterIcon.setTag(null);
                                    userData.remove("profile_pic_thumbnail");
                                    userData.remove("profile_pic_original");
                                    DialogUtils.clearProfileCache(getApplicationContext());
                                    if (DialogUtils.getGender(getApplicationContext()).equals("male")) {
                                        filterIcon.setImageResource(R.drawable.ic_male);
                                    } else if (DialogUtils.getGender(getApplicationContext()).equals("female")) {
                                        filterIcon.setImageResource(R.drawable.ic_male);
                                    } else {
                                        filterIcon.setImageResource(R.drawable.icon_user);
                                    }
                                }
                            }

                        }
                    }
                }, 1, accountDetails
                .optString("accountId"));
        requestTask.execute(jo);
    }

}
