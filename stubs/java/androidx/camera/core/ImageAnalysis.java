/* Stand-in for CameraX: the 1.0-beta API that the app calls is not served, and the camera is a device; see StandInCamera. */
package androidx.camera.core;

import java.util.concurrent.Executor;

/** Frames come one at a time, so only the latest is ever kept, whatever strategy is set. */
public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    private Executor executor;
    private Analyzer analyzer;

    private ImageAnalysis() {
    }

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    void deliver(ImageProxy image) {
        executor.execute(() -> analyzer.analyze(image));
    }

    public static final class Builder {
        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
