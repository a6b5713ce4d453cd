/*
 * Stand-in for Firebase's FirebaseApp (the Firebase Android SDK needs Google Play services and
 * Google's servers, which can't be had here): holds the one default app and its options, with only
 * the members this app calls.
 */
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {
    private static FirebaseApp instance;
    private final FirebaseOptions options;

    private FirebaseApp(FirebaseOptions options) { this.options = options; }

    /** Throws IllegalStateException until initializeApp has made the default app. */
    public static synchronized FirebaseApp getInstance() {
        if (instance == null) throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        return instance;
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        if (instance != null) throw new IllegalStateException("Default FirebaseApp already exists");
        return instance = new FirebaseApp(options);
    }

    public FirebaseOptions getOptions() { return options; }
}
