// Stand-in for com.google.android.libraries.places.widget.Autocomplete (Places SDK, not served
// below 6.x): only the members the app calls. The intent it builds names the search action with
// no activity behind it, so starting it fails and callers fall back; a result intent carrying
// "place_id", "place_name", "place_address", "latitude" and "longitude" reads back as a Place.
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.List;

public final class Autocomplete {

    public static final String ACTION = "com.google.android.libraries.places.widget.AUTOCOMPLETE";

    public static Place getPlaceFromIntent(Intent data) {
        return new Place(data.getStringExtra("place_id"), data.getStringExtra("place_name"),
                data.getStringExtra("place_address"),
                new LatLng(data.getDoubleExtra("latitude", 0), data.getDoubleExtra("longitude", 0)));
    }

    public static Status getStatusFromIntent(Intent data) {
        String message = data == null ? null : data.getStringExtra("status_message");
        return new Status(13, message == null ? "Place search is not available" : message);
    }

    public static class IntentBuilder {
        private final AutocompleteActivityMode mode;
        private final List<Place.Field> fields;

        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
            this.mode = mode;
            this.fields = fields;
        }

        public IntentBuilder setTypeFilter(com.google.android.libraries.places.api.model.TypeFilter typeFilter) {
            return this;
        }

        public Intent build(Context context) {
            Intent intent = new Intent(ACTION);
            intent.putExtra("mode", mode.name());
            intent.putExtra("fields", fields.toString());
            return intent;
        }
    }
}
