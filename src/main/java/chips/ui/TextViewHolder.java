/*
 * Binds a string to a list row whose root view is itself a TextView; bindText throws
 * ClassCastException for any other view type.
 */
package chips.ui;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class TextViewHolder extends RecyclerView.ViewHolder {
  public TextViewHolder(final View itemView) {
    super(itemView);
  }

  public void bindText(final String text) {
    final TextView textView = (TextView)itemView;
    textView.setText(text);
  }
}
