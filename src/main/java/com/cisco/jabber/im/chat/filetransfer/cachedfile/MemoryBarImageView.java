/*
 * Draws a storage usage bar over the image. A first segment in the app's color covers usedFraction
 * of the width, and a second in another color covers otherFraction after it. The corners are then
 * cleared to a rounded outline and the outline is stroked. Callers set both fractions with
 * setFractions and then invalidate. Drawing happens in an offscreen layer, so the CLEAR transfer
 * mode erases only this view's pixels.
 */
package com.cisco.jabber.im.chat.filetransfer.cachedfile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.cisco.im.intune.R;

import app.compat.DensityUtils;

public class MemoryBarImageView extends AppCompatImageView {
    private final Paint fillPaint;
    private final Rect barRect;
    private final RectF viewBounds;
    private final Paint strokePaint;
    private final Paint clearPaint;
    private final Path clipPath;
    /**
     * The constructor sets this to true when the layout direction is left-to-right. True grows the
     * bar from the left edge, false from the right.
     */
    private boolean layoutRtl = true;
    private final int jabberColor;
    private final int otherColor;
    private float usedFraction;
    private float otherFraction;

    public MemoryBarImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressLint("NewApi")
    public MemoryBarImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        barRect = new Rect(0, 0, 1, 1);
        fillPaint = new Paint();
        jabberColor = context.getColor(R.color.jabber_space_color);
        otherColor = context.getColor(R.color.memory_bar_other_space_color);
        clearPaint = new Paint();
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint.setAntiAlias(true);
        viewBounds = new RectF();
        clipPath = new Path();
        strokePaint = new Paint();
        strokePaint.setColor(context.getColor(R.color.stoke_color));
        strokePaint.setStrokeWidth(1.5f);
        strokePaint.setStyle(Paint.Style.STROKE);
        layoutRtl = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_LTR;
    }

    public void setFractions(float usedFraction, float otherFraction) {
        this.usedFraction = usedFraction;
        this.otherFraction = otherFraction;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count;
        // saveLayer gives an offscreen buffer, so the clear paint cuts transparent corners into
        // this view only; restoreToCount merges it back.
        count = canvas.saveLayer(null, null, Canvas.ALL_SAVE_FLAG);
        super.onDraw(canvas);
        int width = getMeasuredWidth();
        barRect.bottom = getMeasuredHeight();
        fillPaint.setColor(jabberColor);
        if (layoutRtl) {
            barRect.left = 0;
            // Fractions at or above 1 are capped at the full width. Example: width 200 and
            // usedFraction 0.25 give a segment from 0 to 50.
            barRect.right = (int) (usedFraction >= 1 ? width : width * usedFraction);
        } else {
            barRect.left = width - (int) (usedFraction >= 1 ? width : width * usedFraction);
            barRect.right = width;
        }
        canvas.drawRect(barRect, fillPaint);
        int otherSpaceRightPosition;
        // The second segment ends at the combined fraction, capped at the full width. Example:
        // width 200, used 0.25 and other 0.5 span 50 to 150. In the other branch the first segment
        // is 150 to 200 and the second is 50 to 150.
        if (usedFraction + otherFraction >= 1) {
            otherSpaceRightPosition = width;
        } else {
            otherSpaceRightPosition = (int) (width * (usedFraction + otherFraction));
        }
        if (layoutRtl) {
            barRect.left = barRect.right;
            barRect.right = otherSpaceRightPosition;
        } else {
            barRect.right = barRect.left;
            barRect.left = width - otherSpaceRightPosition;
        }
        fillPaint.setColor(otherColor);
        canvas.drawRect(barRect, fillPaint);
        viewBounds.top = 0;
        viewBounds.bottom = getHeight();
        viewBounds.right = getWidth();
        viewBounds.left = 0;
        clipPath.reset();
        // The rounded outline has a corner radius of 3 dp on both axes.
        clipPath.addRoundRect(viewBounds, DensityUtils.dpToPx(getContext(), 3), DensityUtils.dpToPx(getContext(), 3), Path.Direction.CW);
        // Clear everything outside the rounded outline, then stroke the outline itself.
        clipPath.setFillType(Path.FillType.INVERSE_WINDING);
        canvas.drawPath(clipPath, clearPaint);
        clipPath.setFillType(Path.FillType.WINDING);
        canvas.drawPath(clipPath, strokePaint);
        // All edges are reset to zero, so top stays 0 and the next draw sets every other edge
        // afresh.
        barRect.setEmpty();
        canvas.restoreToCount(count);
    }
}
