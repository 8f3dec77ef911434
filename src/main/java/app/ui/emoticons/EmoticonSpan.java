/*
 * Draws an emoticon image inline in text with a fixed horizontal gap and keeps the text the image
 * stands for.
 */
package app.ui.emoticons;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import androidx.annotation.NonNull;

public class EmoticonSpan extends ImageSpan {

    /**
     * This pixel padding is added to the reported width, and draw shifts the image right by half
     * of it. For example, 6 gives 3 on each side, while an odd 5 gives 2 on the left and 3 on the
     * right.
     */
    private final int padding;
    String text;

    EmoticonSpan(Context context, Drawable drawable, String text) {
        super(drawable);
        this.text = text;
        padding = context.getResources().getDimensionPixelSize(DimenIds.emoticon_padding);
    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
        super.draw(canvas, text, start, end, x + (padding >> 1), top, y, bottom, paint);
    }

    @Override
    public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        return super.getSize(paint, text, start, end, fm) + padding;
    }
}
