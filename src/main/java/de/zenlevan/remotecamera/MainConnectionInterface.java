/*
 * Callbacks through which the connection singleton reports discovery, connection state and peer
 * commands to the main screen, each keyed by endpoint id.
 */
package de.zenlevan.remotecamera;

import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo;

public interface MainConnectionInterface {
    void onEndpointFound(String endpointId, DiscoveredEndpointInfo info);
    void onEndpointLost(String endpointId);
    void onConnected(String endpointId);
    void onSwitchToCameraCommandReceived(String endpointId);
    void onCameraReadyReceived(String endpointId);
    void onDisconnected(String endpointId);
    void onCannotConnect(String endpointId);
}
