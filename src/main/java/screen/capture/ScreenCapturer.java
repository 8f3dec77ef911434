/*
 * The projection, frame reader and virtual display are fields that start creates and stop
 * releases, display first and projection last. Arriving frames are only counted and closed, and
 * the count is logged when capture stops. When the projection ends, its callback runs stop on the
 * main thread.
 */
package screen.capture;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.cisco.jabber.utils.Logger;

/**
 * Captures the screen for sharing in a call through the media projection the user granted. The
 * projection result must be set first, then prepare() gets the projection and start() mirrors the
 * screen, at its size and density, into a frame reader that keeps the latest frame.
 */
public class ScreenCapturer {
    private final Application application;
    private Intent projectionData;
    private MediaProjection projection;
    private ImageReader reader;
    private VirtualDisplay display;
    /**
     * Counts frames since the object was built. stop does not reset it, so a second capture logs
     * the running total.
     */
    private int frameCount;

    public ScreenCapturer(Application application) {
        this.application = application;
    }

    public void setProjectionData(Intent data) {
        this.projectionData = data;
    }

    public void prepare() {
        MediaProjectionManager manager = (MediaProjectionManager) application.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // No projection is created in this case, so start returns at once unless an earlier
        // prepare left one in place.
        if (manager == null || projectionData == null) {
            Logger.warn(Logger.LoggerModule.TELEPHONY, this, "prepare", "no projection to capture with");
            return;
        }
        // RESULT_OK is passed as the result code, so the stored Intent must come from a request
        // the user granted.
        projection = manager.getMediaProjection(Activity.RESULT_OK, projectionData);
        if (projection != null) {
            // When the projection stops, this callback calls stop, which releases the display and
            // the reader.
            projection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    stop();
                }
            }, new Handler(Looper.getMainLooper()));
        }
    }

    public void start(DisplayMetrics metrics) {
        if (projection == null) {
            return;
        }
        // The buffer matches the screen size in pixels and holds at most two frames. RGBA_8888
        // takes 4 bytes a pixel, so a 1080x2400 screen needs about 10.4 MB per frame.
        reader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2);
        reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader imageReader) {
                // acquireLatestImage drops older queued frames, and closing each image gives its
                // buffer back so the two slots never stay full.
                Image image = imageReader.acquireLatestImage();
                if (image != null) {
                    frameCount++;
                    image.close();
                }
            }
        }, new Handler(Looper.getMainLooper()));
        // AUTO_MIRROR makes the virtual display copy the default screen into the reader's surface.
        display = projection.createVirtualDisplay("screen_share", metrics.widthPixels, metrics.heightPixels,
                metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, null);
        Logger.info(Logger.LoggerModule.TELEPHONY, this, "start", "capturing %dx%d", metrics.widthPixels, metrics.heightPixels);
    }

    public void stop() {
        if (display != null) {
            display.release();
            display = null;
        }
        if (reader != null) {
            reader.close();
            reader = null;
        }
        if (projection != null) {
            // The field is cleared before the projection is stopped, because stopping fires
            // onStop, which calls stop again. That second pass finds every field null and only
            // logs the count.
            MediaProjection current = projection;
            projection = null;
            current.stop();
        }
        Logger.info(Logger.LoggerModule.TELEPHONY, this, "stop", "captured %d frames", frameCount);
    }
}
