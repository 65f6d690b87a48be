/*
 * Routes a notification tap to the attendance screen. An account id in the intent is used
 * directly. Otherwise the saved account list decides: with none the activity closes, with one that
 * account opens, and with several a picker dialog is shown.
 */
package mobi.calrono.app.systemapps.attendance.notifier;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.PrefsHelper;
import mobi.calrono.app.systemapps.attendance.AttendanceMainActivity;

/**
 * Opened from an attendance notification: the attendance screen of the notification's account,
 * or, when it names none, of the account the user picks.
 */
public class NotifierAccountSelector extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String accountId = getIntent().getStringExtra("accountId");
        if (accountId != null) {
            openAttendance(accountId);
            return;
        }
        JSONArray accounts = PrefsHelper.getJsonArray(this, "accountDetails");
        if (accounts == null || accounts.length() == 0) {
            finish();
            return;
        }
        if (accounts.length() == 1) {
            openAttendance(accounts.optJSONObject(0).optString("accountId"));
            return;
        }
        String[] names = new String[accounts.length()];
        for (int i = 0; i < accounts.length(); i++) {
            // Each item shows the account's name, or its id when it has no name. The dialog's item
            // index matches the list index, so which maps straight back to the account.
            names[i] = accounts.optJSONObject(i).optString("name", accounts.optJSONObject(i).optString("accountId"));
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.select_account)
                .setItems(names, (dialog, which) -> openAttendance(accounts.optJSONObject(which).optString("accountId")))
                .setOnCancelListener(dialog -> finish())
                .show();
    }

    private void openAttendance(String accountId) {
        Intent intent = new Intent(this, AttendanceMainActivity.class);
        // CLEAR_TOP removes any activities above an attendance screen already in the task.
        // NEW_TASK lets the screen start from this entry point.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("accountId", accountId);
        intent.putExtra("fromNotification", true);
        startActivity(intent);
        // The selector finishes as soon as the screen is started, so it does not stay in the back
        // stack.
        finish();
    }
}
