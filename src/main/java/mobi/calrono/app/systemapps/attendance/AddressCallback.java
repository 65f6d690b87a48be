/*
 * Relays the fallback address lookup's reply, expected as a JSONObject, to the activity together
 * with the task's location, and always returns null.
 */
package mobi.calrono.app.systemapps.attendance;

import mobi.calrono.app.feeds.ResponseListener;

import org.json.JSONArray;
import org.json.JSONObject;

class AddressCallback implements ResponseListener {
    final AddressLookupTask lookupTask;

    AddressCallback(AddressLookupTask addressLookupTask) {
        lookupTask = addressLookupTask;
    }

    @Override
    public JSONArray onResponse(Object val) {
        JSONObject addressInfo = (JSONObject) val;
        lookupTask.activity.onAddressResolved(addressInfo, lookupTask.location);
        return null;
    }
}
