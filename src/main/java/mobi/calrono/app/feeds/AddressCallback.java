/*
 * Handles the fallback address lookup that GeocodeTask starts when its own geocoder finds no
 * address, and writes the outcome into the task's activity.
 */
package mobi.calrono.app.feeds;

import mobi.calrono.app.fair_exports.R;

import org.json.JSONArray;
import org.json.JSONObject;

class AddressCallback implements ResultCallback {
    final GeocodeTask geocodeTask;

    AddressCallback(GeocodeTask geocodeTask) {
        this.geocodeTask = geocodeTask;
    }

    @Override
    public JSONArray onAddressResult(Object result) {
        JSONObject response = (JSONObject)result;
        // A null response or an empty address clears selectedAddress and shows the coordinates
        // instead; otherwise showLocation applies the address, with no mock check.
        if (response == null || response.optString("address").equals("")) {
            geocodeTask.activity.selectedAddress = "";
            geocodeTask.activity.searchField.setText(geocodeTask.activity.getString(R.string.couldnt_fetch_address) + "\n" + geocodeTask.activity.getString(R.string.coordinates_, geocodeTask.latLng.latitude, geocodeTask.latLng.longitude));
        } else {
            geocodeTask.activity.showLocation(geocodeTask.latLng, response.optString("address"), "", geocodeTask.location, false);
        }
        return null;
    }
}
