// Stand-in for com.google.android.libraries.places.api.model.AddressComponent (Places SDK, not
// served below 6.x): only the members the app calls. One part of an address: its text and types.
package com.google.android.libraries.places.api.model;

import java.util.List;

public class AddressComponent {

    private final String name;
    private final List<String> types;

    public AddressComponent(String name, List<String> types) {
        this.name = name;
        this.types = types;
    }

    public String getName() {
        return name;
    }

    public List<String> getTypes() {
        return types;
    }
}
