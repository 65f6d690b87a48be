package mobi.calrono.app.feeds;

import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.app.util.AppUtils;

import org.json.JSONObject;

/**
 * Reverse-geocodes one point off the main thread with the device locale. If the result is null or
 * has no address, AppUtils.fetchAddress is tried and AddressCallback applies its answer.
 * isFinishing checks skip UI work once the activity is closing.
 */
class GeocodeTask extends AsyncTask<LatLng, Void, JSONObject> {
    final Location location;
    final FeedMapActivity activity;
    final LatLng latLng;

    GeocodeTask(FeedMapActivity activity, LatLng latLng, Location location) {
        this.activity = activity;
        this.latLng = latLng;
        this.location = location;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (activity.isFinishing()) return;
        activity.progressBar.setVisibility(View.VISIBLE);
        activity.clearButton.setVisibility(View.GONE);
    }

    @Override
    protected JSONObject doInBackground(LatLng... params) {
        return JsonUtils.getAddressFromLatLng(new Geocoder(activity.getApplicationContext(), Locale.getDefault()), params[0].latitude, params[0].longitude);
    }

    @Override
    protected void onPostExecute(JSONObject response) {
        super.onPostExecute(response);
        if (activity.isFinishing()) return;
        if (response == null || response.optString("address").equals("")) {
            AppUtils.fetchAddress(activity.getApplicationContext(), latLng.latitude, latLng.longitude, new AddressCallback(this));
        } else {
            activity.showLocation(latLng, response.optString("address"), "", location, false);
        }
        activity.progressBar.setVisibility(View.GONE);
    }

}
