/*
 * Every edit runs findMention, which walks back from the cursor to an '@'. If at least one
 * character follows it and no TagSpan covers that text, the '@' index goes into mentionStart and
 * searchPeople posts the word to the choose-members url. The reply fills the popup through
 * showSuggestions, and a pick calls insertTag, which swaps "@word" for the spanned name.
 * mentionStart is the state they share: -1 means no mention is open, and replies or picks that
 * arrive then are dropped. Requests carry whatever setUser last stored.
 */
package mobi.calrono.app.feeds.tagview;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;

import androidx.appcompat.widget.AppCompatEditText;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.feeds.ApiRequestTask;
import mobi.calrono.app.feeds.ResponseCallback;
import mobi.calrono.app.feeds.TagClickListener;
import mobi.calrono.app.newfeeds.FeedUrls;

/**
 * A text box where "@" followed by a name offers matching people in a popup. The people come from
 * the choose-members list of the account, narrowed to the group, channel or event given with
 * setMentionSource. Picking one replaces "@name" with the person's name as a TagSpan.
 */
public class TaggableEditText extends AppCompatEditText {

    /**
     * Passed to ApiRequestTask with each search; userId goes out in the request as "user_id".
     */
    private String accountId;
    private String userId;
    private String source;
    private String mentionType;
    private String sourceId;
    /**
     * Null means the popup opens under this box.
     */
    private View popupAnchor;
    private ListPopupWindow popup;
    /**
     * Kept in the same order as the names shown in the popup, so a clicked row's position picks
     * the person here. Null entries of the reply are skipped in both lists alike.
     */
    private final List<JSONObject> suggestions = new ArrayList<>();
    /**
     * Index of the '@' of the mention being typed, or -1 when none is open.
     */
    private int mentionStart = -1;

    public TaggableEditText(Context context) {
        super(context);
        init();
    }

    public TaggableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TaggableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * All three constructors call this, so the watcher is attached however the view is built or
     * inflated.
     */
    private void init() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every change, including ones made in code such as insertTag's replace
                // and insert.
                findMention(s);
            }
        });
    }

    public void setUser(String accountId, String userId) {
        this.accountId = accountId;
        this.userId = userId;
    }

    public void setAccountIds(String accountId, String userId) {
        setUser(accountId, userId);
    }

    /**
     * Narrows the people offered to the members of a group, channel or event. mentionType, when
     * given, names the list the server should read them from.
     */
    public void setMentionSource(String source, String mentionType, String sourceId) {
        this.source = source;
        this.mentionType = mentionType;
        this.sourceId = sourceId;
    }

    /**
     * The popup opens under the second view when given, else under the first, else under this box.
     */
    public void setPopupAnchors(View first, View second) {
        // Example: (a, null) anchors at a, (a, b) at b, and (null, null) leaves it null.
        popupAnchor = second != null ? second : first;
    }

    public void setPieChartLayout(View first, View second) {
        setPopupAnchors(first, second);
    }

    private void findMention(Editable text) {
        int cursor = getSelectionStart();
        int at = cursor - 1;
        // Example: for "hi @jo" with the cursor at 6, at starts on 'o' at 5 and stops on '@' at 3.
        // A space stops the walk early, so "@jo n" finds no '@'.
        while (at >= 0 && !Character.isWhitespace(text.charAt(at)) && text.charAt(at) != '@') {
            at--;
        }
        // cursor - at < 2 rejects a bare '@' with nothing after it. The span check keeps an
        // inserted tag from being searched again. With no selection the cursor is -1, so at is -2
        // and this branch is taken.
        if (at < 0 || text.charAt(at) != '@' || cursor - at < 2
                || text.getSpans(at, cursor, TagSpan.class).length > 0) {
            mentionStart = -1;
            dismissPopup();
            return;
        }
        mentionStart = at;
        // The search word leaves out the '@': for "@jo" it is "jo".
        searchPeople(text.subSequence(at + 1, cursor).toString());
    }

    private void searchPeople(final String name) {
        JSONObject request = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            data.put("name", name);
            // Without setMentionSource the type is "tag", and "_id" and "list" are only sent when
            // they were set.
            data.put("type", source == null ? "tag" : source);
            if (sourceId != null) {
                data.put("_id", sourceId);
            }
            if (mentionType != null) {
                data.put("list", mentionType);
            }
            data.put("user_id", userId);
            request.put("url", FeedUrls.getChooseMembersUrl());
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        new ApiRequestTask(getContext(), new ResponseCallback() {
            @Override
            public void onResponse(String response, int statusCode) {
                // A reply that comes after the mention was closed is ignored, so it cannot reopen
                // the popup.
                if (statusCode != 200 || mentionStart < 0) {
                    return;
                }
                try {
                    // A reply without "result" counts as empty, which closes the popup.
                    JSONArray result = new JSONObject(response).optJSONArray("result");
                    showSuggestions(result == null ? new JSONArray() : result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, 2, accountId).execute(request);
    }

    private void showSuggestions(JSONArray people) {
        suggestions.clear();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < people.length(); i++) {
            JSONObject person = people.optJSONObject(i);
            if (person != null) {
                suggestions.add(person);
                names.add(person.optString("name"));
            }
        }
        if (names.isEmpty()) {
            dismissPopup();
            return;
        }
        // The popup and its click listener are made once and reused; each reply only sets the
        // anchor and a new adapter.
        if (popup == null) {
            popup = new ListPopupWindow(getContext());
            popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    insertTag(suggestions.get(position));
                    dismissPopup();
                }
            });
        }
        popup.setAnchorView(popupAnchor != null ? popupAnchor : this);
        popup.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, names));
        popup.show();
    }

    private void insertTag(JSONObject person) {
        Editable text = getText();
        int end = getSelectionStart();
        if (text == null || mentionStart < 0 || end < mentionStart) {
            return;
        }
        String name = person.optString("name");
        SpannableString tag = new SpannableString(name);
        TagSpan span = new TagSpan(getContext());
        span.setListener(new TagClickListener(person));
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed at either edge of the name out of the tag.
        tag.setSpan(span, 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The replace runs the text watcher, which clears mentionStart, so it is read first.
        int start = mentionStart;
        text.replace(start, end, tag);
        // Example: "hi @jo" with start 3 and end 6, picking "Joan", gives "hi Joan ". The span
        // covers 3 to 7 and the space at 7 lies outside it.
        text.insert(start + name.length(), " ");
        // Closes the mention whatever the watcher found after the space was inserted.
        mentionStart = -1;
    }

    private void dismissPopup() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }
}
