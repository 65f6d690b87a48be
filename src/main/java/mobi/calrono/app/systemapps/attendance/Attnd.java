/*
 * Static helpers for the attendance feature: per-account preference storage, location labels,
 * reminder rescheduling and the upload of queued attendance actions. Preferences live in one
 * SharedPreferences file per account, named "attendance_" plus the account id. Every accessor
 * returns a default, and skips storage, when that id is null or empty. Queued actions from
 * AppDatabase either keep a sticky PendingActionsNotifier running (checkPendingActions) or go to
 * the server in one multipart "bulkData" request whose result is written back to AppDatabase
 * (uploadBulkData).
 */
package mobi.calrono.app.systemapps.attendance;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;

import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.feeds.DialogUtils;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.helpers.PrefsHelper;
import mobi.calrono.app.network.ApiCallback;
import mobi.calrono.app.network.ApiClient;
import mobi.calrono.app.network.ApiService;
import mobi.calrono.app.settings.SettingsPrompt;
import mobi.calrono.app.systemapps.attendance.notifier.AttendanceNotifier;
import mobi.calrono.app.systemapps.attendance.notifier.NotifierReceiver;
import mobi.calrono.app.util.AsyncCallback;
import mobi.calrono.app.util.CalronoAsyncCall;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class Attnd {

	enum Btn {START_BTN, STOP_BTN, PAUSE_BTN, RESUME_BTN}

	public enum MonitorType {AT_WORK, NOT_AT_WORK, ON_LEAVE}

	public enum ViewType {MONTH, DAY}
	
	public enum AppViewType {

		MANAGER_VIEW("manager"), USER_VIEW("user"), TEAM_VIEW("team");

		String viewType;
		AppViewType(String viewType) {
			this.viewType = viewType;
		}
	}
	
	/**
	 * Each constant carries the string passed to action calls or compared with stored pending
	 * actions; isLogoutAction compares getAction() exactly, so the case of these strings matters
	 * (LOGOUT is "logout", END is "End").
	 */
	public enum Action{
		LOGIN("login"),
		PAUSE("pause"),
		RESUME("resume"),
		LOGOUT("logout"),
		END("End");
		
		String action;

		Action(String action){
			this.action = action;
		}

		public String getAction() {
			return action;
		}
	}

	/**
	 * Returns true only when the activity reports location permission and network-provided time is
	 * on; when time is off it also opens a SettingsPrompt with request code 102. The cast requires
	 * an AttendanceMainActivity, otherwise a ClassCastException is thrown.
	 */
	static boolean checkPrerequisites(final Activity activity) {

		if (!((AttendanceMainActivity)activity).hasLocationPermission()) {
			return false;
		} else if (!JsonUtils.isNetworkTimeEnabled(activity)) {
			new SettingsPrompt(activity).show(102);
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Picks the most specific label available: office name, then display_location, then
	 * latitude/longitude, then a nested coordinates object, else a "not found" text. Exactly 0.0
	 * for both latitude and longitude counts as absent, so
	 * {"latitude":0,"longitude":0,"coordinates":{"lat":1.5,"lon":2.5}} falls through and formats
	 * 1.5 and 2.5.
	 */
	public static String getLocationText(Context c, JSONObject location) {

		JSONObject office = location.optJSONObject("office");
		if (office != null && !office.optString("name").equals("")) {
			return office.optString("name");
		}
		if (!location.optString("display_location").equals("")) {
			return location.optString("display_location");
		}
		if (location.has("latitude") && location.has("longitude")
				&& (location.optDouble("latitude") != 0.0 || location.optDouble("longitude") != 0.0)) {
			return c.getString(R.string.coordinates_, location.optDouble("latitude"), location.optDouble("longitude"));
		}
		if (location.has("coordinates")) {
			return c.getString(R.string.coordinates_,
					location.optJSONObject("coordinates").optDouble("lat"),
					location.optJSONObject("coordinates").optDouble("lon"));
		}
		return DialogUtils.getDisplayText("not found");
	}


	public static Vibrator getVibrator(Context c) {
		return (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
	}

	/**
	 * All preference accessors synchronize on the Attnd class. A missing key or a null/empty
	 * account id yields null here, false for booleans and -1 for longs; callers such as
	 * addResumeTime treat -1 as unset.
	 */
	public static synchronized String getStringPref(Context c, String key, String accountId) {
		return (accountId != null && !accountId.equals("")) ? c.getSharedPreferences("attendance_" + accountId, Context.MODE_PRIVATE).getString(key, null) : null;
	}

	public static synchronized boolean getBooleanPref(Context c, String key, String accountId) {
		return (accountId != null && !accountId.equals("")) ? c.getSharedPreferences("attendance_" +
				accountId, Context.MODE_PRIVATE).getBoolean(key, false) : false;
	}

	public static synchronized long getLongPref(Context c, String key, String accountId) {
		return (accountId != null && !accountId.equals("")) ? c.getSharedPreferences("attendance_" +
				accountId, Context.MODE_PRIVATE).getLong(key, -1) : -1;
	}

	public static synchronized boolean hasPref(Context c, String key, String accountId) {
		return (accountId != null && !accountId.equals("")) ? c.getSharedPreferences("attendance_" +
				accountId, Context.MODE_PRIVATE).contains(key) : false;
	}

	/**
	 * apply() updates the in-memory preferences at once and writes to disk asynchronously; a null
	 * or empty account id drops the write without notice.
	 */
	public static synchronized void putStringPref(Context c, String key, String value, String accountId) {
		if (accountId == null || accountId.equals("")) return;
		c.getSharedPreferences("attendance_" + accountId, Context.MODE_PRIVATE)
				.edit().putString(key, value).apply();
	}

	public static synchronized void putBooleanPref(Context c, String key, boolean value, String accountId) {
		if (accountId == null || accountId.equals("")) return;
		c.getSharedPreferences("attendance_" + accountId, Context.MODE_PRIVATE)
				.edit().putBoolean(key, value).apply();
	}

	public static synchronized void putLongPref(Context c, String key, long value, String accountId) {
		if (accountId == null || accountId.equals("")) return;
		c.getSharedPreferences("attendance_" + accountId, Context.MODE_PRIVATE)
				.edit().putLong(key, value).apply();
	}

	public static synchronized void removePref(Context c, String key, String accountId) {
		if (accountId == null || accountId.equals("")) return;
		c.getSharedPreferences("attendance_" + accountId, Context.MODE_PRIVATE)
				.edit().remove(key).apply();
	}


	/**
	 * Runs on an AsyncTask because it reads AppDatabase; the values travel as params and are cast
	 * back in the same order (Context, then account id).
	 */
	public static void checkPendingActions(Context c, String accountId){

		new AsyncTask<Object, Void, Void>(){

			@Override
			protected Void doInBackground(Object... params) {

				Context c = (Context) params[0];
				String accountId = (String)params[1];
				// A missing flag reads as -1, so only an explicitly stored 1 lets the check
				// continue.
				long syncFlag = getLongPref(c, "attendace_sync_flag", accountId);
				//checking the attendace sync flag for not showing the pending actions notifier
				if (syncFlag != 1) return null;

				JSONArray pendingActions = AppDatabase.getInstance(c).getPendingActions(accountId);

				// With queued actions the sticky notifier is started, as a foreground service from
				// Android O on; otherwise a broadcast tells a running notifier's StopReceiver to
				// drop this account.
				if (pendingActions != null && pendingActions.length() > 0) {
					Intent intent = new Intent(c, PendingActionsNotifier.class);
					intent.putExtra("accountId", accountId);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						c.startForegroundService(intent);
					} else {
						c.startService(intent);
					}

				} else {
					Intent intent = new Intent();
					intent.putExtra("accountId", accountId);
					intent.setAction("attendance_stop_sticky_service_pending_action");
					c.sendBroadcast(intent);
				}
				return null;
			}
		}.execute(c, accountId);

	}


	/**
	 * Wraps the queued actions in one JSON object (user, accountId, newAttendanceAction = 1, data)
	 * posted as the "bulkData" form field. Only a response whose JSON has success true has an
	 * effect: its "result" array is saved to AppDatabase on a background thread, then the listener
	 * runs and a "remove_pending_action" broadcast is sent. An unparseable body becomes an empty
	 * object, so it counts as not successful.
	 */
	public static void uploadBulkData(final Context c, final JSONArray data, final String accountId, final String userId, final SyncListener syncListener){

		JSONObject saveData = new JSONObject();
		JsonUtils.putJson(saveData, "user", userId);
		JsonUtils.putJson(saveData, "accountId", accountId);
		JsonUtils.putJson(saveData, "newAttendanceAction", 1);
		JsonUtils.putJson(saveData, "data", data);

		MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
				.addFormDataPart("bulkData", saveData.toString()).build();

		ApiClient.get(c).service(ApiService.class).post(body).enqueue(new ApiCallback<ResponseBody>() {
			@Override
			public void onResponse(ResponseBody response) {
				JSONObject res;
				try {
					res = JsonUtils.parseJson(response.string());

				} catch (Exception e) {
					res = new JSONObject();
				}
				if(res.optBoolean("success")){
					final JSONObject res1 = res;
					new CalronoAsyncCall().executeInBackground(new AsyncCallback<Boolean, Void>() {
						@Override
						public Boolean call(Void... args) {
							// The account id saved with the result comes from the server response,
							// not from the accountId argument used in the broadcast below.
							AppDatabase.getInstance(c).saveSyncResult(res1.optJSONArray("result"), res1.optString("accountId"));
							return true;
						}

						@Override
						public void onSuccess(Boolean result) {
							if(syncListener != null) {
								syncListener.onSynced();
							}
							c.sendBroadcast(new Intent().putExtra("accountId", accountId).setAction("remove_pending_action"));
						}

						@Override
						public void onError(Throwable t) {

						}
					});
				}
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

	// Debug notification, only shown when the app points at the sandbox server
	private static void showResetReminder(final Context c){

		if(ApiConfig.baseUrl.equals("https://sandbox-console.example/")){
			NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);

			NotificationCompat.Builder notfBuilder = JsonUtils.createNotification(c, "Reset-reminders", "Setting reminder", new Intent(), R.drawable.set_notf);
			if(notificationManager != null){
				notificationManager.notify(123, notfBuilder.build());
			}
		}
	}

	private static void showTimeSettingsDialog(final Activity activity){

		DialogUtils.showDialog(activity,	"Please enable network-provided time/values",
				R.drawable.icon_discard_header,	ContextCompat.getColor(activity, R.color.logout_header),
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						Intent intentC = new Intent(Settings.ACTION_DATE_SETTINGS);
						activity.startActivity(intentC);
						DialogUtils.dialog.dismiss();
					}
				}, "Cancel", "Open Settings");
	}

	/**
	 * new Handler() binds to the calling thread's Looper, so this must be called from a Looper
	 * thread such as the main thread; delay is in milliseconds.
	 */
	public static void delayedShowTimeDialog(final Activity activity, int delay) {

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				showTimeSettingsDialog(activity);
			}
		}, delay);
	}


	/**
	 * For each stored account, starts AttendanceNotifier when the login reminder preference is on
	 * and no scheduled alarm was found. The check runs only when showResetReminder is true:
	 * FLAG_NO_CREATE returns an existing PendingIntent for NotifierReceiver with request code
	 * accountId.hashCode(), or null if none matches. When showResetReminder is false,
	 * alarmsAlreadySet stays false and every enabled account's notifier is started again.
	 */
	public static void rescheduleReminders(final Context c, boolean showResetReminder){

		if(showResetReminder){
			showResetReminder(c);
		}

		JSONArray details = PrefsHelper.getJsonArray(c, "accountDetails");
		for(int i=0; i< details.length(); i++){
			final String accountId = details.optJSONObject(i).optString("accountId");

			boolean alarmsAlreadySet = false;
			if(showResetReminder){
				Intent receiverIntent = new Intent(c, NotifierReceiver.class);
				receiverIntent.putExtra("accountId", accountId);
				receiverIntent.putExtra("attendance_notification_action_key", "from_time");
				PendingIntent p = null;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					p = PendingIntent.getBroadcast(c, accountId.hashCode(), receiverIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE);
				} else {
					p = PendingIntent.getBroadcast(c, accountId.hashCode(), receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_NO_CREATE);
				}
				alarmsAlreadySet = p != null;
			}

			boolean notifierEnabled = Attnd.getBooleanPref(c, "attendance_login_reminder_preferences_key", accountId);
			Log.d("worktrack", "alarmsAlreadySet : "+alarmsAlreadySet +", notifierEnabled : "+notifierEnabled);
			if(!alarmsAlreadySet && notifierEnabled){
				new AttendanceNotifier(c, accountId).start();
			}
		}
	}

	/**
	 * True when the account's stored pending action has action "logout"; any other value,
	 * including "End", gives false.
	 */
	public static boolean isLogoutAction(String accountId, Context c){
		return AppDatabase.getInstance(c).getPendingAction(accountId).optString("action").equals(Action.LOGOUT.getAction());
	}
}
