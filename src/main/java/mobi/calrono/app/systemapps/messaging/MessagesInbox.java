/*
 * Hosts MessageInboxFragment in the fragment container, under a light-themed toolbar whose back
 * button finishes the screen. The fragment receives the inherited accountDetails as a JSON string
 * under "account".
 */
package mobi.calrono.app.systemapps.messaging;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.appsv2.ToolbarController;
import mobi.calrono.appsv2.theme.AppTheme;

/**
 * The message inbox of the account named by "accountDetailsDto", shown on its own screen.
 */
public class MessagesInbox extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        toolbarController = new ToolbarController(toolbar, new AppTheme(getApplicationContext(), AppTheme.TYPE_LIGHT));
        toolbarController.setTitle(R.string.messages);
        toolbarController.setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Runs only on the first creation. After recreation the fragment manager restores the
        // existing fragment, and a new one would replace it and lose its state.
        if (savedInstanceState == null) {
            MessageInboxFragment fragment = new MessageInboxFragment();
            Bundle args = new Bundle();
            args.putString("account", accountDetails.toString());
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .commit();
        }
    }
}
