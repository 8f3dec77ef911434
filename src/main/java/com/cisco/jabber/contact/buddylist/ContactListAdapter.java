/*
 * Turns a list of GroupInfo into the flat row list a RecyclerView shows. Each group becomes a
 * header row (type 21). If GroupExpansionState marks the group expanded, the header is followed by
 * one contact row (type 3) per member, or by a single empty-state row (type 31). Rows are rebuilt
 * wholesale by updateGroups or diffed against the old list by updateGroupsWithDiff, and expand or
 * collapse events update the expansion state and rebind everything. In action mode rows bind in
 * edit mode and mirror an externally supplied SelectionModel. An observer registered on attach
 * prunes selections and the active item when their contacts leave the list.
 */
package com.cisco.jabber.contact.buddylist;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import app.compat.AccessibilityUtils;
import com.cisco.jabber.widget.update.AdapterPayloadDispatcher;
import chips.ui.TextViewHolder;
import com.cisco.im.intune.R;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.contact.delegate.ContactHolder;
import com.cisco.jabber.service.contact.delegate.GroupInfo;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.widget.update.ContactFinder;
import pelrodex.PelroDexListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class ContactListAdapter extends ExpandableGroupAdapter implements RowInteractionListener, ContactFinder, ExpandableGroupAdapter.ExpandListener {
    private RecyclerView.AdapterDataObserver dataObserver;
    /**
     * GroupItems are recreated on every build, so this is where expansion survives rebuilds.
     */
    private GroupExpansionState expansionState = new GroupExpansionState();
    /**
     * Set by enterActionMode and exitActionMode; each change rebinds all rows so they show or hide
     * edit controls.
     */
    private boolean inActionMode;
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;
    private PelroDexListener selectionListener;
    private SelectionModel<ContactItem> selectionModel;

    public static class EmptyStateItem implements BuddyListAdapter.BuddyListItem {
        /**
         * Computed once at construction from the offline-contacts setting, so a later change of
         * that setting only shows after the rows are rebuilt.
         */
        String message = buildMessage();

        EmptyStateItem() {
        }

        private String buildMessage() {
            return JcfServiceManager.getInstance().getConfigManager().getContactConfigDelegate().shouldShowOfflineContacts() ? JabberApplication.getApplication().getString(R.string.contact_list_nocontacts_in_group) : JabberApplication.getApplication().getString(R.string.contact_list_noonlinecontacts_in_group);
        }

        @Override // com.cisco.jabber.contact.buddylist.BuddyListAdapter.BuddyListItem
        public long getStableId() {
            // Every empty-state row shares -1, which is also the id of a group header without a
            // group object.
            return -1;
        }

        @Override // com.cisco.jabber.contact.buddylist.BuddyListAdapter.BuddyListItem
        public int getType() {
            return 31;
        }
    }

    public static class GroupItem extends ExpandableGroupAdapter.ExpandableGroup {
        List<BuddyListAdapter.BuddyListItem> children;
        GroupInfo info;

        GroupItem(GroupInfo groupInfo) {
            this.info = groupInfo;
            loadChildren(groupInfo);
        }

        /**
         * Leaves children non-null. A null or empty member list yields a single EmptyStateItem, so
         * an expanded empty group shows a placeholder row and getChildCount reports 1, not 0.
         */
        private void loadChildren(GroupInfo groupInfo) {
            List<ContactHolder> childes = groupInfo.getChildes();
            if (childes == null || childes.size() <= 0) {
                if (this.children == null) {
                    this.children = new ArrayList();
                }
                this.children.add(new EmptyStateItem());
                return;
            }
            if (this.children == null) {
                this.children = new ArrayList(childes.size());
            }
            Iterator<ContactHolder> it = childes.iterator();
            while (it.hasNext()) {
                this.children.add(new ContactItem(groupInfo, it.next()));
            }
        }

        @Override // com.cisco.jabber.contact.buddylist.ExpandableGroupAdapter.ExpandableGroup
        public List<BuddyListAdapter.BuddyListItem> getChildren() {
            return this.children;
        }

        @Override // com.cisco.jabber.contact.buddylist.BuddyListAdapter.BuddyListItem
        public long getStableId() {
            // The group identifier must parse as a long, or Long.parseLong throws
            // NumberFormatException; a missing group gives -1.
            return this.info.group != null ? Long.parseLong(this.info.group.getIdentifier()) : -1;
        }

        public GroupInfo getInfo() {
            return this.info;
        }

        @Override
        public boolean equals(Object obj) {
            // Equality and hashCode depend only on GroupInfo, so a freshly built header matches
            // the old one for the same group in indexOf and in the diff.
            return (obj instanceof GroupItem) && ((GroupItem) obj).info.equals(this.info);
        }

        @Override
        public int getChildCount() {
            if (this.children == null) {
                return 0;
            }
            return this.children.size();
        }

        @Override // com.cisco.jabber.contact.buddylist.BuddyListAdapter.BuddyListItem
        public int getType() {
            return 21;
        }

        @Override
        public int hashCode() {
            return this.info.hashCode();
        }
    }

    ContactListAdapter(List<GroupInfo> list, View.OnClickListener clickListener, View.OnLongClickListener longClickListener) {
        // The adapter listens to its own expand events so it can record them in expansionState.
        setExpandListener(this);
        this.items = buildItems(list);
        this.longClickListener = longClickListener;
        this.clickListener = clickListener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position, List list) {
        AdapterPayloadDispatcher.bindWithPayloads(this, viewHolder, position, list);
    }

    private void addGroupItems(List<BuddyListAdapter.BuddyListItem> list, GroupInfo groupInfo) {
        // The header is always added. Children are appended and the header is flagged expanded
        // only when the state says so, keeping the header's flag consistent with the rows that
        // follow it.
        GroupItem createGroupItem = createGroupItem(groupInfo);
        list.add(createGroupItem);
        if (isGroupExpanded(groupInfo)) {
            createGroupItem.setExpanded(true);
            list.addAll(createGroupItem.getChildren());
        }
    }

    private GroupItem createGroupItem(GroupInfo groupInfo) {
        return new GroupItem(groupInfo);
    }

    private List<BuddyListAdapter.BuddyListItem> buildItems(List<GroupInfo> list) {
        ArrayList arrayList = new ArrayList();
        for (GroupInfo groupInfo : list) {
            addGroupItems(arrayList, groupInfo);
        }
        return arrayList;
    }

    private boolean isGroupExpanded(GroupInfo groupInfo) {
        return this.expansionState.isExpanded(groupInfo);
    }

    void exitActionMode() {
        this.inActionMode = false;
        notifyDataSetChanged();
    }

    /**
     * Linear scan over visible rows. Contacts in collapsed groups are not in items and report -1,
     * as do unknown contacts.
     */
    public int indexOfContact(ContactItem contactItem) {
        for (int index = 0; index < this.items.size(); index++) {
            BuddyListAdapter.BuddyListItem buddyListItem = this.items.get(index);
            if (buddyListItem.getType() == 3 && ((ContactItem) buddyListItem).equals(contactItem)) {
                return index;
            }
        }
        return -1;
    }

    public int indexOfGroup(GroupInfo groupInfo) {
        for (int index = 0; index < this.items.size(); index++) {
            BuddyListAdapter.BuddyListItem buddyListItem = this.items.get(index);
            if (buddyListItem.getType() == 21 && ((GroupItem) buddyListItem).info.equals(groupInfo)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Unknown types give -1, and onCreateViewHolder then returns null for them.
     */
    protected int layoutForViewType(int viewType) {
        switch (viewType) {
            case 3:
                return R.layout.item_contact_list_contact;
            case 21:
                return R.layout.item_contact_list_group_ex;
            case 31:
                return R.layout.item_contact_list_contact_empty;
            default:
                return -1;
        }
    }

    @Override // com.cisco.jabber.contact.buddylist.ExpandableGroupAdapter.ExpandListener
    public void onAllExpandChanged(boolean expanded) {
        // Collapsing all forgets every expanded group; expanding all records nothing here, so
        // expandAllIfNeeded covers that case.
        if (!expanded) {
            this.expansionState.clear();
        }
    }

    @Override // com.cisco.jabber.contact.buddylist.ExpandableGroupAdapter.ExpandListener
    public void onGroupExpandChanged(ExpandableGroupAdapter.ExpandableGroup expandableGroup, boolean expanded) {
        GroupItem groupItem = (GroupItem) expandableGroup;
        if (expanded) {
            this.expansionState.expand(groupItem.info);
        } else {
            this.expansionState.collapse(groupItem.info);
        }
        // The whole list is rebound rather than notifying a range.
        notifyDataSetChanged();
    }

    public void onGroupTagClicked(View view) {
        GroupItem groupItem = (GroupItem) view.getTag();
        // The view's tag must hold a GroupItem. indexOf compares through GroupItem.equals, so it
        // finds the current header even when the tag holds an instance from an earlier build.
        toggle(this.items.indexOf(groupItem));
    }

    void refreshContact(ContactItem contactItem) {
        int indexOfContact = indexOfContact(contactItem);
        if (indexOfContact != -1) {
            notifyItemChanged(indexOfContact);
        }
    }

    public void updateGroups(List<GroupInfo> list) {
        // Replaces rows without notifying the RecyclerView; callers must notify afterwards, unlike
        // updateGroupsWithDiff.
        this.items = buildItems(list);
    }

    void setSelectionListener(PelroDexListener pelroDexListener) {
        this.selectionListener = pelroDexListener;
    }

    void setSelectionModelField(SelectionModel<ContactItem> selectionModel) {
        this.selectionModel = selectionModel;
    }

    void enterActionMode() {
        this.inActionMode = true;
        notifyDataSetChanged();
    }

    public void expandAllIfNeeded() {
        // Changes only the expansion state; the visible rows follow on the next build.
        if (!this.expansionState.isAllExpanded()) {
            this.expansionState.expandAll();
        }
    }

    public void updateGroupsWithDiff(List<GroupInfo> list) {
        // The diff compares the current items with the new list. The items are replaced before
        // dispatch, so the adapter already reports the new list when the RecyclerView receives the
        // updates.
        final List<BuddyListAdapter.BuddyListItem> buildItems = buildItems(list);
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffUtil.Callback() {

            @Override
            public boolean areContentsTheSame(int oldPosition, int newPosition) {
                if (ContactListAdapter.this.items.get(oldPosition) instanceof GroupItem) {
                    // The new item can be cast to GroupItem because areItemsTheSame has already
                    // required both items to have the same type. A renamed group is changed too.
                    return ((GroupItem) ContactListAdapter.this.items.get(oldPosition)).getChildCount() == ((GroupItem) buildItems.get(newPosition)).getChildCount()
                            && Objects.equals(((GroupItem) ContactListAdapter.this.items.get(oldPosition)).info.name, ((GroupItem) buildItems.get(newPosition)).info.name);
                }
                // Selected contacts are always reported as changed, so they rebind on each diff
                // and keep their checked look; unselected contacts and empty rows count as
                // unchanged.
                if (buildItems.get(newPosition).getType() == 3) {
                    return !((ContactItem) buildItems.get(newPosition)).holder.isSelected;
                }
                return true;
            }

            @Override
            public boolean areItemsTheSame(int oldPosition, int newPosition) {
                // Items match only when they have the same type and are equal, so the casts in
                // areContentsTheSame are safe.
                return buildItems.get(newPosition).getType() == ContactListAdapter.this.items.get(oldPosition).getType() && Objects.equals(buildItems.get(newPosition), ContactListAdapter.this.items.get(oldPosition));
            }

            @Override
            public int getNewListSize() {
                return buildItems.size();
            }

            @Override
            public int getOldListSize() {
                return ContactListAdapter.this.items.size();
            }
        });
        this.items = buildItems;
        diffResult.dispatchUpdatesTo(this);
    }

    @Override
    public boolean isRowEnabled(int position) {
        // Only group header rows count as enabled.
        return getItem(position).getType() == 21;
    }

    @Override // com.cisco.jabber.widget.update.ContactFinder
    public Contact getContact(int position) {
        BuddyListAdapter.BuddyListItem item = getItem(position);
        if (item.getType() == 3) {
            return ((ContactItem) item).holder.contact;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getStableId();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        BuddyListAdapter.BuddyListItem item = getItem(position);
        int type = item.getType();
        if (type != 3) {
            if (type != 21) {
                // Empty-state rows only show the message chosen when the item was built.
                if (type == 31) {
                    ((TextViewHolder) viewHolder).bindText(((EmptyStateItem) item).message);
                    return;
                }
                return;
            }
            GroupViewHolder groupViewHolder = (GroupViewHolder) viewHolder;
            groupViewHolder.setEditMode(this.inActionMode);
            groupViewHolder.setDragListener(this.selectionListener);
            groupViewHolder.bind((GroupItem) item);
            return;
        }
        ContactViewHolder contactViewHolder = (ContactViewHolder) viewHolder;
        contactViewHolder.setEditMode(this.inActionMode);
        ContactItem contactItem = (ContactItem) item;
        contactViewHolder.bind(contactItem);
        boolean checked = true;
        // Activated marks the model's active item and checked marks selected items; both stay
        // false when no selection model has been set.
        contactViewHolder.setActivated(this.selectionModel != null && this.selectionModel.isActive(contactItem));
        if (this.selectionModel == null || !this.selectionModel.isSelected(contactItem)) {
            checked = false;
        }
        contactViewHolder.setChecked(checked);
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Drops selection state for contacts that are no longer in the list.
        RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {

            private boolean isMissing(ContactItem contactItem) {
                return ContactListAdapter.this.indexOfContact(contactItem) == -1;
            }

            // The active item is dropped once its contact no longer appears among the visible
            // rows.
            public void clearStaleActive() {
                if (ContactListAdapter.this.selectionModel != null) {
                    ContactItem contactItem = ContactListAdapter.this.selectionModel.getActiveItem();
                    if (contactItem != null && isMissing(contactItem)) {
                        ContactListAdapter.this.selectionModel.setActiveItem(null);
                    }
                }
            }

            @Override
            public void onChanged() {
                clearStaleActive();
                removeStaleSelections();
                // The accessibility item count is refreshed only on full changes, not on range
                // removals.
                AccessibilityUtils.updateItemCount(recyclerView, ContactListAdapter.this.getItemCount());
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                clearStaleActive();
                removeStaleSelections();
            }

            public void removeStaleSelections() {
                // Pruning happens only in action mode; outside it, selections are left untouched.
                if (ContactListAdapter.this.inActionMode && ContactListAdapter.this.selectionModel != null && !JabberUtils.isListEmpty(ContactListAdapter.this.selectionModel.getSelectedItems())) {
                    // Walks backwards because removeItem shrinks the same list, so a forward index
                    // would skip the entry after each removal.
                    for (int index = ContactListAdapter.this.selectionModel.getSelectedItems().size() - 1; index >= 0; index--) {
                        ContactItem contactItem = ContactListAdapter.this.selectionModel.getSelectedItems().get(index);
                        if (contactItem != null && isMissing(contactItem)) {
                            ContactListAdapter.this.selectionModel.removeItem(contactItem);
                        }
                    }
                }
            }
        };
        this.dataObserver = observer;
        registerAdapterDataObserver(observer);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View inflateView = BuddyListAdapter.inflateView(viewGroup, layoutForViewType(viewType));
        if (viewType == 3) {
            ContactViewHolder contactViewHolder = new ContactViewHolder(inflateView, this.clickListener, this.longClickListener);
            // The long-click listener doubles as the move listener for contact rows.
            contactViewHolder.setMoveListener(this.longClickListener);
            return contactViewHolder;
        } else if (viewType == 21) {
            GroupViewHolder groupViewHolder = new GroupViewHolder(inflateView);
            groupViewHolder.itemView.setOnClickListener(this.clickListener);
            groupViewHolder.itemView.setOnLongClickListener(this.longClickListener);
            return groupViewHolder;
        } else if (viewType != 31) {
            return null;
        } else {
            return new TextViewHolder(inflateView);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Only the observer stored by onAttachedToRecyclerView is removed, and only if attach ran.
        RecyclerView.AdapterDataObserver adapterDataObserver = this.dataObserver;
        if (adapterDataObserver != null) {
            unregisterAdapterDataObserver(adapterDataObserver);
        }
    }

    @Override
    public void setHasStableIds(boolean hasStableIds) {
        // Whatever the caller asks for, stable ids stay off, so ids shared by several rows, such
        // as -1, are never used as identities.
        super.setHasStableIds(false);
    }
}
