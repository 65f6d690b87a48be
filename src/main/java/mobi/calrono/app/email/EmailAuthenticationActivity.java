/*
 * Shows the activity_email_authentication layout as a BaseActivity screen with no behavior of its
 * own and a null screen name.
 */
package mobi.calrono.app.email;

import android.os.Bundle;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.fair_exports.R;

public class EmailAuthenticationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_authentication);
    }

    @Override
    public String getScreenName() {
        return null;
    }
}
