/*
 * Adds a fixed gray color to the platform relative-size span.
 */
package com.cisco.jabber.utils.mention;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.RelativeSizeSpan;

/**
 * Secondary text (contact details inside a message): scaled by the given proportion and drawn in
 * gray.
 */
public class TextColorSizeSpan extends RelativeSizeSpan {
    private static final int TEXT_COLOR = Color.GRAY;

    public TextColorSizeSpan(float proportion) {
        super(proportion);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        // The color is set after the base class scales the size, so a proportion of 0.8 turns 20
        // px text into 16 px gray text.
        ds.setColor(TEXT_COLOR);
    }
}
