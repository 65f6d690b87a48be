/*
 * Binds one post card in a feed list and turns taps on it into navigation, server actions and
 * local database writes. The constructor finds the optional child views, and subclasses call the
 * bind methods (header, text, likes, comments, pins, link preview, overflow, date) for each post.
 * Click handlers look the post up again through the adapter position at tap time, because the
 * holder is reused for other rows. Like, disable and delete update the Feeds object and the local
 * database at once, without waiting for the server. The static document helpers share one download
 * task per file via AppReportActivity, keyed by the file's base name.
 */
package mobi.calrono.app.newfeeds.holders;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import mobi.calrono.app.ComposerController;
import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.ApiRequestTask;
import mobi.calrono.app.feeds.DateUtils;
import mobi.calrono.app.feeds.DialogUtils;
import mobi.calrono.app.feeds.FeedCommentsActivity;
import mobi.calrono.app.feeds.FeedLikesActivity;
import mobi.calrono.app.feeds.FileUtils;
import mobi.calrono.app.feeds.player.AnalyticsTracker;
import mobi.calrono.app.feedsV2.DocumentBinder;
import mobi.calrono.app.feedsV2.FeedPinsAdapter;
import mobi.calrono.app.feedsV2.models.BaseFeeds;
import mobi.calrono.app.feedsV2.models.ChannelModel;
import mobi.calrono.app.feedsV2.models.DocumentModel;
import mobi.calrono.app.feedsV2.models.EventModel;
import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.feedsV2.models.FeedsUser;
import mobi.calrono.app.feedsV2.models.GroupModel;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.permissions.PermissionHelper;
import mobi.calrono.app.util.DateFormatter;
import mobi.calrono.app.newfeeds.FeedItemActions;
import mobi.calrono.app.newfeeds.FeedsAdapter;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.app.util.CircularImageView;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.app.network.ApiCallback;
import mobi.calrono.app.network.ApiClient;
import mobi.calrono.app.network.ApiService;
import mobi.calrono.appsv2.AppReportActivity;
import mobi.calrono.appsv2.DocumentDownloadTask;
import mobi.calrono.appsv2.DownloadListener;
import mobi.calrono.appsv2.FeedNavigator;
import mobi.calrono.appsv2.TagSearchActivity;

import org.json.JSONObject;

public abstract class FeedViewHolder extends RecyclerView.ViewHolder implements FeedItemActions {

    public ImageView profileImage, overflowButton, commentIcon, shareIcon, downloadIcon, likeIcon;
    public View linkSection, contentView;
    public TextView nameView, designationView, dateView, textView, likeCountView, commentCountView;
    /**
     * Request code for the comments screen started in openComments.
     */
    static int COMMENT_REQUEST_CODE = 1;
    LinearLayout profileSection;
    ComposerController linkPreview;
    RecyclerView tagsList;
    ProgressBar downloadProgress;

    FeedPinsAdapter pinsAdapter;
    Fragment fragment;
    private LinearLayout commentSection;
    /**
     * Matches the "dd-MM-yyyy HH:mm:ss" text that DateUtils.normalizeDate produces from createdAt.
     * The US locale keeps parsing the same on devices set to other languages.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
    protected FeedsAdapter feedsAdapter;

    /**
     * Counts holder instances across all adapters, for the log line in the constructor only.
     */
    static int instanceCount = 0;
    View tagSection;
    /**
     * Database row currently watched for this holder's comment count, kept so that
     * refreshCommentCount can detach the old observer before attaching a new one.
     */
    private LiveData<? extends Feeds> commentCountSource;
    private Observer<Feeds> commentCountObserver;

    public FeedViewHolder(View itemView, Fragment fragment, FeedsAdapter feedsAdapter) {
        super(itemView);
        this.fragment = fragment;
        this.feedsAdapter = feedsAdapter;
        // The views are looked up before pinsAdapter is created, so the adapter that bindPins
        // attaches later is the one in use.
        this.bindViews(itemView);

        pinsAdapter = new FeedPinsAdapter(feedsAdapter.feedType);
        Log.v("adapter_oncreate", "" + (instanceCount++));
    }

    /**
     * Each layout variant has only some of these views, so a missing id leaves its field null, and
     * later code checks the optional ones before using them. The download icon and progress start
     * hidden. Comment count and icon are hidden for good when the adapter turns comments off.
     */
    public void bindViews(View view) {
        tagSection = view.findViewById(R.id.tagSection);
        nameView = view.findViewById(R.id.name);
        designationView = view.findViewById(R.id.designation);
        dateView = view.findViewById(R.id.date);
        textView = view.findViewById(R.id.text);
        overflowButton = view.findViewById(R.id.overflow);
        linkSection = view.findViewById(R.id.linkDisplySection);
        likeIcon = view.findViewById(R.id.ivLike);
        likeCountView = view.findViewById(R.id.likeCount);
        commentCountView = view.findViewById(R.id.commentCount);
        shareIcon = view.findViewById(R.id.share);
        downloadIcon = view.findViewById(R.id.download);
        if (downloadIcon != null)
            downloadIcon.setVisibility(View.GONE);
        downloadProgress = view.findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
        profileImage = view.findViewById(R.id.profilePic);
        commentSection = view.findViewById(R.id.ll_comment);
        commentIcon = view.findViewById(R.id.ivFeedComment);
        tagsList = view.findViewById(R.id.tagsList);
        if (tagsList != null) {
            // Pins scroll horizontally in one row.
            tagsList.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));
            tagsList.setHasFixedSize(true);
            tagsList.setAdapter(pinsAdapter);
        }
        if (linkSection != null) {
            linkPreview = new ComposerController(linkSection);
        }
        profileSection = view.findViewById(R.id.profileSection);
        contentView = view.findViewById(R.id.content);
        if (feedsAdapter.isCommentsDisabled()) {
            if (commentCountView != null)
                commentCountView.setVisibility(View.GONE);
            if (commentIcon != null)
                commentIcon.setVisibility(View.GONE);

        }
    }

    /**
     * only the request object is sent; its "url" holds the delete path, e.g. BASE_URL +
     * "feeds/a1/u1/f9/delete/" for account a1, user u1, post f9. The fragment's activity must be a
     * BaseActivity.
     */
    public void deleteFeedRequest(final String deleteId) {
        // Only the url stored inside the request object reaches ApiRequestTask.
        String url = ApiConfig.BASE_URL + "feeds//delete/";
        BaseActivity activity = (BaseActivity) fragment.getActivity();

        JSONObject request = new JSONObject();
        JSONObject postData = new JSONObject();
        JsonUtils.putValue(request, "_id", deleteId);
        JsonUtils.putValue(postData, "data", request);
        JsonUtils.putValue(postData, "url", request);
        JsonUtils.putValue(request, "url", ApiConfig.BASE_URL + "feeds/" + activity.accountDetails.optString("accountId") + "/" + activity.accountDetails.optString("userId") + "/" + deleteId + "/delete/");

        ApiRequestTask task = new ApiRequestTask(fragment.getContext(), 1, activity.accountDetails.optString("accountId"));
        task.execute(request);
    }

    public void onBindEmpty(final Feeds feed){}


    /**
     * Returns "posted by " followed by the poster's name, for example "posted by You" when the
     * poster is the signed-in user. Only the name part is clickable: it opens that user's profile
     * and is drawn bold and grey with no underline.
     */
    public SpannableStringBuilder buildPostedBy(final FeedsUser user) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append("posted by ");
        SpannableString boldContent = new SpannableString(displayName(user));
        ClickableSpan span = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                FeedNavigator.openProfile(fragment.getActivity(), user.get_id(), ((BaseActivity) fragment.getActivity()).accountDetails);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.setColor(ContextCompat.getColor(fragment.getContext(), R.color.grey_text_clr));
                ds.setTypeface(Typeface.DEFAULT_BOLD);
            }
        };
        // The span covers exactly the name, from 0 to its length, so the "posted by " prefix stays
        // plain text.
        boldContent.setSpan(span, 0, boldContent.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.append(boldContent);
        return spannableStringBuilder;
    }

    /**
     * Needs shareIcon, likeIcon, likeCountView and commentSection in the layout. The text and the
     * three profile views are optional, and one shared listener serves all of the profile views.
     */
    public void bindClicks() {
        shareIcon.setOnClickListener(shareClickListener());
        likeIcon.setOnClickListener(likeClickListener());
        likeCountView.setOnClickListener(likesClickListener());
        commentSection.setOnClickListener(commentClickListener());
        if (textView != null)
            textView.setOnClickListener(tagsClickListener());

        View.OnClickListener profileClick = profileClickListener();
        if (profileImage != null)
            profileImage.setOnClickListener(profileClick);
        if (nameView != null)
            nameView.setOnClickListener(profileClick);
        if (designationView != null)
            designationView.setOnClickListener(profileClick);
    }

    public View.OnClickListener commentClickListener() {
        return (v) -> {
            openComments(v);
        };
    }

    public View.OnClickListener tagsClickListener() {
        return (v) -> {
            openTags(v);
        };
    }

    /**
     * Called from DeleteConfirmListener. It closes the shared dialog that
     * DialogUtils.showConfirmDialog opened after queuing the request.
     */
    final void onDeleteConfirmed(final Feeds feed) {
        this.deleteFeedRequest(feed.getId());
        DialogUtils.dialog.dismiss();
    }

    /**
     * Picks the action from the current state, sends it, then flips the flag locally without
     * waiting for the reply. Example: post f9 not disabled gives ".../f9/disable/", after which
     * disabled becomes true, the post row is saved and the other-posts row gets 1.
     */
    final void toggleDisabled(final Feeds feed) {
        BaseActivity activity = (BaseActivity) fragment.getActivity();
        JSONObject request = new JSONObject();
        String action = (feed.getDisabled() == false) ? "disable" : "enable";
        JsonUtils.putValue(request, "url", ApiConfig.BASE_URL + "feeds/" + activity.accountDetails.optString("accountId") + "/" + activity.accountDetails.optString("userId") + "/" + feed.getId() + "/" + action + "/");
        ApiRequestTask task = new ApiRequestTask(activity.getApplicationContext(), 1, activity.accountDetails.optString("accountId"));
        task.execute(request);
        feed.setDisabled(!feed.getDisabled());
        CalronoDBTools.getInstance(fragment.getContext()).feedsDao().savePost(feed);
        CalronoDBTools.getInstance(fragment.getContext()).otherPostsDao().setDisabled(feed.getId(), feed.getDisabled() ? 1 : 0);
    }

    /**
     * Shows the localized "you" label when the user id equals the signed-in user's id. Without an
     * attached activity it falls back to the plain name.
     */
    private String displayName(FeedsUser user) {
        BaseActivity activity = (BaseActivity) fragment.getActivity();
        if (activity != null) {
            return user.get_id().equals(activity.getUserId()) ? activity.getResources().getString(R.string.you_feeds) : user.getName();
        } else
            return user.getName();
    }

    /**
     * Sends like or unlike through ApiService. Every callback is empty, so success and failure
     * have no effect here. Callers must update the UI and database themselves.
     */
    public static void postFeedAction(final Context context, final String accountId, final String userId, final String feedId, final String type) {
        String url = ApiConfig.BASE_URL + "feeds/" + accountId + "/" + userId + "/" + feedId + "/" + type + "/";
        ApiService service = ApiClient.getInstance(context).create(ApiService.class);
        service.sendFeedAction(accountId, userId, feedId, type).enqueue(new ApiCallback<okhttp3.ResponseBody>() {
            @Override
            public void onSuccess(String response) {
            }

            @Override
            public void onError(Throwable throwable) {

            }

            @Override
            public void onFailure(IOException e) {

            }

            @Override
            public void onResponse(final okhttp3.ResponseBody response) {

            }
        });
    }

    private View.OnClickListener likeClickListener() {
        return (v) -> {
            toggleLike(v);
        };
    }

    private View.OnClickListener likesClickListener() {
        return (v) -> {
            openLikes(v);
        };
    }

    private View.OnClickListener shareClickListener() {
        return (v) -> {
            shareFeed(v);
        };
    }

    /**
     * Checks in order: in group or event feeds it always opens the owner. Otherwise it opens the
     * channel, event or group the post belongs to. If none applies, it opens the owner's profile,
     * unless the adapter already shows that owner's feed (feedId equal to the owner id).
     */
    private View.OnClickListener profileClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A negative position means the row is being removed or rebound, so the tap is
                // dropped.
                if (getAdapterPosition() < 0)
                    return;
                BaseFeeds feed = feedsAdapter.getFeed(getAdapterPosition());
                if (feedsAdapter.feedType.equals("group") || feedsAdapter.feedType.equals("event")) {
                    FeedNavigator.openProfile(fragment.getActivity(), feed.getOwner().get_id(), ((BaseActivity) fragment.getActivity()).accountDetails);
                } else if (feed.getChannel() != null) {
                    FeedNavigator.openChannel(fragment.getActivity(), feed.getChannel().getId());
                } else if (feed.getEvent() != null) {
                    FeedNavigator.openEvent(fragment.getActivity(), feed.getEvent().getId(), "normal_post");
                } else if (feed.getGroup() != null) {
                    FeedNavigator.openGroup(fragment.getActivity(), feed.getGroup().getId(), "group_details", feed.getGroup().getName());
                } else if (feedsAdapter.feedId != null && feedsAdapter.feedId.equals(feed.getOwner().get_id())) {
                    //do nothing
                } else {
                    FeedNavigator.openProfile(fragment.getActivity(), feed.getOwner().get_id(), ((BaseActivity) fragment.getActivity()).accountDetails);
                }
            }
        };
    }

    /**
     * The menu resource is expected to have the enable/disable entry at index 1, and its title is
     * set after show() to match the post's current state. Returning false does not consume the
     * overflow tap.
     */
    private boolean showPopupMenu(final View v, final Feeds feed) {
        PopupMenu popup = new PopupMenu(fragment.getActivity(), v);
        popup.setOnMenuItemClickListener(new FeedMenuItemListener(this, feed));
        popup.inflate(R.menu.feed_popup_delete);

        if (Build.VERSION.SDK_INT >= 23) {
            popup.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        popup.show();
        final Menu menu = popup.getMenu();
        if (feed.getDisabled())
            menu.getItem(1).setTitle(R.string.enable);
        else
            menu.getItem(1).setTitle(R.string.disable);

        return false;
    }

    /**
     * Ignored for posts without a server id and for disabled posts that are still unsynced. The
     * count is captured now, so the comments screen starts from the value shown at tap time.
     */
    private void openComments(final View view) {
        if (getAdapterPosition() < 0)
            return;
        final Feeds feed = feedsAdapter.getFeed(getAdapterPosition());
        if (feed.getId() == null)
            return;
        if (feed.getDisabled() && !DialogUtils.isSynced(feed.getId(), feed.getTemp_id()))
            return;
        final int commentCount = feed.getComment_count();
        Animation animz = AnimationUtils.loadAnimation(fragment.getContext(), R.anim.apply_leave_zoom_in);
        animz.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        commentIcon.startAnimation(animz);
        // Posting lets the zoom animation start before the activity is launched. The sync check is
        // repeated because the post may have changed meanwhile.
        view.post(new Runnable() {
            @Override
            public void run() {
                if (!DialogUtils.isSynced(feed.getId(), feed.getTemp_id()))
                    return;
                AnalyticsTracker.getInstance().track();
                Intent intent = new Intent(fragment.getContext(), FeedCommentsActivity.class);
                intent.putExtra("comment_count", commentCount);
                intent.putExtra("type", feed.getType());
                intent.putExtra("_id", feed.getId());
                if (feed.getDisabled()) {
                    intent.putExtra("disabled", true);
                }

                // Group and channel set both source and id. Event keeps the default "event" source
                // with the event id. Any other or missing postedIn sends null for both.
                String postedIn = feed.getPostedIn();
                String sourceId = null, source = "event";
                if (postedIn != null) {
                    if (feed.getPostedIn().equals("group")) {
                        sourceId = feed.getGroup().getId();
                        source = "group";
                    } else if (feed.getPostedIn().equals("channel")) {
                        sourceId = feed.getChannel().getId();
                        source = "channel";
                    } else if (feed.getPostedIn().equals("event"))
                        sourceId = feed.getEvent().getId();
                    else {
                        source = null;
                    }
                } else {
                    source = null;
                }
                intent.putExtra("source", source);
                intent.putExtra("source_id", sourceId);
                fragment.startActivityForResult(intent, COMMENT_REQUEST_CODE);
                // Starts watching the stored post so that a count changed on the comments screen
                // shows here when it is written to the database.
                refreshCommentCount(feed);
            }
        });


    }

    private void openLikes(final View view) {
        if (getAdapterPosition() < 0)
            return;
        final BaseFeeds feed = feedsAdapter.getFeed(getAdapterPosition());
        if (feed.getId() == null)
            return;
        // The likes list opens only when at least one like exists.
        if ((feed.getDisabled() && !DialogUtils.isSynced(feed.getId(), feed.getTemp_id())) || feed.getLiked_count() <= 0)
            return;

        AnalyticsTracker.getInstance().track();
        Intent intent = new Intent(fragment.getContext(), FeedLikesActivity.class);
        intent.putExtra("accountDetailsDto", ((BaseActivity) fragment.getActivity()).accountDetails.toString());
        intent.putExtra("action", "like");
        intent.putExtra("_id", feed.getId());
        // 16 is the request code the fragment receives back from the likes screen.
        fragment.startActivityForResult(intent, 16);
    }

    /**
     * Updates optimistically: flag, count and icon change first, then the server call and the
     * database write. Example: liked with count 4 becomes unliked with count 3, and "unlike" is
     * sent.
     */
    private void toggleLike(final View view) {
        if (!NetworkUtils.isConnected(fragment.getContext())) {
            Toast.makeText(fragment.getContext(), R.string.network_not_available, Toast.LENGTH_LONG).show();
            return;
        }
        int adapterPosition = this.getAdapterPosition();
        if (adapterPosition < 0)
            return;
        final Feeds feed = feedsAdapter.getFeed(adapterPosition);
        if (feed.getId() == null)
            return;

        if (feed.getDisabled() && !DialogUtils.isSynced(feed.getId(), feed.getTemp_id()))
            return;

        ImageView likeView = view.findViewById(R.id.ivLike);
        view.post(new Runnable() {
            @Override
            public void run() {
                // Inside the posted runnable a disabled post is refused even when it is synced,
                // which is stricter than the check before posting.
                if (feed.getDisabled() || !DialogUtils.isSynced(feed.getId(), feed.getTemp_id()))
                    return;
                BaseActivity activity = (BaseActivity) fragment.getActivity();
                if (feed.getLiked()) {
                    feed.setLiked(false);
                    feed.setLiked_count(feed.getLiked_count() - 1);
                    likeCountView.setText("" + feed.getLiked_count());
                    likeIcon.setImageResource(R.drawable.ic_like_icon);
                    postFeedAction(fragment.getContext(), activity.getAccountId(), activity.getUserId(), feed.getId(), "unlike");
                } else {
                    feed.setLiked(true);
                    feed.setLiked_count(feed.getLiked_count() + 1);
                    likeCountView.setText("" + feed.getLiked_count());
                    likeIcon.setImageResource(R.drawable.ic_like_fill);
                    postFeedAction(fragment.getContext(), activity.getAccountId(), activity.getUserId(), feed.getId(), "like");
                }
                persistLike(feed);
            }
        });
    }

    /**
     * Tapping the text opens the post's detail. Poll feeds or poll posts open the poll screen.
     * Inside tag search the intent carries the current search params and is started by that
     * activity; elsewhere the fragment starts it. Posts without an id, or unsynced posts, do
     * nothing.
     */
    private void openTags(final View view) {
        if (getAdapterPosition() < 0)
            return;
        final BaseFeeds feed = feedsAdapter.getFeed(getAdapterPosition());

        AnalyticsTracker.getInstance().track();
        if (feed.getId() != null && !feed.getId().equals("") && DialogUtils.isSynced(feed.getId(), feed.getTemp_id())) {
            if (feedsAdapter.feedType.equals("poll") || feed.getType().equals("poll") || feedsAdapter.feedType.equals("global_search_poll")) {
                FeedNavigator.openPollDetail(fragment.getActivity(), feed.getId(), feedsAdapter.feedType, 0);
            } else {
                if (fragment.getActivity() instanceof TagSearchActivity) {
                    Intent intent = FeedNavigator.createTagSearchIntent(fragment.getActivity(), feedsAdapter.feedType, feed.getId(), ((TagSearchActivity) fragment.getActivity()).searchParams.toString());
                    ((TagSearchActivity) fragment.getActivity()).startActivityForResult(intent, 0XA);
                } else {
                    Intent intent = FeedNavigator.createFeedIntent(fragment.getActivity(), feedsAdapter.feedType, feed.getId(), true);
                    fragment.startActivityForResult(intent, 0XA);
                }
            }

        }

    }

    /**
     * A span already cached on the Feeds object is reused as is. Otherwise a span is built from
     * tags, or from plain text that is first set on the view so buildTextSpan can read it back.
     * Then links are detected and drawn without underline.
     */
    public void bindText2(final Feeds feed) {
        SpannableString span = null;
        if (feed.getSpanString() != null)
            span = feed.getSpanString();
        else {
            SpannableString spannable = null;
            boolean isReadMore = false;
            String text = "";
            if (feed.getTags() == null) {
                // long texts are cut and end with a "read more" label
                if (feed.getText() != null && feed.getText().length() > 500) {
                    // Example: a 600-character text keeps its first 497 characters, then "..." and
                    // the read-more label are appended.
                    StringBuilder feedText = new StringBuilder(feed.getText().substring(0, 497));
                    feedText.append("...");
                    feedText.append(fragment.getActivity().getString(R.string.read_more));
                    text = feedText.toString();
                    isReadMore = true;
                } else
                    text = feed.getText() == null ? "" : feed.getText();
                if (textView != null)
                    textView.setText(text);
            } else {

                spannable = DialogUtils.buildTagsSpan(fragment.getActivity(), feed, ((BaseActivity) fragment.getActivity()).accountDetails, true);
                if (textView != null)
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
            }
            span = DialogUtils.buildTextSpan(fragment.getActivity(), spannable, textView != null ? textView.getText().toString() : "", ((BaseActivity) fragment.getActivity()).accountDetails);
            // Colors the last 9 characters of the built span grey.
            if (isReadMore)
                span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(fragment.getActivity().getApplicationContext(), R.color.fab_text_grey)), span.length() - 9, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (textView != null) {
            textView.setFocusableInTouchMode(false);
            textView.setText(span);
            Linkify.addLinks(textView, Linkify.ALL);
            // Must run after Linkify.addLinks, because it replaces the URLSpans that call created.
            replaceUrlSpans(textView);
            textView.setPaintFlags(textView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        }
    }

    /**
     * Copies the view's text, swaps each URLSpan for a NoUnderlineUrlSpan with the same URL and
     * range, and sets the copy back on the view.
     */
    private void replaceUrlSpans(TextView view) {
        final Spannable text = new SpannableString(view.getText());
        final URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);
        for (final URLSpan span : spans) {
            final int end = text.getSpanEnd(span);
            final int start = text.getSpanStart(span);
            text.removeSpan(span);
            text.setSpan(new NoUnderlineUrlSpan(span.getURL()), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        view.setText(text);
    }

    public void bindUser(final FeedsUser user) {
        try {
            nameView.setText(displayName(user));
            designationView.setText(user.getDesignations());
            // The user is turned into JSON with Gson so that DialogUtils can fill the avatar
            // section. Any failure is only printed, which can leave the name set but the avatar
            // stale.
            DialogUtils.bindProfileSection(profileSection, JsonUtils.parseObject(new com.google.gson.Gson().toJson(user).toString()));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Inside a group feed the header shows the poster. Elsewhere it shows the group card and name,
     * with "posted by" and the poster as the second line.
     */
    public void bindGroup(final GroupModel group, final FeedsUser user) {
        if (feedsAdapter.feedType != null && feedsAdapter.feedType.equals("group")) {
            DialogUtils.bindProfileSection(profileSection, JsonUtils.parseObject(new com.google.gson.Gson().toJson(user)));
            designationView.setText(user.getDesignations());
            nameView.setText(displayName(user));
        } else {
            DialogUtils.loadProfileCard(3, profileSection, JsonUtils.parseObject(new com.google.gson.Gson().toJson(group).toString()));
            designationView.setText(buildPostedBy(user));
            nameView.setText(group.getName());
        }
    }

    /**
     * Inside an event feed the header shows the poster. Elsewhere it shows the event's first
     * image, or a default event icon when it has none. The color filter and default-initials text
     * are cleared so that a reused view shows the image.
     */
    public void bindEvent(final EventModel event, final FeedsUser user) {
        if (feedsAdapter.feedType != null && feedsAdapter.feedType.equals("event")) {
            DialogUtils.bindProfileSection(profileSection, JsonUtils.parseObject(new com.google.gson.Gson().toJson(user)));
            designationView.setText(user.getDesignations());
            nameView.setText(displayName(user));
        } else {
            CircularImageView profileImage = profileSection.findViewById(R.id.profilePic);
            profileImage.setColorFilter(Color.TRANSPARENT);

            TextView defText = profileSection.findViewById(R.id.defText);
            defText.setText("");

            if (event.getImages() != null && event.getImages().size() > 0) {
                ImageLoader.loadCropped(event.getImages().get(0), profileImage);
            } else {
                profileImage.setImageDrawable(ContextCompat.getDrawable(profileImage.getContext(), R.drawable.ic_events_medium));
            }
            nameView.setText(event.getName());
            designationView.setText(buildPostedBy(user));
        }
    }

    private void bindChannel(final ChannelModel channel) {
        nameView.setText(channel.getName());
        // A null hashtag is shown as empty text.
        designationView.setText(channel.getHashtag() == null ? "" : channel.getHashtag());
        DialogUtils.loadProfileCard(1, profileSection, JsonUtils.parseObject(new com.google.gson.Gson().toJson(channel).toString()));
    }

    /**
     * Sets the document status before choosing which buttons to show. If a download task is
     * registered under the base name, the status is "downloading" and the new listener is attached
     * to it. A null, empty or "downloading" status with no task is checked against disk and
     * becomes "local" or "server". Any other stored status is kept as it is.
     */
    public static void bindDocument(final Activity activity, final DocumentModel document, final DocumentBinder binder, final DownloadListener listener, final FeedsAdapter adapter) {
        binder.filenameView.setText(document.getFilename());
        binder.filesizeView.setText(document.getFilesize());
        final String baseName = JsonUtils.getBaseName(document.getFilepath());

        DocumentDownloadTask task = (DocumentDownloadTask) AppReportActivity.getObserver(baseName);
        // The extension is used unless it is empty or longer than 4 characters, in which case the
        // path suffix is used. Example: null extension with path "files/report.pdf" gives "pdf".
        final String type = document.getExtension() == null || document.getExtension().equals("") || document.getExtension().length() > 4 ? document.getFilepath().substring(document.getFilepath().lastIndexOf(".") + 1) : document.getExtension();
        if (task != null) {
            task.setListener(listener);
            binder.progressView.setVisibility(View.GONE);
            document.setStatus("downloading");
        } else if (document.getStatus() == null || document.getStatus().equals("") || document.getStatus().equals("downloading")) {
            document.setStatus("server");
            File file = new File(FileUtils.getFilePath(activity, baseName + "." + type));
            if (file.exists()) {
                document.setStatus("local");
            } else {
                document.setStatus("server");
            }
        }
        if (document.getStatus().equals("local")) {
            binder.downloadButton.setVisibility(View.INVISIBLE);
        } else if (document.getStatus().equals("downloading")) {
            binder.progressView.setVisibility(View.INVISIBLE);
        } else {
            binder.downloadButton.setVisibility(View.VISIBLE);
            binder.progressView.setVisibility(View.VISIBLE);
            binder.descriptionView.setText("");
            binder.downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    document.setStatus("downloading");
                    // the resolved type is written back so the download task gets it. Here
                    // a null getExtension() falls back to the path suffix.
                    String type = document.getExtension() == null || document.getExtension().equals("") || document.getExtension().length() > 4 ? document.getFilepath().substring(document.getFilepath().lastIndexOf(".") + 1) : document.getExtension();
                    document.setExtension(type);
                    downloadDocument(activity, document, baseName, listener);
                    binder.progressView.setVisibility(View.GONE);
                }
            });
        }
        binder.openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For a local file the file is checked again, because it may have been deleted. If
                // it is missing, the status is reset to "" so that the next bind checks the disk
                // again, and the adapter is refreshed to redraw.
                if (document.getStatus().equals("local")) {
                    try {
                        String fileName = JsonUtils.getBaseName(document.getFilepath());
                        String type = document.getExtension() == null || document.getExtension().equals("") || document.getExtension().length() > 4 ? document.getFilepath().substring(document.getFilepath().lastIndexOf(".") + 1) : document.getExtension();
                        File file = new File(FileUtils.getFilePath(activity, fileName + "." + type));
                        if (file.exists()) {
                            AppReportActivity.openDownloadedFile(activity, fileName + "." + type);
                        } else {
                            document.setStatus("");
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                            Toast.makeText(activity, activity.getString(R.string.file_not_found), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    binder.progressView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Downloads at once when storage write is granted or the device runs API 33 or later, where
     * that permission is not requested. Otherwise it asks for the permission with request code
     * 1111 and starts nothing. The task is registered under the base name before it runs, so
     * bindDocument can find it and attach listeners.
     */
    public static void downloadDocument(final Activity activity, final DocumentModel document, final String baseName, final DownloadListener listener) {
        PermissionHelper permissionsUtils = new PermissionHelper(activity);
        int writeExternalPermission = ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<String> permissionsList = new ArrayList<>();
        if (writeExternalPermission != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (permissionsList.size() == 0) {
            DocumentDownloadTask task = new DocumentDownloadTask(activity.getApplicationContext(), listener);
            AppReportActivity.addObserver(baseName, task);
            // The path and resolved extension are passed as the task's two parameters.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{document.getFilepath(), document.getExtension()});
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1111);
        }
    }

    /**
     * Only one database observer is kept per holder: the previous one is removed first. The
     * observer is tied to the fragment's lifecycle. Each change copies the stored comment count
     * into the shown post and redraws the whole list. Types other than post, poll and event attach
     * no observer.
     */
    private void refreshCommentCount(final Feeds feed) {
        if (commentCountSource != null)
            commentCountSource.removeObserver(commentCountObserver);
        switch (feed.getType()) {
            case "post":
                (commentCountSource = CalronoDBTools.getInstance(fragment.getContext()).feedsDao().loadPost(feed.getId())).observe(fragment, commentCountObserver = new Observer<Feeds>() {
                    @Override
                    public void onChanged(Feeds feeds) {
                        if (feeds != null) {
                            feed.setComment_count(feeds.getComment_count());
                            feedsAdapter.notifyDataSetChanged();
                        }
                    }
                });
                break;
            case "poll":
                (commentCountSource = CalronoDBTools.getInstance(fragment.getContext()).feedsDao().loadPoll(feed.getId())).observe(fragment, commentCountObserver = new Observer<Feeds>() {
                    @Override
                    public void onChanged(Feeds feeds) {
                        if (feeds != null) {
                            feed.setComment_count(feeds.getComment_count());
                            feedsAdapter.notifyDataSetChanged();
                        }
                    }
                });
                break;
            case "event":
                (commentCountSource = CalronoDBTools.getInstance(fragment.getContext()).feedsDao().loadEvent(feed.getId())).observe(fragment, commentCountObserver = new Observer<Feeds>() {
                    @Override
                    public void onChanged(Feeds feeds) {
                        if (feeds != null) {
                            feed.setComment_count(feeds.getComment_count());
                            feedsAdapter.notifyDataSetChanged();
                        }
                    }
                });
                break;
        }

    }

    /**
     * Sharing needs a synced post with a non-empty share link. The chooser's intent also carries
     * the feed type as "other_post_source".
     */
    private void shareFeed(View view) {
        if (getAdapterPosition() < 0)
            return;
        final BaseFeeds feed = feedsAdapter.getFeed(getAdapterPosition());
        if (!DialogUtils.isSynced(feed.getId(), feed.getTemp_id()))
            return;
        if (feed.getShare_link() == null || feed.getShare_link().length() == 0)
            return;
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, feed.getShare_link());
        shareIntent.putExtra("source", "share");
        shareIntent.putExtra("other_post_source", feedsAdapter.feedType);
        shareIntent.setType("text/plain");
        fragment.startActivity(Intent.createChooser(shareIntent, "Send To"));
    }

    /**
     * Header priority: channel, then group, then event, otherwise the owner's own profile.
     */
    void bindHeader(final Feeds feed) {
        if (feed.getChannel() != null)
            bindChannel(feed.getChannel());
        else if (feed.getGroup() != null) {
            bindGroup(feed.getGroup(), feed.getOwner());
        } else if (feed.getEvent() != null) {
            bindEvent(feed.getEvent(), feed.getOwner());
        } else {
            bindUser(feed.getOwner());
        }
    }

    void bindCommentCount(final Feeds feed) {
        commentCountView.setText(String.valueOf(feed.getComment_count()));
    }

    void bindLikes2(final Feeds feed) {
        likeCountView.setText(String.valueOf(feed.getLiked_count()));
        if (feed.getLiked())
            likeIcon.setImageResource(R.drawable.ic_like_fill);
        else
            likeIcon.setImageResource(R.drawable.ic_like_icon);
    }

    /**
     * The preview appears only when URL metadata exists. For polls the question is compared with
     * the link instead of the text. Layouts without a link section skip this entirely, and any
     * exception is only printed.
     */
    public void bindLinkPreview(final Feeds feed) {
        try {
            if (linkSection != null) {
                if (feed.getUrl_metadata() != null) {
                    String text;
                    if (feed.getType().equals("poll"))
                        text = feed.getQuestion();
                    else
                        text = feed.getText();
                    linkSection.setVisibility(View.VISIBLE);
                    linkPreview.bindMetadata(feed.getUrl_metadata());
                    // the text is hidden when it is only the previewed link
                    if (text == null || feed.getUrl_metadata() == null || feed.getUrl_metadata().getUrl() == null || !feed.getUrl_metadata().getUrl().trim().equals(text.trim())) {
                        textView.setVisibility(View.VISIBLE);
                    } else
                        textView.setVisibility(View.GONE);
                } else {
                    linkSection.setVisibility(View.GONE);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Hidden in global search and myday feeds. Otherwise it is shown to the post owner, to a
     * channel admin for channel posts, or to a group admin for group posts, and hidden for
     * everyone else. Taps on unsynced posts are ignored.
     */
    void bindOverflow(final Feeds feed) {
        if (overflowButton != null) {
            if (feedsAdapter != null && ("global_search_post".equals(feedsAdapter.feedType) || "global_search_poll".equals(feedsAdapter.feedType) || "myday".equals(feedsAdapter.feedType))) {
                overflowButton.setVisibility(View.GONE);
                return;
            }
            if (feed.getPostedIn() != null) {
                if (feed.getOwner().get_id().equals(feedsAdapter.currentUserId) || (feed.getPostedIn().equals("channel") && feed.getChannel() != null && feed.getChannel().getAdmin())) {
                    overflowButton.setVisibility(View.VISIBLE);
                } else if (feed.getOwner().get_id().equals(feedsAdapter.currentUserId) || (feed.getPostedIn().equals("group") && feed.getGroup() != null && feed.getGroup().getAdmin())) {
                    overflowButton.setVisibility(View.VISIBLE);
                } else if (feed.getPostedIn().equals("event") && feed.getOwner().get_id().equals(feedsAdapter.currentUserId)) {
                    overflowButton.setVisibility(View.VISIBLE);
                } else {
                    overflowButton.setVisibility(View.GONE);
                }
            } else {
                if (feed.getOwner().get_id().equals(feedsAdapter.currentUserId)) {
                    overflowButton.setVisibility(View.VISIBLE);
                } else {
                    overflowButton.setVisibility(View.GONE);
                }
            }
            overflowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!DialogUtils.isSynced(feed.getId(), feed.getTemp_id()))
                        return;
                    showPopupMenu(overflowButton, feed);
                }
            });

        }
    }

    void bindDate(final Feeds feed) {
        try {
            // If parsing fails, the exception is printed and the date view keeps whatever it
            // showed before.
            Date date = dateFormat.parse(DateUtils.normalizeDate(feed.getCreatedAt()));
            dateView.setText(DateFormatter.format(date));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void bindShare2(final Feeds feed) {
        shareIcon.setVisibility(View.VISIBLE);
    }

    /**
     * For the listed feed types the pins get an empty source id. Otherwise the event, channel or
     * group id is passed and its name becomes the header title. With no pins the section is hidden
     * and the adapter cleared, so a reused row shows no old pins.
     */
    void bindPins(final Feeds feed) {

        if (feed.getPins() != null && feed.getPins().size() > 0) {
            tagSection.setVisibility(View.VISIBLE);
            if (feedsAdapter.feedType.equals("wall") || feedsAdapter.feedType.equals("user") || feedsAdapter.feedType.equals("poll") || feedsAdapter.feedType.equals("tags") || feedsAdapter.feedType.equals("global_search_post") || feedsAdapter.feedType.equals("myday") || feedsAdapter.feedType.equals("global_search_poll")) {
                pinsAdapter.loadPins(feed.getPins(), feedsAdapter.feedType, fragment.getActivity() instanceof TagSearchActivity, "");
                if (feedsAdapter.feedType.equals("global_search_post"))
                    pinsAdapter.setHeaderTitle("Post");
                tagsList.setAdapter(pinsAdapter);
            } else if (feed.getEvent() != null) {
                pinsAdapter.loadPins(feed.getPins(), feedsAdapter.feedType, fragment.getActivity() instanceof TagSearchActivity, feed.getEvent().getId());
                pinsAdapter.setHeaderTitle(feed.getEvent().getName());
                tagsList.setAdapter(pinsAdapter);
            } else if (feed.getChannel() != null) {
                pinsAdapter.loadPins(feed.getPins(), feedsAdapter.feedType, fragment.getActivity() instanceof TagSearchActivity, feed.getChannel().getId());
                pinsAdapter.setHeaderTitle(feed.getChannel().getName());
                tagsList.setAdapter(pinsAdapter);
            } else if (feed.getGroup() != null) {
                pinsAdapter.loadPins(feed.getPins(), feedsAdapter.feedType, fragment.getActivity() instanceof TagSearchActivity, feed.getGroup().getId());
                pinsAdapter.setHeaderTitle(feed.getGroup().getName());
                tagsList.setAdapter(pinsAdapter);
            }
            if (pinsAdapter != null)
                pinsAdapter.attachActivity(fragment.getActivity());
        } else {
            tagSection.setVisibility(View.GONE);
            pinsAdapter.setItems(null);
        }

    }

    /**
     * Runs on the thread pool so the database writes stay off the UI thread. The like flag is
     * stored as 1 or 0 with the new count. The full post is then saved in the table for its type;
     * other types update only the other-posts row.
     */
    private void persistLike(final Feeds feed) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                CalronoDBTools.getInstance(fragment.getContext()).otherPostsDao().updateLike(feed.getId(), feed.getLiked() ? 1 : 0, feed.getLiked_count());
                if ("poll".equals(feed.getType()))
                {
                    CalronoDBTools.getInstance(fragment.getContext()).feedsDao().savePoll(feed);
                } else if ("event".equals(feed.getType())) {
                    CalronoDBTools.getInstance(fragment.getContext()).feedsDao().saveEvent(feed);
                } else if ("post".equals(feed.getType())) {
                    CalronoDBTools.getInstance(fragment.getContext()).feedsDao().savePost(feed);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Keeps the standard link click and color but draws the link without an underline.
     */
    class NoUnderlineUrlSpan extends URLSpan {

        NoUnderlineUrlSpan(String url) {
            super(url);
        }

        @Override
        public void onClick(View widget) {
            super.onClick(widget);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }


}
