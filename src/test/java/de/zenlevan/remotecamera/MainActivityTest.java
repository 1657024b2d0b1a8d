/*
 * Robolectric tests of the main screen: permissions, scanning, the list of found phones, and
 * connecting either way. The status text, view visibility and list contents are read straight from
 * the activity after the other phone's callbacks have been run by idling the main looper.
 */
package de.zenlevan.remotecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class MainActivityTest extends TwoPhonesTest {
    private String status() {
        return ((TextView) main.get().findViewById(R.id.textViewConnectedTo)).getText().toString();
    }

    private int visibility(int id) {
        return main.get().findViewById(id).getVisibility();
    }

    private RecyclerView list() {
        RecyclerView list = main.get().findViewById(R.id.devicesList);
        // The list is measured and laid out at 480 by 800 on each call, because view holders exist
        // only after layout and findViewHolderForAdapterPosition would otherwise give null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private String listedName(int position) {
        return ((TextView) list().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.deviceName)).getText().toString();
    }

    @Test
    public void startWithPermissionsScansAndAdvertises() throws Exception {
        startGranted();
        assertEquals("Scanning for devices with Remote Camera...", status());
        assertEquals(View.VISIBLE, visibility(R.id.progressBar));
        // The camera button is hidden until a connection exists.
        assertEquals(View.GONE, visibility(R.id.buttonCamera));

        other.discover();
        other.advertise(ConnectionsClientSingleton.SERVICE_ID);
        OtherPhone.idle();
        // The other phone finds this one under Build.MODEL, and the list shows the other phone.
        assertEquals(Arrays.asList(Build.MODEL), Arrays.asList(other.found.values().toArray()));
        assertEquals(1, list().getAdapter().getItemCount());
    }

    @Test
    public void missingPermissionsAreRequestedAndADenialClosesTheScreen() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // With nothing granted, setup requests every permission the manifest lists.
        assertEquals(Arrays.asList(permissions()), Arrays.asList(shadowOf(main.get()).getLastRequestedPermission().requestedPermissions));

        String[] asked = permissions();
        int[] results = new int[asked.length];
        // A new int array holds zeros, which is PERMISSION_GRANTED, so only the third permission
        // is denied; at least three must be requested.
        results[2] = PackageManager.PERMISSION_DENIED;
        main.get().onRequestPermissionsResult(123, asked, results);
        assertEquals("Remote Camera needs all permissions to work.", ShadowToast.getTextOfLatestToast());
        assertTrue(main.get().isFinishing());

        // A screen closed before the answer comes has nothing to close.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
    }

    @Test
    public void phonesOfTheServiceAreListedUntilLost() throws Exception {
        startGranted();
        OtherPhone stranger = new OtherPhone();
        // The stranger advertises under another service id, so it must not appear in the list.
        stranger.advertise("another_service");
        other.advertise(ConnectionsClientSingleton.SERVICE_ID);
        OtherPhone.idle();
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals(OtherPhone.NAME, listedName(0));
        assertEquals(View.VISIBLE, visibility(R.id.textViewFoundDevices));

        // Stopping advertising makes the phone lost, which empties the list.
        other.client.stopAdvertising();
        OtherPhone.idle();
        assertEquals(0, list().getAdapter().getItemCount());
        // closeEverything stops only the other phone, so the stranger is stopped here.
        stranger.stop();
    }

    @Test
    public void tappingAPhoneConnectsUntilItDisconnects() throws Exception {
        startGranted();
        other.advertise(ConnectionsClientSingleton.SERVICE_ID);
        OtherPhone.idle();
        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        // The status changes before idling; only idling runs the connection callbacks.
        assertEquals("Connecting to Pixel...", status());
        OtherPhone.idle();
        assertEquals("Connected to Pixel.", status());
        assertEquals(View.VISIBLE, visibility(R.id.buttonCamera));
        assertEquals(View.VISIBLE, visibility(R.id.buttonRemoteControl));
        assertNotNull(other.peerId);

        // A full stop and restart of the screen must keep the connection.
        main.pause().stop().restart().start().resume();
        OtherPhone.idle();
        assertEquals("Connected to Pixel.", status());

        other.stop();
        // Stopping the other phone runs its disconnect before this read, since stop() idles.
        assertEquals("Scanning for devices with Remote Camera...", status());
        assertEquals(0, list().getAdapter().getItemCount());
    }

    @Test
    public void aPhoneThatStoppedAdvertisingCannotBeReached() throws Exception {
        startGranted();
        other.advertise(ConnectionsClientSingleton.SERVICE_ID);
        OtherPhone.idle();
        // The list is laid out before advertising stops; the lost event is still queued, so the
        // item can still be clicked.
        RecyclerView list = list();
        other.client.stopAdvertising();
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        OtherPhone.idle();
        assertEquals("Could not connect to the device.", status());
        // A failed connection hides the progress bar but keeps its space (INVISIBLE, not GONE).
        assertEquals(View.INVISIBLE, visibility(R.id.progressBar));
    }

    @Test
    public void aConnectionFromTheOtherPhoneEndsInConnectedAndClosingEndsIt() throws Exception {
        connect();
        assertEquals(View.VISIBLE, visibility(R.id.buttonCamera));
        assertNotNull(other.peerId);

        main.pause().stop().destroy();
        OtherPhone.idle();
        // Destroying the main screen ends the connection, so the other phone's onDisconnected
        // clears peerId.
        assertNull(other.peerId);
    }
}
