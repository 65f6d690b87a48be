// Stand-in for com.google.android.libraries.places.widget.model.AutocompleteActivityMode (Places
// SDK, not served below 6.x).
package com.google.android.libraries.places.widget.model;

public enum AutocompleteActivityMode { FULLSCREEN, OVERLAY }
