/*
 * Stand-in for the phone's camera, behind the CameraX stand-in (the 1.0-beta API that the app calls
 * is not served, and the camera is a device). Its scene is the picture file named by the system
 * property camera.scene, else a plain mid-grey 640x480. While the lifecycle it is bound to lives, an
 * ImageAnalysis gets the scene as YUV_420_888 frames, the next one only after the last is closed;
 * an ImageCapture writes the scene as a JPEG.
 */
package androidx.camera.core;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

public final class StandInCamera {
    private static final long FRAME_PAUSE_MS = 30;
    /** A back camera's sensor lies turned by 90° against the phone held upright. */
    private static final int SENSOR_ROTATION = 90;
    private static final ScheduledExecutorService SENSOR = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "StandInCamera");
        thread.setDaemon(true);
        return thread;
    });

    private final BufferedImage scene;
    private final byte[] luma;
    /** Chroma as phones keep it: V and U interleaved, each plane a view with pixel stride 2. */
    private final byte[] chroma;
    private volatile boolean open = true;

    private StandInCamera(BufferedImage scene) {
        this.scene = scene;
        int width = scene.getWidth(), height = scene.getHeight();
        luma = new byte[width * height];
        chroma = new byte[width * height / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = scene.getRGB(x, y), r = rgb >> 16 & 0xff, g = rgb >> 8 & 0xff, b = rgb & 0xff;
                luma[y * width + x] = (byte) clamp(0.299 * r + 0.587 * g + 0.114 * b);
                if (x % 2 == 0 && y % 2 == 0) {
                    int at = y / 2 * width + x;
                    chroma[at] = (byte) clamp(0.5 * r - 0.419 * g - 0.081 * b + 128);
                    chroma[at + 1] = (byte) clamp(-0.169 * r - 0.331 * g + 0.5 * b + 128);
                }
            }
        }
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }

    /** Runs the camera for the use cases until the owner is destroyed. */
    public static void bind(LifecycleOwner owner, UseCase... useCases) {
        StandInCamera camera = new StandInCamera(readScene());
        owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) {
                camera.open = false;
            }
        });
        for (UseCase useCase : useCases) {
            useCase.camera = camera;
            if (useCase instanceof ImageAnalysis) {
                camera.nextFrame((ImageAnalysis) useCase);
            }
        }
    }

    private static BufferedImage readScene() {
        String path = System.getProperty("camera.scene");
        BufferedImage picture = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        if (path != null) {
            try {
                picture = ImageIO.read(new File(path));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        // Even sides, as YUV 4:2:0 needs, and no alpha, as JPEG needs.
        BufferedImage scene = new BufferedImage(picture.getWidth() & ~1, picture.getHeight() & ~1, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = scene.createGraphics();
        if (path == null) {
            graphics.setColor(Color.GRAY);
            graphics.fillRect(0, 0, scene.getWidth(), scene.getHeight());
        }
        graphics.drawImage(picture, 0, 0, null);
        graphics.dispose();
        return scene;
    }

    private void nextFrame(ImageAnalysis analysis) {
        SENSOR.schedule(() -> {
            if (open) {
                analysis.deliver(new Frame(analysis));
            }
        }, FRAME_PAUSE_MS, TimeUnit.MILLISECONDS);
    }

    void writeJpeg(File file) throws IOException {
        if (!ImageIO.write(scene, "jpg", file)) {
            throw new IOException("no JPEG writer");
        }
    }

    private final class Frame implements ImageProxy, ImageInfo {
        private final ImageAnalysis analysis;
        private final AtomicBoolean closed = new AtomicBoolean();

        Frame(ImageAnalysis analysis) {
            this.analysis = analysis;
        }

        @Override
        public PlaneProxy[] getPlanes() {
            return new PlaneProxy[]{
                    () -> ByteBuffer.wrap(luma),
                    () -> ByteBuffer.wrap(chroma, 1, chroma.length - 1).slice(),
                    () -> ByteBuffer.wrap(chroma, 0, chroma.length - 1).slice()};
        }

        @Override
        public ImageInfo getImageInfo() {
            return this;
        }

        @Override
        public int getRotationDegrees() {
            return SENSOR_ROTATION;
        }

        @Override
        public int getWidth() {
            return scene.getWidth();
        }

        @Override
        public int getHeight() {
            return scene.getHeight();
        }

        @Override
        public void close() {
            if (closed.compareAndSet(false, true)) {
                nextFrame(analysis);
            }
        }
    }
}
