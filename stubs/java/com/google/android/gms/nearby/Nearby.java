/*
 * Stand-in for Google Play services' Nearby entry point, which no registry here serves: it gives
 * this phone's one ConnectionsClient. See connection/ConnectionsClient.
 */
package com.google.android.gms.nearby;

import android.content.Context;

import com.google.android.gms.nearby.connection.ConnectionsClient;

public final class Nearby {
    private static ConnectionsClient thisPhone;

    private Nearby() {
    }

    /** The same client on every call, so that a connection outlives the screen that asked. */
    public static synchronized ConnectionsClient getConnectionsClient(Context context) {
        if (thisPhone == null) {
            thisPhone = new ConnectionsClient();
        }
        return thisPhone;
    }
}
