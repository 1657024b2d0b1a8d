/*
 * Callbacks the connection singleton uses to pass preview frames, received files, rotation, flash
 * and shutter confirmations and leave events to the remote-control screen.
 */
package de.zenlevan.remotecamera;

import java.io.File;

public interface RemoteControlConnectionInterface {
    void onPreviewPicArrived(String endpointId, byte[] data);

    void onFileArrived(String endpointId, File file);

    void onRotationInfoArrived(String endpointId, float rotation);

    void onCounterpartBackMain(String endpointId);

    void onDisconnected(String endpointId);

    void onChangeFlashModeConfirmed(String endpointId, int flashMode);

    void onTakePicConfirm(String endpointId);
}
