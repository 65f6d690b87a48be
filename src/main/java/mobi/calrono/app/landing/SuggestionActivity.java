/*
 * Pages through two suggestion lists behind one button. onCreate reads the suggestions, builds one
 * adapter per list and shows the first page. Each tap calls showNextPage, which uses two flags to
 * pick users, then channels, then the landing page. The full JSON is saved with the instance
 * state, so a recreated screen rebuilds the same adapters.
 */
package mobi.calrono.app.landing;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.util.PendingObjectStore;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shown after a first login: the suggested users, then the suggested channels, each page skipped
 * when empty. The suggestions come through PendingObjectStore under "suggestionsDataUUID". After
 * the last page the landing page opens.
 */
public class SuggestionActivity extends BaseActivity {
    public SuggestionAdapter usersAdapter;
    public SuggestionAdapter channelsAdapter;
    private Button nextButton;
    /**
     * These flags are not saved, so after recreation paging starts again from the users page.
     */
    private boolean usersShown;
    private boolean channelsShown;
    private JSONObject suggestions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggestion);

        // After recreation the saved string is used instead of the store. String.valueOf turns a
        // missing extra into the text "null" rather than passing null on.
        Object data = savedInstanceState != null
                ? JsonUtils.prepareJsonObject(savedInstanceState.getString("suggestions"))
                : PendingObjectStore.take(String.valueOf(getIntent().getStringExtra("suggestionsDataUUID")));
        // Anything that is not a JSONObject leaves both adapters empty, and showNextPage then goes
        // straight to the landing page.
        JSONObject result = data instanceof JSONObject ? (JSONObject) data : new JSONObject();
        suggestions = result;
        JSONArray users = result.optJSONArray("users");
        // The users list is read from "users" first and from "suggestions" when "users" is absent.
        if (users == null) {
            users = result.optJSONArray("suggestions");
        }
        usersAdapter = new SuggestionAdapter(this, users, "users");
        channelsAdapter = new SuggestionAdapter(this, result.optJSONArray("channels"), "channels");

        nextButton = findViewById(R.id.nextBtn);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNextPage();
            }
        });
        // The first page is shown at once. When both lists are empty, the landing page opens
        // without any tap.
        showNextPage();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("suggestions", suggestions.toString());
    }

    private void showNextPage() {
        // Users come first when there are any. For example, with 0 users and 3 channels, the first
        // call skips straight to the channels page.
        if (!usersShown && usersAdapter.getCount() > 0) {
            usersShown = true;
            showSuggestions(true);
        } else if (!channelsShown && channelsAdapter.getCount() > 0) {
            usersShown = true;
            channelsShown = true;
            showSuggestions(false);
        } else {
            openLandingPage();
        }
    }

    private void showSuggestions(boolean usersMode) {
        SuggestionFragment fragment = new SuggestionFragment();
        fragment.usersMode = usersMode;
        // The button reads Done on the channels page, or on the users page when no channels
        // follow. For example, with 2 users and 0 channels, the users page shows Done and the next
        // tap opens the landing page.
        boolean lastPage = !usersMode || channelsAdapter.getCount() == 0;
        nextButton.setText(lastPage ? R.string.done : R.string.next);
        // replace keeps a single page in the container. Nothing is added to the back stack, so
        // Back does not step back from channels to users.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.suggestionContainer, fragment)
                .commit();
    }

    private void openLandingPage() {
        Intent intent = new Intent(this, CalronoLandingFragmentActivity.class);
        intent.putExtra("calronoLandingPage", true);
        intent.putExtra("accountDetailsDto", accountDetails.toString());
        // Clearing the task, together with finish, means Back from the landing page cannot return
        // to the suggestions.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
