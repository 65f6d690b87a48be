/*
 * Bottom-anchored settings dialog for one account's pause reminder: a switch turns it on or off
 * and a seek bar picks the interval. Both controls write per-account preferences through Attnd,
 * and every change also sends the current switch and seek bar state to the server as a PUT with a
 * "bulkData" form field, whose response is not read. Turning the switch on or off starts or stops
 * AttendanceNotifier; turning it off also broadcasts
 * "attendance_stop_sticky_service_login_reminder" for this account.
 */
package mobi.calrono.app.systemapps.attendance;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.io.IOException;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.network.ApiCallback;
import mobi.calrono.app.network.ApiClient;
import mobi.calrono.app.network.ApiService;
import mobi.calrono.app.systemapps.attendance.notifier.AttendanceNotifier;
import mobi.calrono.appsv2.theme.AppTheme;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

class SnoozeDialog extends Dialog {

	private Switch reminderSwitch;
	private SeekBar snoozeSeekBar;
	private int reminderOption;

	private Context context;
	private String accountId;
	private AppTheme style;
	private AttendanceController controller;

	private String userId;

	View disableLayer;

	TextView[] optionViews = new TextView[5];
	int selectedOption = 0;


	/**
	 * All views are built here, so the dialog is ready to show as soon as it is constructed.
	 */
	SnoozeDialog(Context context, AttendanceController controller, String accountId, AppTheme style) {
		super(context);
		this.context = context;
		this.controller = controller;
		this.accountId = accountId;
		this.style = style;
		setupViews();
	}

	private String getMinutesText(int minutes) {
		return context.getString(R.string.minutes_text, minutes);
	}

	private void setupViews() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.attnd_settings_dialog);

		Window window = getWindow();
		if (window != null) {
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			window.setGravity(Gravity.BOTTOM);
		}
		userId = JsonUtils.getUserId(context, accountId);
		// A missing reminder_time (-1) becomes 0, the first seek bar position.
		int snoozeTimeInMin = (int) Attnd.getLongPref(context, "reminder_time", accountId);
		if (snoozeTimeInMin == -1) {
			snoozeTimeInMin = 0;
		}

		findOptionViews();
		disableLayer = findViewById(R.id.disableLayer);

		snoozeSeekBar = (SeekBar) findViewById(R.id.snooze_seekbar);
		// The saved index is set before the listener is attached, so opening the dialog neither
		// stores nor sends settings; selectedOption starts at the same index so the first change
		// knows which label to reset.
		snoozeSeekBar.setProgress(minutesToIndex(snoozeTimeInMin));
		selectedOption = snoozeSeekBar.getProgress();
		snoozeSeekBar.setOnSeekBarChangeListener(seekListener);

		boolean isalertEnabled = Attnd.getBooleanPref(context, "attendance_login_reminder_preferences_key", accountId);
		// With the reminder off, the overlay shows and the seek bar is disabled, so the interval
		// cannot change until the switch is turned on.
		if (!isalertEnabled) {

			disableLayer.setVisibility(View.VISIBLE);
			snoozeSeekBar.setEnabled(false);
		}

		reminderSwitch = (Switch) findViewById(R.id.reminder_switch);
		reminderSwitch.setTypeface(style.typefaceProvider.get());
		reminderSwitch.setTextColor(style.textColor);
		reminderSwitch.setChecked(isalertEnabled);
		reminderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {

				// This preference mirrors the switch; Attnd.rescheduleReminders reads the same key
				// to decide whether to start the notifier again.
				Attnd.putBooleanPref(context, "attendance_login_reminder_preferences_key", isChecked, accountId);
				if (isChecked) {

					new AttendanceNotifier(context, accountId).start();
					disableLayer.setVisibility(View.GONE);
					snoozeSeekBar.setEnabled(true);

				} else {

					new AttendanceNotifier(context, accountId).stop();
					disableLayer.setVisibility(View.VISIBLE);
					snoozeSeekBar.setEnabled(false);
					Intent intent = new Intent();
					intent.putExtra("accountId", accountId);
					intent.setAction("attendance_stop_sticky_service_login_reminder");
					context.sendBroadcast(intent);

				}
				sendSettings();

			}
		});

		reminderOption = (int) Attnd.getLongPref(context, "reminder_time", accountId);
		reminderOption = minutesToIndex(reminderOption);

		showReminderSummary(reminderOption);

	}

	/**
	 * Sends the seek bar index (0 to 4), not minutes, as snooze_time_duration and the switch as 1
	 * or 0, together with the user and account ids.
	 */
	private void sendSettings() {

		JSONObject settings = new JSONObject();
		JSONObject attendance = new JSONObject();
		JsonUtils.putJson(attendance, "snooze_time_duration", snoozeSeekBar.getProgress());
		JsonUtils.putJson(attendance, "is_alert_enabled", reminderSwitch.isChecked() ? 1 : 0);
		JsonUtils.putJson(settings, "attendance", attendance);
		JsonUtils.putJson(settings, "userId", userId);
		JsonUtils.putJson(settings, "accountId", accountId);

		MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
				.addFormDataPart("bulkData", settings.toString()).build();

		ApiClient.get(context).service(ApiService.class)
				.put(body).enqueue(new ApiCallback<ResponseBody>() {
			@Override
			public void onResponse(ResponseBody response) {
			}

			@Override
			public void onFailure(IOException e) {
			}

			@Override
			public void onError(Throwable t) {
			}

			@Override
			public void onMessage(String message) {
			}

		});
	}

	/**
	 * Each progress change highlights the new option, stores the index itself as reminder_time and
	 * sends the settings. selectedOption is updated only after highlightOption, so during that
	 * call it still holds the previous index, whose label is reset to normal style.
	 */
	private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			highlightOption(progress);
			Attnd.putLongPref(context, "reminder_time", progress, accountId);
			selectedOption = progress;
			sendSettings();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};

	/**
	 * The five labels match seek bar indices 0 to 4, the range minutesToIndex produces.
	 */
	private void findOptionViews() {

		optionViews[0] = (TextView) findViewById(R.id.one);
		optionViews[1] = (TextView) findViewById(R.id.two);
		optionViews[2] = (TextView) findViewById(R.id.three);
		optionViews[3] = (TextView) findViewById(R.id.four);
		optionViews[4] = (TextView) findViewById(R.id.five);
	
	}

	private void highlightOption(int option) {

		optionViews[option].setTypeface(Typeface.DEFAULT_BOLD);
		optionViews[option].setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		optionViews[selectedOption].setTypeface(Typeface.DEFAULT);
		optionViews[selectedOption].setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
	
	}

	private void showReminderSummary(int option) {

		SpannableStringBuilder sb = new SpannableStringBuilder();
		sb.append(context.getString(R.string.pause_reminder));
		sb.append(" ");

		if (option == 0) {
			JsonUtils.appendHighlighted(sb, context.getString(R.string.never));

		} else if (option == 1) {
			sb.append(context.getString(R.string.every));
			sb.append(" ");
			JsonUtils.appendHighlighted(sb, getMinutesText(10));

		} else if (option == 2) {
			sb.append(context.getString(R.string.every));
			sb.append(" ");
			JsonUtils.appendHighlighted(sb, getMinutesText(20));

		} else if (option == 3) {
			sb.append(context.getString(R.string.every));
			sb.append(" ");
			JsonUtils.appendHighlighted(sb, getMinutesText(30));

		} else if (option == 4) {
			sb.append(context.getString(R.string.every));
			sb.append(" ");
			JsonUtils.appendHighlighted(sb, getMinutesText(60));

		}

	}

	/**
	 * Accepts both minute values and the 1 to 4 indices that the seek bar listener stores under
	 * the same key, so either form lands on the same position: 30 and 3 both give 3, 40 and 50
	 * give 4, and unset (-1) or 0 gives 0.
	 */
	private int minutesToIndex(int time) {
		if (time == 10 || time == 1) {
			return  1;
		} else if (time == 20 || time == 2) {
			return 2;
		} else if (time == 30 || time == 3) {
			return 3;
		} else if (time == 40 || time == 50 || time == 4) {
			return 4;
		} else {
			return 0;
		}
	}

}
