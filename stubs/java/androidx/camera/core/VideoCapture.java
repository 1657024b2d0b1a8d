/* Stand-in for CameraX: the 1.0-beta API that the app calls is not served, and the camera is a device; see StandInCamera. */
package androidx.camera.core;

/** The app builds one and never binds it. */
public final class VideoCapture extends UseCase {
    public VideoCapture() {
    }
}
