// Stand-in for Firebase's FirebaseInstanceId. The host has no Firebase, so there is no push token
// unless the host (a test or the start command) gave one with giveToken(...).
package com.google.firebase.iid;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private static String tokenGiven;

    private FirebaseInstanceId() {
    }

    /** For the host: the push token getToken() answers (null: none). */
    public static void giveToken(String token) {
        tokenGiven = token;
    }

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return tokenGiven;
    }
}
