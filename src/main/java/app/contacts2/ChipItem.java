/*
 * Declares what a drawn chip offers: painting itself, bounds, selection, a label, a value and its
 * data.
 */
package app.contacts2;

import android.graphics.Canvas;
import android.graphics.Rect;

public interface ChipItem {
  void draw(Canvas canvas);
  Rect getBounds();
  void setSelected(boolean selected);
  void setLabel(CharSequence text);
  CharSequence getLabel();
  CharSequence getValue();
  ChipData getData();
  boolean isRemovable();
}
