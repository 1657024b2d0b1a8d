/*
 * Remote-control screen that shows live preview frames from the camera device and sends shutter
 * and flash commands over the connection id it receives. Callbacks arrive through
 * RemoteControlConnectionInterface, and this activity registers for them in onCreate and clears
 * them in onDestroy. Preview frames are rotated using both the camera's reported rotation and this
 * device's own orientation. The flash icon changes only when the camera confirms a new mode. The
 * screen closes when the peer goes back to its main screen or the connection drops.
 */
package de.zenlevan.remotecamera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.ImageCapture;

import java.io.File;

public class RemoteControlActivity extends AppCompatActivity implements RemoteControlConnectionInterface {
    private static final String TAG = "RemoteControlActivity";
    private ConnectionsClientSingleton connectionsClientSingleton;
    private ImageView previewView;
    /**
     * rotationOfCamera starts at 0 until onRotationInfoArrived sets it; rotationThis is always 0,
     * 90, 180 or 270, set by the orientation listener.
     */
    private float rotationOfCamera, rotationThis = 0; // stores the current rotation of this device.
    /**
     * Target of every command sent from this screen.
     */
    String connectionId;
    private OrientationEventListener orientationEventListener;
    ImageView flashButton;
    /**
     * Last flash mode the camera confirmed, not the one last requested.
     */
    int flashMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_control);
        previewView = findViewById(R.id.previewView);
        connectionId = getIntent().getStringExtra("connectionId");
        connectionsClientSingleton = ConnectionsClientSingleton.getInstance();
        // Makes the singleton deliver remote-control callbacks to this instance.
        connectionsClientSingleton.setRemoteControlConnectionInterface(this);


        ImageView shutterButton = findViewById(R.id.buttonShutter);
        shutterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectionsClientSingleton.sendTakePic(connectionId);
            }
        });

        flashButton = findViewById(R.id.buttonFlash);
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // flashMode changes only in onChangeFlashModeConfirmed, so during this click it
                // keeps one value and at most one of the three checks sends. Each tap requests the
                // next mode in the cycle off, on, auto, off.
                if (flashMode == ImageCapture.FLASH_MODE_OFF)
                    connectionsClientSingleton.sendFlashMode(connectionId, ImageCapture.FLASH_MODE_ON);

                if (flashMode == ImageCapture.FLASH_MODE_ON)
                    connectionsClientSingleton.sendFlashMode(connectionId, ImageCapture.FLASH_MODE_AUTO);

                if (flashMode == ImageCapture.FLASH_MODE_AUTO) {
                    connectionsClientSingleton.sendFlashMode(connectionId, ImageCapture.FLASH_MODE_OFF);
                }

            }
        });
        // Shows the auto icon before any confirmation has arrived.
        setFlashButton(ImageCapture.FLASH_MODE_AUTO);

        setOrientationListener();

    }

    /*
    Local function to update the flash button icon.
     */
    private void setFlashButton(int mode) {
        // A mode other than these three leaves the current icon in place.
        if (mode == ImageCapture.FLASH_MODE_AUTO) {
            flashButton.setImageDrawable(getDrawable(R.drawable.flash_auto));
        }
        if (mode == ImageCapture.FLASH_MODE_ON) {
            flashButton.setImageDrawable(getDrawable(R.drawable.flash_on));
        }
        if (mode == ImageCapture.FLASH_MODE_OFF) {
            flashButton.setImageDrawable(getDrawable(R.drawable.flash_off));
        }
    }

    @Override
    public void onPreviewPicArrived(String endpointId, byte[] picture) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(picture, 0, picture.length);
        Matrix matrix = new Matrix();
        // Example: the camera reports 90 and this device is held upright (rotationThis 0), giving
        // 90 - 90 + 0 = 0 degrees. With this device turned into the 45 to 134 range (rotationThis
        // 270), the same frame is turned 270 degrees.
        matrix.postRotate(90.0f - rotationOfCamera + rotationThis);
        Bitmap scaledBitmap= Bitmap.createScaledBitmap(bitmap,bitmap.getWidth(), bitmap.getHeight(), true);
        Bitmap rotatedBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
        previewView.setImageBitmap(rotatedBitmap);
    }

    @Override
    public void onFileArrived(String endpointId, File file) {
        // Moves the received file to the path from Commons.getFile, then hands that path to
        // Commons.scanToMedia.
        File newFile = Commons.getFile();
        file.renameTo(newFile);
        Commons.scanToMedia(this, newFile);
    }

    @Override
    public void onRotationInfoArrived(String endpointId, float rotationOfCamera) {
        Log.d(TAG, "Rotationinfo arrived: " + rotationOfCamera);
        this.rotationOfCamera = rotationOfCamera;
    }

    @Override
    public void onCounterpartBackMain(String endpointId) {
        finish();
    }

    @Override
    public void onDisconnected(String endpointId) {
        finish();
    }

    @Override
    public void onChangeFlashModeConfirmed(String endpointId, int flashMode) {
        // Storing the confirmed mode moves the flash button click on to the next step of the
        // cycle.
        this.flashMode = flashMode;
        setFlashButton(flashMode);
        Log.d(TAG, "Flash mode change confirmed: " + flashMode);
    }

    @Override
    public void onTakePicConfirm(String endpointId) {
        Vibrator vibrator;
        // API 26 and later take a VibrationEffect; older versions use the plain duration overload.
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // Vibrate for 500 milliseconds
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
        else
            vibrator.vibrate(500);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tells the peer this side has left, then stops receiving callbacks here.
        connectionsClientSingleton.announceBackToMain(connectionId);
        connectionsClientSingleton.setRemoteControlConnectionInterface(null);
        // Stops the orientation sensor listener enabled in setOrientationListener.
        orientationEventListener.disable();
    }


    private void setOrientationListener() {
        orientationEventListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Readings of 315 to 359, 0 to 44 and ORIENTATION_UNKNOWN (-1) match no range and
                // keep 0.
                float rotationRelative = 0;

                if (45 <= orientation && orientation < 135) {
                    rotationRelative = 270;
                } else if (135 <= orientation && orientation < 225) {
                    rotationRelative = 180;
                } else if (225 <= orientation && orientation < 315) {
                    rotationRelative = 90;
                }

                // Only a change of quadrant rotates the button; small tilts within the same range
                // do nothing.
                if (rotationRelative != rotationThis) {
                    rotationThis = rotationRelative;
                    // if the display is rotated, we must rotate the flash button manually by rotationThis.
                    flashButton.setRotation(rotationThis);
                }

            }
        };
        orientationEventListener.enable();

    }

}
