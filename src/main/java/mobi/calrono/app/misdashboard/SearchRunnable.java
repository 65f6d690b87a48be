package mobi.calrono.app.misdashboard;

// Filters the list locally, then asks the server once at least three characters are typed.
class SearchRunnable implements Runnable {
    final SearchTimerTask timerTask;

    SearchRunnable(SearchTimerTask task) {
        this.timerTask = task;
    }

    @Override
    public void run() {
        // The Editable is read when this runs, not when the task was scheduled, so the filter uses
        // the current text.
        this.timerTask.watcher.dialog.adapter.items = this.timerTask.watcher.dialog.filterOptions(this.timerTask.editable.toString());
        this.timerTask.watcher.dialog.adapter.notifyDataSetChanged();
        // When searchTask is null, in single-select mode, only the local filter runs.
        if(this.timerTask.editable.length() >= 3 && this.timerTask.watcher.dialog.searchTask != null ){
            this.timerTask.watcher.dialog.searchTask.search(this.timerTask.editable.toString());
        }
    }
}
