// Stand-in for Firebase Instance ID (no registry serves it): no messaging service here, so no token.
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {}

    public static FirebaseInstanceId getInstance() { return INSTANCE; }

    /**
     * Always null; Firebase returns null only until a token exists.
     */
    public String getToken() { return null; }
}
