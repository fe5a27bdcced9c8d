// Stand-in for the Places SDK com.google.android.libraries.places.api.Places: remembers that the client was set up
// (the stand-in search needs no key; AutocompleteActivity answers RESULT_ERROR until this was called).
package com.google.android.libraries.places.api;

import android.content.Context;

import java.util.Locale;

public final class Places {
    private static boolean initialized;

    private Places() {
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void initialize(Context context, String apiKey, Locale locale) {
        initialized = true;
    }
}
