/*
 * Draws block quotes with the platform QuoteSpan, whose stripe color is fixed when the span is
 * constructed.
 */
package com.cisco.jabber.utils.mention;

import android.graphics.Color;
import android.text.style.QuoteSpan;

/**
 * Block quote: a gray stripe in the leading margin. Every quote class looks the same.
 */
public class ColoredMarginSpan extends QuoteSpan {
    private static final int STRIPE_COLOR = Color.LTGRAY;

    public ColoredMarginSpan(String styleClass) {
        super(STRIPE_COLOR);
    }
}
