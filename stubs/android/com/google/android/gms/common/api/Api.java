// Stand-in for Google Play services, which is not on this host: only the members the app calls.
package com.google.android.gms.common.api;

/** Names one Play services API that a GoogleApiClient is built for. */
public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

}
