// Stand-in for Google Play services, which is not on this host: only the members the app calls.
package com.google.android.gms.location;

import java.util.List;

public class ActivityTransitionRequest {

    private final List<ActivityTransition> transitions;

    public ActivityTransitionRequest(List<ActivityTransition> transitions) {
        this.transitions = transitions;
    }
}
