/*
 * Draws a chip's drawable inline in text and ties it to the ChipData it stands for. getSize
 * centers the drawable's height on the font's ascent-to-descent span, and the five-argument draw
 * places the drawable vertically from the same font metrics. Equality and hashing both go through
 * the ChipData, so two spans over equal data match.
 */
package app.contacts2;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import androidx.annotation.NonNull;

public class ChipImageSpan extends ImageSpan implements ChipItem {
  @Override
  public void draw(final Canvas canvas) {
    if (getDrawable() == null) {
      return;
    }

    getDrawable().draw(canvas);
  }

  @Override
  public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
    Drawable b = getDrawable();
    // Saving and restoring keeps the translation from affecting later drawing on the same canvas.
    canvas.save();
    Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
    int h = metrics.descent - metrics.ascent;
    // For example, with ascent -20 and descent 5, h is 25; a drawable 30 pixels high at baseline
    // y=100 gives 100+5-12-15-6.25 = 71.75, a quarter of h above plain centering.
    float tran = y + metrics.descent - h / 2 - (b.getBounds().bottom - b.getBounds().top) / 2 - h / 4.0F;
    canvas.translate(x, tran);
    b.draw(canvas);
    canvas.restore();
  }

  public ChipImageSpan(final Drawable d, final ChipData data, final int verticalAlignment) {
    super(d, verticalAlignment);
    this.data = data;
  }

  @Override
  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  @Override
  public void setLabel(CharSequence label) {
    this.label = label;
  }

  @Override
  public boolean isRemovable() {
    return false;
  }

  @Override
  public CharSequence getLabel() {
    return label;
  }

  @Override
  public ChipData getData() {
    return data;
  }

  @Override
  public boolean equals(final Object o) {
    return (o instanceof ChipImageSpan && getData().equals(((ChipImageSpan) o).getData()));
  }

  @Override
  public Rect getBounds() {
    if (getDrawable() == null) {
      return null;
    }

    return getDrawable().getBounds();
  }

  @Override
  public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
    Drawable drawable = getDrawable();
    Rect rect = drawable.getBounds();
    if (fm != null) {
    Paint.FontMetricsInt fontMetricsInt = paint.getFontMetricsInt();
      int fontAscent = fontMetricsInt.descent - fontMetricsInt.ascent;
      int drHeight = rect.bottom - rect.top;
      // centerY is the middle of the text span, measured from the baseline: ascent -20 and descent
      // 5 give 25/2 = 12 and centerY = -8, so a 30-pixel drawable sets ascent to -23 and descent
      // to 7.
      int centerY = fontMetricsInt.ascent + fontAscent / 2;

      fm.ascent = centerY - drHeight / 2;
      fm.top = fm.ascent;
      fm.bottom = centerY + drHeight / 2;
      fm.descent = fm.bottom;
    }
    // The right bound is returned as the width, which equals the drawable's width only when its
    // left bound is 0.
    return rect.right;
  }

  @Override
  public CharSequence getValue() {
    return data.getText();
  }

  /**
   * The hash follows getData, the same value that equals compares.
   */
  @Override
  public int hashCode() {
    return getData().hashCode();
  }

  private CharSequence label;
  private ChipData data;
  private boolean selected;
}
