/*
 * Debounces the dialog's search box. Each text change cancels the pending timer, and non-empty
 * text schedules a SearchTimerTask 300 ms later, so typing "abc" quickly runs one search, for
 * "abc". Emptying the box instead restores the full options list at once and hides the clear
 * button.
 */
package mobi.calrono.app.misdashboard;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import java.util.Timer;

class SearchTextWatcher implements TextWatcher {
    final DashboardFilterDialog dialog;


    SearchTextWatcher(DashboardFilterDialog dialog) {
        this.dialog = dialog;

    }

    @Override
    public void afterTextChanged(Editable s) {
        if (s.length() == 0) {
            dialog.clearButton.setVisibility(View.GONE);
            this.dialog.adapter.items = dialog.options;
            this.dialog.adapter.notifyDataSetChanged();

        } else {
            this.dialog.clearButton.setVisibility(View.VISIBLE);
            dialog.searchTimer = new Timer();
            dialog.searchTimer.schedule(new SearchTimerTask(SearchTextWatcher.this, s), 300L);
        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (dialog.searchTimer != null) {
            dialog.searchTimer.cancel();
        }

    }
}
