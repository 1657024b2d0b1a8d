/* Stand-in for Nearby Connections (not served by any registry here); see ConnectionsClient. */
package com.google.android.gms.nearby.connection;

public final class ConnectionsStatusCodes {
    public static final int STATUS_OK = 0;

    private ConnectionsStatusCodes() {
    }
}
