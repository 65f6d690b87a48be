/*
 * Lets the user pick a place on a map, or view a saved one, and hands the choice back as a JSON
 * result. onCreate binds views, reads the intent extras and calls setupMap. When the map is ready,
 * its callback does one of three things: pins a saved location read-only, centres on a saved one,
 * or asks for the current device fix. In create mode a camera drag ends in a delayed
 * reverseGeocode of the map centre, while search picks and device fixes go straight to
 * showLocation. showLocation fills coordinates, altitude, mockLocation and selectedAddress, which
 * returnSelectedLocation packs into the result intent when Done is tapped.
 */
package mobi.calrono.app.feeds;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import mobi.calrono.app.fair_exports.R;
import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.helpers.NetworkUtils;
import mobi.calrono.app.settings.SettingsPrompt;
import mobi.calrono.app.systemapps.attendance.GeoFenceLocator;
import mobi.calrono.app.systemapps.attendance.GeoFenceResult;
import mobi.calrono.appsv2.GeoFenceListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedMapActivity extends FeedBaseActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	Geocoder geocoder;
	TextView searchField;
	ImageView clearButton;
	/**
	 * Request code for the autocomplete overlay that searchClickListener starts; onActivityResult
	 * matches on it to read the picked place.
	 */
	final int autocompleteRequestCode = 178;
	GoogleMap map;
	String action;
	String name;
	/**
	 * Set from Location.isFromMockProvider in showLocation; when myLocationOnly is true, a mock
	 * fix hides the Done button in onCreateOptionsMenu.
	 */
	boolean mockLocation;
	double altitude;
	String fieldId;
	String field;
	JSONObject fieldData;
	/**
	 * Parsed from the location extra. Its action, latitude, longitude and location keys decide
	 * whether setupMap shows it read-only or uses it as the starting choice.
	 */
	JSONObject savedLocation;
	boolean myLocationOnly;
	private LinearLayout searchLayout;
	private ImageView markerView;
	LocationManager locationManager;

	/**
	 * Address shown for the current pick; returnSelectedLocation sends it as location, and the
	 * clear button empties it.
	 */
	String selectedAddress;
	/**
	 * Holds latitude then longitude of the last shown point. An empty array means nothing is
	 * selected, and Done then refuses to finish.
	 */
	JSONArray coordinates;
	ProgressBar progressBar;
	private Handler handler;
	/**
	 * Starts at 15 in onCreate and is refreshed from the camera on each idle in create mode, so
	 * later camera moves keep the user's zoom.
	 */
	private float zoomLevel;

	/**
	 * Kept so that a newer reverseGeocode or the start of a camera drag can cancel a lookup still
	 * in flight.
	 */
	private AsyncTask<LatLng, Void, JSONObject> geocodeTask;
	/**
	 * True from onCreate; only the read-only display branch of setupMap turns it off, which swaps
	 * Done for Navigate.
	 */
	private boolean doneEnabled;
	private GeoFenceLocator locationHelper;

	private final int permissionRequestCode = 10;

    SupportMapFragment mapFragment;

	/**
	 * Receives fixes from the GeoFenceLocator that startLocationTracking drives. A null fix is
	 * ignored and leaves the progress bar untouched; a real fix is shown with isAnyWay true, so a
	 * mock provider is flagged.
	 */
	GeoFenceListener locationCallback = new GeoFenceListener() {
		@Override
		public void onLocationFetched(Location location) {
			if (location != null) {
				String address = getAddressFromLocation(location);
				LatLng point = new LatLng(location.getLatitude(), location.getLongitude());
				showLocation(point, address, "", location, true);
				CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(point, zoomLevel);
				map.moveCamera(cu);
				progressBar.setVisibility(View.GONE);
			}
		}

		@Override
		public void onGeoFenceResult(GeoFenceResult result) {

		}
	};

	/**
	 * Takes a single fix. It hides the progress bar and returns early unless a location permission
	 * is held. Otherwise it unregisters itself from locationManager, then shows the fix and
	 * centres on it, or toasts when the fix is null.
	 */
	LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			progressBar.setVisibility(View.GONE);
			if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				return;
			}
			locationManager.removeUpdates(this);
			if (location != null) {
				String address = getAddressFromLocation(location);
				LatLng point = new LatLng(location.getLatitude(), location.getLongitude());
				showLocation(point, address, "", location, true);
				CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(point, zoomLevel);
				map.moveCamera(cu);
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.location_fetch_fail_msg), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			Toast.makeText(getApplicationContext(), getString(R.string.provider_disabled), Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	/**
	 * fieldData and field both come from the same field extra. An explicit action extra takes
	 * priority; savedLocation's action is used only when that extra is absent. A malformed
	 * location extra leaves savedLocation null and is only logged.
	 */
	private void readIntentExtras() {
		String response = getIntent().getStringExtra("field");
		fieldData = JsonUtils.parseJsonObject(response);
		fieldId = getIntent().getStringExtra("fieldId");
		field = getIntent().getStringExtra("field");
		myLocationOnly = getIntent().getBooleanExtra("myLocOnly", false);
		try {
			if (getIntent().getStringExtra("action") != null) {
				action = getIntent().getStringExtra("action");
			}
			if (getIntent().getStringExtra("location") != null) {
				String location = getIntent().getStringExtra("location");
				savedLocation = new JSONObject(location);
				if (action == null) {
					action = savedLocation.optString("action");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * When location services are off, the dialog either closes the activity or opens settings with
	 * request code 103. That result returns to onActivityResult, which re-runs this check unless
	 * it was OK.
	 */
	private void checkLocationSettings() {
		if (JsonUtils.isLocationEnabled(this)) {

			startLocationTracking();
		} else {
			showLocationDisabledDialog();
		}
	}

	private void startLocationTracking() {
        locationHelper.fetchLocation();
	}


	/**
	 * Perform reverse geo coordinate - address translations
	 */
	private void reverseGeocode(LatLng point, Location location) {
		// A point is skipped only when point.latitude and point.longitude are both exactly 0.0. A still-running
		// task is cancelled first so only the newest point can update the address.
		if (point.latitude != 0.0 || point.longitude != 0.0) {
			if (geocodeTask != null && geocodeTask.getStatus() != AsyncTask.Status.FINISHED) {
				geocodeTask.cancel(true);
			}
			geocodeTask = new GeocodeTask(this, point, location);
			geocodeTask.execute(point);
		}
	}

	/**
	 * Can run more than once, because onRequestPermissionsResult calls it again after a grant.
	 * Each run re-registers the map listeners on the map handed back.
	 */
	private void setupMap() {
		mapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				// This geocoder is fixed to Locale.US, so getAddressFromLocation returns English
				// lines, while GeocodeTask uses the device locale.
				geocoder = new Geocoder(FeedMapActivity.this, Locale.US);
				if (googleMap != null) {
					map = googleMap;
					if (map == null){
						getSupportFragmentManager().findFragmentById(R.id.map).getView().setVisibility(View.GONE);
					}
					if (map != null) {

						// On API 23 and later, with neither fine nor coarse access granted, fine
						// access is requested and setup stops here; onRequestPermissionsResult
						// resumes it after a grant.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							if (ContextCompat.checkSelfPermission(FeedMapActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
								if (ContextCompat.checkSelfPermission(FeedMapActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
									// Ask for permission
									FeedMapActivity.this.requestPermissions(
											new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
											permissionRequestCode);
									return;
								}
							}
						}
						map.setMyLocationEnabled(true);

						// Returning false keeps the map's default handling of the my-location
						// button after the fix request starts.
						map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
							@Override
							public boolean onMyLocationButtonClick() {
								progressBar.setVisibility(View.VISIBLE);
								checkLocationSettings();
								return false;
							}
						});

						// A saved location whose action is "disply" is shown read-only: it gets a
						// fixed marker, and there is no Done button, no search and no geocoding
						// when the camera settles.
						if (savedLocation != null && savedLocation.length() != 0 && savedLocation.optString("action").equalsIgnoreCase("disply")) {
							doneEnabled = false;
							// Rebuilds the menu so onCreateOptionsMenu sees doneEnabled as false
							// and offers Navigate instead.
							FeedMapActivity.this.invalidateOptionsMenu();
							searchLayout.setVisibility(View.VISIBLE);
							searchField.setVisibility(View.VISIBLE);
							clearButton.setVisibility(View.GONE);
							progressBar.setVisibility(View.GONE);
							map.setOnMyLocationButtonClickListener(null);
							searchField.setOnClickListener(null);

							if (map != null) {
								CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(savedLocation.optDouble("latitude"), savedLocation.optDouble("longitude")), zoomLevel);
								map.moveCamera(cu);

								MarkerOptions options = new MarkerOptions();
								options.position(new LatLng(savedLocation.optDouble("latitude"), savedLocation.optDouble("longitude")));
	                            options.icon(BitmapDescriptorFactory.fromBitmap(getBitmapFromResource(R.drawable.map_pointer_vector)));
								map.addMarker(options);

								// The centre overlay marker is hidden because the marker added to
								// the map now shows the point.
								markerView.setVisibility(View.INVISIBLE);
								map.setOnCameraIdleListener(null);

								selectedAddress = savedLocation.optString("location");
								searchField.setText(selectedAddress);
							}
						} else {
							// A saved location with a non-empty address is shown again as the
							// starting choice, with no Location object, so altitude stays 0 and
							// mockLocation stays false.
							if (map != null && savedLocation != null && !savedLocation.optString("location").equals("")) {
								CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(savedLocation.optDouble("latitude"), savedLocation.optDouble("longitude")), zoomLevel);
								map.animateCamera(cu);

								showLocation(new LatLng(savedLocation.optDouble("latitude"), savedLocation.optDouble("longitude")), savedLocation.optString("location"), "", null, false);
								progressBar.setVisibility(View.GONE);
							} else {

								// Without a network the current-location fetch still runs, but the
								// progress bar is not shown and the hint points the user to
								// search.
								if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {

									progressBar.setVisibility(View.VISIBLE);
								} else {
									Toast.makeText(getApplicationContext(), getString(R.string.check_internet_conn), Toast.LENGTH_SHORT).show();
									searchField.setHint(R.string.seach_address_hint);
								}
								checkLocationSettings();

							}
						}

						if (map != null) {
							map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
								@Override
								public void onMapClick(LatLng latLng) {

								}
							});
						}

						if (map != null) {
							map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
								@Override
								public void onCameraChange(CameraPosition cameraPosition) {
								}
							});

							// Camera-driven picking is wired only when action is "create" and
							// myLocationOnly is false.
							if (action.equals("create") && !myLocationOnly) {
								map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
									@Override
									public void onCameraMoveStarted(int paramInt) {
										// A drag cancels any lookup still running, so an address
										// for the old centre cannot overwrite the new pick.
										if (geocodeTask != null && geocodeTask.getStatus() != AsyncTask.Status.FINISHED) {
											geocodeTask.cancel(true);
											progressBar.setVisibility(View.GONE);
										}

	                                    // The idle listener is installed again on every drag
	                                    // because showLocation clears it; without the re-install,
	                                    // only the first settle after a pick would geocode.
	                                    map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
											@Override
											public void onCameraIdle() {
												zoomLevel = map.getCameraPosition().zoom;
												// Waits 1000 ms after the camera settles, then
												// geocodes the centre target unless the activity is
												// finishing. Each reverseGeocode cancels any earlier
												// unfinished task.
												handler.postDelayed(new Runnable() {
													@Override
													public void run() {
														if (!isFinishing()) {
															reverseGeocode(map.getCameraPosition().target, map.getMyLocation());
														}
													}
												}, 1000);
											}
										});
									}
								});
							}
						}
					}
				}
			}
		});
	}

	private void initLocationHelper() {
		// Fixes found by this locator arrive at locationCallback, which shows them and centres the
		// camera.
		locationHelper = new GeoFenceLocator(this, locationCallback, "FeedMapActivity", true, getAccountId());
	}

	private void bindViews() {
		progressBar = findViewById(R.id.gettingLocationLoader);
		searchField = findViewById(R.id.searchTextView);
		clearButton = findViewById(R.id.clearAddress);
		searchLayout = findViewById(R.id.searchTextlayout);
		markerView = findViewById(R.id.marker);
		toolbar = findViewById(R.id.tool_bar);
	}

	/**
	 * Resets mockLocation, altitude and coordinates first so nothing from an earlier pick carries
	 * over. coordinates gets point.latitude then point.longitude, and returnSelectedLocation reads index 0 as
	 * latitude and 1 as longitude, so this order must match. Altitude and the mock flag come only
	 * from a non-null Location; otherwise they stay 0 and false.
	 */
	final void showLocation(LatLng point, String address, String locationName, Location location, boolean isAnyWay) {
		mockLocation = false;
		altitude = 0;
		coordinates= new JSONArray();
		// Clearing the idle listener stops later camera settles from geocoding over this address
		// until the next drag installs it again.
		map.setOnCameraIdleListener(null);
		name = locationName;

		try {
			coordinates.put(point.latitude);
			coordinates.put(point.longitude);
			if (location != null){
				altitude = location.getAltitude();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					mockLocation = location.isFromMockProvider();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		searchField.setVisibility(View.VISIBLE);
		if (!myLocationOnly) clearButton.setVisibility(View.VISIBLE);

		selectedAddress = address;
		searchField.setTextColor(getResources().getColor(R.color.grey_text_clr));
		// The mock warning applies only to device fixes (isAnyWay true). The menu is rebuilt so
		// that Done can hide when myLocationOnly is set.
		if ((isAnyWay) && (mockLocation)) {
			searchField.setText(getString(R.string.fake_location_detected));
			searchField.setTextColor(getResources().getColor(R.color.colorRed));
			invalidateOptionsMenu();
		} else {
			if (address != null && !address.equals("")) {
				searchField.setText(address);
			} else {
				// With no address, the text becomes the fetch-failure message plus the
				// coordinates; for example a point at 12.5, 77.6 is shown through the coordinates_
				// format with those two numbers.
				searchField.setText(getString(R.string.couldnt_fetch_address) + "\n" + getString(R.string.coordinates_, point.latitude, point.longitude));
			}
		}
	}

	private void showLocationDisabledDialog() {
		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		LayoutInflater inflatere = getLayoutInflater();
		final View dialogLayout = inflatere.inflate(R.layout.alert_dialog, null);
		alertDialog.setView(dialogLayout);
		TextView message = dialogLayout.findViewById(R.id.message);
		RelativeLayout cancel =  dialogLayout.findViewById(R.id.btn_cancel);
		RelativeLayout btDone =  dialogLayout.findViewById(R.id.btDone);
		message.setText(R.string.enable_location_alert);
		final AlertDialog dialog = alertDialog.create();
		dialog.show();
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Cancel closes the picker outright, because it cannot work without location
				// services.
				finish();
			}
		});
		btDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Request code 103 routes the settings screen's result back to onActivityResult.
				new SettingsPrompt(FeedMapActivity.this).openLocationSettings(103);
			}
		});
	}

	/**
	 * Translates location coordinates into English address
	 */
	String getAddressFromLocation(Location location) {
		// Joins every line of the first geocoder match with ", ", so lines A and B give "A, B". A
		// null location, a thrown lookup or no match yields an empty string.
		String message = "";
		if (location != null) {
			List<Address> addresses = new ArrayList<>();
			try {
				addresses = geocoder.getFromLocation(
						location.getLatitude(), location.getLongitude(), 1);
			} catch (Exception ioException) {
				ioException.printStackTrace();
			}
			if (addresses != null && addresses.size() != 0) {
				for (int i = 0; i <= addresses.get(0).getMaxAddressLineIndex(); i++) {
					message += addresses.get(0).getAddressLine(i);
					if (i != addresses.get(0).getMaxAddressLineIndex()) {
						message += ", ";
					}
				}
			}
		}
		return message;
	}

    /**
     * Draws a drawable at its intrinsic size into an ARGB bitmap so a vector resource can serve as
     * a marker icon; before Lollipop it is wrapped and mutated first.
     */
    public Bitmap getBitmapFromResource(int sourceId) {
        Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), sourceId);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            drawable = (DrawableCompat.wrap(drawable)).mutate();
        }
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

	/**
	 * Packs name, address, mock flag and altitude into a JSON string under data, adding latitude
	 * and longitude only when coordinates is non-empty. The field extra is set from field, then
	 * overwritten by fieldData when that parsed. Result code 1 is used, and the Done handler
	 * finishes after this call.
	 */
	public void returnSelectedLocation() {
		JSONObject location = new JSONObject();
		JsonUtils.putSafe(location, "name", name);
		JsonUtils.putSafe(location, "location", selectedAddress);
		if (coordinates != null && coordinates.length() > 0) {
			JsonUtils.putSafe(location, "latitude", coordinates.optDouble(0));
			JsonUtils.putSafe(location, "longitude", coordinates.optDouble(1));
		}
		JsonUtils.putSafe(location, "mock_location", mockLocation);
		JsonUtils.putSafe(location, "altitude", altitude);

		Intent intent = new Intent();
		intent.putExtra("data", location.toString());
		if (fieldId != null && !fieldId.equals("")) {
			intent.putExtra("fieldId", fieldId);
		}
		if (field != null && !field.equals("")) {
			intent.putExtra("field", field);
		}
		if (fieldData != null) {
			intent.putExtra("field", fieldData.toString());
		}
		setResult(1, intent);
	}

	@Override
	public void onConnected(Bundle bundle) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	}

	@Override
	public void onConnectionSuspended(int i) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A picked place goes to showLocation with its name and no Location. The drag listener is
		// then removed, so moving the camera to the place starts no geocode, and later drags stop
		// geocoding as well.
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == autocompleteRequestCode) {
			if (resultCode == RESULT_OK) {
				Place place = Autocomplete.getPlaceFromIntent(data);
				String address = place.getAddress();
				LatLng point = place.getLatLng();
				showLocation(point, address, place.getName() == null ? "" : place.getName(), null, false);
				map.setOnCameraMoveStartedListener(null);
				CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(point, zoomLevel);
				map.moveCamera(cu);
			} else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
				Log.i("calrono", Autocomplete.getStatusFromIntent(data).getStatusMessage());
			}
		}else if (requestCode == 103){
		    if (resultCode == RESULT_OK){
				startLocationTracking();
            } else {
		        checkLocationSettings();
            }
        }
	}

	@Override
	public void onBackPressed() {
		// Back always reports RESULT_CANCELED, which replaces any result set earlier.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters here. Views and the locator must exist before setupMap runs, and
		// myLocationOnly must be read before the search and clear listeners are wired.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feed_map_activity);
		locationManager = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);
		bindViews();
		initLocationHelper();
		readIntentExtras();
		setupToolbar(getString(R.string.location), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		handler = new Handler();

		doneEnabled = true;

		zoomLevel = 15f;

		if (!myLocationOnly) {
			searchField.setOnClickListener(searchClickListener);
			clearButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					progressBar.setVisibility(View.GONE);
					clearButton.setVisibility(View.GONE);
					selectedAddress = "";
					searchField.setText(selectedAddress);
					searchField.setHint(R.string.seach_address_hint);
					// Emptying coordinates makes Done reject the pick until a new point is shown.
					coordinates = new JSONArray();
				}
			});
		} else {
			clearButton.setVisibility(View.GONE);
			markerView.setVisibility(View.GONE);
		}
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		setupMap();

	}

	/**
	 * OnClick Listener to handle search field clicks
	 */
	View.OnClickListener searchClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Places is initialised on the first search. The overlay asks for ID, name, address
			// and LatLng, which onActivityResult reads back. Any exception while starting it is
			// ignored with no message.
			if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
				try {
					if (!Places.isInitialized()) {
						Places.initialize(FeedMapActivity.this.getApplicationContext(), getString(R.string.dev_places_key));
					}
					List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS, Place.Field.LAT_LNG);
					Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.OVERLAY, fields).build(FeedMapActivity.this.getApplicationContext());
					startActivityForResult(intent, autocompleteRequestCode);
				} catch (Exception ignored) {
				}
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.check_internet_conn), Toast.LENGTH_SHORT).show();
				searchField.setHint(R.string.seach_address_hint);
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.feed_map_menu, menu);
		TextView mainDoneView = (TextView) menu.findItem(R.id.action_done).getActionView();
		TextView actionNavigate = (TextView) menu.findItem(R.id.action_navigate).getActionView();

		// Done shows when doneEnabled is true, unless myLocationOnly is set together with a mock
		// fix; otherwise Navigate shows only if savedLocation exists.
		if (doneEnabled && (!myLocationOnly || !mockLocation)) {
			mainDoneView.setText(getString(R.string.done));
			mainDoneView.setTextColor(themeConfig.primaryColor);
			mainDoneView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Done finishes only after a point has been shown; with empty coordinates it
					// toasts and stays open.
					if (coordinates != null && coordinates.length() > 0) {
						returnSelectedLocation();
						finish();
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.select_a_valid_location), Toast.LENGTH_SHORT).show();
					}
				}
			});
			mainDoneView.setVisibility(View.VISIBLE);
			actionNavigate.setVisibility(View.GONE);
		} else {
			mainDoneView.setVisibility(View.GONE);
			if (savedLocation != null) {
				actionNavigate.setText(getString(R.string.navigate));
				actionNavigate.setTextColor(themeConfig.primaryColor);
				actionNavigate.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (savedLocation != null) {
							// Opens a directions view to the saved latitude and longitude, read as
							// strings from savedLocation.
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + savedLocation.optString("latitude") + "," + savedLocation.optString("longitude")));
							startActivity(intent);
						}
					}
				});
			} else {
				actionNavigate.setVisibility(View.GONE);
			}
		}
		requireActionBar().setTitle(getString(R.string.location));

		return super.onCreateOptionsMenu(menu);
	}

	@Override
    public  void onRequestPermissionsResult(int requestCode,
                                    String[] permissions, int[] grantResults) {
        // Only the first grant result is checked. A denial closes the picker; a grant starts
        // tracking and re-runs setupMap to finish the setup that stopped while waiting for
        // permission.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // user granted your permission request
        	startLocationTracking();
			setupMap();
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.location_neccessary_msg), Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
