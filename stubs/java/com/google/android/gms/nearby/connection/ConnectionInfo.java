/* Stand-in for Nearby Connections (not served by any registry here); see ConnectionsClient. */
package com.google.android.gms.nearby.connection;

/** Handed to onConnectionInitiated; the app reads nothing from it. */
public final class ConnectionInfo {
    ConnectionInfo() {
    }
}
