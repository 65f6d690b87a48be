/*
 * bind derives the shown duration from the activity's session actions, registers this state as
 * current and, for a reminder index of 1 to 4, starts IdleTimerService; onTick then advances the
 * count by one per call. The button starts the RESUME action, and the activity reports its outcome
 * through onReportResult, which either accumulates time into total_resume_time and completes the
 * session or rebuilds the paused view.
 */
package mobi.calrono.app.systemapps.attendance;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.systemapps.attendance.notifier.IdleTimerService;

/**
 * Paused-session screen: the button resumes the session; shows the time since the pause and the
 * reminder text, and starts IdleTimerService when a reminder is set.
 */
class ResumeState extends AttendanceViewBase{

	    private RelativeLayout layout;
	    
	    TextView timeView;
	    
	    private long elapsedTime, resumeStartTime;

		private Runnable tickRunnable;

		private Handler handler;
		
		private AttendanceMainActivity activity;
		
		long elapsed;

		private Context context;
	    
		TextView reminderView;

		ResumeState(AttendanceMainActivity activity) {
			super(activity);
			this.activity = activity;
			context = activity;
			handler = new Handler();
			layout = activity.findViewById(R.id.resume_layer);
			timeView = activity.findViewById(R.id.resume_time);
			reminderView = activity.findViewById(R.id.resume_reminder);
		}
		
		private void hideLayer() {
			layout.setVisibility(View.INVISIBLE);
		}
		
		@Override
		void onResumeButton() {
			activity.setButtonState(Attnd.Btn.RESUME_BTN);
			caption().setText(R.string.resume);
			layout.setVisibility(View.VISIBLE);
		}

		@Override
		void bindViews() {
			onResumeButton();
		}

		@Override
		void onButtonClicked() {
			if (activity.canProcess) {
				activity.startAction(Attnd.Action.RESUME.getAction(), this);
			}
		}

		@Override
		void onTick(){

			timeView.setText(AttendanceMainActivity.formatDuration(++elapsed));

		}
		
		void saveResumeTime(){
			Attnd.removePref(context, "resume_in_time", activity.getAccountId());
		}
			
	    void showResumeAnimation(){
			onResumeButton();
			layout.startAnimation(createShowAnimation());
		}
	    
	    void reset() {
	    	stopTimer();
			hideLayer();
		}
	    void bind(boolean resumeTriggered) {
	    	// resumeStartTime changes only when a resume was triggered; bind(false) after a failed
	    	// report keeps the earlier start, so addResumeTime still measures from it.
	    	if (resumeTriggered) resumeStartTime = System.currentTimeMillis();
	    	elapsed = AttendanceMainActivity.computeElapsed(activity.sessionActions);
	        timeView.setText(AttendanceMainActivity.formatDuration(elapsed));
			activity.setCurrentState(this);
			// The stored reminder_time may hold minutes or a seek bar index; minutesToIndex maps
			// both, and unset (-1) becomes 0, which shows no reminder and starts no service.
			// Example: stored 20 or 2 gives index 2, shown as 20 minutes; stored 4, 40 or 50 gives
			// index 4, shown as 60 minutes.
			int reminder = minutesToIndex((int) Attnd.getLongPref(context, "reminder_time", activity.getAccountId()));
			if(reminder!=0) {
				reminderView.setText(context.getString(R.string.used_reminder_set_text, indexToMinutes(reminder)));
				Intent intent = new Intent(context, IdleTimerService.class);
				intent.putExtra("accountId", activity.getAccountId());
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					context.startForegroundService(intent);
				} else {
					context.startService(intent);
				}
			}

		}

	    /**
	     * On success the timer text is reset, resume time accumulated, resume_in_time removed and
	     * IdleTimerService stopped before the session is marked complete; on failure the pending
	     * action is cancelled and the paused view rebuilt without moving resumeStartTime.
	     */
	    public void onReportResult(boolean success) {
			if (success) {
				Log.i("worktrack", "Server report success and open stop page called");
				//need to reset time text view
				timeView.setText(context.getString(R.string._0_min));
				addResumeTime();
				saveResumeTime();
				context.stopService(new Intent(context, IdleTimerService.class));
				activity.workSession.markCompleted(true);
			} else {
				activity.workSession.cancelPending();
				showResumeAnimation();
				bind(false);
			}
		}
	

		void stopTimer(){
			handler.removeCallbacks(tickRunnable);
			activity.cancelRefresh();
		}
		
		/**
		 * A missing total (-1) starts from 0. Example: resumeStartTime 1,000,000 ms and now
		 * 1,600,000 ms adds 600,000 ms to total_resume_time.
		 */
		void addResumeTime(){
			long totalResumeTime = Attnd.getLongPref(context, "total_resume_time", activity.getAccountId());
			if(totalResumeTime == -1){
				totalResumeTime = 0;
			}
			elapsedTime = System.currentTimeMillis() - resumeStartTime;
			totalResumeTime += elapsedTime;
			Log.i("worktrack", "Total Resume Time : "+ elapsedTime);
			Attnd.putLongPref(context, "total_resume_time", totalResumeTime, activity.getAccountId());
		}

		private int minutesToIndex(int time){

			if(time == 10 || time == 1){
				return  1;
			}
			else if(time == 20 || time == 2){
				return 2;
			}
			else if(time == 30 || time == 3){
				return 3;
			}
			else if(time == 40 || time == 50 || time == 4){
				return 4;
			}else {
				return 0;
			}
		}

		private int indexToMinutes(int index) {
			if (index == 1) return 10;
			else if (index == 2) return 20;
			else if (index == 3) return 30;
			else return 60;
		}
}
