package mobi.calrono.app.systemapps.attendance;

import android.view.animation.AlphaAnimation;

import mobi.calrono.app.fair_exports.R;

/**
 * At work: the button shows the time worked in this session and stops the session; a long press
 * pauses it. While running, the time is redrawn on every tick.
 */
class WorkSessionState extends AttendanceViewBase {

    private boolean running;
    private boolean stopPending;

    WorkSessionState(AttendanceMainActivity activity) {
        super(activity);
    }

    /**
     * running true means the session was started just now; either way the worked time is drawn
     * from the stored session actions.
     */
    void setRunning(boolean running) {
        this.running = running;
        stopPending = false;
        activity.setCurrentState(this);
        refresh();
    }

    @Override
    void bindViews() {
        activity.setButtonState(Attnd.Btn.STOP_BTN);
        long minutes = AttendanceMainActivity.computeElapsed(activity.sessionActions);
        caption().setText(AttendanceMainActivity.formatDuration(minutes) + "\n" + activity.getString(R.string.attnd_stop_hint));
    }

    @Override
    void onTick() {
        refresh();
    }

    void onLocationUpdated() {
        refresh();
    }

    /**
     * Stops the minute ticks while the screen is away.
     */
    void pauseUpdates() {
        running = false;
        activity.cancelRefresh();
    }

    @Override
    void onButtonClicked() {
        if (activity.canProcess && !stopPending) {
            stopPending = true;
            activity.startAction(Attnd.Action.LOGOUT.getAction(), this);
        }
    }

    /**
     * A long press pauses the session.
     */
    @Override
    boolean onButtonLongClicked() {
        if (activity.canProcess && !stopPending) {
            activity.startAction(Attnd.Action.PAUSE.getAction(), this);
        }
        return true;
    }

    @Override
    void onActionFailed() {
        stopPending = false;
        super.onActionFailed();
    }

    /**
     * The session ended on the server too; the stop is no longer pending.
     */
    void markCompleted(boolean completed) {
        stopPending = !completed;
        running = false;
    }

    void cancelPending() {
        stopPending = false;
    }

    /**
     * Fades the button out as the session ends.
     */
    void animateStop(boolean animate) {
        pauseUpdates();
        if (animate) {
            AlphaAnimation fade = new AlphaAnimation(1f, 0.3f);
            fade.setDuration(300);
            activity.firstLayer.startAnimation(fade);
        }
    }
}
