package com.cisco.jabber.telephony.video;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;

/**
 * A TextureView the user can zoom with two fingers and pan with one. The zoom and pan are kept in
 * a matrix that the listener is given after every change, so that it redraws the content.
 */
public class ZoomableTextureView extends TextureView {

    public interface InvalidatedListener {
        void updateTransform(Matrix transform);
    }

    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 4f;

    private final Matrix transform = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector panDetector;
    private InvalidatedListener listener;
    private float scale = 1f;

    public ZoomableTextureView(Context context) {
        this(context, null);
    }

    public ZoomableTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomableTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float newScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                float factor = newScale / scale;
                scale = newScale;
                transform.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                invalidated();
                return true;
            }
        });
        panDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent first, MotionEvent current, float distanceX, float distanceY) {
                if (scale <= MIN_SCALE) {
                    return false;
                }
                transform.postTranslate(-distanceX, -distanceY);
                invalidated();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                scale = 1f;
                transform.reset();
                invalidated();
                return true;
            }
        });
    }

    public void setInvalidatedListener(InvalidatedListener listener) {
        this.listener = listener;
        invalidated();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = scaleDetector.onTouchEvent(event);
        handled |= panDetector.onTouchEvent(event);
        return handled || super.onTouchEvent(event);
    }

    private void invalidated() {
        if (listener != null) {
            listener.updateTransform(transform);
        }
    }
}
