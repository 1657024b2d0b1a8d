/*
 * Test-scope stand-in for the phone's YUV-to-JPEG encoder: Robolectric's YuvImage.compressToJpeg
 * writes no bytes. Listed under shadows= in robolectric.properties, this shadow encodes the image's
 * NV21 data within the rectangle as a real JPEG at the given quality.
 */
package stubs;

import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

@Implements(YuvImage.class)
public class ShadowYuvImageJpeg {
    @RealObject
    private YuvImage yuvImage;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        // The image's format and strides are not read: the data is taken as NV21 with rows exactly
        // width bytes. Neither the rectangle nor the quality is range-checked, where Android
        // throws IllegalArgumentException for a rectangle outside the image or a quality outside 0
        // to 100.
        byte[] nv21 = yuvImage.getYuvData();
        int width = yuvImage.getWidth(), height = yuvImage.getHeight();
        BufferedImage picture = new BufferedImage(rectangle.width(), rectangle.height(), BufferedImage.TYPE_INT_RGB);
        for (int y = rectangle.top; y < rectangle.bottom; y++) {
            for (int x = rectangle.left; x < rectangle.right; x++) {
                int luma = nv21[y * width + x] & 0xff;
                int at = width * height + y / 2 * width + (x & ~1);
                int v = (nv21[at] & 0xff) - 128, u = (nv21[at + 1] & 0xff) - 128;
                int r = clamp(luma + 1.402 * v), g = clamp(luma - 0.344 * u - 0.714 * v), b = clamp(luma + 1.772 * u);
                picture.setRGB(x - rectangle.left, y - rectangle.top, r << 16 | g << 8 | b);
            }
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(quality / 100f);
        try (ImageOutputStream out = ImageIO.createImageOutputStream(stream)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(picture, null, null), param);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            writer.dispose();
        }
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
