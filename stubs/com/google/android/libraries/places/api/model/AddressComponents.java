// Stand-in for com.google.android.libraries.places.api.model.AddressComponents (Places SDK, not
// served below 6.x): only the members the app calls. The parts of a place's address.
package com.google.android.libraries.places.api.model;

import java.util.List;

public class AddressComponents {

    private final List<AddressComponent> components;

    public AddressComponents(List<AddressComponent> components) {
        this.components = components;
    }

    public List<AddressComponent> asList() {
        return components;
    }
}
