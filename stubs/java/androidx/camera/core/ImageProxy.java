/* Stand-in for CameraX: the 1.0-beta API that the app calls is not served, and the camera is a device; see StandInCamera. */
package androidx.camera.core;

import java.nio.ByteBuffer;

public interface ImageProxy {
    PlaneProxy[] getPlanes();

    ImageInfo getImageInfo();

    int getWidth();

    int getHeight();

    void close();

    interface PlaneProxy {
        ByteBuffer getBuffer();
    }
}
