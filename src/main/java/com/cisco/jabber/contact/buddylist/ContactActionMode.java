/*
 * Drives the contextual action bar shown while contacts in the list are multi-selected.
 * startActionMode opens the bar and puts the adapter in edit mode, and onCreateActionMode inflates
 * the menu and caches its items. Each onPrepareActionMode sets the title to the selection count
 * and recomputes which actions are visible and enabled. A click runs the chosen action on contacts
 * taken from the shared SelectionModel, then always ends the mode. onDestroyActionMode clears the
 * selection, leaves edit mode and releases the parent lock taken on create.
 */
package com.cisco.jabber.contact.buddylist;

import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;

import app.startup.ToastHelper;
import com.cisco.im.intune.R;
import com.cisco.jabber.app.BaseFragment;
import com.cisco.jabber.contact.ContactProvider;
import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.utils.ChatUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class ContactActionMode implements ActionMode.Callback {
    /**
     * Non-null only between startActionMode and onDestroyActionMode; isActionModeActive,
     * finishActionMode and invalidateActionMode all rely on this.
     */
    private ActionMode actionMode;
    /**
     * This and the other MenuItem fields are assigned only in onCreateActionMode and are null
     * before it, so updateMenuItems must not run earlier.
     */
    private MenuItem broadcastItem;
    private MenuItem callItem;
    private MenuItem deleteItem;
    private MenuItem groupChatItem;
    private ContactListFragment fragment;
    private MenuItem p2pChatItem;
    private SelectionModel<ContactItem> selectionModel;
    private MenuItem webexMeetingItem;

    ContactActionMode(ContactListFragment contactListFragment) {
        this.fragment = contactListFragment;
    }

    /**
     * Returns null rather than an empty list when nothing is selected, and skips items that are
     * not ContactProvider. A selection holding only such items yields an empty list, so callers
     * must handle both null and empty.
     */
    private List<Contact> selectedContacts() {
        List<ContactItem> selectedItems = this.selectionModel.getSelectedItems();
        if (selectedItems == null || selectedItems.size() == 0) {
            return null;
        }
        ArrayList arrayList = new ArrayList();
        for (ContactItem contactItem : selectedItems) {
            if (contactItem instanceof ContactProvider) {
                arrayList.add(((ContactProvider) contactItem).getContact());
            }
        }
        return arrayList;
    }

    /**
     * Also true for an empty selection, because the loop then never runs; updateMenuItems uses
     * this to decide whether delete is enabled.
     */
    private boolean isAllDirectoryGroups() {
        for (ContactItem contactItem : this.selectionModel.getSelectedItems()) {
            if (!contactItem.groupInfo.group.getIsDirectoryGroup()) {
                return false;
            }
        }
        return true;
    }

    private void deleteSelectedContacts() {
        int count = 0;
        // A copy: each removal takes the row away, and with it the item from the selection.
        for (ContactItem contactItem : new ArrayList<>(this.selectionModel.getSelectedItems())) {
            // Members of directory groups are neither removed nor counted. For example, three
            // selected with one in a directory group removes two and the toast reports 2; nothing
            // removed means no toast.
            if (!contactItem.groupInfo.group.getIsDirectoryGroup()) {
                count++;
                contactItem.groupInfo.group.RemoveContact(contactItem.holder.contact);
            }
        }
        if (count != 0) {
            ToastHelper.makeErrorToastFromText(this.fragment.getContext(), String.format(this.fragment.getString(R.string.contact_list_delete_contact_toast), String.valueOf(count)), Toast.LENGTH_SHORT).show();
        }
    }

    private void setAllItemsEnabled(boolean enabled) {
        setItemEnabled(this.webexMeetingItem, enabled);
        setItemEnabled(this.p2pChatItem, enabled);
        setItemEnabled(this.groupChatItem, enabled);
        setItemEnabled(this.callItem, enabled);
        setItemEnabled(this.broadcastItem, enabled);
        setItemEnabled(this.deleteItem, enabled);
    }

    /**
     * Alpha 85 out of 255 dims the icon to about a third so disabled items look greyed; items
     * without an icon only change their enabled state.
     */
    private void setItemEnabled(MenuItem menuItem, boolean enabled) {
        menuItem.setEnabled(enabled);
        if (menuItem.getIcon() != null) {
            menuItem.getIcon().setAlpha(enabled ? 255 : 85);
        }
    }

    private void updateMenuItems() {
        boolean chatAllowed;
        boolean chatEnabled;
        boolean callVisible;
        boolean p2pVisible;
        int selectionCount = this.selectionModel != null ? this.selectionModel.getSelectionCount() : 0;
        // With nothing selected every item is disabled, and visibility is left as it was.
        if (selectionCount == 0) {
            setAllItemsEnabled(false);
            return;
        }
        setAllItemsEnabled(true);
        boolean singleSelection = selectionCount == 1;
        // Chat actions need both non-phone mode and IM enabled in configuration.
        if (!JcfServiceManager.getInstance().getLifeCycleManager().isPhoneMode() && JcfServiceManager.getInstance().getConfigManager().getImDelegate().isImEnabled()) {
            chatAllowed = true;
        } else {
            chatAllowed = false;
        }
        boolean foundContact = false;
        List<Contact> selectedContacts = selectedContacts();
        // When no selected item resolves to a contact, chat stays disabled, but the call item
        // still shows for a single selection.
        if (selectedContacts == null || selectedContacts.isEmpty()) {
            chatEnabled = false;
            callVisible = singleSelection;
        } else {
            Iterator<Contact> it = selectedContacts.iterator();
            // Stops at the first contact that can chat, so chat is enabled if any one contact can:
            // [no-chat, chat] gives true.
            while (true) {
                if (!it.hasNext()) {
                    break;
                } else if (!ContactUtils.isContactWithoutChat(it.next())) {
                    foundContact = true;
                    break;
                }
            }
            chatEnabled = foundContact;
            // Reading only the first contact is enough: with a single selection and a non-empty
            // list, the list holds exactly one contact.
            callVisible = singleSelection && selectedContacts.get(0).getPhoneNumbers() != null && selectedContacts.get(0).getPhoneNumbers().size() > 0;
        }
        MenuItem menuItem = this.p2pChatItem;
        if (!singleSelection || !chatAllowed) {
            p2pVisible = false;
        } else {
            p2pVisible = true;
        }
        menuItem.setVisible(p2pVisible);
        this.callItem.setVisible(callVisible);
        // Group chat needs two or more selections; one-to-one chat (above) needs exactly one.
        this.groupChatItem.setVisible((selectionCount != 1) && chatAllowed);
        if (ChatUtils.isTeamsMode()) {
            this.groupChatItem.setTitle(R.string.teams_create_space_title);
        } else {
            this.groupChatItem.setTitle(R.string.contact_list_actionmenu_startgroupchat);
        }
        // Broadcast uses the same rule as group chat but is also hidden when isTeamsMode is true.
        this.broadcastItem.setVisible((selectionCount != 1) && chatAllowed && !ChatUtils.isTeamsMode());
        this.webexMeetingItem.setVisible(this.fragment.canStartMeeting() && !ChatUtils.isTeamsMode());
        setItemEnabled(this.p2pChatItem, chatEnabled);
        setItemEnabled(this.groupChatItem, chatEnabled);
        setItemEnabled(this.broadcastItem, chatEnabled);
        // Delete stays enabled as long as at least one selected item is outside a directory group.
        setItemEnabled(this.deleteItem, !isAllDirectoryGroups());
        // Once anything is selected the meeting item is always enabled; only its visibility
        // depends on canStartMeeting and the mode.
        setItemEnabled(this.webexMeetingItem, true);
    }

    void finishActionMode() {
        if (this.actionMode != null) {
            this.actionMode.finish();
        }
    }

    void invalidateActionMode() {
        if (this.actionMode != null) {
            this.actionMode.invalidate();
        }
    }

    boolean isActionModeActive() {
        return this.actionMode != null;
    }

    void setSelectionModel(SelectionModel<ContactItem> selectionModel) {
        this.selectionModel = selectionModel;
    }

    void startActionMode() {
        // The mode is stored before the adapter switches to edit mode; the callbacks in this class
        // then run against this instance.
        this.actionMode = this.fragment.getBaseActivity().startSupportActionMode(this);
        this.fragment.contactAdapter.enterActionMode();
    }

    @Override // androidx.appcompat.view.ActionMode.Callback
    public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
        // When checkNotConnectedAndToast returns true no action runs, yet the mode still finishes
        // and the click is reported as handled.
        if (!ChatUtils.checkNotConnectedAndToast(this.fragment.getContext())) {
            List<Contact> selectedContacts = selectedContacts();
            switch (menuItem.getItemId()) {
                case R.id.contact_actionmenu_broadcast_message:
                    ChatUtils.startBroadcastMessage(this.fragment.getActivity(), selectedContacts);
                    break;
                case R.id.contact_actionmenu_delete:
                    deleteSelectedContacts();
                    break;
                case R.id.contact_actionmenu_start_call:
                    this.fragment.startCallForContacts(selectedContacts);
                    break;
                case R.id.contact_actionmenu_start_group_chat:
                // Both chat items go through the same call with the whole contact list.
                case R.id.contact_actionmenu_start_p2p_chat:
                    ChatUtils.startChatWithContacts(this.fragment.getActivity(), selectedContacts);
                    break;
                case R.id.contact_actionmenu_webex_meeting:
                    this.fragment.startMeetNow(selectedContacts);
                    break;
            }
        }
        finishActionMode();
        return true;
    }

    @Override // androidx.appcompat.view.ActionMode.Callback
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        this.fragment.getBaseActivity().getMenuInflater().inflate(R.menu.actionmode_contactslist_menu, menu);
        this.webexMeetingItem = menu.findItem(R.id.contact_actionmenu_webex_meeting);
        this.p2pChatItem = menu.findItem(R.id.contact_actionmenu_start_p2p_chat);
        this.groupChatItem = menu.findItem(R.id.contact_actionmenu_start_group_chat);
        this.callItem = menu.findItem(R.id.contact_actionmenu_start_call);
        this.broadcastItem = menu.findItem(R.id.contact_actionmenu_broadcast_message);
        this.deleteItem = menu.findItem(R.id.contact_actionmenu_delete);
        // The parent lock taken here is released by onRelease in onDestroyActionMode, so the two
        // stay paired.
        if (this.fragment.getParentFragment() instanceof BaseFragment) {
            ((BaseFragment) this.fragment.getParentFragment()).onLock();
        }
        return true;
    }

    @Override // androidx.appcompat.view.ActionMode.Callback
    public void onDestroyActionMode(ActionMode mode) {
        // Cleared first so that isActionModeActive, finishActionMode and invalidateActionMode
        // treat the mode as gone for the rest of this cleanup.
        this.actionMode = null;
        this.selectionModel.clearSelection();
        this.fragment.contactAdapter.exitActionMode();
        if (this.fragment.getParentFragment() instanceof BaseFragment) {
            ((BaseFragment) this.fragment.getParentFragment()).onRelease();
        }
    }

    @Override // androidx.appcompat.view.ActionMode.Callback
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Runs on every invalidate, so a selection change followed by invalidateActionMode
        // refreshes both the title count and the menu.
        mode.setTitle(this.fragment.getString(R.string.general_selected, Integer.valueOf(this.selectionModel.getSelectionCount())));
        updateMenuItems();
        return true;
    }
}
