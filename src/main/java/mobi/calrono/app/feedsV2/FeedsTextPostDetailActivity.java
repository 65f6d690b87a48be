/*
 * Shows the text post detail layout; it reads no intent extras and loads no data of its own.
 */
package mobi.calrono.app.feedsV2;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import mobi.calrono.app.fair_exports.R;

public class FeedsTextPostDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feeds_text_post_detail);
    }
}
