/* Stand-in for CameraX: the 1.0-beta API that the app calls is not served, and the camera is a device; see StandInCamera. */
package androidx.camera.core.impl;

import androidx.camera.core.VideoCapture;

public final class VideoCaptureConfig {
    private VideoCaptureConfig() {
    }

    public static final class Builder {
        public Builder setTargetAspectRatio(int aspectRatio) {
            return this;
        }

        public VideoCapture build() {
            return new VideoCapture();
        }
    }
}
