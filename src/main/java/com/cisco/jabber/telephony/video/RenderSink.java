/*
 * Keeps the state of one video stream. renderFrame runs under the sink's lock; it works out
 * whether the frame is a first frame, a resume or a new size, posts the matching callbacks, then
 * draws the last pixels held. A frame clears stopped and paused, stop clears started, and
 * disabling rendering marks a started stream paused. Callbacks run on the listener's handler when
 * one is set.
 */
package com.cisco.jabber.telephony.video;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;

import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyRendererType;

/**
 * Draws the video frames of one stream (the far end, a shared screen, or this side's camera)
 * into a TextureView, and tells a listener, on the listener's handler, when frames start and
 * stop coming and when their size changes.
 */
public class RenderSink {

    /**
     * Every callback does nothing by default; each video view overrides the ones it follows.
     */
    public interface RenderListener {
        default void onRenderStarted() {}

        default void onRenderStart() {}

        default void onRenderStopped() {}

        default void onRenderStop() {}

        default void onRenderResumed() {}

        default void onPreviewFirstFrame() {}

        default void onVideoSizeChanged(int width, int height) {}

        default void onFrameSizeChanged(int width, int height) {}

        default void adjustAspectRatio(int width, int height) {}

        default void onCameraSwitched() {}
    }

    /**
     * Shared with subclasses; drawFrame reads pixels and the frame size only while frameReady is
     * true.
     */
    protected TextureView view;
    protected int[] pixels;
    protected int frameWidth;
    protected int frameHeight;
    protected boolean frameReady;
    protected int gravity = Gravity.CENTER;

    private Handler listenerHandler;
    private RenderListener listener;
    private boolean renderingEnabled = true;
    private boolean selfPreview;
    private boolean needsReset;
    private boolean started;
    private boolean paused;
    private boolean stopped = true;

    public synchronized void setView(TextureView view) {
        this.view = view;
    }

    public void setTextureView(TextureView view) {
        setView(view);
    }

    /**
     * Callbacks for frames that arrive before a listener is set are dropped, since post does
     * nothing without one.
     */
    public void setListener(Handler handler, RenderListener listener) {
        this.listenerHandler = handler;
        this.listener = listener;
    }

    public void setRenderListener(Handler handler, RenderListener listener) {
        setListener(handler, listener);
    }

    /** While disabled, frames are dropped and the sink counts as paused. */
    public synchronized void setRenderingEnabled(boolean enabled) {
        renderingEnabled = enabled;
        // A stream that has not started stays unpaused, so its first frame still counts as a
        // start, not a resume.
        if (!enabled && started) {
            paused = true;
        }
    }

    /** A preview of this side's camera is drawn mirrored, as the user sees a mirror. */
    public void setSelfPreview(boolean selfPreview) {
        this.selfPreview = selfPreview;
    }

    /** The next frame starts over: the size is reported again and the view is cleared. */
    public synchronized void setNeedsReset(boolean needsReset) {
        this.needsReset = needsReset;
    }

    public void setViewVisible(boolean visible) {
        TextureView current = view;
        if (current != null) {
            // INVISIBLE keeps the view's place in the layout, unlike GONE.
            current.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isStopped() {
        return stopped;
    }

    /** No more frames are drawn until the next one arrives. */
    public synchronized void stop() {
        // Starting from stopped, including before any frame, this does nothing, so the stopped
        // callbacks come once per run of frames.
        if (!stopped) {
            stopped = true;
            started = false;
            frameReady = false;
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onRenderStopped();
                    listener.onRenderStop();
                }
            });
        }
    }

    /** Called with the zoom and pan of a zoomable view; this sink draws without them. */
    public void updateTransform(Matrix transform) {
    }

    /**
     * One frame of the stream. Its pixels are at a native address that only the framework's own
     * code can read, so the sink keeps the frame's size and state and draws the last pixels it
     * was given.
     */
    public synchronized void renderFrame(TelephonyRendererType type, long rendererId, int localViewIndex,
                                         int remoteViewIndex, final int width, final int height, int frameSize,
                                         int rotation, long data, long dataSize) {
        // While rendering is disabled, or when the size is zero or negative, frames are dropped
        // without touching any state.
        if (!renderingEnabled || width <= 0 || height <= 0) {
            return;
        }
        // The first 640x480 frame has started false and frameWidth 0, so it reports start and
        // size. The next 640x480 frame reports nothing, and a 1280x720 frame after it reports only
        // the size.
        final boolean firstFrame = !started;
        final boolean resumed = paused;
        final boolean sizeChanged = needsReset || width != frameWidth || height != frameHeight;
        needsReset = false;
        started = true;
        stopped = false;
        paused = false;
        frameWidth = width;
        frameHeight = height;
        // The frame is drawable only when the buffer holds width × height values, for example
        // 307200 for 640x480.
        if (pixels != null && pixels.length >= width * height) {
            frameReady = true;
        }
        // The flags are copied into finals so the posted callbacks see this frame's values even if
        // later frames change the fields.
        post(new Runnable() {
            @Override
            public void run() {
                if (firstFrame) {
                    listener.onRenderStarted();
                    listener.onRenderStart();
                    if (selfPreview) {
                        listener.onPreviewFirstFrame();
                    }
                } else if (resumed) {
                    listener.onRenderResumed();
                }
                if (sizeChanged) {
                    listener.onVideoSizeChanged(width, height);
                    listener.onFrameSizeChanged(width, height);
                    listener.adjustAspectRatio(width, height);
                }
            }
        });
        drawFrame(type, rendererId);
    }

    /**
     * Draws the current pixels scaled to fit the view; a preview of this side's camera is drawn
     * mirrored.
     */
    protected synchronized void drawFrame(TelephonyRendererType type, long ssid) {
        TextureView current = view;
        if (current == null || !current.isAvailable() || !frameReady || pixels == null) {
            return;
        }
        Canvas canvas = current.lockCanvas(null);
        if (canvas == null) {
            return;
        }
        // Clearing first leaves the bars around a letterboxed frame transparent.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        // Fit-inside scale, centred. A 640x480 frame in a 1080x1920 view scales by 1.6875 to
        // 1080x810 and is shifted 555 px down.
        float scale = Math.min((float) current.getWidth() / frameWidth, (float) current.getHeight() / frameHeight);
        int count = canvas.save();
        canvas.translate((current.getWidth() - frameWidth * scale) / 2f, (current.getHeight() - frameHeight * scale) / 2f);
        if (selfPreview) {
            canvas.scale(scale, scale);
            // Mirrors around the frame's horizontal centre, in frame coordinates after scaling.
            canvas.scale(-1f, 1f, frameWidth / 2f, 0);
        } else {
            canvas.scale(scale, scale);
        }
        // A bitmap is built for each frame and recycled once drawn.
        Bitmap bitmap = Bitmap.createBitmap(pixels, frameWidth, frameHeight, Bitmap.Config.RGB_565);
        canvas.drawBitmap(bitmap, 0, 0, null);
        canvas.restoreToCount(count);
        bitmap.recycle();
        current.unlockCanvasAndPost(canvas);
    }

    private void post(Runnable runnable) {
        // With no listener, callbacks are dropped. With no handler, they run at once on the
        // caller's thread, still inside the sink's lock when called from renderFrame or stop.
        if (listener == null) {
            return;
        }
        if (listenerHandler != null) {
            listenerHandler.post(runnable);
        } else {
            runnable.run();
        }
    }
}
