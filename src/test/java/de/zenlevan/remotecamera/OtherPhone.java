/*
 * The other phone advertises or discovers under a name and a service id. It accepts every
 * connection, whichever side asked, and keeps each payload it receives in arrival order. Tests
 * then split those payloads into eight-byte commands, longer byte arrays for pictures, and files.
 * peerId links the connection callbacks to send(), so send() only works after a connection result.
 * idle() and waitFor() run the main looper that both phones' callbacks are posted to.
 */
package de.zenlevan.remotecamera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.nearby.connection.AdvertisingOptions;
import com.google.android.gms.nearby.connection.ConnectionInfo;
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback;
import com.google.android.gms.nearby.connection.ConnectionResolution;
import com.google.android.gms.nearby.connection.ConnectionsClient;
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo;
import com.google.android.gms.nearby.connection.DiscoveryOptions;
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback;
import com.google.android.gms.nearby.connection.Payload;
import com.google.android.gms.nearby.connection.PayloadCallback;
import com.google.android.gms.nearby.connection.PayloadTransferUpdate;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** The other phone of a test, played through the Nearby stand-in; it accepts every connection. */
class OtherPhone {
    static final String NAME = "Pixel";
    final ConnectionsClient client = new ConnectionsClient();
    /** Names of the phones this one has found, by endpoint id. */
    final Map<String, String> found = new LinkedHashMap<>();
    /**
     * Never cleared, so each list built from it covers every payload received since the test
     * began.
     */
    final List<Payload> received = new ArrayList<>();
    /**
     * Set on a connection result and cleared on disconnect; null before any connection.
     */
    String peerId;

    private final PayloadCallback payloadCallback = new PayloadCallback() {
        @Override
        public void onPayloadReceived(String endpointId, Payload payload) {
            received.add(payload);
        }

        @Override
        public void onPayloadTransferUpdate(String endpointId, PayloadTransferUpdate update) {
        }
    };

    private final ConnectionLifecycleCallback lifecycleCallback = new ConnectionLifecycleCallback() {
        @Override
        public void onConnectionInitiated(String endpointId, ConnectionInfo connectionInfo) {
            // Advertising and connecting share this callback, so an incoming connection and one
            // this phone requests are both accepted with the same payload callback.
            client.acceptConnection(endpointId, payloadCallback);
        }

        @Override
        public void onConnectionResult(String endpointId, ConnectionResolution resolution) {
            peerId = endpointId;
        }

        @Override
        public void onDisconnected(String endpointId) {
            peerId = null;
        }
    };

    void advertise(String serviceId) {
        // NAME is what this phone's main screen lists, as in "Connected to Pixel."
        client.startAdvertising(NAME, serviceId, lifecycleCallback, new AdvertisingOptions.Builder().build());
    }

    void discover() {
        // Only endpoints of the app's service id are found.
        client.startDiscovery(ConnectionsClientSingleton.SERVICE_ID, new EndpointDiscoveryCallback() {
            @Override
            public void onEndpointFound(String endpointId, DiscoveredEndpointInfo info) {
                found.put(endpointId, info.getEndpointName());
            }

            @Override
            public void onEndpointLost(String endpointId) {
                found.remove(endpointId);
            }
        }, new DiscoveryOptions.Builder().build());
    }

    /** Asks the first phone found for a connection. */
    void connect() {
        // Takes the earliest endpoint found, in insertion order; with none found, next() throws
        // NoSuchElementException.
        client.requestConnection(NAME, found.keySet().iterator().next(), lifecycleCallback);
    }

    void send(String command) {
        // Commands are eight characters such as take_pic, sent as their bytes in the default
        // charset to peerId.
        client.sendPayload(peerId, Payload.fromBytes(command.getBytes()));
    }

    /** The eight-byte commands received, in order. */
    List<String> commands() {
        // Length alone decides the kind: exactly 8 bytes is a command, so "cam_rot4" lands here; a
        // byte payload shorter than 8 appears in neither list.
        return bytesReceived().filter(bytes -> bytes.length == 8).map(String::new).collect(Collectors.toList());
    }

    /** The longer BYTES payloads received: preview pictures. */
    List<byte[]> pictures() {
        return bytesReceived().filter(bytes -> bytes.length > 8).collect(Collectors.toList());
    }

    private Stream<byte[]> bytesReceived() {
        // FILE payloads are left out here and read through fileReceived.
        return received.stream().filter(payload -> payload.getType() == Payload.Type.BYTES).map(Payload::asBytes);
    }

    /** The first file received, or null. */
    File fileReceived() {
        return received.stream().filter(payload -> payload.getType() == Payload.Type.FILE)
                .map(payload -> payload.asFile().asJavaFile()).findFirst().orElse(null);
    }

    void stop() {
        // Ends connections first, then advertising and discovery, and idles so each resulting
        // callback has run before the test goes on.
        client.stopAllEndpoints();
        client.stopAdvertising();
        client.stopDiscovery();
        idle();
    }

    static void idle() {
        // Runs every task already due on the paused main looper, including tasks that those tasks
        // post.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work that other threads post. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Idles, checks, then sleeps 10 ms, for at most 10 seconds.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        // Checks once more after the deadline, so a condition that came true late still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }
}
