// Stand-in for Firebase, which is not on this host: only the members the app calls.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
