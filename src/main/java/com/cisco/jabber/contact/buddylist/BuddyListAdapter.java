/*
 * Base RecyclerView adapter for the buddy list. It sizes itself from a list of items and uses each
 * item's getType() as the view type, so subclasses build one kind of holder per type. Every item
 * carries a stable id, and expandable items also expose their children.
 */
package com.cisco.jabber.contact.buddylist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class BuddyListAdapter extends RecyclerView.Adapter
{
    /**
     * getItemCount reads this list directly, so a subclass assigns it before the adapter is
     * queried.
     */
    protected List<BuddyListItem> items;
    @Override
    public int getItemCount()
    {
        return items.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        BuddyListItem item = getItem(position);
        return item.getType();
    }

    public BuddyListItem getItem(int position) {
        return items.get(position);
    }

    public static View inflateView(ViewGroup parent, @LayoutRes int layoutRes) {
        return LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
    }

    public interface BuddyListItem {
        int getType();
        long getStableId();
    }

    public interface ExpandableItem extends BuddyListItem {
        int getChildCount();
        List<BuddyListItem> getChildren();
    }
}
