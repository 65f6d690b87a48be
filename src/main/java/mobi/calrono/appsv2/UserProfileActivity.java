/*
 * Shows one member's profile, fetched from the server when the screen opens, and gives the viewer
 * editing controls only on their own. onCreate sets profileId and userProfile first, because
 * isOwnProfile reads both. It then registers a watcher on the stored profile row and sends the
 * profile request, whose callback fills profile and calls bindProfile. On the viewer's own
 * profile, bindProfile writes the fetched profile to that row, which the watcher then shows.
 */
package mobi.calrono.appsv2;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.ApiRequestTask;
import mobi.calrono.app.feeds.ResponseCallback;
import mobi.calrono.app.feedsV2.models.UserProfileModel;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.room.CalronoDBTools;
import mobi.calrono.app.util.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A member's profile: the user named by "_id", asked for with the profile wall's request, with
 * name, picture, designation, bio, fields and one interest list per entry of the profile's
 * "suggestions". userProfile is the viewer's own account (its "userId"), which lets the bio and
 * the interest lists offer editing on the viewer's own profile only. The own profile is kept in
 * the stored userProfile row, whose bio the bio editor updates.
 */
public class UserProfileActivity extends BaseActivity {
    public JSONObject userProfile;
    JSONObject profile;
    String profileId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.back_icon);
        toolbar.setNavigationOnClickListener(v -> finish());
        // Falling back to an empty object lets every later optString call skip a null check; with
        // no account, "accountId" and "userId" read as empty strings.
        userProfile = accountDetails != null ? accountDetails : new JSONObject();
        profileId = getIntent().getStringExtra("_id");
        // The watcher is registered before the request, so the bio follows the stored row: first
        // the row bindProfile inserts, then each later change to it.
        if (isOwnProfile()) {
            CalronoDBTools.getInstance(getApplicationContext()).feedsDao().observeUserProfile(profileId).observe(this, model -> {
                // A null model means no row is stored yet, and the bio text is left as it is.
                if (model != null) ((TextView) findViewById(R.id.bio)).setText(model.getBio());
            });
        }

        JSONObject request = new JSONObject();
        // With accountId "a1", userId "u1" and profileId "p9", the URL is BASE_URL +
        // "feeds/a1/u1/profile/user/p9/".
        JsonUtils.put(request, "url", ApiConfig.BASE_URL + "feeds/" + userProfile.optString("accountId") + "/"
                + userProfile.optString("userId") + "/profile/user/" + profileId + "/");
        new ApiRequestTask(getApplicationContext(), new ResponseCallback() {
            @Override
            public void onResponse(String response, int statusCode) {
                JSONObject resJson = JsonUtils.parseObject(response);
                // Both a 200 status and "success" true are needed; anything else counts as a
                // refusal.
                if (statusCode == 200 && resJson.optBoolean("success")) {
                    profile = resJson.optJSONObject("profile");
                    // Interests are added only on a fresh start: after recreation the fragment
                    // manager restores the interest fragments itself, so adding them again would
                    // show each list twice.
                    bindProfile(savedInstanceState == null);
                } else {
                    // A refusal shows its reason and closes, as the profile wall does.
                    Toast.makeText(getApplicationContext(), resJson.optString("reason", getString(R.string.error)), Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }, 1, userProfile.optString("accountId")).execute(request);
    }

    boolean isOwnProfile() {
        return profileId != null && profileId.equals(userProfile.optString("userId"));
    }

    /**
     * Fills the views from profile, so it must run only after the response has set that field;
     * addInterests controls whether the interest fragments are added.
     */
    void bindProfile(boolean addInterests) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(profile.optString("name"));
        ((TextView) findViewById(R.id.name)).setText(profile.optString("name"));
        ((TextView) findViewById(R.id.designation)).setText(profile.optString("designations"));
        ((TextView) findViewById(R.id.bio)).setText(profile.optString("bio"));
        ImageView pictureView = findViewById(R.id.profile_image);
        // With no thumbnail, the image view keeps what the layout gave it.
        if (!profile.optString("profile_pic_thumbnail").equals("")) {
            ImageLoader.loadThumbnail(profile.optString("profile_pic_thumbnail"), pictureView);
        }
        if (isOwnProfile()) {
            // Gson maps the profile JSON onto UserProfileModel, and storing it fires the bio
            // watcher registered in onCreate.
            CalronoDBTools.getInstance(getApplicationContext()).feedsDao()
                    .insertUserProfile(new Gson().fromJson(profile.toString(), UserProfileModel.class));
            View editBio = findViewById(R.id.edit_bio);
            editBio.setVisibility(View.VISIBLE);
            // The editor opens with the bio as currently shown, which may come from the stored row
            // rather than from the fetched profile.
            editBio.setOnClickListener(v -> EditBioBottomSheet.newInstance(profileId,
                    ((TextView) findViewById(R.id.bio)).getText().toString()).show(getSupportFragmentManager(), "bio"));
        }
        RecyclerView fields = findViewById(R.id.fields);
        fields.setLayoutManager(new LinearLayoutManager(this));
        fields.setAdapter(new ProfileFieldsAdapter(this, profile.optJSONArray("profile_edit_fields"), false));

        JSONArray interests = profile.optJSONArray("suggestions");
        if (interests != null && addInterests) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            for (int i = 0; i < interests.length(); i++) {
                JSONObject interest = interests.optJSONObject(i);
                // Entries of "suggestions" that are not objects are skipped.
                if (interest == null) continue;
                transaction.add(R.id.interests, UserInterestFragment.newInstance(interest.optJSONArray("values"),
                        interest.optString("name"), interest.optString("_id"), profileId));
            }
            // A single commit adds every interest fragment, in the array's order.
            transaction.commit();
        }
    }
}
