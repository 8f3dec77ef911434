/*
 * Shows one section-header row: it finds the group_title text view once, then displays a single
 * character as its text.
 */
package com.cisco.jabber.widget.indexlist;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;

class GroupTitleViewHolder extends RecyclerView.ViewHolder {

  private TextView titleView;

  GroupTitleViewHolder(View itemView) {
    super(itemView);
    titleView = itemView.findViewById(R.id.group_title);
  }

  public void bindTitle(Character title) {
    // String.valueOf(Object) is chosen for a Character, so a null title shows as "null".
    String titleStr = String.valueOf(title);
    titleView.setText(titleStr);
  }
}
