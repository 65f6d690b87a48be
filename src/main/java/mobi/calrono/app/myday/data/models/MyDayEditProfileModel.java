package mobi.calrono.app.myday.data.models;

import java.util.List;

import mobi.calrono.app.feedsV2.models.UserProfileModel;

/**
 * The profile completion card: the user's profile under "results".
 */
public class MyDayEditProfileModel extends MyDayBaseModel {
    public List<UserProfileModel> results;
}
