package mobi.calrono.app.sso;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.util.LinkedHashMap;
import java.util.Map;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.landing.CalronoLoginActivity;

/**
 * The return from the identity provider's sign-in page (calrono://sso?token=...&type=...): it hands
 * the token and type to the sign-in screen's verified step and closes. Nothing in this class fills
 * or reads the views map.
 */
public final class SSORedirectActivity extends AppCompatActivity {
    public Map<Integer, View> views = new LinkedHashMap();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_s_s_o_redirect);
        Log.v("", "");
        Uri redirect = getIntent().getData();
        startActivity(new Intent(this, CalronoLoginActivity.class).putExtra("isSSO", true)
                .putExtra("token", redirect.getQueryParameter("token"))
                .putExtra("type", redirect.getQueryParameter("type")));
        finish();
    }
}
