/* Stand-in for Nearby Connections (not served by any registry here); see ConnectionsClient. */
package com.google.android.gms.nearby.connection;

public class PayloadTransferUpdate {
    public interface Status {
        int SUCCESS = 1;
        int FAILURE = 2;
        int IN_PROGRESS = 3;
        int CANCELED = 4;
    }

    private final long payloadId;
    private final int status;

    public PayloadTransferUpdate(long payloadId, int status) {
        this.payloadId = payloadId;
        this.status = status;
    }

    public long getPayloadId() {
        return payloadId;
    }

    public int getStatus() {
        return status;
    }
}
