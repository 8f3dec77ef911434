/*
 * Binds a buddy list group header row from a ContactListAdapter.GroupItem and lets the adapter set
 * the row's drag listener and edit mode.
 */
package com.cisco.jabber.contact.buddylist;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;

import app.compat.ViewUtils;
import pelrodex.PelroDexListener;

/**
 * Header row of a buddy list group: its name, how many contacts it holds and whether it is open.
 * The row carries its GroupItem as tag, so clicks and drops find the group. While a contact is
 * dragged the row takes the drop listener.
 */
class GroupViewHolder extends RecyclerView.ViewHolder {
    private final TextView nameView;
    private final TextView countView;
    private final ImageView indicatorView;
    private boolean editMode;

    GroupViewHolder(View view) {
        super(view);
        nameView = ViewUtils.findView(view, R.id.group_name);
        countView = ViewUtils.findView(view, R.id.group_count);
        indicatorView = ViewUtils.findView(view, R.id.group_indicator);
    }

    /**
     * Takes effect at the next bind.
     */
    void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    void setDragListener(PelroDexListener listener) {
        itemView.setOnDragListener(listener);
    }

    void bind(ContactListAdapter.GroupItem item) {
        // The tag is replaced on each bind, so a recycled row always points at the group it now
        // shows.
        itemView.setTag(item);
        nameView.setText(item.getInfo().name);
        int count = item.getInfo().getChildes().size();
        countView.setText(String.valueOf(count));
        // The indicator turns 90 degrees and the row is activated while the group is open, so a
        // selector drawable can style open rows.
        indicatorView.setRotation(item.isExpanded() ? 90 : 0);
        itemView.setActivated(item.isExpanded());
        // Group actions are not offered while contacts are being selected.
        itemView.setLongClickable(!editMode);
        // Screen readers hear the name and then the member count, for example "Sales, 3".
        itemView.setContentDescription(item.getInfo().name + ", " + count);
    }
}
