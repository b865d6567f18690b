/*
 * Stand-in for Firebase Authentication's UserProfileChangeRequest (not served): a display-name
 * change for FirebaseUser.updateProfile.
 */
package com.google.firebase.auth;

/**
 * Carries only a display name, whereas Firebase's builder can also set a photo URI.
 */
public class UserProfileChangeRequest {
    final String displayName;
    final boolean displayNameSet;

    UserProfileChangeRequest(Builder builder) {
        displayName = builder.displayName;
        displayNameSet = builder.displayNameSet;
    }

    public static class Builder {
        private String displayName;
        private boolean displayNameSet;

        public Builder setDisplayName(String displayName) {
            this.displayName = displayName;
            this.displayNameSet = true;
            return this;
        }

        public UserProfileChangeRequest build() {
            return new UserProfileChangeRequest(this);
        }
    }
}
