/*
 * Runs a two-device remote-camera session over Nearby Connections. One device advertises and the
 * other discovers it and requests a connection, and every incoming connection is accepted
 * automatically. Once connected, both sides exchange byte payloads whose first eight bytes name a
 * command; a byte payload whose prefix matches no command is treated as a preview image. Incoming
 * events go to up to three registered listeners (main, camera and remote-control screens), all
 * held in one process-wide instance. The ConnectionsClient and the main listener must be set
 * before discovery, advertising or a connection request, because those paths call them without
 * null checks.
 */
package de.zenlevan.remotecamera;

import android.os.Build;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.camera.core.ImageCapture;

import com.google.android.gms.nearby.connection.AdvertisingOptions;
import com.google.android.gms.nearby.connection.ConnectionInfo;
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback;
import com.google.android.gms.nearby.connection.ConnectionResolution;
import com.google.android.gms.nearby.connection.ConnectionsClient;
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes;
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo;
import com.google.android.gms.nearby.connection.DiscoveryOptions;
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback;
import com.google.android.gms.nearby.connection.Payload;
import com.google.android.gms.nearby.connection.PayloadCallback;
import com.google.android.gms.nearby.connection.PayloadTransferUpdate;
import com.google.android.gms.nearby.connection.Strategy;

import java.io.File;

public class ConnectionsClientSingleton {
    private static final String TAG = "ConnectionsClient";

    /**
     * onEndpointFound forwards only endpoints whose service id equals this value.
     */
    public static final String SERVICE_ID = "remote_camera_x";
    /**
     * One-to-one strategy, used for both advertising and discovery so the two devices match.
     */
    private static final Strategy STRATEGY = Strategy.P2P_POINT_TO_POINT;

    //following Strings (commands) for remoteControl
    public static final String CAMERA_COMMANDS_SWITCH_TO_CAM_MODE = "cam_mode";
    /**
     * Every command is exactly COMMAND_LENGTH (8) characters, because the receiver identifies it
     * from a payload's first eight bytes. A new command of any other length would never match and
     * would fall into the preview-image default branch.
     */
    public static final String CAMERA_COMMANDS_SEND_PREVIEW = "send_pre";
    public static final String CAMERA_COMMANDS_CAM_READY = "ca_ready";
    public static final String CAMERA_COMMANDS_TAKE_PIC = "take_pic";

    public static final String COUNTERPART_BACK_TO_MAIN="bck_main";


    /**
     * Each flash command maps to one ImageCapture flash mode in sendFlashMode, and back again in
     * onPayloadReceived.
     */
    public static final String CAMERA_FLASHMODE_AUTO = "flash_au";
    public static final String CAMERA_FLASHMODE_ON ="flash_on";
    public static final String CAMERA_FLASHMODE_OFF = "flash_of";

    /**
     * cam_rot1 to cam_rot4 stand for Surface.ROTATION_0 to ROTATION_270, and the receiver turns
     * them into 0, 90, 180 or 270 degrees.
     */
    public static final String CAMERA_ROTATION_0 = "cam_rot1";
    public static final String CAMERA_ROTATION_90 = "cam_rot2";
    public static final String CAMERA_ROTATION_180 = "cam_rot3";
    public static final String CAMERA_ROTATION_270 = "cam_rot4";

    /**
     * Set true on a successful connection result and false on disconnect or closeConnections;
     * nothing else changes it.
     */
    public boolean isConnected() {
        return this.isConnected;
    }

    /**
     * Length of every command string and of the prefix getCommand cuts from each byte payload.
     */
    final private static int COMMAND_LENGTH= 8;

    /**
     * Device model name, used as the local endpoint name both when advertising and when requesting
     * a connection.
     */
    private String NAME= Build.MODEL;
    private ConnectionsClient mConnectionsClient;
    /**
     * Main-screen listener for discovery, connection and mode-switch events. It is called without
     * null checks, so it must be registered first.
     */
    private MainConnectionInterface mMainConnectionInterface;
    /**
     * Optional listeners for the camera and remote-control screens; the callbacks below check them
     * for null before most calls.
     */
    private CameraConnectionInterface mCameraConnectionInterface;
    private RemoteControlConnectionInterface mRemoteControlConnectionInterface;

    private boolean isConnected=false;

    /**
     * Eagerly created single instance. The listeners and the connection flag live here and are
     * shared by every caller of getInstance.
     */
    private static final ConnectionsClientSingleton ourInstance=new ConnectionsClientSingleton();
    public static ConnectionsClientSingleton getInstance(){return ourInstance;}

    public void setConnectionsClient(ConnectionsClient connectionsClient) {
        mConnectionsClient=connectionsClient;
    }

    public void setMainConnectionInterface(MainConnectionInterface mainConnectionInterface) {
        this.mMainConnectionInterface =mainConnectionInterface;
    }

    public void setCameraConnectionInterface(CameraConnectionInterface cameraConnectionInterface) {
        this.mCameraConnectionInterface=cameraConnectionInterface;
    }

    public void setRemoteControlConnectionInterface(RemoteControlConnectionInterface rCInt){
        this.mRemoteControlConnectionInterface=rCInt;
    }

    /**
     * Private, so getInstance is the only way to obtain the object.
     */
    private ConnectionsClientSingleton(){   }


    /**
     * Passed to startDiscovery and relays found and lost endpoints to the main listener.
     */
    private final EndpointDiscoveryCallback endpointDiscoveryCallback =
            new EndpointDiscoveryCallback() {
                @Override
                public void onEndpointFound(
                        @NonNull String endpointId, @NonNull DiscoveredEndpointInfo info) {
                    // Endpoints with any other service id are dropped without notice.
                    if (info.getServiceId().equals(SERVICE_ID))
                        mMainConnectionInterface.onEndpointFound(endpointId,info);
                }

                @Override
                public void onEndpointLost(@NonNull String endpointId) {
                    mMainConnectionInterface.onEndpointLost(endpointId);
                }
            };

    /**
     * Used by both startAdvertising and requestConnection, so advertiser and requester go through
     * the same accept and result handling.
     */
    private final ConnectionLifecycleCallback connectionLifecycleCallback =
            new ConnectionLifecycleCallback() {
                @Override
                public void onConnectionInitiated(String endpointId, ConnectionInfo connectionInfo) {
                    // Accepts every initiated connection without checking the endpoint, and routes
                    // its payloads to payloadCallback.
                    mConnectionsClient.acceptConnection(endpointId, payloadCallback);
                }

                @Override
                public void onConnectionResult(String endpointId, ConnectionResolution result) {
                    // Only a STATUS_OK result is acted on; a rejected or failed connection changes
                    // no state and notifies no one.
                    if (result.getStatus().getStatusCode() == ConnectionsStatusCodes.STATUS_OK) {
                        // We're connected! Can now start sending and receiving data.
                        mMainConnectionInterface.onConnected(endpointId);
                        // Once the single point-to-point link is up, no further endpoint is
                        // needed, so advertising and discovery stop.
                        stopContactMaking();
                        isConnected=true;
                    }
                }

                @Override
                public void onDisconnected(String endpointId) {
                    // We've been disconnected from this endpoint. No more data can be
                    // sent or received.
                    mConnectionsClient.disconnectFromEndpoint(endpointId);
                    // The main listener is notified first, then whichever of the camera and
                    // remote-control listeners are set, and then the flag is cleared.
                    mMainConnectionInterface.onDisconnected(endpointId);
                    if(mCameraConnectionInterface!= null)
                        mCameraConnectionInterface.onDisconnected(endpointId);
                    if (mRemoteControlConnectionInterface!= null)
                        mRemoteControlConnectionInterface.onDisconnected(endpointId);
                    isConnected=false;
                }
            };

    /**
     * File payloads go straight to the remote-control listener. Byte payloads are split into
     * commands or preview images.
     */
    private final PayloadCallback payloadCallback =
            new PayloadCallback() {
                @Override
                public void onPayloadReceived(String endpointId,Payload payload) {
                    //File payloads are handed to the remote control
                    if (payload.getType() == Payload.Type.FILE){
                        // The two type checks exclude each other, so a file payload never reaches
                        // the command switch.
                        File received_File=payload.asFile().asJavaFile();
                        if(mRemoteControlConnectionInterface!=null)
                            mRemoteControlConnectionInterface.onFileArrived(endpointId,received_File);
                    }
                    if(payload.getType() == Payload.Type.BYTES){
                        //The porpose is to find out if payload receives a camera command or an image
                        String cameraCommand;
                        byte[] recived=payload.asBytes();
                        // A bytes payload without a byte array is ignored.
                        if(recived==null)
                            return;

                        // Example: the bytes of "flash_on" yield the prefix "flash_on" and hit the
                        // flash-on case. A preview image yields whatever its first eight bytes
                        // decode to, which matches no case and reaches default.
                        cameraCommand=getCommand(recived);

                        switch (cameraCommand){
                            //Commands received by MainThread:
                            case CAMERA_COMMANDS_SWITCH_TO_CAM_MODE:
                                // Switch-to-camera and camera-ready go only to the main listener.
                                mMainConnectionInterface.onSwitchToCameraCommandReceived(endpointId);
                                break;
                            case CAMERA_COMMANDS_CAM_READY:
                                mMainConnectionInterface.onCameraReadyReceived(endpointId);
                                break;
                            //Commands received by Counterpart
                            case CAMERA_COMMANDS_SEND_PREVIEW:
                                mCameraConnectionInterface.onPreviewRequest(endpointId);
                                break;
                            // The same command goes to the camera listener as a request and to the
                            // remote-control listener as a confirmation, to whichever of them is
                            // set.
                            case CAMERA_COMMANDS_TAKE_PIC:
                                if (mCameraConnectionInterface!=null)
                                    mCameraConnectionInterface.onTakePicRequest(endpointId);
                                if (mRemoteControlConnectionInterface != null)
                                    mRemoteControlConnectionInterface.onTakePicConfirm(endpointId);
                                break;
                            // Each rotation command is delivered as its angle in degrees; for
                            // example, cam_rot2 arrives as 90.
                            case CAMERA_ROTATION_0:
                                if(mRemoteControlConnectionInterface!=null)
                                    mRemoteControlConnectionInterface.onRotationInfoArrived(endpointId,0);
                                break;
                            case CAMERA_ROTATION_90:
                                if(mRemoteControlConnectionInterface!=null)
                                    mRemoteControlConnectionInterface.onRotationInfoArrived(endpointId,90);
                                break;
                            case CAMERA_ROTATION_180:
                                if(mRemoteControlConnectionInterface!=null)
                                    mRemoteControlConnectionInterface.onRotationInfoArrived(endpointId,180);
                                break;
                            case CAMERA_ROTATION_270:
                                if (mRemoteControlConnectionInterface!=null)
                                    mRemoteControlConnectionInterface.onRotationInfoArrived(endpointId,270);
                                break;
                            // Like take_pic, each flash command is a request for the camera
                            // listener and a confirmation for the remote-control listener, and it
                            // carries the ImageCapture mode constant.
                            case CAMERA_FLASHMODE_AUTO:
                                if(mCameraConnectionInterface!=null)
                                    mCameraConnectionInterface.onChangeFlashModeRequest(endpointId,ImageCapture.FLASH_MODE_AUTO);
                                if(mRemoteControlConnectionInterface!=null)
                                    mRemoteControlConnectionInterface.onChangeFlashModeConfirmed(endpointId,ImageCapture.FLASH_MODE_AUTO);
                                break;
                            case CAMERA_FLASHMODE_ON:
                                if(mCameraConnectionInterface!=null)
                                    mCameraConnectionInterface.onChangeFlashModeRequest(endpointId,ImageCapture.FLASH_MODE_ON);
                                if(mRemoteControlConnectionInterface!=null)
                                    mRemoteControlConnectionInterface.onChangeFlashModeConfirmed(endpointId,ImageCapture.FLASH_MODE_ON);
                                break;
                            case CAMERA_FLASHMODE_OFF:
                                if(mCameraConnectionInterface!=null)
                                    mCameraConnectionInterface.onChangeFlashModeRequest(endpointId,ImageCapture.FLASH_MODE_OFF);
                                if(mRemoteControlConnectionInterface!=null)
                                    mRemoteControlConnectionInterface.onChangeFlashModeConfirmed(endpointId,ImageCapture.FLASH_MODE_OFF);
                                break;
                            // Both optional listeners are told that the other device went back to
                            // its main screen.
                            case COUNTERPART_BACK_TO_MAIN:
                                //Remotecontrol must be closed
                                if(mRemoteControlConnectionInterface!=null)
                                    mRemoteControlConnectionInterface.onCounterpartBackMain(endpointId);
                                if(mCameraConnectionInterface!=null)
                                    mCameraConnectionInterface.onCounterpartBackMain(endpointId);
                                break;

                            case "def":
                                break;
                            // Any eight-byte prefix that matches no command lands here. The whole
                            // byte array, prefix included, is passed on as preview data.
                            default:
                                //This is the preview image and should be displayed on remotecontrolscreen
                                //For this the onPreviewPicArrived method will be called
                                if(mRemoteControlConnectionInterface!=null)
                                    mRemoteControlConnectionInterface.onPreviewPicArrived(endpointId,recived);
                                break;
                        }
                    }
                }
                // Transfer progress updates go only to the camera listener, when one is set.
                @Override
                public void onPayloadTransferUpdate(String endpointId,PayloadTransferUpdate payloadTransferUpdate) {
                    if(mCameraConnectionInterface!=null)
                        mCameraConnectionInterface.onPayloadTransferUpdate(endpointId, payloadTransferUpdate);
                }
            };

    /**
     * Results arrive through endpointDiscoveryCallback. A failure is only logged, so callers get
     * no signal that discovery did not start.
     */
    public void startDiscovery() {
        mConnectionsClient
                .startDiscovery(
                        SERVICE_ID, endpointDiscoveryCallback,
                        new DiscoveryOptions.Builder().setStrategy(STRATEGY).build())
                .addOnSuccessListener(
                        (Void result) -> {
                        })
                .addOnFailureListener(
                        (Exception e) -> {
                            Log.e(TAG, "startDiscovery: "+e.getMessage());
                        });
    }

    /**
     * Connection requests from the other device reach connectionLifecycleCallback. As with
     * discovery, a failure is only logged.
     */
    public void startAdvertising() {
        mConnectionsClient
                .startAdvertising(
                        NAME, SERVICE_ID, connectionLifecycleCallback,
                        new AdvertisingOptions.Builder().setStrategy(STRATEGY).build())
                .addOnSuccessListener(
                        (Void unused) -> {
                        })
                .addOnFailureListener(
                        (Exception e) -> {
                            Log.e(TAG, "startAdvertising: "+e.getMessage());
                        });
    }
    //Function to request a connection to the other device
    public void requestConnection(String endpointId){
        // Success needs no action because the outcome arrives in onConnectionResult. A failure to
        // send the request is logged and reported to the main listener via onCannotConnect.
        mConnectionsClient
                .requestConnection(NAME, endpointId, connectionLifecycleCallback)
                .addOnSuccessListener(
                        (Void unused) -> {
                        })
                .addOnFailureListener(
                        (Exception e) -> {
                            Log.e(TAG, "onFailure: "+e.getMessage());
                            mMainConnectionInterface.onCannotConnect(endpointId);
                        });
    }
    //Function to send payload to the other device
    public void sendPayload(String endpointId,Payload payload){
        // Sends nothing while no ConnectionsClient has been set; otherwise the send is
        // fire-and-forget, with no result handling.
        if(mConnectionsClient!=null)
            mConnectionsClient.sendPayload(endpointId,payload);
    }

    public void sendTakePic(String endpointId){
        //Sending a takepic command
        Payload takePicCommand=Payload.fromBytes(CAMERA_COMMANDS_TAKE_PIC.getBytes());
        // The command bytes are sent alone, so the receiver's eight-byte prefix is the whole
        // payload.
        sendPayload(endpointId,takePicCommand);
    }

    public void announceBackToMain(String endpointId){
        Payload backToMainCommand=Payload.fromBytes(COUNTERPART_BACK_TO_MAIN.getBytes());
        sendPayload(endpointId,backToMainCommand);
    }

    /**
     * Example: FLASH_MODE_ON sends "flash_on"; a value equal to none of the three constants sends
     * nothing.
     */
    public void sendFlashMode(String endpointId, int flashmode){
        //This is about the remotecontrol flashmode from the ImageCapture class
        //Mode 0: auto, 1: on, 2: off
        if (flashmode==ImageCapture.FLASH_MODE_AUTO)
            sendPayload(endpointId,Payload.fromBytes(CAMERA_FLASHMODE_AUTO.getBytes()));
        if (flashmode==ImageCapture.FLASH_MODE_ON)
            sendPayload(endpointId,Payload.fromBytes(CAMERA_FLASHMODE_ON.getBytes()));
        if (flashmode==ImageCapture.FLASH_MODE_OFF)
            sendPayload(endpointId,Payload.fromBytes(CAMERA_FLASHMODE_OFF.getBytes()));
    }

    /**
     * Example: Surface.ROTATION_180 sends "cam_rot3", which the receiver reports as 180 degrees;
     * any other value sends nothing.
     */
    public void sendCameraRotation(String endpointId, int rot){
        //This is about the rotation angle which is used for the picture
        if(rot==Surface.ROTATION_0)
            sendPayload(endpointId, Payload.fromBytes(CAMERA_ROTATION_0.getBytes()));
        if(rot==Surface.ROTATION_90)
            sendPayload(endpointId, Payload.fromBytes(CAMERA_ROTATION_90.getBytes()));
        if(rot==Surface.ROTATION_180)
            sendPayload(endpointId, Payload.fromBytes(CAMERA_ROTATION_180.getBytes()));
        if(rot==Surface.ROTATION_270)
            sendPayload(endpointId, Payload.fromBytes(CAMERA_ROTATION_270.getBytes()));
    }

    /**
     * Ends all endpoints and stops both advertising and discovery, so it also covers the phase
     * before a connection exists. Registered listeners stay in place.
     */
    public void closeConnections(){
        mConnectionsClient.stopAllEndpoints();
        mConnectionsClient.stopAdvertising();
        mConnectionsClient.stopDiscovery();
        isConnected=false;
    }

    /**
     * Called after a successful connection; unlike closeConnections, it keeps the established
     * endpoint.
     */
    private void stopContactMaking() {
        mConnectionsClient.stopAdvertising();
        mConnectionsClient.stopDiscovery();
    }


    /*
    * gets the Command from payload
    * */
    private String getCommand(byte[] receivedBytes){
        // Copies the first eight bytes and decodes them with the default charset, the same one
        // getBytes uses on the sending side.
        byte[] command=new byte[COMMAND_LENGTH];
        // Payloads shorter than eight bytes yield null instead of a command.
        if (receivedBytes.length<COMMAND_LENGTH)
            return null;

        for (int i=0;i<COMMAND_LENGTH;i++){
            command[i]=receivedBytes[i];
        }

        return new String(command);
    }

}
