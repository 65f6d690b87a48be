/*
 * Collects a leave application in a single JSON object, leaveData, and drives its steps as
 * fragments swapped into one container. On create it reads the stored leave dates on a background
 * thread, then shows the apply form. The form's fragments call the setters here to fill type,
 * dates, halves, duration and reason, and call the picker methods to open calendar, optional-leave
 * or session screens on the back stack. Before each calendar or optional-leave screen opens,
 * existing leaves are read from the database cursor into dateDrawables, which maps each booked day
 * to a full-day or half-day marker. Back and navigation pop one screen at a time, and with an
 * empty stack they ask before discarding a non-empty leaveData.
 */
package mobi.calrono.app.leavemanagement;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.Locale;

import mobi.calrono.app.BaseActivity;
import mobi.calrono.app.db.AppDatabase;
import mobi.calrono.app.feeds.DialogUtils;
import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.leavemanagement.Fragment.ApplyLeaveFragment;
import mobi.calrono.app.leavemanagement.Fragment.OptionalLeaveSelectFragment;
import mobi.calrono.appsv2.ToolbarController;
import mobi.calrono.appsv2.theme.ThemeHelper;

import org.json.JSONObject;

public class ApplyLeaveActivity extends BaseActivity {
	ThemeHelper themeHelper;
	Toolbar toolbar;
	String mode;
	/**
	 * Filled from the database on a background thread in loadLeaveDates; it is only set once the
	 * apply fragment is about to be shown.
	 */
	public List<String> leaveDates;
	/**
	 * Calendar day to marker drawable for every day already on leave, built by markLeaveDates
	 * through putDateDrawable and painted onto each calendar that is opened.
	 */
	public HashMap<Date, Integer> dateDrawables = new HashMap<>();
	// The marked leave days as dd-MM-yyyy, filled beside dateDrawables.
	public List<String> bookedDates = new ArrayList<>();
	Calendar calendar;
	AppDatabase leaveDatabase;

	/**
	 * Holds the form state under the keys "type", "duration", "applied_from" and "applied_to"
	 * (each with "date" and "half") and "leave_reason"; an empty object means nothing to discard
	 * on exit.
	 */
	private JSONObject leaveData = new JSONObject();
	public static int requestCode = 2;
	/**
	 * Matches the dd-MM-yyyy text that dates are stored and parsed with elsewhere in this class.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_apply_leave );
		calendar = Calendar.getInstance();
		leaveDatabase = AppDatabase.getInstance( getApplicationContext() );
		toolbar = findViewById( R.id.tool_bar );
		setupToolbar();
		setApplyTitle();
		loadLeaveDates();
	}

	private void setApplyTitle() {
		toolbarController.setTitle( getString( R.string.fab_apply_leave ) );
	}

	private void loadLeaveDates() {

		mode = getIntent().getStringExtra( "mode" );


		// The database read runs off the main thread, and onPostExecute runs on it, so the form
		// fragment is only created after leaveDates is set.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground( Void... voids ) {
				leaveDates = leaveDatabase.getLeaveDates();
				return null;
			}

			@Override
			protected void onPostExecute( Void aVoid ) {
				showApplyFragment();

			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	public void setupToolbar() {
		themeHelper = new ThemeHelper( getApplicationContext() );
		toolbarController = new ToolbarController( toolbar, themeHelper );
		applyTheme( themeHelper.statusBarColor );
		getToolbarController().setNavigationIcon( ContextCompat.getDrawable( this, R.drawable.left_arrow_white ) );
		getToolbarController().setNavigationClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				popFragmentOrExit();
			}
		} );

	}

	@Override
	public String getScreenTitle() {
		// Casts null to ApiConfig.ScreenInfo before reading its title field.
		return ( ( ApiConfig.ScreenInfo ) null ).title;
	}

	public void confirmDiscard() {
		DialogUtils.showConfirmDialog( this, getString( R.string.discard_confirmation ),
				R.drawable.icon_discard_header, getResources().getColor(R.color.logout_header), this::onDiscardClicked,
				getString( R.string.no ), getString( R.string.yes ) );
	}
	public JSONObject getLeaveData() {
		return leaveData;
	}
	public void showApplyFragment() {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace( R.id.applyLeaveActivity, new ApplyLeaveFragment(), "applyLeave" );
		transaction.commit();
	}
	private void onDiscardClicked(View v) {
		DialogUtils.dialog.hide();
		finish();
	}
	/**
	 * fromDate picks the title and which stored date is pre-selected; listener receives the user's
	 * pick.
	 */
	public void showDatePicker( com.roomorama.caldroid.CaldroidListener listener, boolean fromDate ) {
		com.roomorama.caldroid.CaldroidFragment caldroidFragment = new com.roomorama.caldroid.CaldroidFragment();
		// setCalendarArgs below installs a fresh Bundle, so arguments that must reach the calendar
		// are put in that method.
		caldroidFragment.setArguments(new Bundle()); caldroidFragment.getArguments().putBoolean(com.roomorama.caldroid.CaldroidFragment.ENABLE_SWIPE, true);
		setCalendarArgs( caldroidFragment );
		setCalendarWorkingDays( caldroidFragment );
		caldroidFragment.setCaldroidListener( listener );
		if(fromDate ) {
			showTitleDelayed( getString( R.string.select_from_date ) );
		} else {
			showTitleDelayed( getString( R.string.select_to_date ) );
		}
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.setCustomAnimations( R.anim.fragment_slide_left_enter,
				R.anim.fragment_slide_left_exit,
				R.anim.fragment_slide_right_enter,
				R.anim.fragment_slide_right_exit );
		transaction.replace( R.id.applyLeaveActivity, caldroidFragment, "caldroidFrag" );
		transaction.addToBackStack( "caldroidFrag" );
		// Reads every stored leave into dateDrawables before the loop below paints them; earlier
		// entries stay in the map, so repeated calls only add or merge days.
		markLeaveDates( leaveDatabase.getLeavesCursor() );
		transaction.commit();
		Date calSelectedDate = null;
		// When picking the from date with none chosen yet, this falls through to the to date, so
		// an existing to date is still highlighted.
		if( fromDate && !getAppliedFromDate().equals( "" ) ) {
			calSelectedDate = JsonUtils.parseDate( getAppliedFromDate(), "dd-MM-yyyy" );
		} else if( !getAppliedToDate().equals( "" ) ) {
			calSelectedDate = JsonUtils.parseDate( getAppliedToDate(), "dd-MM-yyyy" );
		}

		for( Map.Entry<Date, Integer> entry : dateDrawables.entrySet() ) caldroidFragment.setBackgroundDrawableForDate( ContextCompat.getDrawable( this, entry.getValue() ), entry.getKey() );
		// Painted after the booked markers so that the selected day's background replaces any
		// leave marker on the same day.
		if( calSelectedDate != null ) {
			caldroidFragment.setBackgroundDrawableForDate( ContextCompat.getDrawable( this, R.drawable.calender_selected_date_background ), calSelectedDate );
			caldroidFragment.setTextColorForDate( R.color.whit, calSelectedDate );
			caldroidFragment.setSelectedDates( calSelectedDate , calSelectedDate );
		}
		caldroidFragment.refreshView();
	}
	public void showOptionalLeave( OptionalLeaveSelectFragment.DateSelectListener callback ) {
		// The optional-leave list is built around the current to date.
		OptionalLeaveSelectFragment fragment = OptionalLeaveSelectFragment.newInstance( getAppliedToDate() );
		fragment.setListener( callback );
		showTitleDelayed( getString( R.string.select_optional_leave ) );
		markLeaveDates(leaveDatabase.getLeavesCursor());
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.setCustomAnimations( R.anim.fragment_slide_left_enter,
				R.anim.fragment_slide_left_exit,
				R.anim.fragment_slide_right_enter,
				R.anim.fragment_slide_right_exit );
		transaction.replace( R.id.applyLeaveActivity, fragment, "optionalFrag" );
		transaction.addToBackStack( "optionalFrag" );
		transaction.commit();
	}
	/**
	 * Each row is one stored leave with from_date, to_date, from_session and to_session; the
	 * cursor is closed afterwards whether or not it had rows.
	 */
	private void markLeaveDates( Cursor cursor ) {
		if( cursor.moveToFirst() ) {
			do {
				List<String> dates = WorkingdaysHandler.getDatesBetween(
						cursor.getString( cursor.getColumnIndex( "from_date" ) ), cursor.getString( cursor.getColumnIndex( "to_date" ) ) );
				Date selectedDate;
				for( int i = 0; i < dates.size(); i++ ) {
					// A one-day leave is first half when from_session is "first", else second half
					// when to_session is "second", else full day.
					if( dates.size() == 1 ) {
						selectedDate = JsonUtils.parseDate( dates.get( i ), "dd-MM-yyyy" );
						if( cursor.getString( cursor.getColumnIndex( "from_session" ) ).equals( "first" ) ) {
							putDateDrawable( selectedDate, R.drawable.firsthalf_vector );
						} else if( cursor.getString( cursor.getColumnIndex( "to_session" ) ).equals( "second" ) ) {
							putDateDrawable( selectedDate, R.drawable.secondhalf_vector );
						} else {
							putDateDrawable( selectedDate, R.drawable.fullday_vector );
						}

					} else {
						// In a range of several days only the first day follows from_session and
						// only the last follows to_session; every day between is full. For a
						// three-day leave starting on "second" and ending on "first", the days get
						// second half, full, first half.
						if( i == 0 ) {
							markSessionDate( cursor, dates, i, "from_session" );
						} else if( i == dates.size() - 1 ) {
							markSessionDate( cursor, dates, i, "to_session" );
						} else {
							selectedDate = JsonUtils.parseDate( dates.get( i ), "dd-MM-yyyy" );
							putDateDrawable( selectedDate, R.drawable.fullday_vector );
						}
					}
				}
			} while( cursor.moveToNext() );
		}
		AppDatabase.closeCursor( cursor );
	}

	/**
	 * toSession is the cursor column to read, either "from_session" or "to_session"; any value
	 * other than "first" or "second" gives a full-day marker.
	 */
	private void markSessionDate( Cursor cursor, List<String> dates, int i, String toSession ) {
		Date date = JsonUtils.parseDate( dates.get( i ), "dd-MM-yyyy" );
		String session = cursor.getString( cursor.getColumnIndex( toSession ) );
		switch( session ) {
			case "second":
				putDateDrawable( date, R.drawable.secondhalf_vector );
				break;
			case "first":
				putDateDrawable( date, R.drawable.firsthalf_vector );
				break;
			default:
				putDateDrawable( date, R.drawable.fullday_vector );
				break;
		}
	}

	//Calendar setup method
	private void setCalendarArgs( com.roomorama.caldroid.CaldroidFragment caldroidFragment ) {
		Bundle args = new Bundle();

		//set month to calendar
		Date date = JsonUtils.parseDate( getAppliedFromDate(), "dd-MM-yyyy" );
		// Date.getMonth() is zero-based, so a March date gives 2 and the calendar gets 3; with no
		// parseable from date the current month is used.
		args.putInt( "month", date != null ? date.getMonth() + 1 : calendar.get( Calendar.MONTH ) + 1); //months start from zero

		//set Year to calendar
        args.putInt( "year", date != null ? date.getYear() + 1900 : calendar.get( Calendar.YEAR ) );

		args.putBoolean( "enableSwipe", true); //Enable to swipe between the pager
		args.putBoolean( "sixWeeksInCalendar", true); //show six weeks in the calendar
		caldroidFragment.setArguments( args );
	}

	public void setCalendarWorkingDays( com.roomorama.caldroid.CaldroidFragment caldroidFragment ) {
		// Non-working days come from WorkingdaysHandler and are disabled so they cannot be picked.
		caldroidFragment.setDisableDates( new WorkingdaysHandler( caldroidFragment, getApplicationContext() ).getNonWorkingDays(getApplicationContext()) );
	}

	/**
	 * The picker reports back to target through setTargetFragment with requestCode;
	 * halfLeaveSession and isSameDate are passed through as arguments, and selectedDate is sent as
	 * dd-MM-yyyy text.
	 */
	public void showSessionPicker( Fragment target, int requestCode, boolean fromButton, boolean isSameDate, String halfLeaveSession, Date selectedDate ) {
		Bundle args = new Bundle();
		args.putInt("RequestCode", requestCode);
		args.putBoolean("from_btn", fromButton);
		args.putBoolean("is_same_date", isSameDate);
		args.putString("halfLeaveSession", halfLeaveSession);
		args.putString("selected_date", dateFormat.format( selectedDate ) );
		Fragment sessionFrag = new SessionPickerFragment();
		sessionFrag.setArguments( args );
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.setCustomAnimations( R.anim.fragment_slide_left_enter,
				R.anim.fragment_slide_left_exit,
				R.anim.fragment_slide_right_enter,
				R.anim.fragment_slide_right_exit );
		// The entry is added under the same back-stack name as the calendar screen.
		transaction.replace( R.id.applyLeaveActivity, sessionFrag, "sessionFrag" ).addToBackStack( "caldroidFrag" );
		sessionFrag.setTargetFragment( target, requestCode );
		transaction.commit();

	}

	/**
	 * The first marker for a day is stored and the day is added once to bookedDates; a later
	 * different marker for the same day turns it into a full day, so a first half and a second
	 * half from two leaves combine into full, while a repeat of the same marker changes nothing.
	 */
	private void putDateDrawable( Date dateToPut, int drawableId ) {
		if( !dateDrawables.containsKey( dateToPut ) ) {
			dateDrawables.put( dateToPut, drawableId );
			bookedDates.add( JsonUtils.formatDate( dateToPut, "dd-MM-yyyy" ) );
		} else {
			if( drawableId == dateDrawables.get( dateToPut ) ) {
				return;
			}
			dateDrawables.put( dateToPut, R.drawable.fullday_vector );
		}
	}

	@Override
	public void onBackPressed() {
		popFragmentOrExit();
	}

	/**
	 * After 50 ms, an empty back stack leads to the discard check in exitWithConfirm; otherwise
	 * exactly one screen is popped.
	 */
	private void popFragmentOrExit() {
		new Handler().postDelayed( new Runnable() {
			@Override
			public void run() {
				int stackCount = getSupportFragmentManager().getBackStackEntryCount();
				if( stackCount <= 0 ) {
					exitWithConfirm();
				} else if( stackCount  >= 1 ) {
					getSupportFragmentManager().popBackStack();
				} else {
					onBackPressed();
				}
			}
		}, 50);
	}

//a convenience method to check whether to date is previously selected
	public boolean hasAppliedTo() {
		return leaveData.optJSONObject( "applied_to" ) != null;
	}
	/**
	 * Passes when the type is marked no_balance; otherwise fails with a toast of the remaining
	 * balance when duration exceeds it, for example duration 3 against balance 2. Equal values
	 * pass.
	 */
	public boolean validateBalance() {
		if( hasNoBalanceType() ) {
			return true;
		}
		if( getDuration() > getLeaveBalance() ) {
			if( !hasNoBalanceType() ) {
				if( getLeaveTypeObject() != null ) {
					Toast.makeText( this, getResources().getQuantityString( R.plurals.leaves_left, getLeaveBalance() > 1 ? 2 : 1, getLeaveBalance() ), Toast.LENGTH_SHORT ).show();
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * True only when a type object exists and its no_balance flag is true.
	 */
	private boolean hasNoBalanceType() {
		return leaveData.optJSONObject( "type" ) != null && leaveData.optJSONObject( "type" ).optBoolean( "no_balance" );
	}

	public String getAppliedFromDate() {
		if( leaveData.optJSONObject( "applied_from") != null) {
			return leaveData.optJSONObject( "applied_from" ).optString( "date" );
		} else {
			return "";
		}
	}

	public String getAppliedFromHalf() {
		if( leaveData.optJSONObject( "applied_from") != null) {
			return leaveData.optJSONObject( "applied_from" ).optString( "half" );
		} else {
			return "";
		}
	}
	/**
	 * Reads balance from the stored type object, or 0 when no type has been set.
	 */
	public double getLeaveBalance() {
		if( leaveData.optJSONObject( "type" ) != null ) {
			return leaveData.optJSONObject( "type" ).optDouble( "balance" );
		}
		return 0.00;
	}

	public double getDuration() {
		// setDuration stores a string; optDouble also parses a numeric string, and 0 is returned
		// when there is no usable value.
		return leaveData.optDouble( "duration", 0.00 );
	}

	public JSONObject getLeaveTypeObject() {
        return leaveData.optJSONObject( "type" );
	}

	public String getAppliedToDate() {
		if( leaveData.optJSONObject( "applied_to") != null) {
			return  leaveData.optJSONObject( "applied_to" ).optString( "date" );
		} else {
			return "";
		}
	}

	public String getAppliedToHalf() {
		if( leaveData.optJSONObject( "applied_to") != null) {
			return  leaveData.optJSONObject( "applied_to" ).optString( "half" );
		} else {
			return "";
		}
	}
	//methods to manipulate leaveData
	public void removeLeaveType() {
		leaveData.remove( "type" );

	}
	public void removeDuration() {
		leaveData.remove( "duration" );
	}
	public void removeAppliedDates() {
		leaveData.remove( "applied_from" );
		leaveData.remove( "applied_to" );
	}

	/**
	 * appliedTo is the leaveData key, "applied_from" or "applied_to"; the session constant is
	 * stored as "first", "second" or "full", and any other value leaves the half unchanged. Call
	 * after the matching date setter so the object exists.
	 */
	public void setHalfSession( String appliedTo, String halfSession ) {
		switch( halfSession ) {
			case "FIRSTHALF":
				JsonUtils.putValue( leaveData.optJSONObject( appliedTo ), "half", "first" );
				break;
			case "SECONDHALF":
				JsonUtils.putValue( leaveData.optJSONObject( appliedTo ), "half", "second" );
				break;
			case "FULLDAY":
				JsonUtils.putValue( leaveData.optJSONObject( appliedTo ), "half", "full" );
				break;
		}
	}
	public void setLeaveType( JSONObject type ) {
		JsonUtils.putValue( leaveData, "type", type );
	}
	/**
	 * Creates the applied_from object on the first call and only replaces its date afterwards, so
	 * a half already set on it is kept.
	 */
	public void setAppliedFromDate( String date ) {
		if( leaveData.optJSONObject( "applied_from" ) == null ) {
			JSONObject fromDate = new JSONObject();
			JsonUtils.putValue( fromDate, "date", date );
			JsonUtils.putValue( leaveData, "applied_from", fromDate );

		} else {
			JsonUtils.putValue( leaveData.optJSONObject( "applied_from" ), "date", date );
		}
	}

	/**
	 * Same as setAppliedFromDate, for the applied_to object.
	 */
	public void setAppliedToDate( String date ) {
	    if( leaveData.optJSONObject( "applied_to" )  == null) {
            JSONObject toDate = new JSONObject();
            JsonUtils.putValue( toDate, "date", date );
            JsonUtils.putValue( leaveData, "applied_to", toDate );

        } else {
            JsonUtils.putValue( leaveData.optJSONObject( "applied_to" ), "date" , date );
        }
	}
	public void setDuration( String duration ) {
		JsonUtils.putValue( leaveData, "duration", duration );
	}
	public void setLeaveReason( String reason ) {
		JsonUtils.putValue( leaveData, "leave_reason", reason );
	}
	public void showTitleDelayed( final String title ) {
		new Handler().postDelayed( new Runnable() {//update the title after a short delay
			@Override
			public void run() {
				getToolbarController().setTitle( title );
			}
		}, 50 );
	}
	public void exitWithConfirm() {
		// Any key in leaveData, even just a type, triggers the discard dialog; only an empty form
		// closes at once with RESULT_CANCELED.
		if( leaveData != null && leaveData.length() > 0 ) {
			confirmDiscard();
		} else {
			setResult( Activity.RESULT_CANCELED );
			finish();
		}
	}

	public void popAllFragments() {
		FragmentManager fm = getSupportFragmentManager();
		// The loop bound is read again on each pass while popBackStack queues one pop per pass.
		for( int i = 0; i < fm.getBackStackEntryCount(); i++ ) {
			fm.popBackStack();
		}
	}


}
