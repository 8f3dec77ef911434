/*
 * A layout whose look differs between the layout editor preview and the running app. In the
 * preview, onFinishInflate sets the fte_background color and a translucent black paint, and
 * dispatchDraw paints a 24 dp band across the top after the children. At runtime, the optional
 * fte_anchor child is made INVISIBLE, which keeps its space in the layout.
 */
package com.cisco.jabber.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.cisco.im.intune.R;

import app.compat.DensityUtils;

public class FteEditModeLinearLayout extends LinearLayout
{
    private Paint editPaint;

    public FteEditModeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void dispatchDraw(final Canvas canvas)
    {
        super.dispatchDraw(canvas);
        if(isInEditMode()) {
            canvas.drawRect(0, 0, getWidth(), DensityUtils.dpToPx(getContext(), 24f), editPaint);
        }
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        if(isInEditMode()) {
            setBackgroundResource(R.color.fte_background);
            editPaint = new Paint();
            editPaint.setColor(0x88000000);
        } else {
            View anchor = findViewById(R.id.fte_anchor);
            if(anchor != null) {
                anchor.setVisibility(INVISIBLE);
            }
        }
    }
}
