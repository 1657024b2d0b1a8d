/*
 * Stand-in for Nearby Connections, which no registry here serves: a working in-memory replacement.
 * Each ConnectionsClient is one phone; phones in this JVM find each other by service id, connect
 * when both sides accept, and exchange payloads. Every callback is posted to the main looper, as
 * Play services does. Nearby.getConnectionsClient gives this phone; new ConnectionsClient() is
 * another one.
 */
package com.google.android.gms.nearby.connection;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConnectionsClient {
    private static final List<ConnectionsClient> PHONES = new ArrayList<>();
    private static int lastNumber;

    private final String endpointId;
    private String name;
    private String advertisedServiceId;
    private ConnectionLifecycleCallback advertisingCallback;
    private String discoveredServiceId;
    private EndpointDiscoveryCallback discoveryCallback;
    /** This phone's side of each requested or established connection, by the other's endpoint id. */
    private final Map<String, Link> links = new HashMap<>();

    private static final class Link {
        final ConnectionLifecycleCallback lifecycle;
        PayloadCallback payloads;
        boolean connected;

        Link(ConnectionLifecycleCallback lifecycle) {
            this.lifecycle = lifecycle;
        }
    }

    public ConnectionsClient() {
        synchronized (PHONES) {
            endpointId = String.format("EP%02d", ++lastNumber);
            PHONES.add(this);
        }
    }

    public Task<Void> startAdvertising(String name, String serviceId, ConnectionLifecycleCallback callback,
                                       AdvertisingOptions options) {
        synchronized (PHONES) {
            if (advertisedServiceId != null) {
                return failed();
            }
            this.name = name;
            advertisedServiceId = serviceId;
            advertisingCallback = callback;
            for (ConnectionsClient phone : PHONES) {
                phone.tellDiscovery(this, true);
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Void> startDiscovery(String serviceId, EndpointDiscoveryCallback callback, DiscoveryOptions options) {
        synchronized (PHONES) {
            if (discoveredServiceId != null) {
                return failed();
            }
            discoveredServiceId = serviceId;
            discoveryCallback = callback;
            for (ConnectionsClient phone : PHONES) {
                tellDiscovery(phone, true);
            }
        }
        return Tasks.forResult(null);
    }

    public void stopAdvertising() {
        synchronized (PHONES) {
            for (ConnectionsClient phone : PHONES) {
                phone.tellDiscovery(this, false);
            }
            advertisedServiceId = null;
            advertisingCallback = null;
        }
    }

    public void stopDiscovery() {
        synchronized (PHONES) {
            discoveredServiceId = null;
            discoveryCallback = null;
        }
    }

    /** Tells this phone's discovery that another phone advertising its service is found or lost. */
    private void tellDiscovery(ConnectionsClient advertiser, boolean found) {
        EndpointDiscoveryCallback callback = discoveryCallback;
        if (advertiser == this || callback == null || discoveredServiceId == null
                || !discoveredServiceId.equals(advertiser.advertisedServiceId)) {
            return;
        }
        if (found) {
            DiscoveredEndpointInfo info = new DiscoveredEndpointInfo(advertiser.advertisedServiceId, advertiser.name);
            post(() -> callback.onEndpointFound(advertiser.endpointId, info));
        } else {
            post(() -> callback.onEndpointLost(advertiser.endpointId));
        }
    }

    /** Fails when the other phone is not advertising; else both sides get onConnectionInitiated. */
    public Task<Void> requestConnection(String name, String endpointId, ConnectionLifecycleCallback callback) {
        synchronized (PHONES) {
            ConnectionsClient other = phone(endpointId);
            if (other == null || other == this || other.advertisedServiceId == null) {
                return failed();
            }
            ConnectionLifecycleCallback otherCallback = other.advertisingCallback;
            links.put(endpointId, new Link(callback));
            other.links.put(this.endpointId, new Link(otherCallback));
            // The requester's name argument is dropped and both sides get an empty ConnectionInfo,
            // whereas Play services hands the advertiser that name through
            // ConnectionInfo.getEndpointName.
            post(() -> callback.onConnectionInitiated(endpointId, new ConnectionInfo()));
            post(() -> otherCallback.onConnectionInitiated(this.endpointId, new ConnectionInfo()));
        }
        return Tasks.forResult(null);
    }

    /** Once both sides have accepted, both get onConnectionResult with STATUS_OK. */
    public Task<Void> acceptConnection(String endpointId, PayloadCallback callback) {
        synchronized (PHONES) {
            Link link = links.get(endpointId);
            if (link == null) {
                return failed();
            }
            link.payloads = callback;
            Link back = phone(endpointId).links.get(this.endpointId);
            if (back != null && back.payloads != null) {
                link.connected = back.connected = true;
                ConnectionResolution ok = new ConnectionResolution(new Status(ConnectionsStatusCodes.STATUS_OK));
                post(() -> link.lifecycle.onConnectionResult(endpointId, ok));
                post(() -> back.lifecycle.onConnectionResult(this.endpointId, ok));
            }
        }
        return Tasks.forResult(null);
    }

    /**
     * Hands a copy of the payload to the other side's PayloadCallback, then reports SUCCESS for its
     * id on both sides.
     */
    public Task<Void> sendPayload(String endpointId, Payload payload) {
        synchronized (PHONES) {
            Link link = links.get(endpointId);
            if (link == null || !link.connected) {
                return failed();
            }
            Link back = phone(endpointId).links.get(this.endpointId);
            Payload received;
            try {
                received = payload.receivedCopy();
            } catch (IOException e) {
                return Tasks.forException(e);
            }
            // A single SUCCESS update is posted, with none of the IN_PROGRESS updates that Play
            // services sends while a payload travels. A BYTES payload is not held to
            // MAX_BYTES_DATA_SIZE as it is there.
            PayloadTransferUpdate done = new PayloadTransferUpdate(payload.getId(), PayloadTransferUpdate.Status.SUCCESS);
            post(() -> {
                back.payloads.onPayloadReceived(this.endpointId, received);
                back.payloads.onPayloadTransferUpdate(this.endpointId, done);
                link.payloads.onPayloadTransferUpdate(endpointId, done);
            });
        }
        return Tasks.forResult(null);
    }

    /** The other side gets onDisconnected; an endpoint that is not linked is ignored. */
    public void disconnectFromEndpoint(String endpointId) {
        synchronized (PHONES) {
            if (links.remove(endpointId) == null) {
                return;
            }
            Link back = phone(endpointId).links.remove(this.endpointId);
            if (back != null) {
                post(() -> back.lifecycle.onDisconnected(this.endpointId));
            }
        }
    }

    public void stopAllEndpoints() {
        synchronized (PHONES) {
            for (String other : new ArrayList<>(links.keySet())) {
                disconnectFromEndpoint(other);
            }
        }
    }

    private static ConnectionsClient phone(String endpointId) {
        for (ConnectionsClient phone : PHONES) {
            if (phone.endpointId.equals(endpointId)) {
                return phone;
            }
        }
        return null;
    }

    /**
     * Every failure here carries CommonStatusCodes.ERROR, where Play services gives a specific
     * ConnectionsStatusCodes value, such as STATUS_ALREADY_ADVERTISING for a second
     * startAdvertising or STATUS_ENDPOINT_UNKNOWN for an id it does not know.
     */
    private static Task<Void> failed() {
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR)));
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
