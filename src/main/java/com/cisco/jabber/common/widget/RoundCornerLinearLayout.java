/*
 * Clips this layout and everything drawn inside it to a rounded rectangle whose radius is fixed at
 * construction, using a ViewOutlineProvider together with setClipToOutline.
 */
package com.cisco.jabber.common.widget;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

/**
 * A LinearLayout whose content is clipped to rounded corners.
 */
public class RoundCornerLinearLayout extends LinearLayout {
    private static final float CORNER_RADIUS_DP = 8f;

    public RoundCornerLinearLayout(Context context) {
        this(context, null);
    }

    public RoundCornerLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Converts dp to pixels once; on a density 2 screen the radius is 16 pixels.
        final float radius = CORNER_RADIUS_DP * getResources().getDisplayMetrics().density;
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Reads the size at each outline query, so the rounding follows resizes.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        setClipToOutline(true);
    }
}
