/*
 * Robolectric tests of the camera screen, built on TwoPhonesTest. connect() joins this phone's
 * main screen to the other phone, and a click makes the main screen start CameraActivity, which
 * open() then builds from the started intent. The other phone sends eight-byte commands, and each
 * test checks what reached it through OtherPhone: commands, preview JPEGs and the picture file.
 * The preview payload id changes without the test idling the main looper, so some tests poll it
 * with sleeps.
 */
package de.zenlevan.remotecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Surface;

import com.google.android.gms.nearby.connection.PayloadTransferUpdate;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.util.Arrays;

public class CameraActivityTest extends TwoPhonesTest {
    /**
     * Opens the camera; the other phone's early commands are already on their way, so they come
     * before it is bound.
     */
    private CameraActivity openCamera(String... early) throws Exception {
        connect();
        main.get().findViewById(R.id.buttonCamera).performClick();
        for (String command : early) {
            other.send(command);
        }
        return open(CameraActivity.class);
    }

    private static void assertSceneSize(Bitmap picture) {
        // Every test expects 640 by 480 for both a preview frame and the saved picture.
        assertEquals(640, picture.getWidth());
        assertEquals(480, picture.getHeight());
    }

    @Test
    public void cameraButtonOpensTheCameraWhichSaysItIsReady() throws Exception {
        CameraActivity camera = openCamera();
        assertEquals("ca_ready", other.commands().get(0));
        // The ImageCapture builder defaults to FLASH_MODE_OFF, so AUTO here means the camera
        // screen set it itself.
        assertEquals(androidx.camera.core.ImageCapture.FLASH_MODE_AUTO, camera.imageCapture.getFlashMode());
    }

    @Test
    public void remoteControlButtonAsksTheOtherPhoneWhoseCamModeOpensTheCamera() throws Exception {
        connect();
        main.get().findViewById(R.id.buttonRemoteControl).performClick();
        OtherPhone.idle();
        // The remote-control button only asks: the other phone receives cam_mode, and no screen
        // has opened yet.
        assertEquals(Arrays.asList("cam_mode"), other.commands());

        // CameraActivity is started only when the other phone answers with cam_mode, and it then
        // adds ca_ready.
        other.send("cam_mode");
        OtherPhone.idle();
        open(CameraActivity.class);
        assertEquals(Arrays.asList("cam_mode", "ca_ready"), other.commands());
    }

    @Test
    public void eachFrameGoesOutAsAJpegOnlyAfterTheLastWasDelivered() throws Exception {
        CameraActivity camera = openCamera();
        // Polls without idling the main looper; 0 means no preview payload has been sent yet.
        while (camera.lastPreviewPayloadId == 0) {
            Thread.sleep(10);
        }
        // The first frame's delivery and SUCCESS wait on the main looper, so no second frame comes.
        Thread.sleep(300);
        // Idling delivers the first frame and its SUCCESS update, so exactly one picture has
        // arrived by now.
        OtherPhone.idle();
        assertEquals(1, other.pictures().size());
        assertSceneSize(BitmapFactory.decodeByteArray(other.pictures().get(0), 0, other.pictures().get(0).length));
        // waitFor keeps idling, so each delivery lets the next frame go out until three have
        // arrived.
        OtherPhone.waitFor(() -> other.pictures().size() >= 3);

        // A frame whose transfer fails is closed as well, so the next one follows.
        Thread.sleep(300);
        long failed = camera.lastPreviewPayloadId;
        // Reports a FAILURE for the latest frame's id on the camera's own connection.
        camera.onPayloadTransferUpdate(camera.connectionId, new PayloadTransferUpdate(failed, PayloadTransferUpdate.Status.FAILURE));
        // Waits up to 10 seconds, again without idling, for a new id; an unchanged id fails the
        // assertion below.
        for (long end = System.currentTimeMillis() + 10_000; camera.lastPreviewPayloadId == failed && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        assertNotEquals(failed, camera.lastPreviewPayloadId);
    }

    @Test
    public void takePicIsEchoedSavedScannedAndSentOnceTheCameraIsBound() throws Exception {
        openCamera("take_pic");
        // The early take_pic brought no echo: only ca_ready came back.
        assertEquals(Arrays.asList("ca_ready"), other.commands());
        other.send("take_pic");
        OtherPhone.waitFor(() -> other.fileReceived() != null);
        assertTrue(other.commands().contains("take_pic"));
        String saved = ShadowMediaScannerConnection.getSavedPaths().iterator().next();
        // The saved name is IMG_ followed by groups of eight, six and three digits, under
        // DCIM/Camera.
        assertTrue(saved, saved.matches(".*/DCIM/Camera/IMG_\\d{8}_\\d{6}_\\d{3}\\.jpg"));
        File sent = other.fileReceived();
        assertSceneSize(BitmapFactory.decodeFile(sent.getPath()));
        // The file sent has the same length as the saved one.
        assertEquals(new File(saved).length(), sent.length());
    }

    @Test
    public void flashRequestSetsTheCaptureFlashAndIsConfirmedOnceTheCameraIsBound() throws Exception {
        CameraActivity camera = openCamera("flash_on");
        // As with take_pic, the early flash_on brought no echo and left the flash at AUTO.
        assertEquals(Arrays.asList("ca_ready"), other.commands());
        assertEquals(androidx.camera.core.ImageCapture.FLASH_MODE_AUTO, camera.imageCapture.getFlashMode());
        other.send("flash_on");
        OtherPhone.idle();
        assertEquals(androidx.camera.core.ImageCapture.FLASH_MODE_ON, camera.imageCapture.getFlashMode());
        // Once applied, the request is echoed as the latest command.
        assertEquals("flash_on", other.commands().get(other.commands().size() - 1));
    }

    @Test
    public void turningThePhoneSetsTheTargetRotationAndTellsTheRemote() throws Exception {
        CameraActivity camera = openCamera();
        turnPhone(100);
        OtherPhone.idle();
        // A 100-degree reading must give ROTATION_270 on the capture and reach the other phone as
        // cam_rot4.
        assertEquals(Surface.ROTATION_270, camera.imageCapture.getTargetRotation());
        assertTrue(other.commands().contains("cam_rot4"));
    }

    @Test
    public void leavingTellsTheOtherPhoneAndItsLeavingClosesTheCamera() throws Exception {
        CameraActivity camera = openCamera();
        other.send("bck_main");
        OtherPhone.idle();
        assertTrue(camera.isFinishing());
        close(camera);
        // The camera, when destroyed, sends bck_main back.
        assertTrue(other.commands().contains("bck_main"));

        // The connection survives, so a second camera opens; stopping the other phone ends the
        // connection and finishes it.
        main.get().findViewById(R.id.buttonCamera).performClick();
        CameraActivity second = open(CameraActivity.class);
        other.stop();
        assertTrue(second.isFinishing());
    }
}
