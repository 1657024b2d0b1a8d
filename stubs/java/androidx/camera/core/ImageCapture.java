/* Stand-in for CameraX: the 1.0-beta API that the app calls is not served, and the camera is a device; see StandInCamera. */
package androidx.camera.core;

import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executor;

public final class ImageCapture extends UseCase {
    public static final int FLASH_MODE_AUTO = 0;
    public static final int FLASH_MODE_ON = 1;
    public static final int FLASH_MODE_OFF = 2;

    private int flashMode;
    /**
     * Starts at ROTATION_0 here, unlike CameraX, which uses the default display's rotation when
     * the use case is built.
     */
    private int targetRotation = Surface.ROTATION_0;

    private ImageCapture(int flashMode) {
        this.flashMode = flashMode;
    }

    public int getFlashMode() {
        return flashMode;
    }

    public void setFlashMode(int flashMode) {
        this.flashMode = flashMode;
    }

    public int getTargetRotation() {
        return targetRotation;
    }

    public void setTargetRotation(int rotation) {
        targetRotation = rotation;
    }

    /** Writes the camera's scene as a JPEG to the file; the callback runs on the executor. */
    public void takePicture(OutputFileOptions options, Executor executor, OnImageSavedCallback callback) {
        StandInCamera boundCamera = camera;
        executor.execute(() -> {
            try {
                if (boundCamera == null) {
                    throw new IOException("not bound to a camera");
                }
                boundCamera.writeJpeg(options.file);
                callback.onImageSaved(new OutputFileResults());
            } catch (IOException e) {
                callback.onError(new ImageCaptureException(e.getMessage(), e));
            }
        });
    }

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults outputFileResults);

        void onError(ImageCaptureException exception);
    }

    public static final class OutputFileResults {
        private OutputFileResults() {
        }
    }

    public static final class OutputFileOptions {
        private final File file;

        private OutputFileOptions(File file) {
            this.file = file;
        }

        public static final class Builder {
            private final File file;

            public Builder(File file) {
                this.file = file;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(file);
            }
        }
    }

    public static final class Builder {
        private int flashMode = FLASH_MODE_OFF;

        /**
         * The aspect ratio is ignored in this stub, unlike CameraX, which uses it to choose the
         * output size.
         */
        public Builder setTargetAspectRatio(int aspectRatio) {
            return this;
        }

        public Builder setFlashMode(int flashMode) {
            this.flashMode = flashMode;
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture(flashMode);
        }
    }
}
