/*
 * Turns a Places API Place into a JSON object whose field ids come from an import config. The
 * constructor reads "import_conf" once. Dotted entries such as "name" and "website" are split: the
 * part before the dot names the top-level field and the part after it names the key inside that
 * field. buildPlaceJson then writes the name/website object, a phone object, the raw address
 * string, and a geolocation object built from the address components.
 */
package mobi.calrono.appsv2;

import com.google.android.libraries.places.api.model.AddressComponent;
import com.google.android.libraries.places.api.model.AddressComponents;
import com.google.android.libraries.places.api.model.Place;

import java.util.List;

import mobi.calrono.app.helpers.JsonUtils;
import mobi.calrono.appsv2.util.PhoneFormatter;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaceJsonBuilder {
    private String defaultField = "";
    /**
     * nameField starts as null, unlike the other keys, and stays null when there is no
     * import_conf.
     */
    private String nameKey = "", phoneField = "", emailField = "", imageKey = "", nameField, websiteKey = "";
    private String addressField = "";
    JSONObject importConf;

    public PlaceJsonBuilder(JSONObject importConf) {
        this.importConf = importConf;
        if (importConf != null) {
            readImportConf();
        }
    }

    /**
     * The geolocation entry is written only if at least one recognised component type set a value.
     * It is wrapped as {"data":[geo]} under the configured address field.
     */
    private void addLocationData(JSONObject placeJson, Place place) {

        AddressComponents comps = place.getAddressComponents();
        if (comps != null && comps.asList().size() > 0) {
            List<AddressComponent> adds = comps.asList();
            if (adds.size() > 0) {
                JSONObject geolocationJson = new JSONObject();

                addAddressComponents(geolocationJson, adds);

                if (geolocationJson.length() > 0) {
                    JsonUtils.put(geolocationJson, "name", place.getName());
                    JsonUtils.put(geolocationJson, "address", place.getAddress());
                    if (place.getLatLng() != null) {
                        JsonUtils.put(geolocationJson, "lat", place.getLatLng().latitude);
                        JsonUtils.put(geolocationJson, "lon", place.getLatLng().longitude);
                    }

                    JSONArray dataArray = new JSONArray();
                    dataArray.put(geolocationJson);
                    JSONObject dataJson = new JSONObject();
                    JsonUtils.put(dataJson, "data", dataArray);

                    JsonUtils.put(placeJson, addressField, dataJson);
                }
            }
        }
    }

    /**
     * A component can have several types, and each matching type is applied. The street is built
     * up in pieces: a route is put in front, sublocalities are added at the end, and a name equal
     * to the whole current street is skipped. For example, sublocality_level_1 "A" followed by
     * route "R" gives "R, A".
     */
    private void addAddressComponents(JSONObject geolocationJson, List<AddressComponent> adds) {
        String lastSub = null;
        for (AddressComponent addr : adds) {
            for (String type : addr.getTypes()) {
                switch (type) {
                    case "locality":
                        JsonUtils.put(geolocationJson, "city", addr.getName());
                        break;
                    case "administrative_area_level_1":
                        JsonUtils.put(geolocationJson, "state", addr.getName());
                        break;
                    case "country":
                        JsonUtils.put(geolocationJson, "country", addr.getName());
                        break;
                    case "route":
                        if (geolocationJson.optString("street").trim().equals("")) {
                            JsonUtils.put(geolocationJson, "street", addr.getName());
                        } else if (!geolocationJson.optString("street").trim().equals(addr.getName())) {
                            JsonUtils.put(geolocationJson, "street", addr.getName() + ", " + geolocationJson.optString("street"));
                        }
                        break;
                    case "sublocality_level_2":
                        // skip when it repeats the last level 1 sublocality
                        if (lastSub != null && lastSub.equals(addr.getName())) {
                            break;
                        }
                        if (geolocationJson.optString("street").trim().equals("")) {
                            JsonUtils.put(geolocationJson, "street", addr.getName());
                        } else if (!geolocationJson.optString("street").trim().equals(addr.getName())) {
                            JsonUtils.put(geolocationJson, "street", geolocationJson.optString("street") + ", " + addr.getName());
                        }
                        break;
                    case "sublocality_level_1":
                        // Only the most recent level 1 name is kept for the level 2 check.
                        lastSub = addr.getName();
                        if (geolocationJson.optString("street").trim().equals("")) {
                            JsonUtils.put(geolocationJson, "street", addr.getName());
                        } else if (!geolocationJson.optString("street").trim().equals(addr.getName())) {
                            JsonUtils.put(geolocationJson, "street", geolocationJson.optString("street") + ", " + addr.getName());
                        }
                        break;
                    case "postal_code":
                        JsonUtils.put(geolocationJson, "postal_code", addr.getName());
                        break;


                }
            }
        }
    }

    /**
     * Returns null only when neither the name nor the website was written, which leaves the object
     * empty.
     */
    private JSONObject buildNameAndWebsite(Place place) {

        JSONObject nameField = new JSONObject();
        JsonUtils.put(nameField, nameKey, place.getName());
        if (place.getWebsiteUri() != null) {
            JsonUtils.put(nameField, websiteKey, place.getWebsiteUri().toString());
        }
        if (nameField.length() > 0) {
            return nameField;
        }

        return null;
    }

    /**
     * The number is passed through PhoneFormatter and wrapped as {"data":[number]}. A null or
     * blank number gives null.
     */
    private JSONObject buildPhoneJson(Place place) {
        JSONObject phoneField = new JSONObject();

        String ph = place.getPhoneNumber();

        if (ph != null && !ph.trim().equals("")) {
            ph = PhoneFormatter.format(ph);
            JSONArray phoneArray = new JSONArray();
            phoneArray.put(ph);
            JsonUtils.put(phoneField, "data", phoneArray);

            return phoneField;
        }


        return null;
    }

    private void readImportConf() {
        try {
            JSONObject confJson = importConf.optJSONObject("import_conf");
            if (confJson != null) {
                phoneField = confJson.optString("phone");
                emailField = confJson.optString("email");
                addressField = confJson.optString("address");
                // Entries are expected in the form "field.key". A value with no dot makes index 1
                // out of range; the catch below then stops reading, and the remaining fields keep
                // their earlier values.
                nameKey = confJson.optString("name").split("\\.")[1];
                nameField = confJson.optString("name").split("\\.")[0];
                websiteKey = confJson.optString("website").split("\\.")[1];
                imageKey = confJson.optString("image").split("\\.")[1];
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The address data is written after the plain "address" string. So if the configured address
     * field is "address", the geolocation object replaces the string.
     */
    public JSONObject buildPlaceJson(Place place) {

        JSONObject placeJson = new JSONObject();
        JsonUtils.put(placeJson, nameField, buildNameAndWebsite(place));
        JsonUtils.put(placeJson, phoneField, buildPhoneJson(place));
        JsonUtils.put(placeJson, "address", place.getAddress());
        addLocationData(placeJson, place);

        return placeJson;
    }
}
