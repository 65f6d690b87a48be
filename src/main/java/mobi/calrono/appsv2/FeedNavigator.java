/*
 * Static helpers with no shared state; each builds an explicit Intent for one screen, adds the
 * extras that screen reads and starts it from the given activity. Post screens share
 * createFeedIntent, which createTagSearchIntent extends with "pins". Reply and forward share
 * composerIntent for the subject, thread and account extras. openUserProfile and openImageViewer
 * only delegate. openSession instead opens a browser and reports a missing one with a toast.
 */
package mobi.calrono.appsv2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.CalronoTagsActivity;
import mobi.calrono.app.MemberDirectory.MemberDirectory;
import mobi.calrono.app.email.NewMailActivity;
import mobi.calrono.app.email.models.EmailModel;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.FeedItemDetail;
import mobi.calrono.app.feeds.FullScreenImageDisply;
import mobi.calrono.app.feeds.PollDetailsActivity;
import mobi.calrono.app.feedsV2.ChannelDetailsActivity;
import mobi.calrono.app.feedsV2.EventDetailsActivity;
import mobi.calrono.app.feedsV2.GroupsDetailActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Opens the feed screens (posts, polls, channels, groups, events, profiles, images, tags) and the
 * mail composer with the extras each of them reads.
 */
public class FeedNavigator {

    /*----------------- Profiles -----------------------*/
    public static void openProfile(Activity activity, String userId, JSONObject accountDetails) {
        Intent intent = new Intent(activity, UserProfileActivity.class);
        intent.putExtra("_id", userId);
        // Account details are added only when given; otherwise the profile screen gets no
        // "accountDetailsDto" extra.
        if (accountDetails != null) {
            intent.putExtra("accountDetailsDto", accountDetails.toString());
        }
        activity.startActivity(intent);
    }

    public static void openUserProfile(Activity activity, String userId, JSONObject accountDetails) {
        openProfile(activity, userId, accountDetails);
    }

    public static void openDirectory(Activity activity) {
        activity.startActivity(new Intent(activity, MemberDirectory.class));
    }

    /*----------------- Channels, groups, events -----------------------*/
    public static void openChannel(Activity activity, String channelId) {
        Intent intent = new Intent(activity, ChannelDetailsActivity.class);
        intent.putExtra("_id", channelId);
        activity.startActivity(intent);
    }

    public static void openGroup(Activity activity, String groupId, String source, String name) {
        Intent intent = new Intent(activity, GroupsDetailActivity.class);
        intent.putExtra("_id", groupId);
        intent.putExtra("source", source);
        intent.putExtra("name", name);
        activity.startActivity(intent);
    }

    public static void openEvent(Activity activity, String eventId, String source) {
        Intent intent = new Intent(activity, EventDetailsActivity.class);
        intent.putExtra("_id", eventId);
        intent.putExtra("source", source);
        activity.startActivity(intent);
    }

    /*----------------- Posts and polls -----------------------*/
    /**
     * The post screen reads the post of the given feed type (its "source"); showProfile turns on
     * the author's profile section.
     */
    public static Intent createFeedIntent(Activity activity, String feedType, String feedId, boolean showProfile) {
        Intent intent = new Intent(activity, FeedItemDetail.class);
        // The id goes under "_id" and the feed type under "source", the same keys the poll, group
        // and event screens receive.
        intent.putExtra("_id", feedId);
        intent.putExtra("source", feedType);
        intent.putExtra("isProfileSectionEnabled", showProfile);
        return intent;
    }

    /**
     * A post opened from a tag search keeps the searched tags as its "pins".
     */
    public static Intent createTagSearchIntent(Activity activity, String feedType, String feedId, String searchParams) {
        // Posts opened from a tag search always have the profile section turned on.
        Intent intent = createFeedIntent(activity, feedType, feedId, true);
        intent.putExtra("pins", searchParams);
        return intent;
    }

    public static void openFeed(Activity activity, String feedId, String feedType, int position) {
        Intent intent = createFeedIntent(activity, feedType, feedId, true);
        intent.putExtra("position", position);
        activity.startActivity(intent);
    }

    public static void openFeedFromTag(Activity activity, String feedId, String feedType, String searchQuery) {
        activity.startActivity(createTagSearchIntent(activity, feedType, feedId, searchQuery));
    }

    public static void openPollDetail(Activity activity, String pollId, String feedType, int position) {
        Intent intent = new Intent(activity, PollDetailsActivity.class);
        intent.putExtra("_id", pollId);
        intent.putExtra("source", feedType);
        intent.putExtra("position", position);
        activity.startActivity(intent);
    }

    /*----------------- Images and tags -----------------------*/
    public static void openImages(Activity activity, JSONArray imageUrls, int position) {
        Intent intent = new Intent(activity, FullScreenImageDisply.class);
        // imageUrls must not be null, because it is serialized with toString().
        intent.putExtra("images", imageUrls.toString());
        intent.putExtra("position", position);
        activity.startActivity(intent);
    }

    public static void openImageViewer(Activity activity, JSONArray imageUrls, int position) {
        openImages(activity, imageUrls, position);
    }

    /**
     * The tag picker of the channel and group screens starts from the current pins; the chosen
     * tag names come back under "tags" for requestCode.
     */
    public static void openTagSelector(Activity activity, String type, JSONArray pins, int requestCode) {
        Intent intent = new Intent(activity, CalronoTagsActivity.class);
        // Without pins no "tags" extra is sent, so the picker starts with none.
        if (pins != null) intent.putExtra("tags", pins.toString());
        intent.putExtra("type", type);
        // The result comes back to activity's onActivityResult under requestCode.
        activity.startActivityForResult(intent, requestCode);
    }

    /*----------------- Mail -----------------------*/
    /**
     * Opens the composer as a reply: the quoted message, its sender and date line, and the
     * recipients to answer, sent from account.
     */
    public static void startReply(Activity activity, String replyMessageId, EmailModel email, String subject,
                                  String previousMeta, String body, String fromMail, JSONArray recipients,
                                  JSONObject account, Object navigationListener) {
        Intent intent = composerIntent(activity, email, subject, account);
        // The quoted message's id, sender, date line and body go under "message-id", "from_mail",
        // "date" and "replay_message".
        intent.putExtra("message-id", replyMessageId);
        intent.putExtra("from_mail", fromMail);
        intent.putExtra("date", previousMeta);
        intent.putExtra("replay_message", body);
        if (recipients != null) {
            // Recipients become one comma-separated string; join decides which entries count.
            intent.putExtra("toEmail", join(recipients));
        }
        activity.startActivity(intent);
    }

    /**
     * Opens the composer as a forward of the message with its attachments.
     */
    public static void startForward(Activity activity, String subject, String body, String previousMeta,
                                    String sender, String recipient, EmailModel email,
                                    List<? extends Parcelable> attachments, JSONObject account,
                                    Object navigationListener) {
        Intent intent = composerIntent(activity, email, subject, account);
        // The "forward" flag, together with "fromAddress" and "toAddress", describes the quoted
        // message, while "message" holds its body.
        intent.putExtra("forward", true);
        intent.putExtra("message", body);
        intent.putExtra("date", previousMeta);
        intent.putExtra("fromAddress", sender);
        intent.putExtra("toAddress", recipient);
        if (attachments != null) {
            // Copied into a new ArrayList because putParcelableArrayListExtra takes an ArrayList,
            // whatever List the caller passed.
            intent.putParcelableArrayListExtra("attachments", new ArrayList<Parcelable>(attachments));
        }
        activity.startActivity(intent);
    }

    /**
     * Thread, record and app ids are added only when email is given, and account goes as its JSON
     * text under "email_provider"; without either, the composer gets only the subject.
     */
    private static Intent composerIntent(Activity activity, EmailModel email, String subject, JSONObject account) {
        Intent intent = new Intent(activity, NewMailActivity.class);
        intent.putExtra("subject", subject);
        if (email != null) {
            intent.putExtra("thread_id", email.getThread_id());
            intent.putExtra("_id", email.getReport_id());
            intent.putExtra("appId", email.getApp_id());
        }
        if (account != null) {
            intent.putExtra("email_provider", account.toString());
        }
        return intent;
    }

    /**
     * Objects give their "email" value and anything else its string form. Empty addresses are
     * skipped, and ", " goes only between the kept ones, e.g. [{"email":"a@x"}, "b@y",
     * {"name":"c"}] gives "a@x, b@y".
     */
    private static String join(JSONArray values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length(); i++) {
            Object value = values.opt(i);
            String address = value instanceof JSONObject ? ((JSONObject) value).optString("email") : String.valueOf(value);
            if (address.equals("")) continue;
            if (sb.length() > 0) sb.append(", ");
            sb.append(address);
        }
        return sb.toString();
    }

    /**
     * Opens the provider's sign-in page in the browser to renew an expired mail session; the
     * user and session ids go along as query parameters.
     */
    public static void openSession(Context context, String userId, String sessionId, String url) {
        // A null or empty url returns without opening anything.
        if (url == null || url.equals("")) return;
        // appendQueryParameter encodes both values and adds them after any query the url already
        // has.
        Uri uri = Uri.parse(url).buildUpon()
                .appendQueryParameter("userId", userId)
                .appendQueryParameter("sessionId", sessionId)
                .build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK is needed because context may not be an Activity, for example an application
        // context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.noCompatibleApp, Toast.LENGTH_LONG).show();
        }
    }
}
