// Stand-in for com.google.android.libraries.places.api.model.TypeFilter (Places SDK, not served
// below 6.x): only the members the app calls.
package com.google.android.libraries.places.api.model;

public enum TypeFilter { ESTABLISHMENT }
