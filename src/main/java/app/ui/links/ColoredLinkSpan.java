/*
 * Base clickable span that paints its text in one fixed color and underlines it unless the
 * constructor turns that off. Clicking does nothing until a subclass overrides onClick.
 */
package app.ui.links;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * Clickable span drawn in a fixed color, underlined unless told otherwise.
 */
public class ColoredLinkSpan extends ClickableSpan {
    private final int color;

    private boolean underlined = true;

    public ColoredLinkSpan(int color) {
        this.color = color;
    }

    public ColoredLinkSpan(int color, boolean underlined) {
        this.color = color;
        this.underlined = underlined;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // The superclass applies its default link style first, and the two lines after it override
        // the color and the underline.
        super.updateDrawState(ds);
        ds.setColor(color);
        ds.setUnderlineText(underlined);
    }

    @Override
    public void onClick(View widget) {
    }
}
