/* Stand-in for CameraX: the 1.0-beta API that the app calls is not served, and the camera is a device; see StandInCamera. */
package androidx.camera.core;

public abstract class UseCase {
    /** Set when the use case is bound. */
    StandInCamera camera;
}
