package mobi.calrono.app.sso;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.util.LinkedHashMap;
import java.util.Map;

import mobi.calrono.app.fair_exports.R;

/**
 * Only sets its layout on creation; nothing in this class fills or reads the views map.
 */
public final class SSORedirectActivity extends AppCompatActivity {
    public Map<Integer, View> views = new LinkedHashMap();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_s_s_o_redirect);
        Log.v("", "");
    }
}
