/*
 * Binds the profile completion card from the first profile in results. It shows the completion
 * percentage as one row. When a profile is present, the whole card opens that profile on tap, and
 * the stored fragment and userInfo are read only then.
 */
package mobi.calrono.app.myday.adapter;

import android.view.View;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feedsV2.models.UserProfileModel;
import mobi.calrono.app.myday.CalronoMyDayFragment;
import mobi.calrono.app.myday.data.models.MyDayBaseModel;
import mobi.calrono.app.myday.data.models.MyDayEditProfileModel;
import mobi.calrono.appsv2.FeedNavigator;

/**
 * The profile completion card: how complete the user's profile is. Tapping the card opens the
 * user's own profile.
 */
public class ProfileViewHolder extends MyDayViewHolder {
    private final JSONObject userInfo;
    private final CalronoMyDayFragment fragment;

    public ProfileViewHolder(View itemView, JSONObject userInfo, CalronoMyDayFragment fragment, MyDayAdapter adapter) {
        super(itemView);
        this.userInfo = userInfo;
        this.fragment = fragment;
    }

    @Override
    public void bind(MyDayBaseModel model) {
        MyDayEditProfileModel card = (MyDayEditProfileModel) model;
        setTitle(card.name);
        List<String> lines = new ArrayList<>();
        // Only the first profile is read. An empty or null list gives no rows and sets no click
        // listener.
        if (card.results != null && card.results.size() > 0) {
            UserProfileModel profile = card.results.get(0);
            Integer completion = profile.getCompletion_percentage();
            lines.add(itemView.getContext().getString(R.string.myday_profile_completion,
                    completion == null ? 0 : completion));
            // The activity is looked up at tap time, not at bind time, and requireActivity needs
            // the fragment to be attached at that moment.
            itemView.setOnClickListener(v -> FeedNavigator.openProfile(fragment.requireActivity(), profile.getId(), userInfo));
        }
        setRows(lines);
    }
}
