/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceId (old Firebase). Without the Firebase
 * service no registration token is ever issued, so getToken answers null, as the real one does
 * before a token exists.
 */
package com.google.firebase.iid;

public final class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return null;
    }
}
