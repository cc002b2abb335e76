/*
 * Receives token refresh callbacks and ignores them, so nothing in this class saves or sends a
 * token.
 */
package com.welvito.welvito;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = "MyFirebaseIIDService";

// onNewToken is handled in the Firebase Messaging Service
    @Override
    public void onTokenRefresh() {
    }


}
