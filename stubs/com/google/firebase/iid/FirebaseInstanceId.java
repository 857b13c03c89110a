// Stand-in for Firebase's instance id: plain, a() the instance, d() a token made once (random UUID) and kept
// for the process.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private static final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId a() {
        return instance;
    }

    public String d() {
        // Never null, unlike Firebase's token before it is generated.
        return token;
    }
}
