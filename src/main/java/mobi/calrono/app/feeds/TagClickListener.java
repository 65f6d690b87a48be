package mobi.calrono.app.feeds;

import android.content.Intent;
import android.view.View;

import org.json.JSONObject;

/**
 * Opens the profile of a tagged person. userData holds the person's "_id", "name", "gender" and
 * "profile_pic_thumbnail", the shape FeedHomeActivity reads from its "data" extra.
 */
public class TagClickListener implements View.OnClickListener {

    final JSONObject userData;

    public TagClickListener(JSONObject userData) {
        this.userData = userData;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(view.getContext(), FeedHomeActivity.class);
        intent.putExtra("activity", "profile");
        intent.putExtra("data", userData.toString());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        view.getContext().startActivity(intent);
    }
}
