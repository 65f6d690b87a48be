/*
 * Builds the About tab's view and fills it from one of two sources: a stored event, observed so
 * later changes refill the tab, or the hosting activity's group, read once. bind keeps the
 * description and fills the website and tags. showDescription rebuilds the description text with
 * bold spans, reading both description and searchKey. Because of that, search and bind can come in
 * either order and the result is the same.
 */
package mobi.calrono.app.feedsV2;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.List;
import java.util.Locale;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.room.CalronoDBTools;

/**
 * The About tab of an event or a group: its description, website and tags. An event is read from
 * the local table by the "_id" and "source" arguments; without them the tab shows the group of
 * the hosting GroupsDetailActivity. Text matching the search key is shown in bold.
 */
public class AboutFragment extends Fragment {
    /**
     * Set in onCreateView; until then they are null, which showDescription checks before touching
     * the view.
     */
    TextView descriptionView, websiteView, tagsView;
    /**
     * Both are kept so that a later bind or search call can redraw the highlights from the other
     * value.
     */
    String description, searchKey;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.about_fragment, container, false);
        descriptionView = view.findViewById(R.id.description);
        websiteView = view.findViewById(R.id.website);
        tagsView = view.findViewById(R.id.tagTxt);
        Bundle args = getArguments();
        // A search key comes only from global search arguments; otherwise it stays null until
        // search is called.
        if (args != null && args.getBoolean("is_global_search")) {
            searchKey = args.getString("global_search_text");
        }
        if (args != null && args.getString("_id") != null) {
            CalronoDBTools.getInstance(requireContext().getApplicationContext()).eventDao()
                    .getEvent(args.getString("_id"), args.getString("source"))
                    .observe(getViewLifecycleOwner(), event -> {
                        if (event != null) {
                            bind(event.getDescription(), event.getWebsite(), event.getPins());
                        }
                    });
        } else if (getActivity() instanceof GroupsDetailActivity && ((GroupsDetailActivity) getActivity()).group != null) {
            bind(((GroupsDetailActivity) getActivity()).group.getDescription(), null, null);
        }
        return view;
    }

    private void bind(String description, String website, List<String> pins) {
        this.description = description;
        showDescription();
        websiteView.setVisibility(TextUtils.isEmpty(website) ? View.GONE : View.VISIBLE);
        websiteView.setText(website);
        tagsView.setVisibility(pins == null || pins.isEmpty() ? View.GONE : View.VISIBLE);
        // Pins are joined with a comma and space, so ["art", "music"] shows as "art, music".
        tagsView.setText(pins == null ? "" : TextUtils.join(", ", pins));
    }

    /**
     * Marks every match of key in the description, ignoring case; an empty key clears the marks.
     */
    public void search(String key) {
        this.searchKey = key;
        showDescription();
    }

    private void showDescription() {
        // When search is called before the view exists, only the key is stored; the first bind
        // then applies it.
        if (descriptionView == null) {
            return;
        }
        String text = description == null ? "" : description;
        SpannableString span = new SpannableString(text);
        // A null key, or one that is empty after trimming, clears all bold spans because a fresh
        // SpannableString is built each time.
        if (searchKey != null && !searchKey.trim().equals("")) {
            // Both strings are lowercased with the same locale, so indexOf ignores case, and its
            // indices are used on the original text.
            String lower = text.toLowerCase(Locale.getDefault());
            String key = searchKey.trim().toLowerCase(Locale.getDefault());
            int start = lower.indexOf(key);
            while (start >= 0) {
                span.setSpan(new StyleSpan(Typeface.BOLD), start, start + key.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The search resumes after the end of each match, so matches never overlap: key
                // "aa" in "aaaa" bolds 0–2 and 2–4.
                start = lower.indexOf(key, start + key.length());
            }
        }
        descriptionView.setText(span);
    }
}
