/*
 * Shared helpers for the camera side: the default flash mode, timestamped file paths in the public
 * DCIM/Camera folder for photos and videos, and a media-scanner call that makes saved files show
 * up in the gallery. getFile and getFileVideo build their names the same way and differ only in
 * prefix and extension. Each call creates a new SimpleDateFormat, which uses the default locale
 * and time zone.
 */
package de.zenlevan.remotecamera;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import androidx.camera.core.ImageCapture;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class Commons {
    public static final int FLASH_MODE_DEFAULT = ImageCapture.FLASH_MODE_AUTO;

    private static final String TIMESTAMP_PATTERN = "yyyyMMdd_HHmmss_SSS";
    private static final String PREFIX = "IMG_";
    private static final String FILE_EXT = ".jpg";
    private static final String PREFIX_VIDEO = "VID_";
    private static final String FILE_EXT_VIDEO = ".mp4";
    private static final String DCIM_SUBDIR = "Camera";

    /**
     * Name has millisecond resolution, so two pictures taken in the same second get their own
     * paths. Example: IMG_20240101_120000_000.jpg.
     */
    public static File getFile(){
        String timeStamp = new SimpleDateFormat(TIMESTAMP_PATTERN).format(new Date());
        String imageFileName = PREFIX + timeStamp + FILE_EXT;
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File dir = new File(storageDir, DCIM_SUBDIR);
        if(!dir.exists()){
            // mkdir creates only the last folder level, and the path is returned whether or not it
            // succeeded.
            dir.mkdir();
        }
        return new File(dir, imageFileName);
    }

    public static File getFileVideo(){
        // Same pattern as getFile, but with the VID_ prefix and the .mp4 extension.
        String timeStamp = new SimpleDateFormat(TIMESTAMP_PATTERN).format(new Date());
        String videoFileName = PREFIX_VIDEO + timeStamp + FILE_EXT_VIDEO;
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File dir = new File(storageDir, DCIM_SUBDIR);
        if(!dir.exists()){
            dir.mkdir();
        }
        return new File(dir, videoFileName);
    }

    public static void scanToMedia(Context context, File file){
        // A null MIME type lets the scanner infer the type from the file extension, and the empty
        // listener ignores the scan result.
        MediaScannerConnection.scanFile(context,
                new String[] {file.getPath()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {

                    }
                });
    }
}
