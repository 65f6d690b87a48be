// Stand-in for com.google.android.libraries.places.widget.AutocompleteActivity (Places SDK, not
// served below 6.x): only the result code the app compares against.
package com.google.android.libraries.places.widget;

public class AutocompleteActivity {

    public static final int RESULT_ERROR = 2;
}
