/*
 * Wraps a Canvas with helpers bound to one Context's resources. fillColor floods the canvas with a
 * resource color. drawRoundRect cuts a transparent rounded hole using shared CLEAR paint.
 * setTextSize sizes a white, anti-aliased, slanted text paint from a dimension resource and
 * returns this for chaining.
 */
package com.cisco.jabber.system.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.text.TextPaint;

import com.cisco.jabber.utils.ResourceUtils;

public class CanvasTextPainter {
  private static final Paint clearPaint = new Paint();

  static {
    // CLEAR transfer mode erases pixels to transparent instead of painting, so any shape drawn
    // with this paint becomes a see-through hole.
    clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
  }

  private final Resources resources;
  private final TextPaint textPaint;
  private final Canvas canvas;

  public CanvasTextPainter(Context context, Canvas canvas) {
    this.resources = context.getResources();
    this.canvas = canvas;
    this.textPaint = createTextPaint();
  }

  private static TextPaint createTextPaint() {
    TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    textPaint.setColor(Color.WHITE);
    textPaint.setTextSkewX(-0.15f);
    return textPaint;
  }

  public void fillColor(int colorId) {
    canvas.drawColor(ResourceUtils.getColor(colorId));
  }

  public void drawRoundRect(RectF rect) {
    // The corner radius is 2 dp in pixels; for example, a density of 3.0 gives 6 px.
    float rRadius = resources.getDisplayMetrics().density * 2;
    canvas.drawRoundRect(rect, rRadius, rRadius, clearPaint);
  }

  public CanvasTextPainter setTextSize(int dimenID) {
    textPaint.setTextSize(resources.getDimensionPixelSize(dimenID));
    return this;
  }
}
