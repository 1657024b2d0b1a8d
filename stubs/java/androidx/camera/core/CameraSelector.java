/* Stand-in for CameraX: the 1.0-beta API that the app calls is not served, and the camera is a device; see StandInCamera. */
package androidx.camera.core;

/** The stand-in has one camera, the back one. */
public final class CameraSelector {
    public static final int LENS_FACING_BACK = 1;

    private CameraSelector() {
    }

    public static final class Builder {
        public Builder requireLensFacing(int lensFacing) {
            return this;
        }

        public CameraSelector build() {
            return new CameraSelector();
        }
    }
}
