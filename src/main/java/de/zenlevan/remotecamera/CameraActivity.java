/*
 * Runs the camera side of a remote camera session. It binds CameraX to the back camera, streams
 * each analysed frame to the peer as a low-quality JPEG byte payload, and serves the peer's
 * requests for a full picture or a flash change through the CameraConnectionInterface callbacks.
 * The peer's connection id comes from the launching intent, and the activity registers itself with
 * the shared ConnectionsClientSingleton to receive those callbacks. The use cases are bound only
 * once the camera provider is ready, so imageCapture stays null until then and the request
 * handlers check it. Preview frames and saved pictures share one single-thread executor, and phone
 * rotation is reported to the peer as it changes.
 */
package de.zenlevan.remotecamera;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Bundle;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.VideoCapture;
import androidx.camera.core.impl.VideoCaptureConfig;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.android.gms.nearby.connection.Payload;
import com.google.android.gms.nearby.connection.PayloadTransferUpdate;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CameraActivity extends AppCompatActivity implements CameraConnectionInterface {
    private final static String TAG = "CameraActivity";
    /**
     * JPEG quality on the 0 to 100 scale of YuvImage.compressToJpeg, used only for preview frames;
     * full pictures are saved by ImageCapture with its own settings.
     */
    private static final int SEND_PIC_QUALITY = 20;

    //CameraX variables
    ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    PreviewView previewView;
    ImageCapture imageCapture;
    ExecutorService executor;
    CameraSelector cameraSelector;
    ProcessCameraProvider cameraProvider;
    Preview preview;
    ImageAnalysis imageAnalysis;
    /**
     * Frame most recently handed to the analyzer; onPayloadTransferUpdate closes it when its
     * payload's transfer ends.
     */
    ImageProxy imageProxy;

    /**
     * Last display rotation applied to imageCapture, as a Surface.ROTATION_* value; it starts at
     * ROTATION_0, so a phone held upright at start reports nothing to the peer.
     */
    int rotation = 0;

    private ConnectionsClientSingleton connectionsClientSingleton;
    String connectionId;
    OrientationEventListener orientationEventListener;
    /**
     * Id of the latest preview payload, used to tell its transfer updates apart from those of
     * command and file payloads.
     */
    long lastPreviewPayloadId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "Lifecycle: onCreate()");
        setContentView(R.layout.activity_camera);

        connectionsClientSingleton = ConnectionsClientSingleton.getInstance();
        connectionsClientSingleton.setCameraConnectionInterface(this);
        // Peer id used as the target of every payload this activity sends on its own.
        connectionId = getIntent().getStringExtra("connectionId");

        previewView = findViewById(R.id.preview_view);

        //Ermöglicht das keinen Screenlock
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        startCamera();
        // Sent right after startCamera returns while binding may still be pending, so the peer can
        // send requests before imageCapture exists.
        connectionsClientSingleton.sendPayload(connectionId, Payload.fromBytes(ConnectionsClientSingleton.CAMERA_COMMANDS_CAM_READY.getBytes()));

        InitsFlavorDepend.showInterstitial(this);
    }

    private void startCamera(){
        //Variable, die Zugriff zur Kamera erhält
        cameraProviderFuture = ProcessCameraProvider.getInstance(this);

        // The listener runs on the main thread once the provider is ready, so get() returns
        // without blocking.
        cameraProviderFuture.addListener(() -> {
            try {
                //Bind Camera, ExecutorService to get cameraProvider
                cameraProvider = cameraProviderFuture.get();
                bindUseCases();
            } catch (InterruptedException | ExecutionException e) {
            }
        }, ContextCompat.getMainExecutor(this));

        // Enabled at once, before the use cases are bound; until then the listener skips every
        // change because imageCapture is null.
        setOrientationListener();
    }

    private void bindUseCases(){
        //1. Preview
        preview = new Preview.Builder()
                .setTargetAspectRatio(AspectRatio.RATIO_4_3)
                .build();

        //2. Selet Back Camera
        cameraSelector = new CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build();

        //3. Image analysis
        imageAnalysis = new ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build();

        //4. Image capture
        imageCapture = new ImageCapture.Builder()
                .setTargetAspectRatio(AspectRatio.RATIO_4_3)
                .setFlashMode(Commons.FLASH_MODE_DEFAULT)
                .build();

        // The preview surface shows frames on this phone's screen, while imageAnalysis feeds the
        // stream sent to the peer.
        preview.setSurfaceProvider(previewView.createSurfaceProvider());
        //Umwandlung des Bildes von yuv zu jpeg (image analysis)
        executor = Executors.newSingleThreadExecutor();
        // The frame is kept open in imageProxy and is closed only when its payload's transfer ends
        // (SUCCESS, CANCELED or FAILURE). CameraX gives the analyzer no new frame until it is
        // closed, so the preview rate follows the transfer rate.
        imageAnalysis.setAnalyzer(executor, new ImageAnalysis.Analyzer() {
            @Override
            public void analyze(@NonNull ImageProxy image) {
                Log.d(TAG, "Analyser");
                imageProxy = image;
                // Only logged: the JPEG is sent unrotated, and the peer gets the rotation
                // separately through sendCameraRotation.
                int rotationDegrees = image.getImageInfo().getRotationDegrees();
                //Wandelt ImageProxy in ImageArray um, welches gesendet wird
                byte[] array = imageToJpeg(image);

                Log.d(TAG, "ImageArray ready. Size: " + array.length + "\tRotation: " + rotationDegrees);

                Payload p = Payload.fromBytes(array);
                // Stored before the send, so the id is already set when this payload's transfer
                // updates come in.
                lastPreviewPayloadId = p.getId();
                connectionsClientSingleton.sendPayload(connectionId, p);
            }
        });


        // Binding to this activity's lifecycle lets CameraX start and stop the camera with it; the
        // three use cases share the back camera.
        cameraProvider.bindToLifecycle(this, cameraSelector, imageCapture, imageAnalysis, preview);
    }

    private void setOrientationListener(){
        //Orientation listener
        orientationEventListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                int newRotation;

                // Maps the clockwise device angle in degrees to the opposite display rotation: 100
                // gives ROTATION_270, 180 gives ROTATION_180, 300 gives ROTATION_90; each range
                // includes its lower bound, so 45 gives ROTATION_270.
                if(orientation >= 45 && orientation < 135) {
                    newRotation = Surface.ROTATION_270;
                }else if(orientation >= 135 && orientation < 225){
                    newRotation = Surface.ROTATION_180;
                }else if(orientation >= 225 && orientation < 315){
                    newRotation = Surface.ROTATION_90;
                }else {
                    // Covers 315 to 359, 0 to 44, and ORIENTATION_UNKNOWN (-1), which the listener
                    // reports when the phone lies flat.
                    newRotation = Surface.ROTATION_0;
                }
                // Only a change of range updates the capture rotation and notifies the peer, so
                // small tilts within one range send nothing.
                if(newRotation != rotation && imageCapture != null) {
                    rotation = newRotation;
                    Log.d(TAG, "imageCapture.setTargetRotation: " + newRotation);
                    imageCapture.setTargetRotation(newRotation);
                    connectionsClientSingleton.sendCameraRotation(connectionId, rotation);
                }
            }
        };
        orientationEventListener.enable();
    }

    private VideoCapture getVideoCapture(){
        return new VideoCaptureConfig.Builder()
                .setTargetAspectRatio(AspectRatio.RATIO_4_3)
                .build();
    }

    private void setAspectRatio(int aspectRatio){
        imageCapture = new ImageCapture.Builder()
                .setTargetAspectRatio(aspectRatio)
                .build();
    }

    //Convert image to JPEG bytes
    private byte[] imageToJpeg(ImageProxy image){
        // Takes the three YUV_420_888 planes in the order Y, U, V, as CameraX delivers them for
        // analysis.
        ImageProxy.PlaneProxy yPlane = image.getPlanes()[0];
        ImageProxy.PlaneProxy uPlane = image.getPlanes()[1];
        ImageProxy.PlaneProxy vPlane = image.getPlanes()[2];

        ByteBuffer yBuffer = yPlane.getBuffer();
        ByteBuffer uBuffer = uPlane.getBuffer();
        ByteBuffer vBuffer = vPlane.getBuffer();

        // remaining() counts every byte left in each plane, row padding included, so the NV21
        // array length is the sum of the three.
        int ySize = yBuffer.remaining();
        int uSize = uBuffer.remaining();
        int vSize = vBuffer.remaining();

        byte[] nv21 = new byte[ySize + uSize + vSize];
        //U and V are swapped
        yBuffer.get(nv21, 0, ySize);
        // NV21 expects the V bytes before the U bytes after the luma block, so V is copied first.
        vBuffer.get(nv21, ySize, vSize);
        uBuffer.get(nv21, ySize + vSize, uSize);

        // Width and height come from the frame itself, so the compressed rectangle covers the
        // whole image.
        YuvImage yuvImage = new YuvImage(nv21, ImageFormat.NV21, image.getWidth(), image.getHeight(), null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        yuvImage.compressToJpeg(new Rect(0, 0, image.getWidth(), image.getHeight()), SEND_PIC_QUALITY, out);

        return out.toByteArray();
    }

    @Override
    public void onPayloadTransferUpdate(String endpointId, PayloadTransferUpdate update) {
        // Only the three terminal statuses release the frame, and only for the latest preview
        // payload; updates for command or picture payloads leave it open.
        switch (update.getStatus()){
            case PayloadTransferUpdate.Status.SUCCESS:
                if(update.getPayloadId() == lastPreviewPayloadId)
                    imageProxy.close();
                break;
            case PayloadTransferUpdate.Status.CANCELED:
                Log.d(TAG, "CANCELED");
                if(update.getPayloadId() == lastPreviewPayloadId)
                    imageProxy.close();
                break;
            case PayloadTransferUpdate.Status.FAILURE:
                Log.d(TAG, "FAILURE");
                if(update.getPayloadId() == lastPreviewPayloadId)
                    imageProxy.close();
                break;
            case PayloadTransferUpdate.Status.IN_PROGRESS:
                // Progress updates leave the frame open, so the analyzer stays paused until the
                // transfer ends.
                break;
        }
    }

    @Override
    public void onPreviewRequest(String endpointId) {
        // Only logs; frames stream without any request.
        Log.d(TAG, "onPreviewRequest");
    }


    @Override
    public void onTakePicRequest(String endpointId) {
        // A request that comes before the camera is bound is dropped, unconfirmed.
        if(imageCapture == null)
            return;
        // Each picture gets a new timestamped path under DCIM/Camera.
        File file = Commons.getFile();
        ImageCapture.OutputFileOptions outputFileOptions = new ImageCapture.OutputFileOptions.Builder(file).build();
        // The callbacks run on the same single-thread executor as the analyzer, so they wait
        // behind any analyze call in progress.
        imageCapture.takePicture(outputFileOptions, executor, new ImageCapture.OnImageSavedCallback(){
            @Override
            public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
                Log.d(TAG, "onImageSaved");
                // The peer is told only once the picture is saved.
                connectionsClientSingleton.sendTakePic(endpointId);
                // Sent as a file payload whose updates carry a different id, so its transfer never
                // closes the preview frame.
                sendFile(file);
                // Indexing the saved file lets the gallery show it.
                Commons.scanToMedia(getApplicationContext(), file);
            }

            @Override
            public void onError(@NonNull ImageCaptureException error) {
                // A failed capture is only logged, and the peer gets no reply.
                Log.d(TAG, "onError");
            }
        });
    }

    @Override
    public void onChangeFlashModeRequest(String endpointId, int flashMode) {
        if(imageCapture == null)
            return;
        imageCapture.setFlashMode(flashMode);
        // The mode is echoed back only after it has been applied, confirming the change to the
        // peer.
        connectionsClientSingleton.sendFlashMode(endpointId, flashMode);
    }

    @Override
    public void onCounterpartBackMain(String endpointId) {
        // Either way the session ends here; onDestroy then tells the peer and releases the
        // listener and the executor.
        finish();
    }

    @Override
    public void onDisconnected(String endpointId){
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tells the peer this side is leaving, even when the peer itself asked to leave.
        connectionsClientSingleton.announceBackToMain(connectionId);
        orientationEventListener.disable();
        if(executor != null)
            executor.shutdown();
        // Cleared last, so the singleton stops calling into a finished activity.
        connectionsClientSingleton.setCameraConnectionInterface(null);
        Log.d(TAG, "Lifecycle: onDestroy()");
    }

    private void sendFile(File file){
        try {
            Payload p = Payload.fromFile(file);
            connectionsClientSingleton.sendPayload(connectionId, p);

        } catch (FileNotFoundException e) {
            Log.e("MyApp", "File not found", e);
        }
    }


}
