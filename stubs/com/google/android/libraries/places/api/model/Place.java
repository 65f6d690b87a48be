// Stand-in for com.google.android.libraries.places.api.model.Place (Places SDK, not served below
// 6.x): only the members the app calls. A place is its id, name, address and position.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public class Place {

    public enum Field { ID, NAME, ADDRESS, LAT_LNG, ADDRESS_COMPONENTS, WEBSITE_URI, PHOTO_METADATAS, PHONE_NUMBER }

    private final String id;
    private final String name;
    private final String address;
    private final LatLng latLng;

    public Place(String id, String name, String address, LatLng latLng) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.latLng = latLng;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    // Not carried by the stand-in's result intent, so a picked place has none of these.
    public AddressComponents getAddressComponents() {
        return null;
    }

    public android.net.Uri getWebsiteUri() {
        return null;
    }

    public String getPhoneNumber() {
        return null;
    }
}
