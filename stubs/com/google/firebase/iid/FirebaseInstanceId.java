// Stand-in for Firebase's instance id, which needs Google's servers: the token is made once on
// this device (a random id for the life of the process) and handed out on every call.
package com.google.firebase.iid;

import java.util.UUID;

/**
 * Needs no FirebaseApp setup, unlike Firebase, which throws without one.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }
}
