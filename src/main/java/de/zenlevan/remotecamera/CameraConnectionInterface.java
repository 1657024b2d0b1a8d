/*
 * Callbacks through which the connection layer hands transfer progress, peer requests, the peer
 * leaving and disconnection to the active camera screen; each call passes the peer's endpoint id.
 */
package de.zenlevan.remotecamera;

import com.google.android.gms.nearby.connection.PayloadTransferUpdate;

public interface CameraConnectionInterface {
    void onPayloadTransferUpdate(String endpointId, PayloadTransferUpdate update);
    void onPreviewRequest(String endpointId);
    void onTakePicRequest(String endpointId);
    void onChangeFlashModeRequest(String endpointId, int flashMode);
    void onCounterpartBackMain(String endpointId);
    void onDisconnected(String endpointId);
}
