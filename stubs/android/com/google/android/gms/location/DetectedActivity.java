// Stand-in for Google Play services, which is not on this host: only the members the app calls.
package com.google.android.gms.location;

public class DetectedActivity {

    public static final int IN_VEHICLE = 0;
}
