/*
 * Binds one row of a feed list to a feed item held as JSON. bindViews looks up and themes the
 * row's child views and caches them in fields, so it must run before bind or bindClickListeners,
 * which use those fields. bind fills the row from one element of adapter.items, sets its header by
 * where it was posted, and stores position tags that the click listeners read back when clicked.
 * The like toggle changes that same JSON object in place and sends a like or unlike request.
 * Channel and Group objects are cached in the adapter's maps, keyed by _id.
 */
package mobi.calrono.app.feeds.item;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.util.DateFormatter;
import mobi.calrono.app.feeds.Channel;
import mobi.calrono.app.feeds.ChannelStore;
import mobi.calrono.app.feeds.DateUtils;
import mobi.calrono.app.feeds.DialogUtils;
import mobi.calrono.app.feeds.FeedBaseActivity;
import mobi.calrono.app.feeds.FeedHomeActivity;
import mobi.calrono.app.feeds.FeedLikesActivity;
import mobi.calrono.app.feeds.FeedListAdapter;
import mobi.calrono.app.feeds.Group;
import mobi.calrono.app.feeds.GroupStore;
import mobi.calrono.app.feeds.ApiRequestTask;
import mobi.calrono.app.feeds.ResponseCallback;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.ComposerController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance keeps the views from its latest bindViews call, and its listeners read those
 * fields (for example likeCount), so one instance serves a single row view.
 */
public class FeedItemHolder {

    protected FeedBaseActivity activity;
    /**
     * adapter.items is the JSONArray of feed objects that every position in this class indexes.
     */
    protected FeedListAdapter adapter;
    /**
     * Parses createdAt after DateUtils.normalizeDate, using day-month-year and a 24-hour clock,
     * for example "05-03-2024 14:30:00".
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
    String postType = null;
    private LinearLayout postContainer;
    private RelativeLayout footer;
    private LinearLayout contentSection;
    private LinearLayout feedItem;
    private LinearLayout audioContainer;
    private RelativeLayout headSection;
    private ImageView profilePic;
    public ImageView overflowMenu;
    private TextView nameText;
    private TextView secondNameText;
    private TextView timeText;
    private TextView postText;
    /**
     * Captured from the layout in bindViews so that bind can restore the font and size after a
     * "bdc" item switched this view to a script font at 18sp.
     */
    private Typeface postTypeface;
    private float postTextSize;
    SpannableString spannedText = null;
    private ImageView likeIcon;
    private TextView likeCount;
    private TextView commentCount;
    private Handler handler;
    private JSONObject metadata;
    private View profileSection;
    private FrameLayout headerImageSection;
    ComposerController linkPreview;
    View linkSection;
    private View header;
    private TextView titleText;
    public ImageView defaultIcon;
    /**
     * Used only by the header click handlers, which save the tapped channel or group before
     * opening its feed.
     */
    ChannelStore channelStore;
    GroupStore groupStore;
    /**
     * Parses createdAt for the showTimestamp subtitle in bind, with the same pattern as
     * DATE_FORMAT.
     */
    SimpleDateFormat timestampFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
    SimpleDateFormat shortTimeFormat = new SimpleDateFormat("dd MMM hh:mm a", Locale.US);

    /**
     * new Handler() binds to the calling thread's Looper and throws if that thread has none, so
     * the holder must be built on a thread with a Looper, such as the main thread.
     */
    public FeedItemHolder(FeedBaseActivity activity, FeedListAdapter adapter) {
        this.activity = activity;
        this.adapter = adapter;
        channelStore = new ChannelStore(activity.getApplicationContext());
        groupStore = new GroupStore(activity.getApplicationContext());
        this.handler = new Handler();
    }

    /**
     * The head section's click listener reads this tag shape: _id, name, and the full owner
     * object.
     */
    private JSONObject buildUserInfo(JSONObject profile) {
        JSONObject userInfo = new JSONObject();
        JsonUtils.put(userInfo, "_id", profile.optString("_id"));
        JsonUtils.put(userInfo, "name", profile.optString("name"));
        JsonUtils.put(userInfo, "owner", profile);
        return userInfo;
    }

    /**
     * Opens FeedLikesActivity for the post id like. It reads likeCount when clicked, so a toggle
     * made in this row is already reflected.
     */
    private View.OnClickListener createLikesClickListener(final String like) {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a counter that reads exactly "0" after trimming blocks the screen; empty or
                // any other text opens it.
                if (!likeCount.getText().toString().trim().equals("0")) {
                    Intent intent = new Intent(activity, FeedLikesActivity.class);
                    intent.putExtra("accountDetailsDto", adapter.activity.accountDetails.toString());
                    intent.putExtra("action", "like");
                    intent.putExtra("_id", like);
                    activity.startActivityForResult(intent, 16);
                }

            }
        };
        return onClickListener;
    }

    /**
     * Toggles like on the tapped post. It animates first, then flips liked and liked_count in the
     * shared feed JSON, and then fires the matching request.
     */
    private View.OnClickListener createLikeClickListener() {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Offline taps return before any animation or state change, so the icon and count
                // stay as they were.
                if (!NetworkUtils.isConnected(activity)) {
                    Toast.makeText(activity.getApplicationContext(), "Sorry ! No Network Connectivity currently", Toast.LENGTH_LONG).show();
                    return;
                }
                // The listener sits on likeIcon, and View.findViewById returns the view itself
                // when its id matches, so this is the tapped icon.
                ImageView likeIconAnim = (ImageView) view.findViewById(R.id.ivLike);
                final Animation likeAnim = AnimationUtils.loadAnimation(activity, R.anim.apply_leave_zoom_in);


                // FeedBaseActivity is passed as the Animation.AnimationListener, so the activity
                // gets the zoom animation's callbacks.
                likeAnim.setAnimationListener(activity);
                likeIconAnim.startAnimation(likeAnim);

                // Posting the toggle defers it to a later pass of the UI thread, after the
                // animation has started.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject jobj = null;
                        try {
                            // The tag is the {_id, position} object set by bind; it is read
                            // through its string form and parsed again.
                            jobj = new JSONObject(view.getTag().toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // position was stored as an int and is read back as a string, so 3 becomes
                        // "3" and then 3.
                        int position = Integer.parseInt(jobj.optString("position"));
                        JSONObject feed = adapter.items.optJSONObject(position);
                        // Disabled items stop here, after the zoom animation has already played.
                        if (feed.optBoolean("disabled")) {
                            return;
                        }

                        JSONObject obj = activity.feedAdapter.items.optJSONObject(position);
                        // Without an _id there is no post id to put into the request URL.
                        if (!obj.has("_id")) {
                            return;
                        }
                        ImageView likeIcon = (ImageView) view.findViewById(R.id.ivLike);
                        String url;
                        // Liked items become unliked: liked_count 5 drops to 4, the counter shows
                        // "4", the reverse drawable animates, and the URL ends in /unlike/. Since
                        // feed is the adapter's own object, a later rebind shows the new state.
                        if (feed.optBoolean("liked")) {
                            JsonUtils.put(feed, "liked", Boolean.FALSE);
                            JsonUtils.put(feed, "liked_count", feed.optInt("liked_count") - 1);
                            likeCount.setText("" + feed.optInt("liked_count"));
                            likeIcon.setBackgroundResource(R.drawable.feed_like_animator_back);
                            ((AnimationDrawable) likeIcon.getBackground()).start();

                            // URL layout: BASE_URL + feeds/{accountId}/{userId}/{post
                            // _id}/unlike/.
                            url = ApiConfig.BASE_URL + "feeds/" + adapter.activity.accountDetails.optString("accountId") + "/" + adapter.activity.accountDetails.optString("userId") + "/" + jobj.optString("_id") + "/unlike/";

                        } else {
                            JsonUtils.put(feed, "liked", Boolean.TRUE);
                            JsonUtils.put(feed, "liked_count", feed.optInt("liked_count") + 1);
                            likeCount.setText("" + feed.optInt("liked_count"));
                            likeIcon.setBackgroundResource(R.drawable.feed_like_animator);
                            ((AnimationDrawable) likeIcon.getBackground()).start();

                            url = ApiConfig.BASE_URL + "feeds/" + adapter.activity.accountDetails.optString("accountId") + "/" + adapter.activity.accountDetails.optString("userId") + "/" + jobj.optString("_id") + "/like/";

                        }
                        try {
                            JSONObject post = new JSONObject();
                            post.put("url", url);
                            // The response body and status are ignored, so the local toggle stays
                            // as set whatever the server answers.
                            new ApiRequestTask(activity.getApplicationContext(), new ResponseCallback() {
                                @Override
                                public void onResponse(String json, int statusCode) {

                                }
                            }, 1, activity.accountDetails.optString("accountId")).execute(post);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };
        return onClickListener;
    }

    /**
     * Any exception inside the try block is logged and skips the lookups after it, while the link,
     * header and text styling below still run.
     */
    public void bindViews(View view) {
        try {
            headSection = (RelativeLayout) view.findViewById(R.id.head_section);
            overflowMenu = (ImageView) view.findViewById(R.id.overflow_menu);
            postContainer = (LinearLayout) view.findViewById(R.id.feedPostContainer);
            footer = (RelativeLayout) view.findViewById(R.id.footer);
            contentSection = (LinearLayout) view.findViewById(R.id.content_section);
            feedItem = (LinearLayout) view.findViewById(R.id.feedItem);
            audioContainer = (LinearLayout) view.findViewById(R.id.feedAudioContainer);
            profilePic = (ImageView) view.findViewById(R.id.profilePic);
            nameText = (TextView) view.findViewById(R.id.tvName);
            nameText.setTextColor(activity.themeConfig.primaryTextColor);
            secondNameText = (TextView) view.findViewById(R.id.tvSecondName);
            secondNameText.setTextColor(activity.themeConfig.secondaryTextColor);
            timeText = (TextView) view.findViewById(R.id.tvTime);
            postText = (TextView) view.findViewById(R.id.text);
            // Layouts without the text view also get no link section lookup, so linkPreview stays
            // unset for them.
            if (postText != null) {
                postTypeface = postText.getTypeface();
                postTextSize = postText.getTextSize();

                linkSection = view.findViewById(R.id.linkDisplySection);
            }
            likeIcon = (ImageView) view.findViewById(R.id.ivLike);
            likeCount = (TextView) view.findViewById(R.id.tvLike);
            // The counter colors set here are replaced by counterTextColor a few steps later; the
            // later call wins.
            likeCount.setTextColor(activity.themeConfig.primaryTextColor);
            commentCount = (TextView) view.findViewById(R.id.tvComment);
            commentCount.setTextColor(activity.themeConfig.primaryTextColor);
            profileSection = view.findViewById(R.id.profileSection);
            headerImageSection = (FrameLayout) view.findViewById(R.id.headerImageSection);
            if (postText != null) {
                // This theme color is replaced by the fixed color set at the end of this method.
                postText.setTextColor(activity.themeConfig.primaryTextColor);
            }
            likeCount.setTextColor(activity.themeConfig.counterTextColor);
            commentCount.setTextColor(activity.themeConfig.counterTextColor);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The link preview controller exists only when the layout has a link section.
        if (linkSection != null) {
            linkPreview = new ComposerController(linkSection);
        }
        header = view.findViewById(R.id.header);
        // Layouts without a header leave titleText and defaultIcon as they were, which bindChannel
        // and bindGroup still use.
        if (header != null) {
            titleText = (TextView) header.findViewById(R.id.titleName);
            defaultIcon = (ImageView) header.findViewById(R.id.ivdefault);
        }

        if (postText != null) {
            postText.setTextColor(Color.parseColor("#323232"));
            postText.setLineSpacing(1.0f, 1.1f);
        }

    }

    /**
     * Disabled items get no like handler. The likes list, footer, content, overflow and text
     * handlers are attached in both cases and read their position from tags that bind sets.
     */
    public void bindClickListeners(int position) {
        if (adapter.items.optJSONObject(position).optBoolean("disabled")) {
            likeIcon.setOnClickListener(null);
            likeCount.setOnClickListener(createLikesClickListener(adapter.items.optJSONObject(position).optString("_id")));
            footer.setOnClickListener(adapter.createFooterClickListener());
            contentSection.setOnClickListener(adapter.createContentClickListener());
            overflowMenu.setOnClickListener(adapter.createOverflowClickListener(position));
            overflowMenu.setOnClickListener(adapter.createOverflowClickListener(position));
            feedItem.setOnClickListener(adapter.createContentClickListener());
            if (postText != null) {
                postText.setOnClickListener(adapter.createContentClickListener());
            }
        } else {
            likeIcon.setOnClickListener(createLikeClickListener());
            likeCount.setOnClickListener(createLikesClickListener(adapter.items.optJSONObject(position).optString("_id")));
            footer.setOnClickListener(adapter.createFooterClickListener());
            contentSection.setOnClickListener(adapter.createContentClickListener());
            overflowMenu.setOnClickListener(adapter.createOverflowClickListener(position));
            feedItem.setOnClickListener(adapter.createContentClickListener());
            if (postText != null) {
                postText.setOnClickListener(adapter.createContentClickListener());
            }
        }
    }

    /**
     * Order: images, overflow visibility, time, header or profile by postedIn, like state and
     * counts, text by type, then the position tags.
     */
    public void bind(final int position, JSONObject feed) {
        JSONArray images = feed.optJSONArray("images");
        bindImages(images, feed.has("isLocal"), position);
        JSONObject profile = feed.optJSONObject("owner");
        metadata = new JSONObject();
        if (overflowMenu != null) {
            if (adapter.canShowOverflow(position)) {
                overflowMenu.setVisibility(View.VISIBLE);
            } else {
                overflowMenu.setVisibility(View.GONE);
            }
        }
        try {
            // A missing createdAt or a parse failure leaves timeText unchanged, so a reused row
            // keeps its previous text.
            if (feed.has("createdAt"))
                timeText.setText(DateFormatter.formatTime(DATE_FORMAT.parse(DateUtils.normalizeDate(feed.optString("createdAt")))));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only "channel" and "group" are handled; any other postedIn value changes neither the
        // header nor the name fields.
        if (feed.has("postedIn")) {
            if (feed.optString("postedIn").equals("channel")) {
                bindChannel(feed, profile);
            } else if (feed.optString("postedIn").equals("group")) {
                header.setVisibility(View.VISIBLE);
                bindGroup(feed, profile);
            }

        } else {
            // Posts without postedIn show the owner's profile, and the head click gets the owner
            // info built by buildUserInfo.
            header.setVisibility(View.GONE);
            DialogUtils.bindProfileSection(profileSection, profile);
            nameText.setText(profile.optString("name"));
            headSection.setTag(buildUserInfo(profile));
            headSection.setOnClickListener(adapter.createHeadClickListener());
            // In timestamp mode the subtitle shows the creation time and timeText is cleared. The
            // year is shown only when it differs from the current calendar year.
            if (adapter.showTimestamp) {
                timeText.setText("");
                try {
                    if (feed.has("createdAt")) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(timestampFormat.parse((DateUtils.normalizeDate(feed.optString("createdAt")))));
                        String text;
                        if (Calendar.getInstance().get(Calendar.YEAR) == calendar.get(Calendar.YEAR)) {

                            text = new SimpleDateFormat("dd MMM hh:mm a", Locale.US).format(timestampFormat.parse((DateUtils.normalizeDate(feed.optString("createdAt"))))).toLowerCase();
                            // The formatted text is lowercased and then its first four characters
                            // are uppercased, so "mar" becomes "Mar" while "pm" stays lowercase.
                            text = text.substring(0, 4).toUpperCase() + text.substring(4);
                            secondNameText.setText(text);
                        } else {
                            text = new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.US).format(timestampFormat.parse((DateUtils.normalizeDate(feed.optString("createdAt"))))).toLowerCase();
                            text = text.substring(0, 4).toUpperCase() + text.substring(4);
                            secondNameText.setText(text);
                        }

                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            } else {
                secondNameText.setText(profile.optString("designations"));
            }
        }

        // Clearing the background first drops the previous item's animation drawable on a reused
        // row before the one matching liked is set.
        likeIcon.setBackgroundResource(0);
        if (feed.optBoolean("liked")) {
            likeIcon.setBackgroundResource(R.drawable.feed_like_animator_back);
        } else {
            likeIcon.setBackgroundResource(R.drawable.feed_like_animator);
        }
        // A missing count shows "0", which also keeps the likes list from opening.
        likeCount.setText(feed.optString("liked_count", "0"));
        commentCount.setText(feed.optString("comment_count", "0"));
        // Restores the layout's font and size in case this row last showed a "bdc" item.
        if (postText != null) {
            postText.setTypeface(postTypeface, Typeface.NORMAL);
            postText.setTextSize(TypedValue.COMPLEX_UNIT_PX, postTextSize);
        }
        // Only "post" and "bdc" items fill the text and image area; a poll shows its question.
        if (feed.optString("type").equals("post") || feed.optString("type").equals("bdc")) {
            // Text that is empty or only whitespace hides both the text view and the link preview.
            if (feed.optString("text").trim().equals("")) {
                postText.setVisibility(View.GONE);
                if (linkSection != null) {
                    linkSection.setVisibility(View.GONE);
                }
            } else {
                // Tagged text is shown in full with LinkMovementMethod so its spans respond to
                // taps. Other text longer than 500 characters keeps 497 of them plus "...", which
                // gives exactly 500.
                if(feed.has("tags")){
                    postText.setText(feed.optString("text"));
                    postText.setMovementMethod(LinkMovementMethod.getInstance());

                }else{
                    StringBuilder text;
                    if (feed.optString("text").length() > 500) {
                        text = new StringBuilder(feed.optString("text").substring(0, 500 - 3));
                        text.append("...");
                    } else {
                        text = new StringBuilder(feed.optString("text"));
                    }
                    postText.setText(text);
                }


                // Both paths then re-span the text as displayed, so truncation happens before the
                // spans are built.
                SpannableString sp = DialogUtils.createSpannableText(adapter.activity, null, postText.getText().toString(), adapter.activity.accountDetails);
                postText.setText(sp);
                postText.setVisibility(View.VISIBLE);
                if (linkSection != null) {
                    if (feed.has(ApiConfig.LINK_PREVIEW_KEY)) {
                        linkSection.setVisibility(View.VISIBLE);
                        // When the preview url equals the trimmed text, the post is only a link,
                        // so only the preview card is shown.
                        if (feed.optJSONObject(ApiConfig.LINK_PREVIEW_KEY).optString("url").trim().equals(feed.optString("text").trim())) {
                            postText.setVisibility(View.GONE);
                        } else {
                            postText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        linkSection.setVisibility(View.GONE);
                    }
                }
            }
            // For other types the image container shows only when images is non-empty. For "bdc"
            // its visibility is left as it was, and the text gets a font from assets, italic, at
            // 18 (scaled sp units).
            if (!feed.optString("type").equals("bdc")) {
                if (images == null || images.length() == 0) {
                    postContainer.setVisibility(View.GONE);
                } else {
                    postContainer.setVisibility(View.VISIBLE);
                }
            } else {
                //bdc font
                Typeface customFont = Typeface.createFromAsset(activity.getAssets(),
                        "Allura-Regular.ttf");
                postText.setTypeface(customFont, Typeface.ITALIC);
                postText.setTextSize(18);

            }
        } else if (feed.optString("type").equals("poll")) {
            postText.setText(feed.optString("question"));
            postText.setVisibility(View.VISIBLE);
        }
        // likeIcon gets {_id, position} for the like toggle. The other views get the bare
        // position, which the adapter's listeners read.
        nameText.setTag(position);
        JSONObject value = new JSONObject();
        JsonUtils.put(value, "_id", feed.optString("_id"));
        JsonUtils.put(value, "position", position);
        likeIcon.setTag(value);


        footer.setTag(position);
        contentSection.setTag(position);
        feedItem.setTag(position);
        if (postText != null) {
            postText.setTag(position);
        }
    }

    /**
     * Hides the header and shows the channel in the head section. The first Channel built for an
     * _id is reused from adapter.channelMap. The head click does nothing unless adapter.clickable;
     * otherwise it saves the channel and opens its feed with request code REQUEST_CHANNEL.
     */
    private void bindChannel(JSONObject feed, JSONObject profile) {
        header.setVisibility(View.GONE);
        JSONObject jsonObject = feed.optJSONObject("channel");
        defaultIcon.setImageResource(R.drawable.icon_channel);
        Channel channel;
        if (adapter.channelMap.containsKey(jsonObject.optString("_id"))) {
            channel = adapter.channelMap.get(jsonObject.optString("_id"));
        } else {
            channel = new Channel(jsonObject);
            adapter.channelMap.put(jsonObject.optString("_id"), channel);
        }
        DialogUtils.bindProfileSection(profileSection, jsonObject);
        nameText.setText(channel.getName());
        secondNameText.setText(channel.getDescription());
        headSection.setTag(channel);
        headSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (adapter.clickable) {
                    Channel channel = (Channel) view.getTag();
                    channelStore.save(channel);
                    Intent feedIntent = new Intent(activity, FeedHomeActivity.class);
                    feedIntent.putExtra("accountDetailsDto", adapter.activity.accountDetails.toString());
                    feedIntent.putExtra("status", activity.feedAdapter.downloadingPaths.toString());
                    feedIntent.putExtra("activity", "channel");
                    feedIntent.putExtra("channel_id", channel.getId());
                    activity.startActivityForResult(feedIntent, FeedListAdapter.REQUEST_CHANNEL);
                }

            }
        });
    }

    /**
     * The group header is hidden when the list is already a group feed. Group objects are cached
     * by _id, as channels are.
     */
    private void bindGroup(JSONObject feed, JSONObject profile) {
        if (adapter.feedType.equals("group")) {
            header.setVisibility(View.GONE);
        } else {
            header.setVisibility(View.VISIBLE);
        }
        // The owner's picture goes to the profile section, and the group's picture goes to
        // headerImageSection further down.
        DialogUtils.bindProfileSection(profileSection, profile);
        defaultIcon.setImageResource(R.drawable.icon_group);
        JSONObject jsonObject = feed.optJSONObject("group");
        Group group;
        if (adapter.groupMap.containsKey(jsonObject.optString("_id"))) {
            group = adapter.groupMap.get(jsonObject.optString("_id"));
        } else {
            group = new Group(jsonObject);
            adapter.groupMap.put(jsonObject.optString("_id"), group);
        }
        titleText.setText(group.getName());
        if (titleText != null) {
            titleText.setTextColor(activity.themeConfig.primaryTextColor);

        }

        nameText.setText(profile.optString("name"));
        secondNameText.setText(profile.optString("designations"));
        DialogUtils.bindProfileSection(headerImageSection, jsonObject);
        header.setTag(group);
        headSection.setTag(buildUserInfo(profile));
        headSection.setOnClickListener(adapter.createHeadClickListener());
        // Unlike the channel head, this header click does not check adapter.clickable. It saves
        // the group and opens the group feed.
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Group group = (Group) view.getTag();
                groupStore.save(group);
                Intent feedIntent = new Intent(activity, FeedHomeActivity.class);
                feedIntent.putExtra("accountDetailsDto", adapter.activity.accountDetails.toString());
                feedIntent.putExtra("status", activity.feedAdapter.downloadingPaths.toString());
                feedIntent.putExtra("activity", "group");
                feedIntent.putExtra("group_id", group.getId());
                activity.startActivityForResult(feedIntent, 9);
            }
        });
    }

    /**
     * bind calls this first, with the images array, whether the feed has an "isLocal" key, and the
     * position. The body is empty here, and being public and non-final, it can be overridden.
     */
    public void bindImages(JSONArray images, boolean isLocal, int position) {

    }

}
