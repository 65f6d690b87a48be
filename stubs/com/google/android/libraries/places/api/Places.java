// Stand-in for com.google.android.libraries.places.api.Places (Places SDK, not served below 6.x):
// only the members the app calls. It records the key; nothing is fetched.
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places {

    private static String apiKey;

    public static boolean isInitialized() {
        return apiKey != null;
    }

    public static void initialize(Context context, String key) {
        apiKey = key;
    }
}
