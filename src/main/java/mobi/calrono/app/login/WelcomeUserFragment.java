/*
 * Greets the logged-in account owner by name and profile, then routes onward when the button is
 * tapped. The owner comes from DialogUtils, looked up by the accountId in the host's
 * accountDetails. A tap reads a per-account userDetails JSON from preferences. If first_login is
 * "1", it is set to "0" and saved, then feed suggestions are fetched when online, or the landing
 * page opens when offline. Otherwise the landing page opens directly. A suggestions reply with a
 * non-empty users, channels or suggestions array opens SuggestionActivity; every other reply opens
 * landing.
 */
package mobi.calrono.app.login;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.net.HttpURLConnection;
import java.util.UUID;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.DialogUtils;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.helpers.PrefsHelper;
import mobi.calrono.app.landing.CalronoLandingFragmentActivity;
import mobi.calrono.app.landing.CalronoLoginActivity;
import mobi.calrono.app.landing.JsonRequestTask;
import mobi.calrono.app.landing.ResponseCallback;
import mobi.calrono.app.landing.SuggestionActivity;
import mobi.calrono.app.util.ActivityTransitions;
import mobi.calrono.app.util.PendingObjectStore;

import org.json.JSONObject;

public class WelcomeUserFragment extends Fragment {
  
  /**
   * Kept across onCreateView calls, so the layout is inflated and bound only once, and later calls
   * return the same view.
   */
  View rootView;
  public TextView usernameView;
  private Button letsCalronoButton;
  private ProgressBar progressBar;

  CalronoLoginActivity loginActivity;
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    if(rootView == null) {
      rootView = inflater.inflate(R.layout.welcome_user, container, false);
      // The cast requires the host to be CalronoLoginActivity; the rest of the fragment reads its
      // accountDetails.
      loginActivity = (CalronoLoginActivity) getActivity();
      loginActivity.logoView.setVisibility(View.GONE);
      usernameView = (TextView) rootView.findViewById(R.id.username);
      letsCalronoButton = (Button) rootView.findViewById(R.id.btn_lets_calrono);
      progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
      RelativeLayout profileLayout = (RelativeLayout) rootView.findViewById(R.id.profileSection);

      BaseActivity activity = loginActivity;
      JSONObject ownerJson = DialogUtils.getAccountDetails(activity,
              activity.accountDetails.optString("accountId"))
              .optJSONObject("owner");
      usernameView.setText(ownerJson.optString("name"));
      DialogUtils.bindProfileSection(profileLayout, ownerJson);

      letsCalronoButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          handleFirstLogin();
        }
      });
    }
    return rootView;
  }

  private void routeAfterLogin() {
      if (NetworkUtils.isConnected(loginActivity)) {
          loadSuggestions();
      } else {
          openLandingPage();
      }
  }
  private void openLandingPage() {
    // Passes the account details as a JSON string. NEW_TASK together with CLEAR_TASK removes the
    // login activity from the back stack.
    Intent intent = new Intent(loginActivity, CalronoLandingFragmentActivity.class);
    intent.putExtra("calronoLandingPage", true);
    intent.putExtra("accountDetailsDto", loginActivity.accountDetails.toString());
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
    ActivityTransitions.apply(loginActivity);
    startActivity(intent);
  }

  private void handleFirstLogin() {
    // The key is per account: for example, accountId "42" gives "userDetails_42".
    String key = "userDetails_" + loginActivity.accountDetails.optString("accountId");
    JSONObject data = PrefsHelper.getJson(loginActivity, key);
    JsonUtils.normalize(data);
    // Only the exact string "1" counts as a first login; a missing key reads as an empty string
    // and goes to landing.
    if (data.optString("first_login").equals("1")) {
        if (getActivity() != null && isAdded()) {

            // The flag is saved as "0" before routing, so a later tap on this account skips the
            // suggestions path.
            JsonUtils.put(data, "first_login", "0");
            PrefsHelper.putJson(loginActivity, key, data);
            routeAfterLogin();

        }
    } else {
        if (getActivity() != null && isAdded()) {

            openLandingPage();

        }
    }
  }

  /**
   * The suggestion result does not travel in the intent. It is stored in PendingObjectStore under
   * a fresh random UUID, and only that UUID's string goes in the extra for SuggestionActivity to
   * look up.
   */
  private void openSuggestions(JSONObject result) {
    Intent intent = new Intent(loginActivity, SuggestionActivity.class);
    intent.putExtra("accountDetailsDto", loginActivity.accountDetails.toString());
    UUID suggestionDataUUID = UUID.randomUUID();
    intent.putExtra("suggestionsDataUUID", suggestionDataUUID.toString());
    PendingObjectStore.put(suggestionDataUUID, result);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
    startActivity(intent);
  }

  public void loadSuggestions() {
      progressBar.setVisibility(View.VISIBLE);
      final JSONObject request = new JSONObject();
      JsonUtils.put(request, "url", ApiConfig.baseUrl + "feeds/suggestions/");
      new JsonRequestTask(loginActivity.getApplicationContext(), new ResponseCallback() {
          @Override
          public void onResponse(JSONObject result, int responseCode) {
              // The spinner is hidden before the attached check, so it is cleared even when the
              // reply is otherwise dropped.
              progressBar.setVisibility(View.GONE);
              if (getActivity() == null || !isAdded()) {
                  return;
              }
              if (responseCode == HttpURLConnection.HTTP_OK && result.optBoolean("success")) {
                  try {
                      JSONObject suggestionResult = result.optJSONObject("result");
                      if (suggestionResult == null) {
                          openLandingPage();
                      } else if (suggestionResult.has("users")
                              && suggestionResult.optJSONArray("users").length() > 0) {
                          openSuggestions(suggestionResult);
                      } else if (suggestionResult.has("channels")
                              && suggestionResult.optJSONArray("channels").length() > 0) {
                          openSuggestions(suggestionResult);
                      } else if (suggestionResult.has("suggestions")
                              && suggestionResult.optJSONArray("suggestions").length() > 0) {
                          openSuggestions(suggestionResult);
                      } else {
                          openLandingPage();
                      }
                  } catch (NullPointerException e) {
                      e.printStackTrace();
                      openLandingPage();
                  }
              } else {
                  openLandingPage();
              }
          }
      }, 1, loginActivity.accountDetails.optString("accountId")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
  }
}
