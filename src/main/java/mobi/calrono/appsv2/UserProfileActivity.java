package mobi.calrono.appsv2;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.util.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A member's profile: the user named by "_id", read from the profiles stored on the device, with
 * name, picture and one interest list per entry of the profile's "interests". userProfile is the
 * viewer's own account (its "userId"), which lets the interest lists offer editing on the
 * viewer's own profile only.
 */
public class UserProfileActivity extends BaseActivity {
    public JSONObject userProfile;
    JSONObject profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        userProfile = accountDetails != null ? accountDetails : new JSONObject();

        String profileId = getIntent().getStringExtra("_id");
        profile = profileId != null ? AppDatabase.getInstance(getApplicationContext()).getProfile(profileId) : null;
        if (profile == null) profile = new JSONObject();

        TextView nameView = findViewById(R.id.name);
        nameView.setText(profile.optString("name"));
        toolbar.setTitle(profile.optString("name"));
        ImageView pictureView = findViewById(R.id.profile_image);
        if (!profile.optString("profile_pic_thumbnail").equals("")) {
            ImageLoader.loadThumbnail(profile.optString("profile_pic_thumbnail"), pictureView);
        }

        JSONArray interests = profile.optJSONArray("interests");
        if (interests != null && savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            for (int i = 0; i < interests.length(); i++) {
                JSONObject interest = interests.optJSONObject(i);
                if (interest == null) continue;
                transaction.add(R.id.interests, UserInterestFragment.newInstance(interest.optJSONArray("values"),
                        interest.optString("name"), interest.optString("_id"), profileId));
            }
            transaction.commit();
        }
    }
}
