/*
 * Robolectric tests of the remote-control screen. The other phone plays the camera: ca_ready makes
 * the main screen start the remote, then it sends frames, rotation and flash confirmations,
 * command echoes and a picture file. Each test checks what the remote shows, or what it sends
 * back.
 */
package de.zenlevan.remotecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Vibrator;
import android.widget.ImageView;

import com.google.android.gms.nearby.connection.Payload;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

public class RemoteControlActivityTest extends TwoPhonesTest {
    private RemoteControlActivity openRemote() throws Exception {
        connect();
        other.send("ca_ready");
        OtherPhone.idle();
        // ca_ready from the camera phone is what makes the main screen start the remote.
        return open(RemoteControlActivity.class);
    }

    /** Sends a 64x48 JPEG frame and returns the size of the picture the remote shows. */
    private List<Integer> shownSizeOfFrame(RemoteControlActivity remote) throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Builds a 64 by 48 JPEG with the desktop JVM's ImageIO, independent of Android's encoder.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // Sent as raw bytes through the client, since send() only takes a command string.
        other.client.sendPayload(other.peerId, Payload.fromBytes(jpeg.toByteArray()));
        OtherPhone.idle();
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) remote.findViewById(R.id.previewView)).getDrawable();
        return Arrays.asList(shown.getBitmap().getWidth(), shown.getBitmap().getHeight());
    }

    private int flashIcon(RemoteControlActivity remote) {
        // Robolectric's shadow records which drawable resource the icon was loaded from.
        return shadowOf(((ImageView) remote.findViewById(R.id.buttonFlash)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void framesAreShownTurnedBy90LessTheCameraRotationPlusThisOne() throws Exception {
        RemoteControlActivity remote = openRemote();
        // A 64 by 48 frame shown as 48 by 64 has been turned a quarter turn; shown as 64 by 48, it
        // has not.
        List<Integer> upright = Arrays.asList(48, 64), across = Arrays.asList(64, 48);
        assertEquals(upright, shownSizeOfFrame(remote));
        String[] rotations = {"cam_rot2", "cam_rot3", "cam_rot4", "cam_rot1"};
        for (int i = 0; i < rotations.length; i++) {
            other.send(rotations[i]);
            // Each next cam_rot number swaps width and height: cam_rot2 across, cam_rot3 upright,
            // cam_rot4 across, cam_rot1 upright again.
            assertEquals(rotations[i], i % 2 == 0 ? across : upright, shownSizeOfFrame(remote));
        }
        turnPhone(90);
        // Turning this phone to 90 degrees swaps the sides once more.
        assertEquals(across, shownSizeOfFrame(remote));
    }

    @Test
    public void shutterAsksTheCameraAndTheEchoAndPictureArrive() throws Exception {
        RemoteControlActivity remote = openRemote();
        remote.findViewById(R.id.buttonShutter).performClick();
        OtherPhone.idle();
        // The shutter only asks; no echo or vibration happens before the camera replies.
        assertEquals(Arrays.asList("take_pic"), other.commands());

        other.send("take_pic");
        OtherPhone.idle();
        // The echoed take_pic makes the remote vibrate for 500 ms.
        assertEquals(500, shadowOf((Vibrator) remote.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        File picture = File.createTempFile("picture", ".jpg");
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        other.client.sendPayload(other.peerId, Payload.fromFile(picture));
        OtherPhone.idle();
        String saved = ShadowMediaScannerConnection.getSavedPaths().iterator().next();
        assertTrue(saved, saved.matches(".*/DCIM/Camera/IMG_\\d{8}_\\d{6}_\\d{3}\\.jpg"));
        // The received 3-byte file is saved under DCIM/Camera with the same name pattern and the
        // same length.
        assertEquals(3, new File(saved).length());
    }

    @Test
    public void flashCyclesOffOnAutoAndTheIconFollowsOnlyConfirmations() throws Exception {
        RemoteControlActivity remote = openRemote();
        // Before any confirmation the icon shows auto.
        assertEquals(R.drawable.flash_auto, flashIcon(remote));
        String[] asked = {"flash_of", "flash_on", "flash_au"};
        int[] icons = {R.drawable.flash_off, R.drawable.flash_on, R.drawable.flash_auto};
        for (int i = 0; i < asked.length; i++) {
            remote.findViewById(R.id.buttonFlash).performClick();
            OtherPhone.idle();
            assertEquals(asked[i], other.commands().get(i));
            // Worked: the first click asks flash_of while the icon still shows auto, and only the
            // echo turns it to off; the second asks flash_on with off still shown.
            assertEquals(i == 0 ? R.drawable.flash_auto : icons[i - 1], flashIcon(remote));
            other.send(asked[i]);
            OtherPhone.idle();
            assertEquals(icons[i], flashIcon(remote));
        }
    }

    @Test
    public void turningThePhoneTurnsTheFlashButton() throws Exception {
        RemoteControlActivity remote = openRemote();
        turnPhone(100);
        // A 100-degree reading must rotate the flash button to exactly 270 degrees.
        assertEquals(270f, remote.findViewById(R.id.buttonFlash).getRotation(), 0);
    }

    @Test
    public void leavingTellsTheCameraAndTheCameraLeavingOrDisconnectingClosesTheRemote() throws Exception {
        RemoteControlActivity remote = openRemote();
        close(remote);
        // Closing the remote sends bck_main to the camera phone.
        assertEquals(Arrays.asList("bck_main"), other.commands());

        other.send("ca_ready");
        OtherPhone.idle();
        RemoteControlActivity second = open(RemoteControlActivity.class);
        other.send("bck_main");
        OtherPhone.idle();
        // A new ca_ready opens a second remote, which bck_main from the camera finishes.
        assertTrue(second.isFinishing());

        other.send("ca_ready");
        OtherPhone.idle();
        RemoteControlActivity third = open(RemoteControlActivity.class);
        other.stop();
        // A third remote is finished by the disconnect alone.
        assertTrue(third.isFinishing());
    }
}
