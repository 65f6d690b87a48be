/*
 * The intent key "channel_id" becomes the argument "_id". The fragment is added under the
 * "channel_details" tag, and the back button is routed to it.
 */
package mobi.calrono.app.feedsV2;

import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentTransaction;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.fair_exports.R;

/**
 * Hosts the channel edit form, passing on the intent's "mode" and "channel_id" extras as fragment
 * arguments.
 */
public class NewChannelActivity extends BaseActivity {

    LinearLayout holder;
    ChannelEditFragment channelDetailsFragment;

    @Override
    public void onBackPressed() {
        channelDetailsFragment.confirmDiscard();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_channel);
        holder = findViewById(R.id.holder);
        channelDetailsFragment = new ChannelEditFragment();
        Bundle bundle = new Bundle();
        bundle.putString("mode", getIntent().getStringExtra("mode"));
        bundle.putString("_id", getIntent().getStringExtra("channel_id"));
        channelDetailsFragment.setArguments(bundle);
        FragmentTransaction fTransaction = getSupportFragmentManager().beginTransaction();
        // The fragment is replaced into the holder view, so re-running onCreate does not stack a
        // second form on top.
        fTransaction.replace(R.id.holder, channelDetailsFragment, "channel_details");
        fTransaction.commit();
    }

    @Override
    public String getAnalyticsTag() {
        return null;
    }
}
