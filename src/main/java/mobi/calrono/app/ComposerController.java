/*
 * Shows a post's link preview card and, in the composer, finds a link to preview as the user
 * types. A shown post uses the one-argument constructor and feeds the card through bind. The
 * composer uses the two-argument constructor and must then call setEditText, initViews and
 * initListeners in that order, because the listeners need the edit text and the close button that
 * initViews finds. Edits schedule detectLink on the main-thread handler, and lookedUpUrl,
 * dismissedUrl and mediaAttached decide whether a lookup runs and whether its answer is still
 * wanted.
 */
package mobi.calrono.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.regex.Matcher;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.ApiRequestTask2;
import mobi.calrono.app.feedsV2.models.PostTextUrlMetaModel;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.util.ImageLoader;

import org.json.JSONObject;

/**
 * The link preview card of a post. On a shown post it fills the card from the post's link
 * metadata and opens the link on tap. In the composer it watches the text: the first link typed
 * is looked up on the server and previewed, unless media is attached or the user closed the
 * preview of that link; getLinkData then gives the previewed link for the new post.
 */
public class ComposerController {

    /**
     * Milliseconds of quiet before a lookup runs; each edit restarts the wait, so typing a link at
     * 100 ms per key sends one request, 800 ms after the last key.
     */
    private static final long LOOKUP_DELAY = 800;

    private View section;
    private Activity activity;
    private EditText editText;
    private TextView titleView, descriptionView, urlView;
    private ImageView imageView, closeButton;
    /**
     * The link shown in the card, in the server's result shape; null whenever the card is hidden,
     * so getLinkData gives null for a post without a preview.
     */
    private JSONObject linkData;
    /**
     * The last link sent for lookup; the same match is not sent again, and an answer for any other
     * link is dropped.
     */
    private String lookedUpUrl;
    /**
     * The link whose preview the user closed; it is not looked up again while this controller
     * lives.
     */
    private String dismissedUrl;
    private boolean mediaAttached;
    /**
     * Bound to the main looper, so the delayed lookup runs on the UI thread, where detectLink
     * reads the edit text and changes views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable lookup = this::detectLink;

    public ComposerController(View section) {
        this.section = section;
        initViews();
        section.setOnClickListener(v -> openLink());
    }

    /**
     * Sets up no views or listeners; the activity supplies the context for the lookup request and
     * makes initViews show the close button.
     */
    public ComposerController(View section, Activity activity) {
        this.section = section;
        this.activity = activity;
    }

    public void setEditText(EditText editText) {
        this.editText = editText;
    }

    /**
     * A section without the card's views gets the card inflated into it.
     */
    public void initViews() {
        // Checking for the title view keeps a section whose layout already holds the card from
        // getting a second copy.
        if (section.findViewById(R.id.link_title) == null && section instanceof ViewGroup) {
            LayoutInflater.from(section.getContext()).inflate(R.layout.link_preview, (ViewGroup) section, true);
        }
        titleView = section.findViewById(R.id.link_title);
        descriptionView = section.findViewById(R.id.link_description);
        urlView = section.findViewById(R.id.link_url);
        imageView = section.findViewById(R.id.link_image);
        closeButton = section.findViewById(R.id.link_close);
        closeButton.setVisibility(activity != null ? View.VISIBLE : View.GONE);
    }

    public void initListeners() {
        // Closing remembers the looked-up link, so later edits that still contain it do not bring
        // the preview back.
        closeButton.setOnClickListener(v -> {
            dismissedUrl = lookedUpUrl;
            hidePreview();
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Removing the pending lookup before posting the same Runnable again is what
                // restarts the delay on each edit.
                handler.removeCallbacks(lookup);
                handler.postDelayed(lookup, LOOKUP_DELAY);
            }
        });
    }

    /**
     * Media and a link preview do not go together: attaching media hides the preview, removing it
     * looks for a link again.
     */
    public void setMediaAttached(boolean mediaAttached) {
        this.mediaAttached = mediaAttached;
        if (mediaAttached) {
            hidePreview();
        } else if (editText != null) {
            // Clearing the last looked-up link forces a new request even for the same link, since
            // hidePreview dropped its data when media was attached.
            lookedUpUrl = null;
            detectLink();
        }
    }

    public JSONObject getLinkData() {
        return linkData;
    }

    public void bind(PostTextUrlMetaModel metadata) {
        // The stored metadata is copied under the keys the server's lookup result uses, so
        // showPreview reads both the same way.
        JSONObject data = new JSONObject();
        JsonUtils.put(data, "url", metadata.getUrl());
        JsonUtils.put(data, "root_url", metadata.getRoot_url());
        JsonUtils.put(data, "title", metadata.getTitle());
        JsonUtils.put(data, "description", metadata.getDescription());
        JsonUtils.put(data, "image", metadata.getImage());
        showPreview(data);
    }

    public void bindMetadata(PostTextUrlMetaModel metadata) {
        bind(metadata);
    }

    private void detectLink() {
        if (editText == null || mediaAttached) return;
        Matcher matcher = Patterns.WEB_URL.matcher(editText.getText().toString());
        // find stops at the first match, so when the text holds two links only the first one is
        // looked up.
        if (!matcher.find()) {
            lookedUpUrl = null;
            hidePreview();
            return;
        }
        final String url = matcher.group();
        // Returns without a request for the link already looked up and for the link the user
        // closed.
        if (url.equals(lookedUpUrl) || url.equals(dismissedUrl)) return;
        lookedUpUrl = url;
        JSONObject body = new JSONObject();
        JSONObject data = new JSONObject();
        JsonUtils.put(data, "url", url);
        // The request names the metadata endpoint under "url" and carries the link itself inside
        // "data".
        JsonUtils.put(body, "url", ApiConfig.baseUrl + "feeds/url-metadata/");
        JsonUtils.put(body, "data", data);
        new ApiRequestTask2(activity.getApplicationContext(), (response, statusCode) -> {
            // An answer for a link no longer in the text is dropped.
            if (!url.equals(lookedUpUrl) || mediaAttached) return;
            JSONObject json = JsonUtils.parseObject(response);
            // A result counts only when the body says success and holds a "result" object, and
            // only with status 200; otherwise the card is hidden.
            JSONObject result = json != null && json.optBoolean("success") ? json.optJSONObject("result") : null;
            if (statusCode == 200 && result != null) {
                // Adds the looked-up link when the result lacks one, so openLink and getLinkData
                // still have a target.
                if (!result.has("url")) JsonUtils.put(result, "url", url);
                showPreview(result);
            } else {
                hidePreview();
            }
        }, 2).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, body);
    }

    private void showPreview(JSONObject data) {
        linkData = data;
        titleView.setText(data.optString("title"));
        descriptionView.setText(data.optString("description"));
        String root = data.optString("root_url");
        // optString gives an empty string for a missing key, so the card falls back from root_url
        // to the full url.
        urlView.setText(root.equals("") ? data.optString("url") : root);
        String image = data.optString("image");
        if (!image.equals("")) {
            imageView.setVisibility(View.VISIBLE);
            ImageLoader.loadThumbnail(image, imageView);
        } else {
            imageView.setVisibility(View.GONE);
        }
        section.setVisibility(View.VISIBLE);
    }

    private void hidePreview() {
        // Dropping linkData with the card makes getLinkData return null and turns a tap on the
        // card into a no-op.
        linkData = null;
        section.setVisibility(View.GONE);
    }

    private void openLink() {
        if (linkData == null || linkData.optString("url").equals("")) return;
        String url = linkData.optString("url");
        if (!url.startsWith("http")) url = "http://" + url;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        section.getContext().startActivity(intent);
    }
}
