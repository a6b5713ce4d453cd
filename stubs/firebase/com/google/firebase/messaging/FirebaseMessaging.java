/*
 * Stand-in for Firebase Cloud Messaging's client: the real token comes from Google Play services
 * and Google's push server, which can't be had here, so this one makes a random token on the
 * device and keeps it for the process.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

public final class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private String token;

    private FirebaseMessaging() {}

    /** Needs the default FirebaseApp, as the real one does. */
    public static synchronized FirebaseMessaging getInstance() {
        FirebaseApp.getInstance();
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    /** Nothing to start here: getToken makes the token when it is first asked for. */
    public void setAutoInitEnabled(boolean enabled) {}

    public synchronized Task<String> getToken() {
        if (token == null) {
            byte[] bytes = new byte[24];
            new SecureRandom().nextBytes(bytes);
            StringBuilder out = new StringBuilder("device-");
            for (byte b : bytes) out.append(String.format("%02x", b & 0xff));
            token = out.toString();
        }
        return Task.completed(token);
    }
}
