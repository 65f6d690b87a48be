/*
 * Reuses the fragment host layout and its toolbar, where Back finishes the activity. Instead of a
 * fragment, it adds one centred TextView to the FrameLayout container. The text fills the
 * about_version string with the app name and the versionName that PackageManager reports for this
 * package.
 */
package mobi.calrono.app.landing;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.appsv2.ToolbarController;
import mobi.calrono.appsv2.theme.AppTheme;

/**
 * Shows the app's name and installed version.
 */
public class CalronoAboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        toolbarController = new ToolbarController(toolbar, new AppTheme(getApplicationContext(), AppTheme.TYPE_LIGHT));
        toolbarController.setTitle(R.string.about);
        toolbarController.setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Starts empty, so a failed package lookup still shows the app name, with an empty
        // version.
        String version = "";
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // A package may have no versionName; that case shows an empty version instead of
            // "null".
            version = info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView aboutText = new TextView(this);
        aboutText.setGravity(Gravity.CENTER);
        // about_version takes two arguments: the app name first, then the version.
        aboutText.setText(getString(R.string.about_version, getString(R.string.app_name), version));
        ((FrameLayout) findViewById(R.id.fragment_container)).addView(aboutText,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
