/*
 * Supplies what a chip shows: an icon, its text and whether it counts as valid.
 */
package app.contacts2;

import android.graphics.Bitmap;

public interface ChipData {
  Bitmap getIcon();
  boolean isValid();
  String getText();
}
