/*
 * Base class for full-screen overlays that swallow every touch and turn any click into
 * onOverlayClick. Each draw pass renders the subclass's drawContent into an offscreen ARGB bitmap
 * sized to the view, then draws that bitmap beneath the child views. Content can therefore use
 * CLEAR painting to cut transparent holes without erasing the window underneath. updatePadding
 * pads the right and bottom so children line up with the activity's content area.
 */
package com.cisco.jabber.system.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cisco.im.intune.R;
import com.cisco.jabber.utils.Logger;

import app.compat.ActivityFinder;

public abstract class OverlayView extends FrameLayout {
  private Canvas bufferCanvas;
  private Bitmap buffer;

  public OverlayView(Context context) {
    super(context);
    setClickable(true);
    setContentDescription(context.getString(R.string.label_fte));
  }

  /**
   * Grows the rectangle outward by space on every side; for example, left 10 and right 50 with
   * space 4 become 6 and 54.
   */
  protected static void expandRect(RectF rectF, float space) {
    rectF.top -= space;
    rectF.left -= space;
    rectF.bottom += space;
    rectF.right += space;
  }

  /**
   * Aligns the right and bottom padding with the activity's content view.
   */
  public void updatePadding() {
    Activity activity = ActivityFinder.findActivity(this);
    View view = activity.findViewById(android.R.id.content);
    if (view != null) {
      Rect container = new Rect();
      view.getGlobalVisibleRect(container);
      View root = view.getRootView();
      Rect rootRect = new Rect();
      root.getGlobalVisibleRect(rootRect);
      // Padding equals the gap between the root and content edges; for example, a root right of
      // 1080 and a content right of 960 give a right padding of 120.
      setPadding(0, 0, rootRect.right - container.right, rootRect.bottom - container.bottom);
    }
  }

  protected abstract void onOverlayClick();

  protected abstract void drawContent(Canvas canvas);

  @Override
  protected void dispatchDraw(Canvas canvas) {
    int width = getWidth();
    int height = getHeight();
    if (buffer != null) {
      // A size change recycles the old buffer so that a new one matching the view is made below.
      if (buffer.getWidth() != width || buffer.getHeight() != height) {
        if (!buffer.isRecycled()) {
          buffer.recycle();
        }
        buffer = null;
        bufferCanvas = null;
      }
    }
    if (buffer == null) {
      if (width > 0 && height > 0) {
        buffer = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        bufferCanvas = new Canvas(buffer);
      } else {
        // A bitmap cannot have a zero size, so nothing is drawn on this pass.
        Logger.warn(
            Logger.LoggerModule.IM, OverlayView.class, "dispatchDraw", "width or height should be > 0");
        return;
      }
    }
    // The buffer is cleared on every pass because drawContent draws onto it from scratch.
    bufferCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    drawContent(bufferCanvas);
    canvas.drawBitmap(buffer, 0f, 0f, null);
    // Children draw after the bitmap, so they appear on top of the overlay content.
    super.dispatchDraw(canvas);
  }

  /**
   * Removes this view from its parent.
   */
  public final void removeFromParent() {
    ViewGroup parent = (ViewGroup) getParent();
    if (parent != null) {
      parent.removeView(this);
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    requestFocus();
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    // intercept everything to prevent pass to underlying views
    return true;
  }

  @Override
  public boolean performClick() {
    onOverlayClick();
    return true;
  }

  protected void setContentView(int layoutId) {
    LayoutInflater.from(getContext()).inflate(layoutId, this);
  }
}
