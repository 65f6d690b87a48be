/*
 * Gives the big button the start look and caption; a click begins the login action with this state
 * as its owner, but only while the screen's canProcess is set.
 */
package mobi.calrono.app.systemapps.attendance;

import mobi.calrono.app.fair_exports.R;

/**
 * Not at work: the button starts a work session.
 */
class LoginState extends AttendanceViewBase {

    LoginState(AttendanceMainActivity activity) {
        super(activity);
    }

    @Override
    void bindViews() {
        activity.setButtonState(Attnd.Btn.START_BTN);
        caption().setText(R.string.start);
    }

    @Override
    void onButtonClicked() {
        if (activity.canProcess) {
            activity.startAction(Attnd.Action.LOGIN.getAction(), this);
        }
    }
}
