/*
 * Shows the user's contact groups as expandable rows in a recycler view with sticky headers, and
 * routes taps, long presses and drags on those rows to chat, call, meeting, profile and
 * group-management actions. onCreate fetches the service delegates and builds the selection model,
 * onCreateView binds the views, and onActivityCreated loads the groups and builds the adapter.
 * onStart registers the photo, contact-list, contact-change and presence listeners, and onStop
 * removes them. The listener callbacks refresh the adapter from the shared groups list and switch
 * between the empty-state and migration-tip layouts. A loading dialog covers the list while the
 * contact list is not yet loaded, and closes on the next list callback or after 60 seconds.
 */
package com.cisco.jabber.contact.buddylist;

import android.app.Dialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.cisco.jabber.service.contact.delegate.ContactListListener;
import com.cisco.jabber.service.contact.delegate.ContactPhotoListener;
import com.cisco.jabber.service.contact.delegate.ContactStateListener;
import app.presence2.PresenceListener;
import app.compat.LocaleUtils;
import app.compat.ViewUtils;
import app.config.ConfigManager;
import pelrodex.PelroDexListener;
import pelrodex.PelroDexShadowBuilder;
import app.group.AddGroupDialog;
import com.cisco.jabber.widget.update.AdapterPayloadDispatcher;
import app.presence2.ContactPresenceListener;
import app.presence2.PresenceDelegate;
import app.startup.DialogUtils;
import telemetry.TelemetryReporter;
import com.cisco.im.intune.R;
import com.cisco.jabber.contact.ContactActionFragment;
import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.contact.PresenceWatcher;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.config.delegate.ConfigChangedEvent;
import com.cisco.jabber.service.config.delegate.ContactConfigDelegate;
import com.cisco.jabber.service.contact.delegate.BuddyListContactDelegate;
import com.cisco.jabber.service.contact.delegate.ContactHolder;
import com.cisco.jabber.service.contact.delegate.ContactPhotoManager;
import com.cisco.jabber.service.contact.delegate.EmptyContactDelegate;
import com.cisco.jabber.service.contact.delegate.GroupInfo;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.MeetingUtils;
import com.cisco.jabber.utils.ResourceUtils;
import com.cisco.jabber.utils.JabberUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactListFragment extends ContactActionFragment implements ContactPhotoListener, View.OnClickListener, ContactStateListener, View.OnLongClickListener, PelroDexListener.PelroDexCallback, SelectionModel.ActiveChangeListener<ContactItem>, 
        SelectionModel.SelectionListener<ContactItem>, ContactListListener, ContactPresenceListener, PresenceListener {

    /**
     * Built in onActivityCreated and null before then, which is why updateMigrationTips,
     * updateContactList, reloadAdapterData and onContactBlockChanged check it first.
     */
    ContactListAdapter contactAdapter;

    /**
     * A new instance is created on each long press of a contact row and finished in onPause and
     * onDestroyView. A non-null value does not mean the mode is running, so onClick also checks
     * isActionModeActive.
     */
    ContactActionMode actionMode;

    /**
     * Created in onCreate with this fragment as both its selection and active listener, then
     * handed to the adapter and to each action mode so all three share one selection.
     */
    SelectionModel<ContactItem> selectionManager;

    private ContactPhotoManager photoManager;

    private ContactConfigDelegate contactConfig;

    private BuddyListContactDelegate buddyListDelegate;

    private ConfigManager configManager;

    private LinearLayout llEmptyContactLayout;

    private LinearLayout llEmptyContactMigrateLayout;

    private LinearLayout migrateTipsLayout;

    private View emptyView;

    private Dialog waitingDialog;

    /**
     * Only reloadGroups assigns this, and it runs from onActivityCreated. updateContactList and
     * reloadAdapterData pass this same list to the adapter rather than fetching the groups again.
     */
    private List<GroupInfo> groups;

    private PresenceDelegate presenceDelegate;

    private EmptyRecycleView contactRecyclerView;

    /**
     * Built with the no-argument constructor, so it runs work on the looper of the thread that
     * creates the fragment. It carries photo callbacks and the waiting-dialog timeout.
     */
    private final Handler handler = new Handler();

    /**
     * Timeout posted by showWaitingDialog and removed by hideWaitingDialog, so the dialog closes
     * on whichever comes first: a list callback or the 60-second delay.
     */
    private final Runnable hideWaitingRunnable = new Runnable() {
        @Override
        public void run() {
            hideWaitingDialog();
        }
    };

    /**
     * Receives the recycler view in onCreateView. Watching is refreshed on resume and when a group
     * is toggled, and stopped in onDestroyView.
     */
    final PresenceWatcher contactListHelper = new PresenceWatcher("ContactListFragment", true, this);

    /**
     * Event-bus subscriber: only changes to the two photo-visibility keys trigger an update, which
     * is a diff against the existing groups list.
     */
    @org.greenrobot.eventbus.Subscribe
    public void onEvent(ConfigChangedEvent event) {
        if (event.hasKey("View_Contact_Photo") || event.hasKey("Allow_View_Contact_Photo")) {
            updateContactList();
        }
    }

    /**
     * The event's content is not read; its arrival only makes the migration tips be re-evaluated.
     */
    @org.greenrobot.eventbus.Subscribe
    public void onEvent(EmptyContactDelegate event) {
        updateMigrationTips();
    }

    /**
     * Replaces groups with the delegate's current list. showOfflineContact is read only for the
     * log line, and the logged count is 0 when the list is null or empty.
     */
    private void reloadGroups() {
        boolean showOfflineContact = JcfServiceManager.getInstance().getConfigManager().getContactConfigDelegate().shouldShowOfflineContacts();
        groups = buddyListDelegate.getGroups();
        Logger.debug(Logger.LoggerModule.CONTACT, this, "reloadGroupsAndContacts", "ShowOfflineContact: %b, group count = %s ", showOfflineContact, !JabberUtils.isListEmpty(groups) ? groups.size() : 0);
    }

    /**
     * Opens the group dialog prefilled with the group's current name, under the tag EditGroup in
     * the parent fragment manager.
     */
    private void showRenameGroupDialog(final GroupInfo groupInfo) {
        AddGroupDialog dialog = AddGroupDialog.newInstance(1, groupInfo.name);
        dialog.show(getParentFragmentManager(), "EditGroup");
    }

    /**
     * Menu entries vary with group size and config, so both the adapter and the click listener
     * identify an entry by comparing its text with getString of the same resource, not by its
     * index.
     */
    private void showGroupLongClickDialog(final GroupInfo groupInfo) {
        final String[] groupItems = buildGroupMenuItems(groupInfo);
        // The contacts are captured once when the menu opens, so every action works on the group's
        // membership at that moment.
        final List<Contact> contacts = buddyListDelegate.getContacts(groupInfo);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this.getActivity(), androidx.appcompat.R.layout.select_dialog_item_material, groupItems) {

            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                TextView textView = (TextView) super.getView(position, convertView, parent);
                // getString needs an attached fragment, so coloring is skipped once it is
                // detached. The remove-group entry gets its own color and all other entries get
                // the default text color.
                if (isAdded()) {
                    if (TextUtils.equals(getString(R.string.contact_remove_group), getItem(position))) {
                        textView.setTextColor(ResourceUtils.getColor(R.color.text_color_c7));
                    } else {
                        textView.setTextColor(ResourceUtils.getColor(android.R.color.primary_text_light));
                    }
                }
                return textView;
            }
        };
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // The dialog can outlive its host, so a tap made after the context becomes invalid
                // does nothing.
                if (ChatUtils.isContextInvalid(getContext())) {
                    return;
                }

                // Start chat, start group chat and create space each hand the whole captured
                // contact list to ChatUtils.startChatWithContacts.
                if (TextUtils.equals(ContactListFragment.this.getString(R.string.contact_list_actionmenu_startchat), groupItems[which])) {
                    Logger.action(Logger.LoggerModule.CONTACT, "ContactListFragment", "showGroupLongClickDialog#startChat", "[Jabber].[UI_ACTION].[CLICK]");
                    ChatUtils.startChatWithContacts(getActivity(), contacts);
                } else if (TextUtils.equals(ContactListFragment.this.getString(R.string.contact_list_actionmenu_startgroupchat), groupItems[which])) {
                    Logger.action(Logger.LoggerModule.CONTACT, "ContactListFragment", "showGroupLongClickDialog#startGroupChat", "[Jabber].[UI_ACTION].[CLICK]");
                    ChatUtils.startChatWithContacts(getActivity(), contacts);
                } else if (TextUtils.equals(ContactListFragment.this.getString(R.string.teams_create_space_title), groupItems[which])) {
                    Logger.action(Logger.LoggerModule.CONTACT, "ContactListFragment", "showGroupLongClickDialog#createSpace", "[Jabber].[UI_ACTION].[CLICK]");
                    ChatUtils.startChatWithContacts(getActivity(), contacts);
                } else if (TextUtils.equals(ContactListFragment.this.getString(R.string.contact_list_actionmenu_startCall), groupItems[which])) {
                    Logger.action(Logger.LoggerModule.CONTACT, "ContactListFragment", "showGroupLongClickDialog#startCall", "[Jabber].[UI_ACTION].[CLICK]");
                    // startCallForContacts acts only on a list of exactly one contact.
                    // buildGroupMenuItems offers this entry only for one-contact groups with a
                    // phone number.
                    startCallForContacts(contacts);
                } else if (TextUtils.equals(ContactListFragment.this.getString(R.string.contact_list_actionmenu_startConference), groupItems[which])) {
                    // Conference entry has no action.
                } else if (TextUtils.equals(ContactListFragment.this.getString(R.string.contact_list_actionmenu_webex_meeting), groupItems[which])) {
                    Logger.action(Logger.LoggerModule.CONTACT, "ContactListFragment", "showGroupLongClickDialog#meetNow", "[Jabber].[UI_ACTION].[CLICK]");
                    startMeetNow(contacts);
                } else if (TextUtils.equals(ContactListFragment.this.getString(R.string.contact_rename_group), groupItems[which])) {
                    Logger.action(Logger.LoggerModule.CONTACT, "ContactListFragment", "showGroupLongClickDialog#renameGroup", "[Jabber].[UI_ACTION].[CLICK]");
                    showRenameGroupDialog(groupInfo);
                } else if (TextUtils.equals(ContactListFragment.this.getString(R.string.contact_remove_group), groupItems[which])) {
                    Logger.action(Logger.LoggerModule.CONTACT, "ContactListFragment", "showGroupLongClickDialog#removeGroup", "[Jabber].[UI_ACTION].[CLICK]");
                    showRemoveGroupDialog(groupInfo);
                } else if (TextUtils.equals(ContactListFragment.this.getString(R.string.contact_list_actionmenu_broadcast_message), groupItems[which])) {
                    Logger.action(Logger.LoggerModule.CONTACT, "ContactListFragment", "showGroupLongClickDialog#sendBroadcastMsg", "[Jabber].[UI_ACTION].[CLICK]");
                    ChatUtils.startBroadcastMessage(getActivity(), contacts);
                }
            }
        };
        // Uses the group name as the title, and a touch outside the dialog dismisses it without
        // any action.
        Dialog dialog = new AlertDialog.Builder(getActivity()).setTitle(groupInfo.name).setAdapter(arrayAdapter, listener).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void showRemoveGroupDialog(final GroupInfo groupInfo) {
        // A null contact list counts as 0 for both the plural choice and the number. For example,
        // 3 contacts selects the plural form and fills in 3.
        final List<ContactHolder> contacts = buddyListDelegate.getContactHolders(groupInfo);
        String title = getString(R.string.group_remove_dialog_title, groupInfo.name);
        String message = getActivity().getResources().getQuantityString(R.plurals.group_remove_dialog_message,
                contacts == null ? 0 : contacts.size(), contacts == null ? 0 : contacts.size());
        DialogUtils.showDismissableMessage(getActivity(), title, message, R.string.group_remove_dialog_remove_btn, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (ChatUtils.isContextInvalid(getActivity())) {
                    return;
                }
                // The remove is sent only when the group info has a backing group object.
                // Otherwise confirming does nothing.
                if (groupInfo.group != null) {
                    buddyListDelegate.removeGroup(groupInfo.group);
                }
            }
        });
    }

    /**
     * INVISIBLE hides the list but keeps its layout space while loading. The dialog is created
     * once and reused until hideWaitingDialog dismisses it and clears it, and it is not
     * cancelable, so only code can close it.
     */
    private void showWaitingDialog() {
        contactRecyclerView.setVisibility(View.INVISIBLE);
        if (waitingDialog == null) {
            waitingDialog = DialogUtils.createLoadingDialog(getActivity(), R.string.lable_vm_prepareing);
            waitingDialog.setCancelable(false);
        }

        waitingDialog.show();
        // Every call posts another 60000 ms timeout. The removeCallbacks in hideWaitingDialog
        // clears all pending copies at once.
        handler.postDelayed(hideWaitingRunnable, 60000);
    }

    /**
     * The pressed view's tag must be a ContactViewHolder. Every group is collapsed and the list
     * scrolls to the top before the drag starts, and the return value of true consumes the long
     * click.
     */
    private boolean startPelroDex(View view) {
        ContactViewHolder holder = (ContactViewHolder) view.getTag();

        // The clip carries no text. The pressed view travels as the drag's local state, and the
        // listener is installed on the adapter before startDrag.
        ClipData data = ClipData.newPlainText("move_contact", "");

        PelroDexShadowBuilder shadow = new PelroDexShadowBuilder(holder);
        PelroDexListener listener = new PelroDexListener(getActivity(), this);
        contactAdapter.setSelectionListener(listener);
        contactAdapter.collapseAll();
        contactRecyclerView.smoothScrollToPosition(0);
        holder.itemView.startDrag(data, shadow, view, 0);
        Logger.debug(Logger.LoggerModule.CONTACT, this, "move contact", "startDrag");
        return true;
    }

    /**
     * Menu entries depend on group size. Example: 3 contacts, IM enabled, not Teams mode, meetings
     * ready gives start group chat, broadcast, Webex meeting, rename group, remove group. An empty
     * group gets only rename and remove group, since meetings need at least one contact. Remove
     * group is always last.
     */
    private String[] buildGroupMenuItems(GroupInfo groupInfo) {
        // The IM flag gates the chat-type entries only. The meeting, rename and remove entries do
        // not depend on it.
        boolean isAvailable = JcfServiceManager.getInstance().getConfigManager().getImDelegate().isImEnabled();

        List<Contact> menuContact = buddyListDelegate.getContacts(groupInfo);
        // A null contact list is treated as an empty group, which leaves only the meeting check
        // and the two fixed entries.
        int contactsCount = menuContact != null ? menuContact.size() : 0;
        List<String> menuItems = new ArrayList<>();
        if (contactsCount == 1) {
            if (isAvailable) {
                menuItems.add(getString(R.string.contact_list_actionmenu_startchat));
            }

            // A single contact gets the call entry only if it has at least one phone number, so
            // startCallForContacts always receives a callable case.
            if (menuContact.get(0).getPhoneNumbers() != null && menuContact.get(0).getPhoneNumbers().size() > 0) {
                menuItems.add(getString(R.string.contact_list_actionmenu_startCall));
            }
        } else if (contactsCount > 1) {
            if (isAvailable) {
                if (ChatUtils.isTeamsMode()) {
                    menuItems.add(getString(R.string.teams_create_space_title));
                } else {
                    menuItems.add(getString(R.string.contact_list_actionmenu_startgroupchat));
                    menuItems.add(getString(R.string.contact_list_actionmenu_broadcast_message));
                }
            }
        }

        // The meeting entry is skipped in teams mode even when meetings are available.
        if (canStartMeeting() && contactsCount > 0 && !ChatUtils.isTeamsMode()) {
            menuItems.add(getString(R.string.contact_list_actionmenu_webex_meeting));
        }
        menuItems.add(getString(R.string.contact_rename_group));
        menuItems.add(getString(R.string.contact_remove_group));
        return menuItems.toArray(new String[menuItems.size()]);
    }

    /**
     * Restores the list and removes pending timeouts even when no dialog exists. The dialog is
     * dismissed and dropped only while it is showing and the fragment is attached, and any
     * exception from dismiss is logged instead of being thrown.
     */
    private void hideWaitingDialog() {
        contactRecyclerView.setVisibility(View.VISIBLE);
        try {
            if (waitingDialog != null && waitingDialog.isShowing() && getActivity() != null && isAdded()) {
                waitingDialog.dismiss();
                waitingDialog = null;
            }
        } catch (Exception e) {
            Logger.error(Logger.LoggerModule.CONTACT, this, "hide wating dialog", "hide wating dialog failed");
        }
        handler.removeCallbacks(hideWaitingRunnable);
    }

    /**
     * Skips the update when the fragment is detached, which covers photo callbacks posted after it
     * left its activity.
     */
    private void notifyContactUpdate(final String id, final String what) {
        if (isAdded()) {
            // Sends a payload update for the rows matching id, rather than rebinding the whole
            // list.
            AdapterPayloadDispatcher.notifyPhoto(contactRecyclerView, contactAdapter, id, what);
        }
    }

    /**
     * Outcomes: if the hide flag is set or no migration is needed, the plain empty layout is
     * shown. If migration is needed and the list is empty, the migrate empty layout is shown. If
     * migration is needed and the list has items, the tips banner is shown and the plain empty
     * layout keeps its previous visibility.
     */
    public void updateMigrationTips() {
        if (contactAdapter == null) {
            return;
        }
        boolean isEmptyContact = contactAdapter.getItemCount() == 0;

        // Boolean.parseBoolean turns any value other than a case-insensitive "true" into false, so
        // a missing key read as "FALSE" means false.
        boolean needHideMigrationContactsTip =
                Boolean.parseBoolean(configManager.getConfig("NeedContractsHideMigrateTip", "FALSE"));
        boolean needContactsMigrate =
                Boolean.parseBoolean(configManager.getConfig("NeedContractsMigrate", "FALSE"));

        Logger.info(Logger.LoggerModule.CONTACT, ContactListFragment.class, "setMigrationTipsState", "needContactsMigrate____ needHideMigrationContactsTip___%s,%s",
                needContactsMigrate, needHideMigrationContactsTip);
        if (needHideMigrationContactsTip || !needContactsMigrate) {
            llEmptyContactMigrateLayout.setVisibility(View.GONE);
            migrateTipsLayout.setVisibility(View.GONE);
            llEmptyContactLayout.setVisibility(View.VISIBLE);
        } else {
            if (isEmptyContact) {
                llEmptyContactMigrateLayout.setVisibility(View.VISIBLE);
                llEmptyContactLayout.setVisibility(View.GONE);
                migrateTipsLayout.setVisibility(View.GONE);
            } else {
                llEmptyContactMigrateLayout.setVisibility(View.GONE);
                migrateTipsLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    public void startCallForContacts(List<Contact> contacts) {
        if (!JabberUtils.isListEmpty(contacts) && contacts.size() == 1) {
            ContactUtils.callContact(getActivity(), contacts.get(0));
        }
    }

    /**
     * Auto-scrolls near the edges while dragging. Example: a 100 px drop view gives a scrollSize
     * of 120, so with a 1000 px list a dragY above 880 scrolls down by 200 px if the list can
     * still scroll down. A dragY below 120 scrolls up the same way. Returns true only when it
     * scrolled.
     */
    @Override
    public boolean canDropAt(View dropView, float dragY) {
        // scroll contact list;
        int scrollSize = (int) (dropView.getHeight() * 1.2f);
        if (dragY > (contactRecyclerView.getHeight() - scrollSize) && contactRecyclerView.canScrollVertically(1)) {
            contactRecyclerView.smoothScrollBy(0, dropView.getHeight() * 2);
            return true;
        }
        if (dragY < scrollSize && contactRecyclerView.canScrollVertically(-1)) {
            contactRecyclerView.smoothScrollBy(0, -dropView.getHeight() * 2);
            return true;
        }
        return false;
    }

    /**
     * Re-expands the contact's original group, then scrolls back to the contact if the adapter
     * still holds it (-1 means it does not).
     */
    @Override
    public void onDropRejected(ContactItem contactItem) {
        contactAdapter.expand(contactAdapter.indexOfGroup(contactItem.groupInfo));
        int itemPosition = contactAdapter.indexOfContact(contactItem);
        if (itemPosition != -1) {
            contactRecyclerView.smoothScrollToPosition(itemPosition);
        }
    }

    /**
     * Diffs the adapter against the existing groups snapshot; reloadAdapterData does a full rebind
     * instead.
     */
    public void updateContactList() {
        if (contactAdapter != null) {
            contactAdapter.updateGroupsWithDiff(groups);
        }
    }

    /**
     * Each contact-list callback first closes the waiting dialog, then refreshes the rows, then
     * re-evaluates the tips, because that layout choice reads the updated item count.
     */
    @Override
    public void onContactListLoaded() {
        Logger.debug(Logger.LoggerModule.CONTACT, this, "onContactListLoaded", null);
        hideWaitingDialog();
        updateContactList();
        updateMigrationTips();
    }

    @Override
    public void onGroupListChanged() {
        Logger.debug(Logger.LoggerModule.CONTACT, this, "onGroupListChanged", null);
        hideWaitingDialog();
        // Expands groups when the adapter decides it is needed, before the diff is applied.
        contactAdapter.expandAllIfNeeded();
        updateContactList();
        updateMigrationTips();
    }

    @Override
    public void onContactListChanged() {
        Logger.debug(Logger.LoggerModule.CONTACT, this, "onContactListChanged", null);
        hideWaitingDialog();
        updateContactList();
        updateMigrationTips();
    }

    /**
     * Refreshes only the rows matching the contact's URI through a presence payload. A null
     * contact is ignored.
     */
    @Override
    public void onContactPresenceChanged(Contact contact) {
        if (contact != null) {
            AdapterPayloadDispatcher.notifyPresence(contactRecyclerView, contactAdapter, contact.getUri());
        }
    }

    /**
     * Attaching a child fragment clears the active item, so the tablet highlight is removed.
     */
    @Override
    public void onChildAttached(Fragment child) {
        super.onChildAttached(child);
        if (selectionManager != null) {
            selectionManager.setActiveItem(null);
        }
    }

    @Override
    public void onPhotoRetrieved(final String id, final String what) {
        // Posts through the handler, so the adapter update runs on the handler's looper instead of
        // the caller's thread.
        handler.post(() -> notifyContactUpdate(id, what));
    }

    @Override
    public void onContactUriChanged(String contact) {
        // Treats a changed contact URI as a presence update for rows matching the new URI.
        AdapterPayloadDispatcher.notifyPresence(contactRecyclerView, contactAdapter, contact);
    }

    /**
     * groups must be loaded before the adapter is built, and the selection model must be set
     * before the adapter is attached, so that the first bind already sees the shared selection.
     */
    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
        reloadGroups();
        contactAdapter = new ContactListAdapter(groups, this, this);
        contactRecyclerView.setLayoutManager(new StickyHeadersLinearLayoutManager<>(getContext()));
        contactAdapter.setSelectionModelField(selectionManager);
        contactRecyclerView.setAdapter(contactAdapter);
        updateMigrationTips();
    }

    @Override
    public void onClick(View view) {
        // Each clickable view's tag carries its data: a ContactItem for rows and avatars, and the
        // view itself for group headers.
        switch (view.getId()) {
        case R.id.contact_list_item_container:
            Logger.action(Logger.LoggerModule.CONTACT, "ContactListFragment", "onClick#listItem", "[Jabber].[UI_ACTION].[CLICK]");
            ContactItem item = (ContactItem) view.getTag();
            // While the action mode is running, a tap only toggles selection. Otherwise tablets
            // also mark the item active before the contact action runs.
            if (actionMode != null && actionMode.isActionModeActive()) {
                selectionManager.toggleSelection(item);
            } else {
                if (isTablet()) {
                    selectionManager.setActiveItem(item);
                }
                onContactClicked(item.holder.contact);
            }
            break;
        case R.id.contact_avatar:
        case R.id.contact_profile_arrow:
            Logger.action(Logger.LoggerModule.CONTACT, "ContactListFragment", "onClick#contactProfile/avatar", "[Jabber].[UI_ACTION].[CLICK]");
            ContactItem contactItem = (ContactItem) view.getTag();
            if (isTablet()) {
                selectionManager.setActiveItem(contactItem);
            }
            openContactProfile(contactItem.holder.contact);
            break;
        case R.id.mirgrate_contract_tip_close:
            migrateTipsLayout.setVisibility(View.GONE);
            // Saves the hide flag so that later runs of updateMigrationTips keep the banner
            // hidden.
            configManager.setConfigValue("NeedContractsHideMigrateTip", ConfigManager.boolToString(true));
            break;
        case R.id.contact_list_group:
            contactAdapter.onGroupTagClicked(view);
            // Expanding or collapsing changes which rows are visible, so presence watching is
            // refreshed.
            contactListHelper.scheduleWatchRefresh();
            break;
        default:
        }
    }

    /**
     * Fetches the service delegates once for the fragment's lifetime. The start and stop methods
     * rely on these being non-null.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle state) {
        super.onCreate(state);
        photoManager = JcfServiceManager.getInstance().getContactManager().getContactPhotoManager();
        contactConfig = JcfServiceManager.getInstance().getConfigManager().getContactConfigDelegate();
        buddyListDelegate = JcfServiceManager.getInstance().getContactManager().getBuddyListDelegate();
        presenceDelegate = JcfServiceManager.getInstance().getPresenceService().getContactStatus();
        configManager = JcfServiceManager.getInstance().getConfigManager();
        selectionManager = new SelectionModel<>();
        selectionManager.setSelectionListener(this);
        selectionManager.setActiveListener(this);
    }

    /**
     * Binds the layouts that updateMigrationTips toggles. The recycler view shows emptyView when
     * it has no items.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        View contentView = inflater.inflate(R.layout.fragment_contact_list, container, false);
        emptyView = ViewUtils.findView(contentView, R.id.empty);
        llEmptyContactLayout = (LinearLayout) ViewUtils.findView(contentView, R.id.empty_contact_container);
        llEmptyContactMigrateLayout = (LinearLayout) ViewUtils.findView(contentView, R.id.empty_contact_migrate_container);
        migrateTipsLayout = (LinearLayout) ViewUtils.findView(contentView, R.id.mirgrate_contract_tips_container);
        contactRecyclerView = (EmptyRecycleView) ViewUtils.findView(contentView, R.id.contact_list);
        contactRecyclerView.setEmptyView(emptyView);
        ViewUtils.findView(contentView, R.id.mirgrate_contract_tip_close).setOnClickListener(this);
        contactListHelper.setRecyclerView(contactRecyclerView);

        return contentView;
    }

    /**
     * Ends any running action mode and stops every presence watch when the views go away.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (actionMode != null) {
            actionMode.finishActionMode();
        }
        contactListHelper.stopWatchAll();
    }

    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {
        case R.id.contact_list_item_container:
            Logger.action(Logger.LoggerModule.CONTACT, "ContactListFragment", "onLongClick#contactListItem", "[Jabber].[UI_ACTION].[LONG_CLICK]");
            // Each long press starts a new action mode on the shared selection model, then adds
            // the pressed item as the first selection.
            actionMode = new ContactActionMode(this);
            actionMode.setSelectionModel(selectionManager);
            actionMode.startActionMode();
            selectionManager.addItem((ContactItem) view.getTag());
            Logger.debug(Logger.LoggerModule.JABBER, this, "start action mode", null);
            return true;
        case R.id.contact_list_group:
            Logger.action(Logger.LoggerModule.CONTACT, "ContactListFragment", "onLongClick#contactListGroup", "[Jabber].[UI_ACTION].[LONG_CLICK]");
            ContactListAdapter.GroupItem groupTag = (ContactListAdapter.GroupItem) view.getTag();
            // A group header's tag is a GroupItem, and the menu is built from its group info.
            showGroupLongClickDialog(groupTag.getInfo());
            return true;
        case R.id.move_icon:
            Logger.action(Logger.LoggerModule.CONTACT, "ContactListFragment", "onLongClick#moveIcon", "[Jabber].[UI_ACTION].[LONG_CLICK]");
            return startPelroDex(view);
        default:
        }
        return false;
    }

    /**
     * Closes the waiting dialog and the action mode before the fragment pauses. onResume shows the
     * dialog again if loading is still pending.
     */
    @Override
    public void onPause() {
        hideWaitingDialog();
        if (actionMode != null) {
            actionMode.finishActionMode();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The waiting dialog appears only outside phone-only mode, while the list is not loaded
        // and the user is signed in. The second check closes it if loading finished while the
        // fragment was paused.
        if (!ChatUtils.isPhoneOnlyMode() && !buddyListDelegate.isContactListLoaded()
                && JcfServiceManager.getInstance().getSystemServiceManager().getLifeCycleManager().isSignedIn()) {
            showWaitingDialog();
        }
        if (buddyListDelegate.isContactListLoaded()) {
            hideWaitingDialog();
        }
        contactListHelper.scheduleWatchRefresh();
        // On tablets with a left-to-right layout, the profile pane is reopened for the active
        // item, or opened with null when there is none.
        if (isTablet() && !LocaleUtils.isRtl(requireContext()) && selectionManager != null) {
            ContactItem data = selectionManager.getActiveItem();
            Logger.debug(Logger.LoggerModule.CONTACT, this, "onResume", "data == null " + data);
            openContactProfile(data == null ? null : data.getContact());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The photo listener is added only if photos are visible at start, but onStop removes it
        // unconditionally.
        if (contactConfig.isPhotoVisible()) {
            photoManager.addPhotoListener(this);
        }
        buddyListDelegate.addContactListListener(this);
        buddyListDelegate.addContactChangeListener(this);
        presenceDelegate.addPresenceListener(this);
        // Rebinds everything because list changes that happened while stopped produced no
        // callbacks here.
        reloadAdapterData();
    }

    @Override
    public void onStop() {
        super.onStop();
        photoManager.removePhotoListener(this);
        buddyListDelegate.removeContactListListener(this);
        presenceDelegate.removePresenceListener(this);
        buddyListDelegate.removeContactChangeListener(this);
    }

    public void startMeetNow(List<Contact> contactList) {
        // Nothing starts unless the meeting check passes and the list is non-null.
        if (MeetingUtils.checkMeetingInstalled(requireActivity()) && contactList != null) {
            MeetingUtils.startMeetingWithContacts(getActivity(), contactList);
        }
    }

    /**
     * Full rebind from groups, unlike the diff done by updateContactList.
     */
    public void reloadAdapterData() {
        if (contactAdapter != null) {
            contactAdapter.updateGroups(groups);
            contactAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A block change may affect any row, so the whole adapter is refreshed rather than one row.
     */
    @Override
    public void onContactBlockChanged(Contact contact) {
        if (contactAdapter != null)
            contactAdapter.notifyDataSetChanged();
    }

    public boolean canStartMeeting() {
        // True only when meetings are enabled and the meeting account is valid.
        return MeetingUtils.isMeetingEnabled() && JcfServiceManager.getInstance().getConfigManager().getMeetingConfigDelegate().isMeetingAccountValid();
    }

    @Override
    public void onSelectionChanged(ContactItem item, boolean restoreSelection) {
        if (actionMode != null) {
            actionMode.invalidateActionMode();
        }
        contactAdapter.refreshContact(item);
    }

    @Override
    public void onContactDropped(GroupInfo newTargetGroup) {
        contactAdapter.expand(contactAdapter.indexOfGroup(newTargetGroup));
        TelemetryReporter.sendEvent("move_contact");
    }

    @Override
    public void onActiveChanged(ContactItem activeItem, ContactItem selectedItem) {
        if (isTablet()) {
            if (activeItem != null && contactAdapter != null) {
                contactAdapter.refreshContact(activeItem);
            }
            if (selectedItem != null && contactAdapter != null) {
                contactAdapter.refreshContact(selectedItem);
            }
        }
    }
}
