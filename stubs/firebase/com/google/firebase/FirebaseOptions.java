/*
 * Stand-in for Firebase's FirebaseOptions: the four values that name a Firebase project, built
 * with a Builder and compared by value.
 */
package com.google.firebase;

import java.util.Objects;

public final class FirebaseOptions {
    private final String applicationId, projectId, apiKey, gcmSenderId;

    private FirebaseOptions(Builder b) { applicationId = b.applicationId; projectId = b.projectId; apiKey = b.apiKey; gcmSenderId = b.gcmSenderId; }

    @Override public boolean equals(Object other) {
        if (!(other instanceof FirebaseOptions)) return false;
        FirebaseOptions o = (FirebaseOptions) other;
        return Objects.equals(applicationId, o.applicationId) && Objects.equals(projectId, o.projectId)
                && Objects.equals(apiKey, o.apiKey) && Objects.equals(gcmSenderId, o.gcmSenderId);
    }

    @Override public int hashCode() { return Objects.hash(applicationId, projectId, apiKey, gcmSenderId); }

    public static final class Builder {
        private String applicationId, projectId, apiKey, gcmSenderId;
        public Builder setApplicationId(String value) { applicationId = value; return this; }
        public Builder setProjectId(String value) { projectId = value; return this; }
        public Builder setApiKey(String value) { apiKey = value; return this; }
        public Builder setGcmSenderId(String value) { gcmSenderId = value; return this; }
        public FirebaseOptions build() { return new FirebaseOptions(this); }
    }
}
