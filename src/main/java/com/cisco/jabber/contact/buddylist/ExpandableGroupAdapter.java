/*
 * Adds expand and collapse to a buddy list whose flat items list holds group rows, each followed
 * by its children when expanded. Items of type 21 are treated as ExpandableGroup. Expanding
 * splices the group's children in right after its row, and collapsing removes them. A single
 * toggle sends fine-grained notifications, while expandAll and collapseAll send one
 * notifyDataSetChanged. An optional ExpandListener hears single-group and all-group changes.
 */
package com.cisco.jabber.contact.buddylist;

import androidx.annotation.Keep;

public abstract class ExpandableGroupAdapter extends BuddyListAdapter
{
    private ExpandListener expandListener;

    /**
     * Marks the group, refreshes its row, then inserts the children after it. A group at 2 with 3
     * children puts them at 3 to 5 and announces an insert of 3 rows at 3.
     */
    private void expandGroup(ExpandableGroup group, int position)
    {
        group.setExpanded(true);
        notifyItemChanged(position);
        items.addAll(position + 1, group.getChildren());
        notifyItemRangeInserted(position + 1, group.getChildCount());
        dispatchGroupExpandChanged(group, true);
    }

    private boolean isExpandableGroup(BuddyListItem item)
    {
        // Only items that pass this check are cast to ExpandableGroup in this class.
        return item.getType() == 21;
    }

    private void dispatchAllExpandChanged(boolean expand)
    {
        if (expandListener != null)
        {
            expandListener.onAllExpandChanged(expand);
        }
    }

    private void dispatchGroupExpandChanged(ExpandableGroup group, boolean expand)
    {
        if (this.expandListener != null)
        {
            this.expandListener.onGroupExpandChanged(group, expand);
        }
    }

    private void collapseGroup(ExpandableGroup group, int position)
    {
        group.setExpanded(false);
        notifyItemChanged(position);
        // Only the run right after position is dropped, which is exactly the range announced.
        items.subList(position + 1, position + 1 + group.getChildCount()).clear();
        notifyItemRangeRemoved(position + 1, group.getChildCount());
        dispatchGroupExpandChanged(group, false);
    }

    @Keep
    public void expandAll()
    {
        // The bound grows as children are inserted, so the loop still reaches rows pushed further
        // down.
        int expandCount = items.size();
        boolean dirty = false;

        for (int position = 0; position < expandCount; position++)
        {
            BuddyListItem item = items.get(position);
            if (isExpandableGroup(item))
            {
                ExpandableGroup group = (ExpandableGroup) item;
                if (!group.isExpanded())
                {
                    group.setExpanded(true);
                    this.items.addAll(position + 1, group.getChildren());

                    // For [A with 2 children, B with 1], A's children land at 1 and 2, the bound
                    // becomes 4, and the loop resumes at 3 on B. The list ends as [A, a1, a2, B,
                    // b1].
                    int childCount = group.getChildCount();
                    expandCount += childCount;
                    // skip over the children just inserted
                    position += childCount;

                    dirty = true;
                }
            }
        }

        if (dirty) {
            // One full refresh and one all-expanded event replace per-group notifications. Nothing
            // fires if every group was already open.
            notifyDataSetChanged();
            dispatchAllExpandChanged(true);
        }
    }

    @Keep
    public boolean isExpand(int position)
    {
        BuddyListItem item = items.get(position);
        final boolean expanded;
        if (isExpandableGroup(item))
        {
            expanded = ((ExpandableGroup) item).isExpanded();
        } else
        {
            // Non-group rows report not expanded.
            expanded = false;
        }
        return expanded;
    }

    @Keep
    public boolean isExpandable(int position)
    {
        return getItem(position).getType() == 21;
    }

    public void collapseAll()
    {
        boolean dirty = false;
        // Walking from the end means removing a group's children, which lie after it, never shifts
        // the rows still to be visited.
        for (int position = items.size() - 1; position >= 0; position--)
        {
            BuddyListItem item = items.get(position);
            if (isExpandableGroup(item))
            {
                ExpandableGroup group = (ExpandableGroup) item;
                if (group.isExpanded())
                {
                    group.setExpanded(false);
                    // Children are removed by equality wherever they are in the list, not by
                    // position.
                    this.items.removeAll(group.getChildren());
                    dirty = true;
                }
            }
        }

        if (dirty)
        {
            notifyDataSetChanged();
            dispatchAllExpandChanged(false);
        }
    }

    public void expand(int position)
    {
        BuddyListItem item = items.get(position);
        // Non-group rows and groups that are already expanded are ignored.
        if (isExpandableGroup(item))
        {
            ExpandableGroup group = (ExpandableGroup) item;
            if (!group.isExpanded())
            {
                expandGroup(group, position);
            }
        }

    }

    public void setExpandListener(ExpandListener expandListener)
    {
        this.expandListener = expandListener;
    }

    public void toggle(int position)
    {
        // Non-group positions are ignored. Otherwise the group flips state with per-range
        // notifications and a single group event.
        BuddyListItem item = items.get(position);
        if (isExpandableGroup(item))
        {
            ExpandableGroup group = (ExpandableGroup) item;
            if (group.isExpanded())
            {
                collapseGroup(group, position);
            } else
            {
                expandGroup(group, position);
            }
        }
    }

    /**
     * Holds only the expanded flag; children and their count come from ExpandableItem.
     * collapseGroup relies on this flag matching whether the children are actually in the list.
     */
    public static abstract class ExpandableGroup implements ExpandableItem
    {
        private boolean expanded;

        public boolean isExpanded()
        {
            return expanded;
        }

        public void setExpanded(boolean expanded)
        {
            this.expanded = expanded;
        }
    }

    interface ExpandListener
    {
        void onAllExpandChanged(boolean expand);

        void onGroupExpandChanged(ExpandableGroup group, boolean expand);
    }
}
