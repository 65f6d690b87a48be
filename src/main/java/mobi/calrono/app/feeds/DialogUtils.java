package mobi.calrono.app.feeds;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.tagview.TagSpan;
import mobi.calrono.app.feedsV2.models.BaseFeeds;
import mobi.calrono.app.feedsV2.models.Feeds;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.PrefsHelper;

/**
 * Shared helpers of the feed screens and many others: the confirm and progress dialogs, the signed-in
 * user's stored details, profile picture sections, tagged post text, image picking and viewing,
 * file names and event dates.
 */
public class DialogUtils {

    /**
     * The dialog last shown here; a positive-button listener closes it through this field.
     */
    public static Dialog dialog;

    public static final String FILE_EXTENSION = ".3gp";
    public static final String recordingExtension = FILE_EXTENSION;
    public static final String recordingDir = "recordings";

    /**
     * The form event dates are shown and parsed in.
     */
    private static final String DATE_TIME_FORMAT = "dd-MM-yyyy HH:mm:ss";

    private static void setCurrentDialog(Dialog d) {
        dialog = d;
    }

    /*----------------- Confirm dialogs -----------------------*/

    /**
     * A dialog with a header in headerColor carrying iconRes (0 for none), the message, and two
     * buttons. The positive listener gets the button; it closes the dialog itself (dialog.dismiss()).
     * A null negative listener just closes the dialog. Null texts fall back to Cancel and OK.
     */
    public static Dialog showConfirmDialog(Activity activity, String message, int iconRes, int headerColor,
                                           final View.OnClickListener positiveListener,
                                           final View.OnClickListener negativeListener,
                                           String negativeText, String positiveText) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);

        ImageView header = new ImageView(activity);
        header.setBackgroundColor(headerColor != 0 ? headerColor : Color.DKGRAY);
        header.setPadding(pad, pad, pad, pad);
        if (iconRes != 0) {
            header.setImageResource(iconRes);
        }
        root.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView messageView = new TextView(activity);
        messageView.setText(message);
        messageView.setPadding(pad, pad, pad, pad);
        root.addView(messageView);

        LinearLayout buttons = new LinearLayout(activity);
        buttons.setGravity(Gravity.END);
        Button negative = new Button(activity);
        negative.setText(negativeText != null ? negativeText : activity.getString(R.string.cancel));
        Button positive = new Button(activity);
        positive.setText(positiveText != null ? positiveText : activity.getString(R.string.ok));
        if (headerColor != 0) {
            positive.setTextColor(headerColor);
        }
        buttons.addView(negative);
        buttons.addView(positive);
        root.addView(buttons);

        final AlertDialog alert = new AlertDialog.Builder(activity).setView(root).create();
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (negativeListener != null) {
                    negativeListener.onClick(v);
                } else {
                    alert.dismiss();
                }
            }
        });
        positive.setOnClickListener(positiveListener);
        setCurrentDialog(alert);
        alert.show();
        return alert;
    }

    public static Dialog showConfirmDialog(Activity activity, String message, int iconRes, int headerColor,
                                           View.OnClickListener positiveListener, String negativeText, String positiveText) {
        return showConfirmDialog(activity, message, iconRes, headerColor, positiveListener, null, negativeText, positiveText);
    }

    public static Dialog showConfirmDialog(Activity activity, String message, int iconRes, int headerColor,
                                           View.OnClickListener positiveListener, String negativeText) {
        return showConfirmDialog(activity, message, iconRes, headerColor, positiveListener, null, negativeText, null);
    }

    public static Dialog showConfirmDialog(Activity activity, String message, int iconRes, int headerColor,
                                           View.OnClickListener positiveListener) {
        return showConfirmDialog(activity, message, iconRes, headerColor, positiveListener, null, null, null);
    }

    public static Dialog showDialog(Activity activity, String message, int iconRes, int headerColor,
                                    View.OnClickListener positiveListener, String negativeText, String positiveText) {
        return showConfirmDialog(activity, message, iconRes, headerColor, positiveListener, negativeText, positiveText);
    }

    public static Dialog showInfoDialog(Activity activity, String message, int iconRes, int headerColor,
                                        View.OnClickListener positiveListener, String negativeText, String positiveText) {
        return showConfirmDialog(activity, message, iconRes, headerColor, positiveListener, negativeText, positiveText);
    }

    public static Dialog showDiscardDialog(Activity activity, String message, int iconRes, int headerColor,
                                           View.OnClickListener positiveListener, String negativeText, String positiveText) {
        return showConfirmDialog(activity, message, iconRes, headerColor, positiveListener, negativeText, positiveText);
    }

    public static Dialog showConfirmation(Activity activity, String message, int iconRes, int headerColor,
                                          View.OnClickListener positiveListener) {
        return showConfirmDialog(activity, message, iconRes, headerColor, positiveListener);
    }

    /**
     * Asks whether to drop the unsaved changes; Discard finishes the activity.
     */
    public static Dialog showDiscardDialog(final Activity activity) {
        return showConfirmDialog(activity, activity.getString(R.string.discard_changes), R.drawable.icon_discard_header,
                activity.getResources().getColor(R.color.logout_header), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        activity.finish();
                    }
                }, activity.getString(R.string.cancel), activity.getString(R.string.discard));
    }

    public static Dialog confirmDiscard(Activity activity) {
        return showDiscardDialog(activity);
    }

    /**
     * The "error" or "info" text of a JSON reply, or the generic network error when there is none.
     */
    public static void showErrorDialog(Activity activity, String response, int responseCode) {
        String message = null;
        try {
            JSONObject json = new JSONObject(response);
            message = json.has("error") ? json.optString("error") : json.has("info") ? json.optString("info") : null;
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
        if (message == null || message.equals("")) {
            message = activity.getString(R.string.network_err);
        }
        showMessageDialog(activity, message, responseCode);
    }

    /**
     * A plain message with an OK button. type is the reply's status code; a status other than 200
     * gives the message an error icon.
     */
    public static void showMessageDialog(Activity activity, String text, int type) {
        if (activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(text)
                .setPositiveButton(R.string.ok, null);
        if (type != 200) {
            builder.setIcon(R.drawable.dialog_error_icon);
        }
        AlertDialog alert = builder.create();
        setCurrentDialog(alert);
        alert.show();
    }

    /**
     * After a post upload: a success toast, or the error dialog.
     */
    public static void handlePostResponse(Activity activity, String response, int statusCode) {
        boolean success = false;
        try {
            success = statusCode == 200 && new JSONObject(response).optBoolean("success");
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
        if (success) {
            Toast.makeText(activity, R.string.feed_post_sent, Toast.LENGTH_SHORT).show();
        } else {
            showErrorDialog(activity, response, statusCode);
        }
    }

    /**
     * A spinner with the message; it cannot be cancelled, so the caller dismisses it.
     */
    public static AlertDialog createProgressDialog(Activity activity, String message) {
        LinearLayout root = new LinearLayout(activity);
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        root.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(new ProgressBar(activity));
        TextView messageView = new TextView(activity);
        messageView.setText(message);
        messageView.setPadding(pad, 0, 0, 0);
        root.addView(messageView);
        AlertDialog alert = new AlertDialog.Builder(activity).setView(root).setCancelable(false).create();
        setCurrentDialog(alert);
        return alert;
    }

    public static AlertDialog showProgress(Activity activity, String message) {
        AlertDialog alert = createProgressDialog(activity, message);
        alert.show();
        return alert;
    }

    /*----------------- Signed-in user -----------------------*/

    public static String getAccountId(Context context) {
        return PrefsHelper.getString(context, "currentAccountId");
    }

    public static String getUserId(Context context) {
        return PrefsHelper.getUserId(context);
    }

    /**
     * The name of the current account's own preferences file.
     */
    public static String getPrefsName(Context context) {
        return "calrono_" + getAccountId(context);
    }

    private static JSONObject userDetails(Context context, String accountId) {
        return PrefsHelper.getJson(context, "userDetails_" + accountId);
    }

    private static JSONObject currentUserDetails(Context context) {
        return userDetails(context, getAccountId(context));
    }

    private static String fullName(JSONObject details) {
        String name = details.optString("name");
        if (name.equals("")) {
            name = (details.optString("firstName") + " " + details.optString("lastName")).trim();
        }
        return name;
    }

    /**
     * The user in the form feeds carry an owner: _id, name, profile_pic_thumbnail, designations.
     */
    public static JSONObject buildUserJson(Context context, JSONObject details) {
        JSONObject owner = new JSONObject();
        if (details == null) {
            return owner;
        }
        try {
            owner.put("_id", details.optString("userId"));
            owner.put("name", fullName(details));
            owner.put("profile_pic_thumbnail", details.optString("profilePicThumbnailUrl"));
            owner.put("designations", details.optString("designations"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return owner;
    }

    public static JSONObject getUserJson(Context context, String accountId) {
        return buildUserJson(context, userDetails(context, accountId));
    }

    public static JSONObject getCurrentUser(Context context, String accountId) {
        return getUserJson(context, accountId);
    }

    public static JSONObject getUserProfile(Context context) {
        return buildUserJson(context, currentUserDetails(context));
    }

    /**
     * The signed-in user as a feed owner; userId is the id the owner must carry.
     */
    public static JSONObject getUserProfile(Context context, String userId) {
        JSONObject owner = getUserProfile(context);
        try {
            owner.put("_id", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return owner;
    }

    /**
     * {"accountId": ..., "owner": {the user as a feed owner}}.
     */
    public static JSONObject getUserProfileData(Context context, String accountId) {
        JSONObject data = new JSONObject();
        try {
            data.put("accountId", accountId);
            data.put("owner", getUserJson(context, accountId));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    public static JSONObject getAccountDetails(Context context, String accountId) {
        return getUserProfileData(context, accountId);
    }

    public static String getUserName(Context context) {
        return fullName(currentUserDetails(context));
    }

    public static String getGender(Context context) {
        return currentUserDetails(context).optString("gender");
    }

    public static String getProfilePicThumbnail(Context context) {
        return currentUserDetails(context).optString("profilePicThumbnailUrl");
    }

    public static String getProfilePicUrl(Context context) {
        return getProfilePicThumbnail(context);
    }

    public static String getDesignations(Context context, String accountId) {
        return userDetails(context, accountId).optString("designations");
    }

    /**
     * Null when no permissions are stored.
     */
    public static JSONArray getUserPermissions(Context context) {
        return currentUserDetails(context).optJSONArray("permissions");
    }

    /**
     * 1 when the user has more than one account stored, else 0.
     */
    public static int resolveAccountMode(Activity activity) {
        return PrefsHelper.getJsonArray(activity, "accountDetails").length() > 1 ? 1 : 0;
    }

    /*----------------- Profile picture sections -----------------------*/

    /**
     * Any of: a JSONObject, JSON text, or a model object (read through Gson).
     */
    private static JSONObject toJson(Object data) {
        if (data == null) {
            return new JSONObject();
        }
        if (data instanceof JSONObject) {
            return (JSONObject) data;
        }
        try {
            return new JSONObject(data instanceof String ? (String) data : new Gson().toJson(data));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static String firstOf(JSONObject json, String... keys) {
        for (String key : keys) {
            Object value = json.opt(key);
            if (value instanceof String && !((String) value).equals("")) {
                return (String) value;
            }
        }
        return "";
    }

    /**
     * A section holds R.id.profilePic and R.id.defText. With a picture the picture shows; without
     * one, the initials of the name show in defText. Sections without these views are left as they
     * are. size (px), when above 0, sizes the picture.
     */
    public static void bindProfileSection(View section, Object data, int size) {
        if (section == null) {
            return;
        }
        JSONObject json = toJson(data);
        String picture = firstOf(json, "profile_pic_thumbnail", "profilePicThumbnailUrl", "profile_pic",
                "thumbnail", "image", "icon");
        String name = firstOf(json, "name", "title", "lbl");
        if (name.equals("")) {
            name = fullName(json);
        }
        View pictureView = section.findViewById(R.id.profilePic);
        View textView = section.findViewById(R.id.defText);
        if (pictureView instanceof ImageView) {
            if (size > 0) {
                pictureView.getLayoutParams().width = size;
                pictureView.getLayoutParams().height = size;
            }
            if (!picture.equals("")) {
                pictureView.setVisibility(View.VISIBLE);
                Picasso.get().load(getFileUrl(section.getContext(), picture)).into((ImageView) pictureView);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
                return;
            }
            pictureView.setVisibility(View.GONE);
        }
        if (textView instanceof TextView) {
            textView.setVisibility(View.VISIBLE);
            ((TextView) textView).setText(getInitials(name));
        }
    }

    public static void bindProfileSection(View section, Object data) {
        bindProfileSection(section, data, 0);
    }

    /**
     * type tells what posts in the row: 1 a channel, 3 a group; both bind the same way.
     */
    public static void bindPostedInRow(int type, View section, Object data) {
        bindProfileSection(section, data);
    }

    public static void loadProfileCard(int type, View section, Object data) {
        bindProfileSection(section, data);
    }

    /**
     * Shows the designations, or hides the view when there are none.
     */
    public static void setDesignation(JSONObject item, TextView view) {
        if (view == null) {
            return;
        }
        String designations = item == null ? "" : item.optString("designations");
        view.setText(designations);
        view.setVisibility(designations.equals("") ? View.GONE : View.VISIBLE);
    }

    public static void bindDesignation(JSONObject item, TextView view) {
        setDesignation(item, view);
    }

    /*----------------- Tagged text -----------------------*/

    /**
     * The post text with each tagged name in bold and the accent colour. The names come from the
     * feed's tags. A tag naming the viewer (userId in accountDetails) is not coloured.
     */
    public static SpannableString createTaggedText(Activity activity, BaseFeeds feed, JSONObject accountDetails, boolean highlight) {
        String text = feed == null || feed.getText() == null ? "" : feed.getText();
        SpannableString span = new SpannableString(text);
        if (feed == null || feed.getTags() == null || !highlight) {
            return span;
        }
        JSONArray tags;
        try {
            tags = new JSONArray(new Gson().toJson(feed.getTags()));
        } catch (JSONException e) {
            return span;
        }
        String viewerId = accountDetails == null ? "" : accountDetails.optString("userId");
        int color = activity.getResources().getColor(R.color.theme_accent);
        for (int i = 0; i < tags.length(); i++) {
            JSONObject tag = tags.optJSONObject(i);
            if (tag == null) {
                continue;
            }
            String name = firstOf(tag, "name", "title");
            if (name.equals("")) {
                continue;
            }
            boolean isViewer = viewerId.equals(firstOf(tag, "_id", "id"));
            int start = text.indexOf(name);
            while (start >= 0) {
                span.setSpan(new StyleSpan(Typeface.BOLD), start, start + name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (!isViewer) {
                    span.setSpan(new ForegroundColorSpan(color), start, start + name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                start = text.indexOf(name, start + name.length());
            }
        }
        return span;
    }

    public static SpannableString buildTagSpannable(Activity activity, BaseFeeds feed, JSONObject accountDetails, boolean highlight) {
        return createTaggedText(activity, feed, accountDetails, highlight);
    }

    public static SpannableString buildTagsSpan(Activity activity, BaseFeeds feed, JSONObject accountDetails, boolean highlight) {
        return createTaggedText(activity, feed, accountDetails, highlight);
    }

    /**
     * A span already built is kept; otherwise the plain text, with every "@name" in bold.
     */
    public static SpannableString createPlainText(Activity activity, SpannableString built, String text, JSONObject accountDetails) {
        if (built != null) {
            return built;
        }
        if (text == null) {
            text = "";
        }
        SpannableString span = new SpannableString(text);
        Matcher matcher = Pattern.compile("@\\w+").matcher(text);
        while (matcher.find()) {
            span.setSpan(new StyleSpan(Typeface.BOLD), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return span;
    }

    public static SpannableString createSpannableText(Activity activity, SpannableString built, String text, JSONObject accountDetails) {
        return createPlainText(activity, built, text, accountDetails);
    }

    public static SpannableString formatTaggedText(Activity activity, SpannableString built, String text, JSONObject accountDetails) {
        return createPlainText(activity, built, text, accountDetails);
    }

    public static SpannableString buildTextSpan(Activity activity, SpannableString built, String text, JSONObject accountDetails) {
        return createPlainText(activity, built, text, accountDetails);
    }

    /**
     * Keeps the tagged text on a feed that has tags, so binding reuses it.
     */
    public static void prepareFeed(Feeds feed, BaseActivity activity) {
        if (feed.getSpanString() == null && feed.getTags() != null && activity != null) {
            feed.setSpanString(createTaggedText(activity, feed, activity.accountDetails, true));
        }
    }

    /**
     * The people tagged in the box (its TagSpans), in text order: each with its place in the
     * text and the person it stands for.
     */
    public static JSONArray extractTags(EditText editText) {
        JSONArray tags = new JSONArray();
        final Editable text = editText.getText();
        TagSpan[] spans = text.getSpans(0, text.length(), TagSpan.class);
        Arrays.sort(spans, (a, b) -> text.getSpanStart(a) - text.getSpanStart(b));
        for (TagSpan span : spans) {
            JSONObject person = span.getListener() instanceof TagClickListener
                    ? ((TagClickListener) span.getListener()).userData : new JSONObject();
            JSONObject tag = new JSONObject();
            try {
                tag.put("_id", person.optString("_id"));
                tag.put("name", text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
                tag.put("start", text.getSpanStart(span));
                tag.put("end", text.getSpanEnd(span));
                tag.put("gender", person.optString("gender"));
                tag.put("link", person.optString("profile_pic_thumbnail"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            tags.put(tag);
        }
        return tags;
    }

    /**
     * A post counts as synced once the server id replaced the temporary one.
     */
    public static boolean isSynced(String id, String tempId) {
        if (tempId == null || tempId.equals("")) {
            return true;
        }
        return id != null && !id.equals(tempId);
    }

    /*----------------- Feed actions -----------------------*/

    public static View.OnClickListener createCommentClickListener(final Activity activity, final BaseFeeds feed) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (feed == null || !isSynced(feed.getId(), feed.getTemp_id())) {
                    return;
                }
                Intent intent = new Intent(activity, FeedCommentsActivity.class);
                intent.putExtra("comment_count", feed.getComment_count());
                intent.putExtra("type", feed.getType());
                intent.putExtra("_id", feed.getId());
                activity.startActivityForResult(intent, FeedListAdapter.REQUEST_COMMENTS);
            }
        };
    }

    public static View.OnClickListener createLikeClickListener(final Activity activity, final BaseFeeds feed) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (feed == null || feed.getId() == null || feed.getLiked_count() <= 0) {
                    return;
                }
                Intent intent = new Intent(activity, FeedLikesActivity.class);
                if (activity instanceof BaseActivity) {
                    intent.putExtra("accountDetailsDto", ((BaseActivity) activity).accountDetails.toString());
                }
                intent.putExtra("action", "like");
                intent.putExtra("_id", feed.getId());
                activity.startActivityForResult(intent, FeedListAdapter.REQUEST_PROFILE);
            }
        };
    }

    /**
     * Loads the feed at url (GET) and hands the reply to the activity's list when it succeeds.
     * cacheKey names the list, userId the viewer.
     */
    public static void fetchFeed(final FeedBaseActivity activity, String url, String cacheKey, String userId) {
        JSONObject request = new JSONObject();
        try {
            request.put("url", url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiRequestTask(activity.getApplicationContext(), new ResponseCallback() {
            @Override
            public void onResponse(String response, int statusCode) {
                if (statusCode != 200 || activity.isFinishing() || activity.feedAdapter == null) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(response);
                    JSONArray result = json.optJSONArray("result");
                    if (json.optBoolean("success") && result != null) {
                        activity.feedAdapter.items = result;
                        activity.feedAdapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, 1, activity.getAccountId()).execute(request);
    }

    /**
     * Posts the follow request given in data ({"users": [...]} or {"channels": [...]}).
     */
    public static void follow(Activity activity, JSONObject data, ResponseCallback callback) {
        JSONObject request = new JSONObject();
        try {
            request.put("url", ApiConfig.baseUrl + "feeds/follow/");
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiRequestTask(activity.getApplicationContext(), callback, 2, getAccountId(activity)).execute(request);
    }

    /*----------------- Images -----------------------*/

    private static Intent imagePickIntent(boolean multiple) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        return intent;
    }

    /**
     * Opens the system picker for images; the choice returns under requestCode.
     */
    public static void openImagePicker(Activity activity, int requestCode, boolean multiple) {
        activity.startActivityForResult(imagePickIntent(multiple), requestCode);
    }

    public static void openImagePicker(Fragment fragment, int requestCode) {
        openGallery(fragment, requestCode, false);
    }

    public static void openGallery(Fragment fragment, int requestCode, boolean multiple) {
        fragment.startActivityForResult(imagePickIntent(multiple), requestCode);
    }

    public static void openGallery(Activity activity, int requestCode, boolean multiple) {
        openImagePicker(activity, requestCode, multiple);
    }

    public static void openPicker(Activity activity, int requestCode, boolean multiple) {
        openImagePicker(activity, requestCode, multiple);
    }

    public static void pickImages(Activity activity, int requestCode, boolean multiple) {
        openImagePicker(activity, requestCode, multiple);
    }

    /**
     * Opens the images full screen, starting at position.
     */
    public static void showImageGallery(Fragment fragment, List<String> images, int position) {
        if (images == null || images.isEmpty()) {
            return;
        }
        Intent intent = new Intent(fragment.getActivity(), FullScreenImageDisply.class);
        intent.putExtra("images", new JSONArray(images).toString());
        intent.putExtra("position", position);
        fragment.startActivity(intent);
    }

    /**
     * Opens full screen the image whose address the view keeps in its tag. A view without one
     * opens nothing. isProfile is true for a profile picture, false for a cover.
     */
    public static void viewImage(Activity activity, boolean isProfile, ImageView imageView) {
        if (imageView == null || imageView.getTag() == null) {
            return;
        }
        String path = imageView.getTag().toString();
        Intent intent = new Intent(activity, FullScreenImageDisply.class);
        intent.putExtra("images", new JSONArray().put(path).toString());
        intent.putExtra("position", 0);
        intent.putExtra("isLocal", new File(path).exists());
        activity.startActivity(intent);
    }

    public static void showImagePreview(Activity activity, boolean isProfile, ImageView imageView) {
        viewImage(activity, isProfile, imageView);
    }

    /**
     * Decodes the picked image off the main thread and shows it in the view.
     */
    public static class ImageLoadTask extends AsyncTask<Uri, Void, Bitmap> {
        private final Context context;
        private final ImageView imageView;

        public ImageLoadTask(Context context, ImageView imageView) {
            this.context = context;
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(Uri... uris) {
            if (uris.length == 0 || uris[0] == null) {
                return null;
            }
            try (InputStream in = context.getContentResolver().openInputStream(uris[0])) {
                return BitmapFactory.decodeStream(in);
            } catch (IOException | SecurityException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Fetches the picture into the image cache, so it shows at once later.
     */
    public static void loadCoverThumb(Context context, String url) {
        if (url != null && !url.equals("")) {
            Picasso.get().load(getFileUrl(context, url)).fetch();
        }
    }

    public static void loadProfileThumb(Context context, String url) {
        loadCoverThumb(context, url);
    }

    private static void deleteCacheFiles(Context context, String prefix) {
        File[] files = context.getCacheDir().listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.getName().startsWith(prefix)) {
                file.delete();
            }
        }
    }

    /**
     * Deletes the cropped cover pictures left in the cache directory.
     */
    public static void clearCoverCache(Context context) {
        deleteCacheFiles(context, "cover_cropped");
    }

    /**
     * Deletes the cropped profile pictures left in the cache directory.
     */
    public static void clearProfileCache(Context context) {
        deleteCacheFiles(context, "cropped");
    }

    /**
     * The cover shown while a channel has none, by its theme index.
     */
    public static int resolvePlaceholder(int themeIndex) {
        int[] covers = {R.drawable.default_channel_cover_picture, R.drawable.default_cover_pic, R.drawable.default_event_cover_pic};
        return covers[Math.abs(themeIndex) % covers.length];
    }

    /**
     * A new empty JPEG file in the app's pictures directory.
     */
    public static File createImageFile(Context context) throws IOException {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return File.createTempFile("IMG_" + timestamp(), ".jpg", dir);
    }

    public static File getImageFile(Context context) {
        try {
            return createImageFile(context);
        } catch (IOException e) {
            e.printStackTrace();
            return new File(context.getCacheDir(), "IMG_" + timestamp() + ".jpg");
        }
    }

    /**
     * A full address as it is, an existing local file as its path, anything else as a path on the
     * server.
     */
    public static String getFileUrl(Context context, String path) {
        if (path == null) {
            return "";
        }
        if (path.startsWith("http://") || path.startsWith("https://") || path.startsWith("file:")
                || path.startsWith("content:") || new File(path).exists()) {
            return path;
        }
        return ApiConfig.baseUrl + (path.startsWith("/") ? path.substring(1) : path);
    }

    public static String getFileUri(Context context, String path) {
        return getFileUrl(context, path);
    }

    /*----------------- File names -----------------------*/

    public static String timestamp() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    /**
     * Makes the names of cropped images unique: "_" plus the time in ms plus ".jpg".
     */
    public static String timestampSuffix() {
        return "_" + System.currentTimeMillis() + ".jpg";
    }

    public static String createFileSuffix() {
        return timestampSuffix();
    }

    public static String getFileSuffix() {
        return timestampSuffix();
    }

    public static String getTimeStamp() {
        return timestampSuffix();
    }

    public static String uniqueSuffix() {
        return timestampSuffix();
    }

    /*----------------- Text -----------------------*/

    /**
     * m:ss for a position in ms, e.g. 65000 gives "1:05".
     */
    public static String formatDuration(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Up to two letters: the first of the first two words, upper case. "" for no name.
     */
    public static String getInitials(String name) {
        if (name == null) {
            return "";
        }
        StringBuilder initials = new StringBuilder();
        for (String word : name.trim().split("\\s+")) {
            if (!word.isEmpty() && initials.length() < 2) {
                initials.append(Character.toUpperCase(word.charAt(0)));
            }
        }
        return initials.toString();
    }

    public static String formatName(String name) {
        return getInitials(name);
    }

    public static String capitalize(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /**
     * A key as shown to the user: underscores become spaces and each word starts upper case, e.g.
     * "first_half" gives "First Half". Null gives "".
     */
    public static String formatLabel(String key) {
        if (key == null) {
            return "";
        }
        StringBuilder label = new StringBuilder();
        for (String word : key.replace('_', ' ').trim().split("\\s+")) {
            if (label.length() > 0) {
                label.append(' ');
            }
            label.append(capitalize(word));
        }
        return label.toString();
    }

    public static String formatLeaveType(String leaveType) {
        return formatLabel(leaveType);
    }

    public static String formatStatusText(String status) {
        return formatLabel(status);
    }

    public static String getStatusLabel(String status) {
        return formatLabel(status);
    }

    public static String getSessionLabel(String session) {
        return formatLabel(session);
    }

    public static String getLabel(String key) {
        return formatLabel(key);
    }

    public static String getDisplayText(String key) {
        return formatLabel(key);
    }

    public static String getDefaultText(String text) {
        return text == null ? "" : text;
    }

    /**
     * Drops the "null" a missing value turns into inside a string template.
     */
    public static String sanitize(String text) {
        if (text == null || text.equals("null")) {
            return "";
        }
        return text.replace("null", "").trim();
    }

    /*----------------- Time zone and dates -----------------------*/

    public static String getTimezone() {
        return TimeZone.getDefault().getID();
    }

    public static String getTimeZone() {
        return getTimezone();
    }

    /**
     * An event's end is stored as its time in ms; the screens parse and show it as
     * dd-MM-yyyy HH:mm:ss. Null stays null.
     */
    public static String toParseableDate(Long storedDate) {
        if (storedDate == null) {
            return null;
        }
        return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).format(new Date(storedDate));
    }

    public static String toDateTime(Long storedDate) {
        return toParseableDate(storedDate);
    }

    public static String parseDate(Long storedDate) {
        return toParseableDate(storedDate);
    }

    /**
     * The stored form (time in ms) of a dd-MM-yyyy HH:mm:ss date; null when it does not parse.
     */
    public static Long toStoredDate(String date) {
        Date parsed = toDate(date);
        return parsed == null ? null : parsed.getTime();
    }

    private static Date toDate(String date) {
        if (date == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * The time in ms of a date in the stored form or in ISO form; now when it is neither.
     */
    public static Long parseTimestamp(String date) {
        Date parsed = toDate(date);
        if (parsed == null && date != null) {
            for (String format : new String[]{"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss"}) {
                try {
                    parsed = new SimpleDateFormat(format, Locale.US).parse(date);
                    break;
                } catch (ParseException e) {
                    parsed = null;
                }
            }
        }
        return parsed == null ? System.currentTimeMillis() : parsed.getTime();
    }

    /**
     * Whether a dd-MM-yyyy HH:mm:ss date has passed; false for no date.
     */
    public static boolean isPastDate(String date) {
        Date parsed = toDate(date);
        return parsed != null && parsed.before(new Date());
    }

    public static boolean hasEnded(String date) {
        return isPastDate(date);
    }

    public static boolean isPast(String date) {
        return isPastDate(date);
    }
}
