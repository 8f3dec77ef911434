package com.cisco.jabber.fte;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.cisco.im.intune.R;
import com.cisco.jabber.system.widgets.CanvasTextPainter;
import com.cisco.jabber.system.widgets.OverlayView;

/**
 * Basic class for FeaTuRe Elements (hints) that should be displayed on top of the whole UI.
 *
 * Use getTargetView() to be drawn out of the overlay to attract attention to UI element.
 */
public abstract class FteOverlay extends OverlayView {
    /**
     * Extra pixels added around the target highlight. The default is 0.
     */
    private int increaseBound = 0;

    public FteOverlay(Context context) {
        super(context);
    }

    /**
     * Fills the background first, then draws the expanded rounded rect over the target, then
     * reports those bounds, then updates padding.
     */
    @Override
    protected void drawContent(Canvas canvas) {
        CanvasTextPainter painter = new CanvasTextPainter(getContext(), canvas)
                .setTextSize(R.dimen.fte_hint_text_size);

        painter.fillColor(getBackgroundColor());

        View anchorView = getTargetView();
        if (anchorView != null) {
            Rect r = new Rect();

            // Screen coordinates of the visible part of the target.
            anchorView.getGlobalVisibleRect(r);

            RectF rf = new RectF(r);

            expandRect(rf, increaseBound);

            painter.drawRoundRect(rf);

            onTargetBoundsReady(rf);
        }

        updatePadding();
    }

    /**
     * Listener which is notified when target bounds are calculated.
     */
    protected void onTargetBoundsReady(RectF targetRect) {        }

    /**
     * Returns a color resource id, not a color value.
     */
    protected int getBackgroundColor() {
        return R.color.fte_background;
    }

    /**
     * Return view that should be drawn through the hole in canvas.
     */
    protected abstract View getTargetView();

    @Override
    protected void setContentView(int resId) {
        super.setContentView(resId);
    }

    protected void setIncreaseBound(int increaseBound) {
        this.increaseBound = increaseBound;
    }
}
