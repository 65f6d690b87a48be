/*
 * Runs on the Timer's thread and posts a SearchRunnable to the dialog's handler, which reads the
 * Editable when it runs and updates the list on the handler's thread.
 */
package mobi.calrono.app.misdashboard;

import android.text.Editable;

import java.util.TimerTask;

class SearchTimerTask extends TimerTask {

    final SearchTextWatcher watcher;
    final Editable editable;

    SearchTimerTask(SearchTextWatcher watcher, Editable editable) {
        super();
        this.watcher = watcher;
        this.editable = editable;
    }

    @Override
    public void run() {
        watcher.dialog.handler.post(new SearchRunnable(this));
    }
}
