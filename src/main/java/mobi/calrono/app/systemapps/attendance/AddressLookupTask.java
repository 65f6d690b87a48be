/*
 * Resolves a fix to a street address off the main thread and hands the result to
 * AttendanceMainActivity. AddressCallback reads this task's activity and location fields when the
 * fallback lookup answers.
 */
package mobi.calrono.app.systemapps.attendance;

import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;

import java.util.Locale;

import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.util.AppUtils;

import org.json.JSONObject;

/**
 * Reverse-geocodes with the device Geocoder in the background. When that gives no address, it
 * falls back to AppUtils.lookupAddress, which answers through AddressCallback.
 */
class AddressLookupTask extends AsyncTask<Location, Void, JSONObject> {
    final AttendanceMainActivity activity;
    final Location location;

    AddressLookupTask(AttendanceMainActivity activity, Location location) {
        this.activity = activity;
        this.location = location;
    }

    @Override
    protected JSONObject doInBackground(Location... params) {
        // Uses the executed parameter; the activity's reverseGeocode passes the same fix the task
        // was built with.
        Location location = params[0];
        Geocoder _geocoder = new Geocoder(activity.getApplicationContext(), Locale.getDefault());
        JSONObject addressInfo = JsonUtils.reverseGeocode(_geocoder, location.getLatitude(),
                location.getLongitude());
        return addressInfo;
    }

    @Override
    protected void onPostExecute(JSONObject addressInfo) {
        super.onPostExecute(addressInfo);
        // optString yields "" for a missing key, so a result without an address is treated the
        // same as no result.
        if (addressInfo != null && !addressInfo.optString("address").equals("")) {
            // Unlike onAddressResolved, this sets the label even when offices are listed.
            activity.locationText.setText(addressInfo.optString("address"));
            JsonUtils.putJson(activity.locationInfo, "address", addressInfo.optString("address"));
            activity.onAddressResolved(addressInfo, location);
        } else {
            AppUtils.lookupAddress(activity.getApplicationContext(), location.getLatitude(),
                    location.getLongitude(), new AddressCallback(this));
        }
    }
}
