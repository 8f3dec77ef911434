/*
 * Image view clipped to a rounded outline that shows either a picture or, when its drawable is a
 * ColorDrawable, centred initials over that color. While disabled it draws a translucent circle
 * over itself. setInitials stores the text, prepares the TextPaint and installs a color resource
 * as the image. onDraw then draws the image, the disabled overlay and the initials, in that order,
 * and setFrame keeps the text size at 45% of the width.
 */
package com.cisco.jabber.system.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.cisco.im.intune.R;

import app.compat.ViewOutlines;

public class AvatarImageView extends AppCompatImageView {
    private String initials;
    /**
     * Created lazily by initTextPaint; it stays null until initials are set or the view is shown
     * in a layout editor.
     */
    private TextPaint textPaint;
    private Paint disabledPaint;

    public AvatarImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupView();
    }

    private void drawDisabledOverlay(Canvas canvas) {
        if (isEnabled()) {
            return;
        }

        if (disabledPaint == null) {
            disabledPaint = new Paint();
            disabledPaint.setColor(0xb2999999);
            disabledPaint.setAntiAlias(true);
        }
        float cx = getWidth() / 2.0f;
        float cy = getHeight() / 2.0f;
        // The radius is half the width, so a 96 px square view gets a 48 px circle centred at (48,
        // 48).
        float radius = getWidth() / 2.0f;
        canvas.drawCircle(cx, cy, radius, disabledPaint);
    }

    private void drawInitials(Canvas canvas) {
        if (!(getDrawable() instanceof ColorDrawable)) {
            return;
        }
        final float x = this.getWidth() / 2.0f;
        // ascent is negative, so subtracting half of (descent + ascent) moves the baseline down
        // until the glyphs sit centred; with height 100, ascent -40 and descent 10, the baseline
        // lands at 50 + 15 = 65.
        final float y = this.getHeight() / 2.0f - (textPaint.descent() + textPaint.ascent()) / 2.0f;
        canvas.drawText(initials, x, y, textPaint);
    }

    private void initTextPaint() {
        if (textPaint == null) {
            textPaint = new TextPaint();
            textPaint.setAntiAlias(true);
            textPaint.setTypeface(Typeface.DEFAULT);
            textPaint.setTextAlign(Paint.Align.CENTER);
            // getWidth() is 0 before layout, so this size may start at 0; setFrame corrects it
            // once the view has bounds.
            textPaint.setTextSize(getWidth() * 0.45f);
        }
    }

    private void setupView() {
        setOutlineProvider(ViewOutlines.ROUNDED_OUTLINE);
        setClipToOutline(true);

        if (isInEditMode()) {
            initials = "ZL";
            initTextPaint();
            textPaint.setColor(0xff333333);
            setImageResource(R.color.contact_avatar_init_color);
        }
    }

    public void setInitials(final String string, final int color) {
        initials = string;
        initTextPaint();
        // OR-ing in the alpha byte forces full opacity, so 0x336699 becomes 0xff336699.
        textPaint.setColor(0xff000000 | color);
        setImageResource(R.color.contact_avatar_init_color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getDrawable() instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
            // Skips all drawing, because Canvas throws when asked to draw a recycled bitmap.
            if (bitmap == null || bitmap.isRecycled()) {
                return;
            }
        }
        super.onDraw(canvas);
        drawDisabledOverlay(canvas);
        drawInitials(canvas);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        if (textPaint != null) {
            // A frame 80 px wide gives 36 px text.
            textPaint.setTextSize((r - l) * 0.45f);
        }
        return changed;
    }
}
