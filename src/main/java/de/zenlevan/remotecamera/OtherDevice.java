package de.zenlevan.remotecamera;

import android.util.Log;

import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo;

/**
 * A discovered endpoint. Its identity is the endpoint id alone; the info object is used only for
 * the name.
 */
public class OtherDevice {
    private static final String TAG = "OtherDevice";
    private DiscoveredEndpointInfo endpointInfo;
    private String endPointId;

    /**
     * Needs non-null endpointInfo. Probe instances built with null info must only be used for
     * comparison.
     */
    public String getName() {
        return  endpointInfo.getEndpointName();
    }

    public String getEndPointId() {
        return endPointId;
    }

    public OtherDevice(DiscoveredEndpointInfo endpointInfo, String endPointId) {
       this.endpointInfo = endpointInfo;
       this.endPointId = endPointId;

    }

    /*
    Overriden method needed to remove devices from the ArrayList using ArrayList.remove()
    It is enough to compare the endpoint IDs.
     */
    public boolean equals(Object o) {
        Log.d(TAG, "equals called.");
        if (!(o instanceof OtherDevice))
            return false;
        else {
            OtherDevice x = (OtherDevice) o;
            // The comparison is called on the other object's id, so that id must not be null.
            return x.getEndPointId().equals(this.endPointId);
        }

    }
}
