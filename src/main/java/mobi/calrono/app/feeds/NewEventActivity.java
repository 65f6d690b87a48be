/*
 * Android screen that builds a new event or edits an existing one, chosen by the "action" extra.
 * onCreate binds the form views and wires the date pickers, privacy radios, invitee selection,
 * location picking and posting-target selection. Child screens report back through
 * onActivityResult, which updates the shared fields invitedIds, invitedUsers, locationJson,
 * coverUri, postedInType, channel and group. The Create/Update item in the options menu calls
 * submitEvent, which validates the form. In edit mode it sends the event to the server itself; for
 * a new event it hands the request url and data back to the caller with RESULT_CREATED. Location
 * permission gates setupMap, which centres the map on the device's last known position.
 */
package mobi.calrono.app.feeds;

import android.Manifest;
import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.ApiConfig;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.helpers.PrefsHelper;
import mobi.calrono.app.misdashboard.DashboardJsonHelper;
import mobi.calrono.app.misdashboard.DashboardJsonHelper.DatePickedListener;
import mobi.calrono.app.permissions.PermissionCallback;
import mobi.calrono.app.permissions.PermissionHelper;
import mobi.calrono.app.util.CircularImageView;
import mobi.calrono.app.util.ImageLoader;
import mobi.calrono.app.util.ViewAnimator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewEventActivity extends FeedBaseActivity {

	/**
	 * Replaced together, never merged, when the invite screen returns a selection, and sent back
	 * to that screen so it can preselect them; resetInvitees empties both.
	 */
	JSONArray invitedIds = new JSONArray();
	JSONArray invitedUsers = new JSONArray();
	String invalidEmailMessage = "Please enter a valid email address";
	JSONObject userDetails;
	/**
	 * One of "profile", "channel" or "group"; submitEvent adds channel or group data only for the
	 * last two, and the close button acts only when it is not "profile".
	 */
	String postedInType = "profile";

	private SimpleDateFormat shortDateTimeFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm a");
	/**
	 * Pattern of the text shown in the start and end fields; every parse of those fields uses it,
	 * and Locale.US fixes the English day and month names regardless of device locale. hh with a
	 * marks a 12-hour clock, which submitEvent converts to 24-hour.
	 */
	private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("EEEE, dd MMM yyyy hh:mm a", Locale.US);
	SupportMapFragment mapFragment;
	Fragment mapContainerFragment;
	public GoogleMap googleMap;

	SimpleDateFormat monthDayYearFormat = new SimpleDateFormat("MMM-dd-yyyy", Locale.US);
	SimpleDateFormat monthDayYearFormatAlt = new SimpleDateFormat("MMM-dd-yyyy", Locale.US);
	SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm aa", Locale.US);

	Calendar calendar;
	JSONObject eventJson;
	JSONObject locationJson;
	Uri coverUri;
	/**
	 * RESULT_CREATED is the result code this screen returns for a new event; the request codes
	 * tell the child screens apart in onActivityResult, where each expects result code 1 for
	 * success.
	 */
	static int RESULT_CREATED = 2;
	static int REQUEST_PICK_IMAGE = 3;
	static int REQUEST_LOCATION = 4;
	static int REQUEST_INVITE = 5;
	static int REQUEST_SEARCH = 6;
	/**
	 * Snapshot of the end field taken just before each change, so the TextWatcher can put back the
	 * last value when a new end is rejected.
	 */
	String previousEndDate;
	Channel channel;
	Group group;

	String action;
	JSONObject eventData;
	private Drawable errorIconDrawable;

	PermissionHelper permissionHelper;

	int screenWidth, screenHeight;

	CircularImageView profilePic;
	TextView nameText, designationText, inviteText;
	EditText startDateField, endDateField, nameField, descriptionField, websiteField;
	RadioButton privateRadio, publicRadio;

	RelativeLayout inviteLayout, profileSection;
	ImageView nextButton, closeButton;
	ScrollView scrollView;
	CheckBox hideMapCheckBox;
	ImageView coverImage;
	TextView locationText;
	LinearLayout toDateLayout, eventDetailsLayout, mainLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When shouldFinish returns true the screen closes before any layout is inflated; all code
		// below assumes a normal start.
		if (FileUtils.shouldFinish(getApplicationContext(), getAccountKey())) {
			finish();
			return;
		}

		setContentView(R.layout.feed_new_event);
		toolbar = (Toolbar) findViewById(R.id.tool_bar);

		// TextView.setError with an icon requires the drawable's bounds to be set already, so the
		// error icon is fixed at 50 by 50 pixels once and reused by validateForm.
		this.errorIconDrawable = getResources().getDrawable(R.drawable.dialog_error_icon);
		this.errorIconDrawable.setBounds(0, 0, 50, 50);

		Display display = getWindowManager().getDefaultDisplay();

		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		nextButton = (ImageView) this.findViewById(R.id.next);
		inviteLayout = (RelativeLayout) findViewById(R.id.inviteLayout);
		inviteText = (TextView) findViewById(R.id.clickToUpload);
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		privateRadio = (RadioButton) this.findViewById(R.id.rdPrivate);
		publicRadio = (RadioButton) this.findViewById(R.id.rdPublic);
		hideMapCheckBox = (CheckBox) this.findViewById(R.id.checkBox);

		nameField = (EditText) this.findViewById(R.id.etName);
		descriptionField = (EditText) this.findViewById(R.id.etDescription);
		websiteField = (EditText) this.findViewById(R.id.etWeb);
		profilePic = (CircularImageView) this.findViewById(R.id.profile_pic);
		nameText = (TextView) this.findViewById(R.id.name);
		designationText = (TextView) this.findViewById(R.id.desig);
		closeButton = (ImageView) findViewById(R.id.ivClose);
		coverImage = (ImageView) this.findViewById(R.id.ivCoverPage);
		locationText = (TextView) this.findViewById(R.id.location);
		startDateField = (EditText) findViewById(R.id.tvStartDate);
		endDateField = (EditText) findViewById(R.id.tvEndDate);
		toDateLayout = (LinearLayout) findViewById(R.id.todate);
		profileSection = (RelativeLayout) findViewById(R.id.profileSection);
		eventDetailsLayout = (LinearLayout) this.findViewById(R.id.eventDetails);
		mainLayout = (LinearLayout) this.findViewById(R.id.mainEventLayout);

		startDateField.setTag("startDate");
		endDateField.setTag("endDate");

		// Without focus a tap does not open the keyboard; it goes to the click listeners from
		// setupDatePickers, which open pickers instead.
		startDateField.setFocusable(false);
		endDateField.setFocusable(false);

		setupDatePickers(this, startDateField, endDateField);
		previousEndDate = "";
		// Guards the end date against manual or picker changes: the old text is saved before the
		// change and restored if the new end falls before the start.
		endDateField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				previousEndDate = endDateField.getText().toString().trim();
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Empty text, such as a restored empty previous value, is not parsed, so clearing
				// the field is allowed.
				if (!String.valueOf(s).equals("")) {
					Date date1 = DashboardJsonHelper.parseDate(dateTimeFormat, startDateField.getText().toString().trim());
					Date date2 = DashboardJsonHelper.parseDate(dateTimeFormat, String.valueOf(s));
					// before is strict, so an end equal to the start passes. Example: start 10:00
					// AM, end set to 09:00 AM the same day; the end is put back to its earlier
					// text and a toast explains why.
					if (date2.before(date1)) {
						endDateField.setText(previousEndDate);
						Toast.makeText(getApplicationContext(), "End can't be before start.", Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		setupPrivacyListeners();

		// Opens the invite picker and passes the current selection so it is preselected; the
		// choice returns under REQUEST_INVITE.
		inviteLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(NewEventActivity.this, InviteSelectionActivity.class);
				intent.putExtra("accountDetailsDto", accountDetails.toString());
				intent.putExtra("action", "poll");
				intent.putExtra("title", getString(R.string.select_users));
				intent.putExtra("doneBtn", getString(R.string.select));
				if (invitedIds.length() > 0) {
					intent.putExtra("selectedUserId", invitedIds.toString());
					intent.putExtra("selectedUsers", invitedUsers.toString());
				}
				startActivityForResult(intent, REQUEST_INVITE);
			}
		});

		// Works as a toggle: once a selection exists onActivityResult gives it the cancel icon and
		// a tap clears the selection; otherwise it opens the same picker as inviteLayout, but
		// without the accountDetailsDto extra.
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (invitedIds != null && invitedIds.length() > 0 || invitedUsers != null && invitedUsers.length() > 0) {
					resetInvitees();
				} else {
					Intent intent = new Intent(NewEventActivity.this, InviteSelectionActivity.class);
					intent.putExtra("action", "poll");
					intent.putExtra("title", getString(R.string.select_users));
					intent.putExtra("doneBtn", getString(R.string.select));
					if (invitedIds.length() > 0) {
						intent.putExtra("selectedUserId", invitedIds.toString());
						intent.putExtra("selectedUsers", invitedUsers.toString());
					}
					startActivityForResult(intent, REQUEST_INVITE);

				}
			}
		});

		//Setup map

		this.mapContainerFragment = getSupportFragmentManager().findFragmentById(R.id.map);
		calendar = Calendar.getInstance();

		// Animates the main layout's changes when children are added, removed or change
		// visibility, such as the invite section sliding in and out.
		LayoutTransition transition = new LayoutTransition();
		mainLayout.setLayoutTransition(transition);

		mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

		this.permissionHelper = new PermissionHelper(this);
		// Checked once here; if the permission is missing, the map is set up later from
		// LocationPermissionCallback after the user grants it.
		boolean hasLocationPermission = this.permissionHelper.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);

		// Profile data saved per account; loadProfileHeader and the new-event owner block in
		// submitEvent read from it.
		userDetails = PrefsHelper.getJson(this, "userDetails_" + accountDetails.optString("accountId"));

		loadProfileHeader();

		// The caller must supply an "action" extra; "edit" (any case) fills the form from the
		// "data" extra, and any other value means a new event.
		action = getIntent().getStringExtra("action");
		if (action.equalsIgnoreCase("edit")) {
			eventData = JsonUtils.parseObject(getIntent().getStringExtra("data"));
			populateEditForm();
			setupToolbar(getString(R.string.event), createBackClickListener());
		} else
			setupToolbar(getString(R.string.new_event), createBackClickListener());

		locationText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If requestPermission returns true the picker opens at once; otherwise the grant
				// comes back through onRequestPermissionsResult, and LocationPermissionCallback
				// opens the picker for request code 102.
				if (permissionHelper.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, 102))
					openLocationPicker();
			}
		});

		if (hasLocationPermission)
			setupMap();

		coverImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pickCoverImage();
			}
		});

		// Checking the box hides the map fragment's whole view; unchecking shows it again.
		hideMapCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)
					mapContainerFragment.getView().setVisibility(View.GONE);
				else
					mapContainerFragment.getView().setVisibility(View.VISIBLE);
			}
		});

		// Lets the user post in a channel or group: the search screen runs in select mode and
		// returns its pick under REQUEST_SEARCH.
		profileSection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(NewEventActivity.this, GlobalSearchFragmentActivity.class);
				intent.putExtra("accountDetailsDto", accountDetails.toString());
				intent.putExtra("action", "select");
				startActivityForResult(intent, REQUEST_SEARCH);
			}
		});

		// Does nothing while posting on the profile; after a channel or group is chosen it
		// switches back to the profile.
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!postedInType.equals("profile"))
					switchToProfileMode();
			}
		});

		// Runs after the listener is attached, so a change to checked hides the map view when the
		// screen opens.
		hideMapCheckBox.setChecked(true);

	}

	@Override
	public String getPageName() {
		return ApiConfig.Page.pageName;
	}

	/**
	 * True only when all five parts are still at their starting state; the start date and location
	 * are compared with their placeholder strings. Both back paths use this to choose between
	 * leaving at once and asking to discard.
	 */
	public boolean isFormEmpty() {
		return nameField.getText().toString().trim().equals("")
				&& descriptionField.getText().toString().trim().equals("")
				&& startDateField.getText().toString().equals(getString(R.string.date))
				&& locationText.getText().toString().equals(getString(R.string.select_location))
				&& coverUri == null;
	}

	/**
	 * isEnabled tells the map screen whether this screen's map became ready, since googleMap is
	 * set only after permission is confirmed; an earlier location is passed along so the picker
	 * can show it.
	 */
	public void openLocationPicker() {
		Intent intent = new Intent(NewEventActivity.this, FeedMapActivity.class);
		intent.putExtra("action", "create");
		if (googleMap != null)
			intent.putExtra("isEnabled", true);
		else
			intent.putExtra("isEnabled", false);
		if (locationJson != null)
			intent.putExtra("location", locationJson.toString());
		startActivityForResult(intent, REQUEST_LOCATION);
	}

	/**
	 * The channel and group fields keep their values, but submitEvent ignores them once
	 * postedInType is "profile" again.
	 */
	public void switchToProfileMode() {
		closeButton.setImageResource(R.drawable.ic_cancel);
		postedInType = "profile";
		loadProfileHeader();
	}

	/**
	 * Both fields open pickers on tap. The start picker gets the current time, and the end picker
	 * gets the parsed start time in that same argument, tying the end picker to the chosen start.
	 */
	public void setupDatePickers(Activity activity, final EditText startField, final EditText endField) {

		startField.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar startCalendar = null;
				// An existing start text presets the picker; an empty field leaves the calendar
				// null.
				if (!startField.getText().toString().equals("")) {
					Date date = DashboardJsonHelper.parseDate(dateTimeFormat, startField.getText().toString().trim());
					startCalendar = Calendar.getInstance();
					startCalendar.setTime(date);
				}


				// With no end yet, the picked start is copied into the end field. Otherwise the
				// end is overwritten only when the new start is after it, so the end is never left
				// before the start. Example: end 3:00 PM, new start 4:00 PM; end becomes 4:00 PM.
				if (endField.getText().toString().trim().equals("")) {
					DashboardJsonHelper.showDatePicker(startCalendar, startField,
							activity, true, new Date().getTime(), -1L, dateTimeFormat, new DatePickedListener() {
								@Override
								public void onDatePicked(String date) {
									endField.setText(date);
								}
							});
				} else {
					DashboardJsonHelper.showDatePicker(startCalendar, startField,
							activity, true, new Date().getTime(), -1L, dateTimeFormat, new DatePickedListener() {
								@Override
								public void onDatePicked(String date) {
									Date date1 = DashboardJsonHelper.parseDate(dateTimeFormat, startField.getText().toString().trim());
									Date date2 = DashboardJsonHelper.parseDate(dateTimeFormat, endField.getText().toString().trim());
									if (date1.after(date2))
										endField.setText(date);
								}
							});
				}
			}
		});

		startField.setFocusable(false);
		endField.setFocusable(false);

		endField.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View listener) {
				Calendar calendar = null;
				if (!endField.getText().toString().equals("")) {
					Date date = DashboardJsonHelper.parseDate(dateTimeFormat, endField.getText().toString().trim());

					calendar = Calendar.getInstance();
					calendar.setTime(date);
				}
				// The end picker will not open until a start exists, because the start time is
				// needed as its bound.
				if (startField.getText().toString().trim().equals("")) {
					Toast.makeText(activity, activity.getString(R.string.select_star_date_first), Toast.LENGTH_SHORT).show();
					return;
				} else {
					Date date = DashboardJsonHelper.parseDate(dateTimeFormat, startField.getText().toString().trim());
					DashboardJsonHelper.showDatePicker(calendar, endField, activity,
							true, date.getTime(), -1L, dateTimeFormat, null);
				}
			}
		});

	}

	/**
	 * getMapAsync delivers the map later; googleMap is stored only after a location permission is
	 * confirmed, so other methods treat a non-null googleMap as a ready, permitted map.
	 */
	private void setupMap() {

		mapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				if (googleMap == null)
					return;

				// setMyLocationEnabled needs fine or coarse location permission, so the callback
				// stops when both are denied.
				if (
						ContextCompat.checkSelfPermission(NewEventActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
								!= PackageManager.PERMISSION_GRANTED
								&& ContextCompat.checkSelfPermission(NewEventActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)
								!= PackageManager.PERMISSION_GRANTED
						) {
					return;
				}


				NewEventActivity.this.googleMap = googleMap;
				googleMap.setMyLocationEnabled(true);

				// The provider lookup runs in the background; onPostExecute runs on the UI thread,
				// where the camera may be moved.
				new AsyncTask<Void, Void, Location>() {
					@Override
					protected Location doInBackground(Void[] params) {
						LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

						Criteria criteria = new Criteria();
						String bestProvider = locationManager.getBestProvider(criteria, true);

						Location currentLocation = null;
						// Either location permission is enough to read the last known position
						if (bestProvider != null
								&& (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
								|| ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
								) {
							// getLastKnownLocation may return null when the provider has no saved
							// fix; onPostExecute then leaves the camera where it is.
							currentLocation = locationManager.getLastKnownLocation(bestProvider);
						}
						return currentLocation;
					}

					@Override
					protected void onPostExecute(Location location) {
						if (location != null)
							try {
								// Zoom level 15 frames the nearby streets around the device's
								// position.
								LatLng latLngCenter = new LatLng(location.getLatitude(), location.getLongitude());
								CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLngCenter, 15);
								if (NewEventActivity.this.googleMap != null && cameraUpdate != null) {
									NewEventActivity.this.googleMap.animateCamera(cameraUpdate);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
					}
				}.execute();
			}
		});

	}

	/**
	 * Only a change to checked acts: private slides the invite section down into view over 200 ms,
	 * and public slides it up again.
	 */
	public void setupPrivacyListeners() {
		privateRadio.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					ViewAnimator.slideDown(inviteLayout, 200);
					privateRadio.setButtonDrawable(R.drawable.feed_radiobutton);
				}
			}
		});

		publicRadio.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)
					ViewAnimator.slideUp(inviteLayout, 200);
			}
		});
	}


	/**
	 * Every check runs, so each empty field shows its own error, but only the first failure takes
	 * focus, since formValid is still true until then. The start date gets an error without focus.
	 */
	public boolean validateForm() {
		boolean formValid = true;

		if (nameField.getText().toString().trim().equalsIgnoreCase("")) {
			nameField.requestFocus();
			nameField.setError(getString(R.string.field_required), errorIconDrawable);
			formValid = false;
		}
		if (descriptionField.getText().toString().trim().equalsIgnoreCase("")) {
			if (formValid)
				descriptionField.requestFocus();
			descriptionField.setError(getString(R.string.field_required), errorIconDrawable);
			formValid = false;
		}
        if (startDateField.getText().toString().trim().equalsIgnoreCase("")) {
            startDateField.setError(getString(R.string.field_required), errorIconDrawable);
            formValid = false;
        }
		// The location check compares the displayed text with the literal "select location",
		// ignoring case.
		if (locationText.getText().toString().trim().equalsIgnoreCase("select location")) {
			if (formValid)
				locationText.requestFocus();
			locationText.setError(getString(R.string.field_required), errorIconDrawable);
			formValid = false;
		}
		// A new private event needs at least one invitee; edits skip this because the privacy
		// radios are disabled then.
		if (privateRadio.isChecked() && !action.equalsIgnoreCase("edit") && invitedIds.length() == 0) {
			Toast.makeText(getApplicationContext(), getString(R.string.add_invitees), Toast.LENGTH_LONG).show();
			formValid = false;
		}
		return formValid;
	}

	private void pickCoverImage() {
		DialogUtils.openImagePicker(this, REQUEST_PICK_IMAGE, false);
	}

	@Override
	protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any result other than cancel stores the picked Uri, which isFormEmpty and submitEvent
		// read; a null Uri returns early with coverUri left null.
		if (requestCode == REQUEST_PICK_IMAGE && resultCode != RESULT_CANCELED) {
			coverUri = data.getData();

			if (coverUri == null)
				return;

			// The preview loads in a background task so decoding the image does not block the UI
			// thread.
			DialogUtils.ImageLoadTask imageLoadTask = new DialogUtils.ImageLoadTask(getApplicationContext(), coverImage);
			imageLoadTask.execute(coverUri);
		} else if (requestCode == 10) {
			try {
				Bitmap bitmap = ImageLoader.loadSampledBitmap(getApplicationContext(), coverUri);
				coverImage.setImageBitmap(bitmap);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (requestCode == REQUEST_LOCATION) {
			// The map screen returns a JSON "data" extra with "location" and, when a point was
			// chosen, "latitude" and "longitude".
			if (resultCode == 1) {
				try {
					locationText.setError(null);
					locationJson = new JSONObject(data.getStringExtra("data"));
					// A non-empty name is shown in black; an empty one resets the placeholder and
					// clears the map's markers, but only when the map is ready.
					if (!(locationJson.optString("location")).trim().equalsIgnoreCase("")) {
						locationText.setText(locationJson.optString("location"));
						locationText.setTextColor(Color.parseColor("#000000"));
					} else if (googleMap != null) {
						locationText.setText(R.string.select_location);
						locationText.setTextColor(Color.parseColor("#bdc1c9"));
						googleMap.clear();
					}
					// The marker and camera are updated only for a ready map; the coordinates are
					// still kept in locationJson for submitEvent.
					if (locationJson.has("latitude")) {
						LatLng latLngCenter = new LatLng(locationJson.optDouble("latitude"), locationJson.optDouble("longitude"));
						if (googleMap != null) {
							// CameraUpdateFactory works only once a map has loaded.
							CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLngCenter, 15);
							MarkerOptions markerOptions = new MarkerOptions();
							markerOptions.position(new LatLng(locationJson.optDouble("latitude"), locationJson.optDouble("longitude"))).title(locationJson.optString("location"));
							googleMap.addMarker(markerOptions);
							googleMap.moveCamera(cameraUpdate);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if (requestCode == REQUEST_INVITE) {
			if (resultCode == 1) {

				// The "count" extra must be an integer string; a count of zero leaves the previous
				// selection and icon untouched.
				int selectedCount = Integer.parseInt(data.getStringExtra("count"));
				if (selectedCount > 0) {
					try {
						invitedIds = new JSONArray(data.getStringExtra("selectedId"));
						invitedUsers = new JSONArray(data.getStringExtra("selectedUsers"));
						if (selectedCount == 1)
							inviteText.setText(Integer.valueOf(selectedCount).toString() + " selected");
						else
							inviteText.setText(Integer.valueOf(selectedCount).toString() + " selected");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The cancel icon signals that the next tap on this button clears the
					// invitees.
					nextButton.setImageResource(R.drawable.ic_cancel_black_24dp);
				}
			}
		} else if (requestCode == REQUEST_SEARCH) {
			// The "activity" extra tells whether a channel or a group was picked; the close icon
			// changes first so the user can return to the profile.
			if (resultCode == 1) {
				closeButton.setImageResource(R.drawable.icon_audio_close);
				String activity = data.getStringExtra("activity");
				if (activity.equals("channel")) {
					applyChannelSelection(data);
				} else if (activity.equals("group")) {
					applyGroupSelection(data);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Same rule as the toolbar back button: an untouched form leaves with RESULT_CANCELED,
		// otherwise a discard confirmation is shown.
		if (isFormEmpty()) {
			setResult(RESULT_CANCELED);
			super.onBackPressed();
		} else
			DialogUtils.confirmDiscard(this);
	}

	/**
	 * Restores the empty selection, the invite prompt and the next icon, so the next button opens
	 * the picker again.
	 */
	private void resetInvitees() {
		invitedIds = new JSONArray();
		invitedUsers = new JSONArray();
		inviteText.setText(R.string.invite_people);
		nextButton.setImageResource(R.drawable.ic_next);
	}

	/**
	 * Both paths need a connection and a valid form. Dates are converted from the display pattern
	 * to "dd-MM-yyyy HH:mm:ss" on a 24-hour clock; for example a start shown with 02:30 PM is sent
	 * with 14:30:00. A parse or JSON failure is only logged and the screen stays open.
	 */
	private void submitEvent() {
		if (NetworkUtils.isConnected(getApplicationContext())) {
			if (action.equalsIgnoreCase("edit")) {
				if (validateForm()) {
					eventJson = new JSONObject();
					JSONArray images = new JSONArray();
					JSONObject location = new JSONObject();
					try {
						// Images are sent only when a new cover was picked in this session;
						// otherwise the server keeps the existing one.
						if (coverUri != null) {
							images.put(coverUri);
							eventJson.put("images", images);
						}

						eventJson.put("name", nameField.getText().toString().trim());
						SimpleDateFormat dc = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);

						eventJson.put("start_date", dc.format(dateTimeFormat.parse(startDateField.getText().toString())));
						eventJson.put("end_date", dc.format(dateTimeFormat.parse(endDateField.getText().toString())));

						location.put("address", locationText.getText().toString());
						// Coordinates are copied only when a latitude is present, and longitude is
						// read alongside it.
						if (locationJson.has("latitude")) {
							location.put("longitude", locationJson.optDouble("longitude"));
							location.put("latitude", locationJson.optDouble("latitude"));
						}
						eventJson.put("location", location);
						if (publicRadio.isChecked())
							eventJson.put("privacy", "public");
						else if (privateRadio.isChecked())
							eventJson.put("privacy", "private");

						if (!websiteField.getText().toString().equalsIgnoreCase(""))
							eventJson.put("website", websiteField.getText().toString());

						eventJson.put("description", descriptionField.getText().toString().trim());

						//API integration
						final JSONObject content = new JSONObject();

						// The update goes to the event's own url, built from the account id, user
						// id and the edited event's "_id".
						content.put("url", ApiConfig.baseUrl + "feeds/" + accountDetails.optString("accountId") + "/" + accountDetails.optString("userId")
								+ "/event/" + eventData.optString("_id") + "/");

						content.put("data", eventJson);

						JSONObject[] contents = {content};

						ResponseCallback callback = new ResponseCallback() {
							@Override
							public void onResponse(String response, int status) {
								// Only a 200 with "success" true returns the updated "result"
								// object with result code 1 and closes the screen; a 200 without
								// success leaves the screen open with no message.
								if (status == 200) {
									JSONObject json = JsonUtils.parseObject(response);
									if (json.optBoolean("success")) {
										Intent data = new Intent();
										data.putExtra("data", json.optJSONObject("result").toString());
										setResult(1, data);
										finish();
										Toast.makeText(getApplicationContext(), getString(R.string.event_updated), Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(getApplicationContext(), getString(R.string.technical_error)
											, Toast.LENGTH_LONG).show();
								}
							}
						};
						// A newly picked cover is a file on the device, so it goes up as a file part
						// of the update, as a new post's pictures do.
						if (coverUri != null)
							new Thread(new NewPostTask(NewEventActivity.this, callback, 2, accountDetails.optString("accountId"), content, action)).start();
						else
							new ApiRequestTask(getApplicationContext(), callback, 2, accountDetails.optString("accountId")).execute(contents);
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			} else {
				// A new event is not sent from here: the request url and data go back to the
				// caller, which performs the upload.
				if (validateForm()) {
					eventJson = new JSONObject();
					JSONArray images = new JSONArray();
					JSONObject location = new JSONObject();

					try {
						Calendar cal = Calendar.getInstance();

						//api data
						if (coverUri != null) {
							// isLocal is set true only together with the picked cover's Uri in
							// images.
							images.put(coverUri);
							eventJson.put("isLocal", true);
							eventJson.put("images", images);
						}
						// The channel or group is attached only when posting there; a profile post
						// has no postedIn key.
						if (postedInType.equals("channel")) {
							eventJson.put("postedIn", "channel");
							eventJson.put("channel", channel.toJson());
							eventJson.put("channelId", channel.getId());
						} else if (postedInType.equals("group")) {
							eventJson.put("postedIn", "group");
							eventJson.put("group", group.toJson());
							eventJson.put("groupId", group.getId());
						}
						eventJson.put("status", "going");
						eventJson.put("type", "event");
						eventJson.put("timezone", DialogUtils.getTimezone());
						eventJson.put("name", nameField.getText().toString());
						eventJson.put("createdAt", DateUtils.formatDate(cal.getTime()));

						SimpleDateFormat dc = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);

						eventJson.put("start_date", dc.format(dateTimeFormat.parse(startDateField.getText().toString())));
						eventJson.put("end_date", dc.format(dateTimeFormat.parse(endDateField.getText().toString())));

						location.put("address", locationText.getText().toString());
						if (locationJson.has("latitude")) {
							location.put("longitude", locationJson.optDouble("longitude"));
							location.put("latitude", locationJson.optDouble("latitude"));
						}
						eventJson.put("location", location);
						// A public event starts with going_count 1 and zero invited and maybe
						// counts; a private one carries the invited id array instead.
						if (publicRadio.isChecked()) {
							eventJson.put("privacy", "public");
							eventJson.put("invited_count", 0);
							eventJson.put("going_count", 1);
							eventJson.put("maybe_count", 0);
						} else if (privateRadio.isChecked()) {
							eventJson.put("privacy", "private");
							eventJson.put("invited", invitedIds);
						}

						if (!websiteField.getText().toString().equalsIgnoreCase(""))
							eventJson.put("website", websiteField.getText().toString());

						eventJson.put("description", descriptionField.getText().toString());
						eventJson.put("user_id", accountDetails.optString("userId"));
						// Owner details come from userDetails and DialogUtils; the name joins
						// firstName and lastName with one space.
						JSONObject owner = new JSONObject();
						owner.put("profile_pic_thumbnail", DialogUtils.getProfilePicUrl(getApplicationContext()));
						owner.put("_id", userDetails.optString("userid"));
						owner.put("gender", userDetails.optString("gender"));
						owner.put("name", userDetails.optString("firstName") + " " + userDetails.optString("lastName"));
						owner.put("designations", DialogUtils.getDesignations(getApplicationContext(), accountDetails.optString("accountId")));
						eventJson.put("owner", owner);
						Log.v("post", eventJson.toString());

						//API integration
						final JSONObject content = new JSONObject();
						content.put("url", ApiConfig.baseUrl + "feeds/" + accountDetails.optString("accountId") + "/"
								+ accountDetails.optString("userId") + "/event/");
						content.put("data", eventJson);

						// The whole request, url and data, travels to the caller as one JSON
						// string in the "data" extra.
						Intent data = new Intent();
						data.putExtra("data", content.toString());
						NewEventActivity.this.setResult(RESULT_CREATED, data);

						finish();

					} catch (JSONException e) {
						e.printStackTrace();
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			}
		} else
			Toast.makeText(getApplicationContext(), "Sorry ! No Network Connectivity currently", Toast.LENGTH_LONG).show();
	}

	/**
	 * Fills the form from eventData. Server dates in "dd-MM-yyyy HH:mm:ss" are reformatted to the
	 * display pattern. All steps share one try, so a bad date or missing location stops the fields
	 * after it from being filled.
	 */
	private void populateEditForm() {
		try {
			// Privacy can't be changed when editing, which is also why validateForm skips the
			// invitee check for edits.
			publicRadio.setEnabled(false);
			privateRadio.setEnabled(false);
			nameField.setText(eventData.optString("name"));
			descriptionField.setText(eventData.optString("description"));
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
			startDateField.setText(dateTimeFormat.format(sdf.parse(eventData.optString("start_date"))));
			endDateField.setText(dateTimeFormat.format(sdf.parse(eventData.optString("end_date"))));
			JSONObject location = eventData.optJSONObject("location");
			// Coordinates are kept as strings; submitEvent reads them with optDouble, which parses
			// numeric strings.
			locationJson = new JSONObject();
			locationText.setError(null);
			locationText.setTextColor(Color.BLACK);
			locationText.setText(location.optString("address"));
			JsonUtils.putString(locationJson, "address", location.optString("address"));
			if (location.has("latitude"))
				JsonUtils.putString(locationJson, "latitude", location.optString("latitude"));
			if (location.has("longitude"))
				JsonUtils.putString(locationJson, "longitude", location.optString("longitude"));
			if (eventData.has("website"))
				websiteField.setText(eventData.optString("website"));

			// setupPrivacyListeners ran earlier in onCreate, so checking a radio here also slides
			// the invite section.
			if (eventData.optString("privacy").equalsIgnoreCase("public"))
				publicRadio.setChecked(true);
			else
				privateRadio.setChecked(true);

			// Only the first image URL is shown; coverUri stays null, so saving without a new pick
			// sends no images.
			if (eventData.has("images"))
				ImageLoader.loadSmall(eventData.optJSONArray("images").optString(0), coverImage);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Hides the keyboard first, then applies the same empty-form rule as onBackPressed.
	 */
	private OnClickListener createBackClickListener() {
		return new OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager manager = (InputMethodManager) NewEventActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				manager.hideSoftInputFromWindow(v.getWindowToken(), 0);

				if (NewEventActivity.this.isFormEmpty()) {
					NewEventActivity.this.setResult(RESULT_CANCELED);
					NewEventActivity.this.finish();
				} else
					DialogUtils.confirmDiscard(NewEventActivity.this);
			}
		};
	}

	/**
	 * The callback sets up the map for any granted request and also opens the location picker for
	 * request code 102.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		LocationPermissionCallback callback = new LocationPermissionCallback();

		this.permissionHelper.onRequestResult(requestCode, callback, permissions, grantResults);
	}

	private class LocationPermissionCallback extends PermissionCallback {
		@Override
		public void onPermissionGranted(int requestCode) {
			NewEventActivity.this.setupMap();

			if (requestCode == 102)
				NewEventActivity.this.openLocationPicker();
		}
	}

	/**
	 * The single menu item reads Update or Create depending on the action; tapping its text
	 * submits the form.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.filter_page_menu, menu);
		View actionView = menu.findItem(R.id.action_done).getActionView();
		TextView textView = (TextView) actionView.findViewById(R.id.menuItemText);
		if (action.equalsIgnoreCase("edit"))
			textView.setText(getString(R.string.update));
		else
			textView.setText(getString(R.string.create));
		textView.setTextColor(themeConfig.menuTextColor);

		textView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				submitEvent();
			}
		});
		getActionBarHelper().setTitle(getString(action.equalsIgnoreCase("edit") ? R.string.event : R.string.new_event));

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Loads the chosen channel by its id from ChannelStore, switches the post target to it, and
	 * shows its name and subtitle in the header.
	 */
	private void applyChannelSelection(Intent data) {
		ChannelStore channelStore = new ChannelStore(getApplicationContext());
		postedInType = "channel";

		String channelId = data.getStringExtra("channel_id");
		channel = channelStore.loadChannel(channelId);

		nameText.setText(channel.getName());
		designationText.setText(channel.getSubtitle());
		View section = findViewById(R.id.profileSec);
		DialogUtils.bindProfileSection(section, channel.toJson());
	}

	/**
	 * Groups have no subtitle, so the designation line is hidden; loadProfileHeader shows it again
	 * when designations parse.
	 */
	private void applyGroupSelection(Intent data) {
		GroupStore groupLoader = new GroupStore(getApplicationContext());
		postedInType = "group";

		String groupId = data.getStringExtra("group_id");
		group = groupLoader.loadGroup(groupId);

		nameText.setText(group.getName());
		designationText.setText("");
		designationText.setVisibility(View.GONE);
		View section = findViewById(R.id.profileSec);
		DialogUtils.bindProfileSection(section, group.toJson());
	}

	/**
	 * Header shows the user's first name and first designation; designations arrive as a JSON
	 * string. Example: three designations show the first name plus " +2". An unparsable value
	 * hides the line, and an empty array leaves it visible with its old text.
	 */
	private void loadProfileHeader() {
		DialogUtils.bindProfileSection(findViewById(R.id.profileSec), userDetails,
				JsonUtils.dpToPx(35, getApplicationContext()));
		nameText.setText(userDetails.optString("firstName"));

		JSONArray designations = JsonUtils.parseArray(userDetails.optString("designations"));
		if (designations != null) {
			designationText.setVisibility(View.VISIBLE);
			if (designations.length() > 1) {
				designationText.setText(designations.optJSONObject(0).optString("name") + " +" + (designations.length() - 1));
			} else if (designations.length() == 1)
				designationText.setText(designations.optJSONObject(0).optString("name"));
		} else
			designationText.setVisibility(View.GONE);
	}

}
