// Stand-in for Firebase, which is not on this host: only the members the app calls.
// It mints one token for this install; deleteInstanceId() drops it, as when the ID is revoked,
// and until a new one is minted by getToken() the task of getInstanceId() fails.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String token = mint();

    private static String mint() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        if (token == null) token = mint();
        return token;
    }

    public synchronized void deleteInstanceId() {
        token = null;
    }

    public synchronized Task<InstanceIdResult> getInstanceId() {
        if (token == null) return Task.forException(new IOException("SERVICE_NOT_AVAILABLE"));
        final String current = token;
        return Task.forResult(new InstanceIdResult() {
            @Override
            public String getToken() {
                return current;
            }
        });
    }
}
