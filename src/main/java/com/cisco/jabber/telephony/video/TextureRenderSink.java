/*
 * Draws the current video frame onto a TextureView, scaled to fit the view and then zoomed and
 * panned by a shared transform matrix. updateTransform stores the matrix and queues redraw
 * messages on a work-thread Handler, whose callback redraws the frame as a Share frame. drawFrame
 * clamps the pan so a frame larger than the view keeps covering it, and writes the clamped pan
 * back into that same matrix. setView also registers this sink as the invalidated listener of the
 * view, so the view passed in must be a ZoomableTextureView.
 */
package com.cisco.jabber.telephony.video;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.TextureView;

import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.jcf.telephonyservicemodule.TelephonyRendererType;

import app.compat.ViewUtils;

public class TextureRenderSink extends RenderSink implements ZoomableTextureView.InvalidatedListener {

    /**
     * Runs on the application's work-thread looper, so redraws started by updateTransform happen
     * off the caller's thread.
     */
    private final Handler handler = new Handler(JabberApplication.getWorkThreadLooper(), new ShareRefreshCallback());

    /**
     * Volatile because it is written by updateTransform and read by drawFrame on the handler
     * thread.
     */
    private volatile Matrix transform;

    @Override
    public void updateTransform(Matrix transform) {
        this.transform = transform;
        // Queues three redraws: one now, one after 10 ms and one after 20 ms. Each one reaches
        // drawFrame through ShareRefreshCallback.
        handler.sendEmptyMessage(1);
        handler.sendEmptyMessageDelayed(1, 10);
        handler.sendEmptyMessageDelayed(1, 20);
    }

    @Override
    protected synchronized void drawFrame(TelephonyRendererType type, long ssid) {
        if (!ViewUtils.isVisible(view) || !frameReady || pixels == null || frameWidth <= 0 || frameHeight <= 0) {
            return;
        }
        int viewWidth = view.getWidth();
        int viewHeight = view.getHeight();
        // Uniform fit scale that keeps the whole frame visible. For example, a 1000x500 view and a
        // 640x480 frame give min(1.5625, 1.0417) = 1.0417.
        float scale = Math.min((float) viewWidth / frameWidth, (float) viewHeight / frameHeight);
        Canvas canvas = view.lockCanvas(null);
        if (canvas == null) {
            return;
        }
        // Preview frames are drawn over the existing canvas content; all other types clear it to
        // transparent first.
        if (type != TelephonyRendererType.Preview) {
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        }
        int count = canvas.save();
        // Reads the volatile field once so one matrix is used for the whole draw. updateTransform
        // must have set it before the first frame is drawn.
        Matrix matrix = this.transform;
        float[] values = new float[9];
        matrix.getValues(values);
        // Android's 3x3 matrix layout puts scale X at index 0, translate X at 2, scale Y at 4 and
        // translate Y at 5.
        float scaleX = values[0];
        float scaleY = values[4];
        float transX = values[2];
        float transY = values[5];
        float dstScaleX = scaleX * scale, dstScaleY = scaleY * scale;
        float translateX, translateY;
        // Center the frame when it fits, otherwise clamp the pan so the frame keeps covering the view
        if (viewWidth > frameWidth * dstScaleX) {
            // The scaled frame is narrower than the view, so it is centred and the user pan is
            // ignored. With view 1000, frame 640 and dstScaleX 1.0417, the frame is 666.7 wide and
            // translateX = 500 - 333.3 = 166.7.
            translateX = viewWidth / 2f - frameWidth * dstScaleX / 2f;
        } else {
            // dstTransX is the offset of the centred, fitted frame after the user's zoom. The pan
            // is clamped between viewWidth minus the scaled width (right edge at the view edge)
            // and 0 (left edge at the view edge). For example, with width 2000 in a 1000 view,
            // dstTransX 0 and transX 300, translateX = min(max(-1000, 300), 0) = 0.
            float dstTransX = (viewWidth / 2f - frameWidth * scale / 2f) * scaleX;
            translateX = Math.min(Math.max(viewWidth - frameWidth * dstScaleX, dstTransX + transX), 0);
            // Stores the clamped pan back, so the next pan starts from the visible position
            // instead of an out-of-range value.
            values[2] = translateX - dstTransX;
        }
        if (viewHeight > frameHeight * dstScaleY) {
            // Gravity only matters when the scaled frame is shorter than the view; any value other
            // than TOP or BOTTOM centres the frame.
            switch (gravity) {
                case Gravity.TOP:
                    translateY = 0;
                    break;

                case Gravity.BOTTOM:
                    translateY = viewHeight - frameHeight * dstScaleY;
                    break;

                default:
                    translateY = viewHeight / 2f - frameHeight * dstScaleY / 2f;
                    break;
            }
        } else {
            float dstTransY = (viewHeight / 2f - frameHeight * scale / 2f) * scaleY;
            translateY = Math.min(Math.max(viewHeight - frameHeight * dstScaleY, dstTransY + transY), 0);
            values[5] = translateY - dstTransY;
        }
        // Changes the same Matrix instance given to updateTransform, so its holder sees the
        // clamped translation.
        matrix.setValues(values);
        canvas.translate(translateX, translateY);
        canvas.scale(dstScaleX, dstScaleY);
        // Builds a new RGB_565 bitmap from the pixel array on each draw and recycles it after
        // drawing. pixels must hold at least frameWidth*frameHeight values.
        Bitmap bitmap = Bitmap.createBitmap(pixels, frameWidth, frameHeight, Bitmap.Config.RGB_565);
        canvas.drawBitmap(bitmap, 0, 0, null);
        // The canvas state is restored before the canvas is posted back to the view.
        canvas.restoreToCount(count);
        bitmap.recycle();
        view.unlockCanvasAndPost(canvas);
    }

    @Override
    public synchronized void setView(TextureView view) {
        super.setView(view);
        ((ZoomableTextureView) view).setInvalidatedListener(this);
    }

    class ShareRefreshCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            // Only message 1 triggers a redraw; other messages are still consumed, because the
            // method returns true.
            if (msg.what == 1) {
                // Handler-driven redraws always use the Share type and this fixed ssid.
                drawFrame(TelephonyRendererType.Share, 10000004L);
            }
            return true;
        }
    }
}
