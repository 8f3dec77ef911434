/*
 * Holds a chip's text and validity, with no icon. Identity is the text alone, so equals and
 * hashCode compare only the key and ignore validity and sort order.
 */
package app.contacts2;

import android.graphics.Bitmap;

public class SimpleChip implements ChipData {
  public SimpleChip(final int sortOrder, final String text, final boolean valid) {
    this.text = text;
    this.valid = valid;
    this.sortOrder = sortOrder;
  }

  public SimpleChip(final String text, final boolean valid) {
    // Without an explicit sort order, the order is -1.
    this(-1, text, valid);
  }

  public String getKey() {
    return text;
  }

  @Override
  public boolean equals(final Object o) {
    return (o instanceof SimpleChip && ((SimpleChip) o).getKey().equals(getKey()));
  }

  @Override
  public Bitmap getIcon() {
    return null;
  }

  @Override
  public String getText() {
    return text;
  }

  @Override
  public int hashCode() {
    return getKey().hashCode();
  }

  @Override
  public boolean isValid() {
    return valid;
  }

  private String text;
  private boolean valid;
  private int sortOrder;
}
