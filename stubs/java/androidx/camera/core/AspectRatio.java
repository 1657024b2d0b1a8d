/* Stand-in for CameraX: the 1.0-beta API that the app calls is not served, and the camera is a device; see StandInCamera. */
package androidx.camera.core;

public final class AspectRatio {
    public static final int RATIO_4_3 = 0;

    private AspectRatio() {
    }
}
