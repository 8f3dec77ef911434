/*
 * Shows the user's favourite contacts in a RecyclerView with live presence, photos and location.
 * The user can pick several of them in an action mode to chat, call, broadcast, start a meeting or
 * remove them from favourites. onCreate fetches the photo, favourites and presence services;
 * onStart rebuilds favoriteItems from the favourites service and registers this fragment with all
 * three, and onStop unregisters it. favoriteItems is the adapter's only backing list and is always
 * replaced as a whole, followed by notifyDataSetChanged. Photo and presence callbacks pass a
 * contact URI to AdapterPayloadDispatcher, and selection callbacks from the adapter reshape the
 * action menu.
 */
package app.favorites;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.cisco.im.intune.R;
import com.cisco.jabber.app.BaseFragment;
import com.cisco.jabber.contact.ContactActionFragment;
import com.cisco.jabber.contact.ContactProvider;
import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.contact.PresenceWatcher;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.contactservicemodule.ContactVector;
import com.cisco.jabber.presence.PresenceLocationView;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.config.delegate.ConfigChangedEvent;
import com.cisco.jabber.service.contact.delegate.ContactPhotoManager;
import com.cisco.jabber.service.contact.delegate.FavouriteListManager;
import com.cisco.jabber.system.widgets.AvatarLayout;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.Logger;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.MeetingUtils;
import com.cisco.jabber.widget.choice.SelectableAdapter;
import com.cisco.jabber.widget.choice.SelectionModeHelper;
import com.cisco.jabber.widget.update.ContactFinder;

import com.cisco.jabber.service.contact.delegate.ContactPhotoListener;
import com.cisco.jabber.service.contact.delegate.GroupHolder;
import app.presence2.PresenceListener;

import com.cisco.jabber.widget.update.AdapterPayloadDispatcher;
import com.cisco.jabber.widget.update.ContactBindable;

import app.presence2.ContactPresenceListener;
import app.presence2.PresenceDelegate;

import app.selection.CheckBoxViewHolder;

import app.compat.AccessibilityUtils;
import app.compat.LocaleUtils;
import app.compat.ViewUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FavoriteListFragment extends ContactActionFragment implements ContactPhotoListener, View.OnClickListener,
        GroupHolder, SelectableAdapter.SelectionListener<FavoriteListFragment.FavoriteItem>, ContactPresenceListener,
        PresenceListener {

    /**
     * The one adapter lives as long as the fragment; onCreateView attaches it to each new
     * RecyclerView and onDestroyView detaches it again.
     */
    private final FavoriteAdapter adapter = new FavoriteAdapter();
    /**
     * Backing list read by position in FavoriteAdapter; only rebuildFavourites writes it, clearing
     * it and refilling it in the order the favourites service returns.
     */
    private final List<FavoriteItem> favoriteItems = new ArrayList<>();
    /**
     * Watches the presence of the contacts shown in {@link #recyclerView}; the list is handed over in
     * {@link #onCreateView} and watching stops in {@link #onDestroyView()}.
     */
    private PresenceWatcher listHelper = new PresenceWatcher("FavoriteListFragment", true, this);
    private RecyclerView recyclerView;
    /**
     * Photo, favourites and presence services, all set in onCreate; onStart and onStop register
     * and unregister this fragment with them, so they must not be used before onCreate.
     */
    private ContactPhotoManager contactEventDelegate;
    private FavouriteListManager contactDelegate;
    private PresenceDelegate presenceDelegate;
    /**
     * Kept so onDetachedFromRecyclerView can unregister the same observer instance that
     * onAttachedToRecyclerView registered.
     */
    private RecyclerView.AdapterDataObserver dataObserver;
    /**
     * Contacts chosen for a meeting; set just before flushPendingContacts, which always resets it
     * to null.
     */
    private List<Contact> pendingContacts;

    /**
     * Row holder that keeps the bound Contact, so bindPresence can refresh the icon and location
     * without looking the row up by position; as a ContactBindable it receives the partial photo
     * and presence updates.
     */
    public static class ContactViewHolder extends CheckBoxViewHolder implements ContactBindable {

        AvatarLayout avatarView;
        ImageView arrowView;
        TextView displayNameView;
        PresenceLocationView locationView;

        private Contact contact;

        /**
         * All four views are looked up in the inflated item_contact_list_favorite layout, so these
         * IDs must exist there.
         */
        public ContactViewHolder(View itemView) {
            super(itemView);
            avatarView = (AvatarLayout) itemView.findViewById(R.id.contact_avatar);
            displayNameView = (TextView) itemView.findViewById(R.id.contact_display_name);
            locationView = (PresenceLocationView) itemView.findViewById(R.id.presence_location_view);
            arrowView = (ImageView) itemView.findViewById(R.id.contact_profile_arrow);
        }

        private void setContact(Contact contact) {
            this.contact = contact;
        }

        @Override
        public Contact getContact() {
            return contact;
        }

        /**
         * Ignores uri; loads the photo only while photo display is enabled in config, so a late
         * photo callback cannot show a photo the config hides.
         */
        @Override
        public void bindAvatar(String uri, String photo) {
            if (JcfServiceManager.getInstance().getConfigManager().getContactConfigDelegate().isPhotoVisible()) {
                avatarView.loadAvatarFromString(photo);
            }
        }

        /**
         * Uses the contact stored by setContact during the full bind, so it relies on
         * onBindViewHolder having run first; nothing is refreshed while the presence view is
         * hidden.
         */
        @Override
        public void bindPresence() {
            if (ViewUtils.isVisible(avatarView.getPresenceView())) {
                avatarView.updatePresenceIcon(contact);
                locationView.updateFromContact(getContact());
            }
        }
    }

    /**
     * Inner adapter that reads the fragment's favoriteItems directly, so its count and positions
     * always reflect the current list; ContactFinder exposes the contact at a position.
     */
    private class FavoriteAdapter extends SelectableAdapter<ContactViewHolder, FavoriteItem>
            implements ContactFinder {

        @Override
        protected FavoriteItem getItem(int position) {
            return favoriteItems.get(position);
        }

        @Override
        public Contact getContact(int position) {
            return getItem(position).getContact();
        }

        @Override
        public int getItemCount() {
            return favoriteItems.size();
        }

        /**
         * Stable ID from the contact GUID parsed as a long; the GUID must be decimal digits within
         * long range, e.g. "12345" gives 12345L, otherwise parseLong throws NumberFormatException.
         */
        @Override
        public long getItemId(int position) {
            return Long.parseLong(getItem(position).contact.getGuid());
        }

        /**
         * Full bind with two layouts: with photos enabled the avatar is shown and the arrow
         * hidden; with photos disabled the photo is hidden and the arrow appears only on phones
         * outside selection mode.
         */
        @Override
        public void onBindViewHolder(ContactViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            final FavoriteItem item = getItem(position);
            final Contact contact = item.getContact();

            holder.setContact(contact);
            // onAvatarClicked reads these tags to recover the FavoriteItem behind the clicked
            // avatar or arrow.
            holder.avatarView.setTag(item);
            holder.arrowView.setTag(item);
            if (JcfServiceManager.getInstance().getConfigManager().getContactConfigDelegate().isPhotoVisible()) {
                holder.avatarView.setPhotoVisibility(View.VISIBLE);
                // The avatar stops handling taps while selection mode is on, so tapping it does
                // not open the profile while items are being picked.
                holder.avatarView.setClickable(!isInSelectionMode());
                holder.avatarView.loadAvatar(FavoriteListFragment.this, item.contact);
                holder.arrowView.setVisibility(View.GONE);
            } else {
                holder.avatarView.setPhotoVisibility(View.GONE);
                holder.avatarView.setViewContentDescription(item.contact);

                if (isTablet() || isInSelectionMode()) {
                    holder.arrowView.setVisibility(View.GONE);
                } else {
                    holder.arrowView.setVisibility(View.VISIBLE);
                }
            }

            holder.displayNameView.setText(item.contact.getDisplayName());
            holder.avatarView.updatePresence(item.contact);
            if (com.cisco.jabber.utils.ContactUtils.isLocationEnabled()) {
                holder.locationView.setVisibility(View.VISIBLE);
                holder.locationView.updateFromContact(item.contact);
            } else {
                holder.locationView.setVisibility(View.GONE);
            }

            // Outside selection mode, the row's spoken description combines the display name with
            // the presence description; in selection mode it is cleared.
            if (isInSelectionMode()) {
                holder.itemView.setContentDescription(null);
            } else {
                holder.itemView.setContentDescription(buildContentDescription(
                        holder.displayNameView.getText(), com.cisco.jabber.utils.ContactUtils.getPresenceDescription(getActivity(), item.contact)));
            }
        }

        /**
         * Partial rebinds carrying payloads go through AdapterPayloadDispatcher instead of the
         * full bind above.
         */
        @Override
        public void onBindViewHolder(ContactViewHolder holder, int position, List<Object> payloads) {
            AdapterPayloadDispatcher.bindWithPayloads(this, holder, position, payloads);
        }

        /**
         * Inflates against recyclerView without attaching; the fragment is the click listener for
         * both avatar and arrow, and onClick tells them apart by view ID.
         */
        @Override
        public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getActivity().getLayoutInflater()
                    .inflate(R.layout.item_contact_list_favorite, recyclerView, false);
            ContactViewHolder holder = new ContactViewHolder(view);
            holder.avatarView.setOnClickListener(FavoriteListFragment.this);
            holder.arrowView.setOnClickListener(FavoriteListFragment.this);
            return holder;
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView view) {
            super.onAttachedToRecyclerView(view);
            // Announces the item count for accessibility on every full data change, such as the
            // notifyDataSetChanged in rebuildFavourites.
            registerAdapterDataObserver(dataObserver = new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    AccessibilityUtils.announceItemCount(view, FavoriteAdapter.this.getItemCount());
                }
            });
        }

        @Override
        public void onDetachedFromRecyclerView(RecyclerView view) {
            super.onDetachedFromRecyclerView(view);
            // The null check covers a detach without a prior attach.
            if (dataObserver != null) unregisterAdapterDataObserver(dataObserver);
        }
    }

    /**
     * Wraps a Contact with equality and hash based on the URI taken at construction, e.g. two
     * items built from different Contact objects with the same URI are equal and hash alike.
     */
    static class FavoriteItem implements ContactProvider {

        private final Contact contact;
        private final String uri;

        FavoriteItem(Contact contact) {
            this.contact = contact;
            // The URI is captured once and must not be null, since equals and hashCode dereference
            // it.
            this.uri = contact.getUri();
        }

        @Override
        public Contact getContact() {
            return contact;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof FavoriteItem && ((FavoriteItem) obj).uri.equals(uri);
        }

        @Override
        public int hashCode() {
            return uri.hashCode();
        }
    }

    /**
     * Enables or disables all six action items together; disabled icons are dimmed by
     * setMenuItemEnabled.
     */
    private void setActionItemsEnabled(Menu menu, boolean enabled) {
        setMenuItemEnabled(menu, R.id.contact_actionmenu_webex_meeting, enabled);
        setMenuItemEnabled(menu, R.id.contact_actionmenu_start_group_chat, enabled);
        setMenuItemEnabled(menu, R.id.contact_actionmenu_start_p2p_chat, enabled);
        setMenuItemEnabled(menu, R.id.contact_actionmenu_start_call, enabled);
        setMenuItemEnabled(menu, R.id.contact_actionmenu_broadcast_message, enabled);
        setMenuItemEnabled(menu, R.id.contact_actionmenu_delete, enabled);
    }

    /**
     * On tablets the clicked row also becomes the adapter's single selected item before its
     * profile opens.
     */
    private void onAvatarClicked(View v) {
        Logger.debug(Logger.LoggerModule.CONTACT, this, "onClick", "contact_avatar");
        FavoriteItem viewItemData = (FavoriteItem) v.getTag();
        if (isTablet()) {
            adapter.setSingleSelectedItem(viewItemData);
        }

        openContactProfile(viewItemData.getContact());
    }

    /**
     * Calls only when exactly one contact is given; null, empty or multi-contact lists do nothing,
     * e.g. two selected contacts start no call.
     */
    private void startCall(List<Contact> contacts) {
        if (!JabberUtils.isListEmpty(contacts) && contacts.size() == 1) {
            ContactUtils.callContact(getActivity(), contacts.get(0));
        }
    }

    /**
     * Only hides items and never shows them again, so it must run after updateActionMenu has set
     * visibility by count. Chat items go in phone mode or when IM is off; call goes when telephony
     * is disabled.
     */
    private void hideUnavailableActions(Menu menu) {
        if (!JcfServiceManager.getInstance().getLifeCycleManager().isPhoneMode()
                && JcfServiceManager.getInstance().getConfigManager().getImDelegate().isImEnabled()) {
        } else {
            // Chat is not enabled;
            setMenuItemVisible(menu, R.id.contact_actionmenu_start_p2p_chat, false);
            setMenuItemVisible(menu, R.id.contact_actionmenu_start_group_chat, false);
            setMenuItemVisible(menu, R.id.contact_actionmenu_broadcast_message, false);
        }
        //When Call is not Enable
        if (JcfServiceManager.getInstance().getConfigManager().getImDelegate().isTelephonyDisabled()) {
            setMenuItemVisible(menu, R.id.contact_actionmenu_start_call, false);
        }
    }

    /**
     * Meeting item is visible only when the meeting service is available and at least one contact
     * is selected.
     */
    private void updateWebexMenuItem(Menu menu, int nrSelected) {
        setMenuItemVisible(menu, R.id.contact_actionmenu_webex_meeting,
                this.isWebexAvailable() && nrSelected > 0);
    }

    /**
     * Starts the meeting only if the meeting app is installed and contacts are pending, then
     * clears pendingContacts in every case; requireActivity throws if the fragment is detached.
     */
    private void flushPendingContacts() {
        if (MeetingUtils.checkMeetingInstalled(requireActivity())) {
            if (pendingContacts != null) MeetingUtils.startMeetingWithContacts(getActivity(), pendingContacts);
        }
        pendingContacts = null;
    }

    private boolean isWebexAvailable() {
        return MeetingUtils.isCmrAvailable() && MeetingUtils.isMeetingEnabled();
    }

    /**
     * Example: 0 selected disables all items; 1 shows p2p chat and call and hides group chat and
     * broadcast; 3 does the reverse; then config-based hiding applies. The meeting item uses the
     * adapter's own selected count.
     */
    private void updateActionMenu(Menu menu, int nrSelected) {
        if (nrSelected == 0) {
            setActionItemsEnabled(menu, false);
        } else {
            setActionItemsEnabled(menu, true);
            if (nrSelected == 1) {
                setMenuItemVisible(menu, R.id.contact_actionmenu_start_group_chat, false);
                setMenuItemVisible(menu, R.id.contact_actionmenu_start_p2p_chat, true);
                setMenuItemVisible(menu, R.id.contact_actionmenu_start_call, true);
                setMenuItemVisible(menu, R.id.contact_actionmenu_broadcast_message, false);
            } else {
                setMenuItemVisible(menu, R.id.contact_actionmenu_start_p2p_chat, false);
                setMenuItemVisible(menu, R.id.contact_actionmenu_start_call, false);
                setMenuItemVisible(menu, R.id.contact_actionmenu_start_group_chat, true);
                setMenuItemVisible(menu, R.id.contact_actionmenu_broadcast_message, true);
            }
            hideUnavailableActions(menu);
        }
        updateWebexMenuItem(menu, adapter.getSelectedItems().size());
    }

    /**
     * The full change notification also triggers the item-count announcement from dataObserver.
     */
    private void rebuildFavourites() {
        Logger.debug(Logger.LoggerModule.CONTACT, this, "rebuildFavourites", null);
        favoriteItems.clear();
        for (Contact item : contactDelegate.getFavouriteContacts()) {
            favoriteItems.add(new FavoriteItem(item));
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Also invalidates the options menu so it matches the new list; needs an attached activity.
     */
    private void reloadFavourites() {
        Logger.debug(Logger.LoggerModule.CONTACT, this, "reloadFavourites", null);
        rebuildFavourites();
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Only asks the service to remove the selected contacts; favoriteItems changes only through a
     * later rebuild.
     */
    private void deleteSelectedContacts() {
        ContactVector contacts = new ContactVector();
        for (FavoriteItem p : adapter.getSelectedItems()) {
            contacts.add(p.contact);
        }
        this.contactDelegate.removeContactsFromFavourites(contacts);
    }

    /**
     * The item must exist in the menu, since findItem's result is used without a check; disabled
     * icons get alpha 85 of 255, one third opacity.
     */
    public void setMenuItemEnabled(Menu menu, int itemId, boolean enabled) {
        MenuItem menuItem = menu.findItem(itemId);
        menuItem.setEnabled(enabled);
        Drawable drawable = menuItem.getIcon();
        if (drawable != null) {
            drawable.setAlpha(enabled ? 255 : 85);
        }
    }

    /**
     * Unlike setMenuItemEnabled, a missing item is silently skipped.
     */
    public void setMenuItemVisible(Menu menu, int itemId, boolean visible) {
        MenuItem menuItem = menu.findItem(itemId);
        if (menuItem != null) {
            menuItem.setVisible(visible);
        }
    }

    @Override
    public void onFavouritesUpdated() {
        reloadFavourites();
    }

    @Override
    public void onSelectionCountChanged(ActionMode am, int itemCount) {
        updateActionMenu(am.getMenu(), itemCount);
    }

    /**
     * Passes null to openContactProfile when the adapter drops its single selection.
     */
    @Override
    public void onSingleSelectionCleared() {
        openContactProfile(null);
    }

    /**
     * Null contacts are ignored; otherwise the URI is passed to the dispatcher to update matching
     * rows.
     */
    @Override
    public void onContactPresenceChanged(Contact contact) {
        if (contact == null) return;
        AdapterPayloadDispatcher.notifyPresence(recyclerView, adapter, contact.getUri());
    }

    /**
     * Any child fragment being attached clears the adapter's single selection.
     */
    @Override
    public void onChildAttached(Fragment childFragment) {
        super.onChildAttached(childFragment);
        adapter.setSingleSelectedItem(null);
    }

    @Override
    public void onPhotoRetrieved(String contactUri, String photo) {
        AdapterPayloadDispatcher.notifyPhoto(recyclerView, adapter, contactUri, photo);
    }

    /**
     * When not connected, a toast is shown and the click is consumed without acting. Otherwise the
     * selected contacts, or null if none, are dispatched by item ID; both chat items share the
     * same start-chat call. The click is always reported handled.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
        Logger.debug(Logger.LoggerModule.CONTACT, this, "onActionItemClicked", null);

        if (ChatUtils.checkNotConnectedAndToast(getContext())) {
            return true;
        }

        List<Contact> contacts = getSelectedContacts();
        switch (menuItem.getItemId()) {
            case R.id.contact_actionmenu_start_p2p_chat:
            case R.id.contact_actionmenu_start_group_chat:
                ChatUtils.startChatWithContacts(getActivity(), contacts);
                Logger.info(Logger.LoggerModule.CONTACT, "FavoriteListFragment", "onActionItemClicked#startChat/startGroupChat", "[Jabber].[UI_ACTION].[CLICK]");
                break;
            case R.id.contact_actionmenu_start_call:
                Logger.info(Logger.LoggerModule.CONTACT, "FavoriteListFragment", "onActionItemClicked#startCall", "[Jabber].[UI_ACTION].[CLICK]");
                startCall(contacts);
                break;
            case R.id.contact_actionmenu_broadcast_message:
                Logger.info(Logger.LoggerModule.CONTACT, "FavoriteListFragment", "onActionItemClicked#sendBroadcastMsg", "[Jabber].[UI_ACTION].[CLICK]");
                ChatUtils.startBroadcastMessage(getActivity(), contacts);
                break;
            case R.id.contact_actionmenu_webex_meeting:
                Logger.info(Logger.LoggerModule.CONTACT, "FavoriteListFragment", "onActionItemClicked#webexMeeting", "[Jabber].[UI_ACTION].[CLICK]");
                // Stored first so flushPendingContacts can start the meeting and then clear it.
                pendingContacts = contacts;
                flushPendingContacts();
                break;
            case R.id.contact_actionmenu_delete:
                Logger.info(Logger.LoggerModule.CONTACT, "FavoriteListFragment", "onActionItemClicked#delete", "[Jabber].[UI_ACTION].[CLICK]");
                deleteSelectedContacts();
                break;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        Logger.debug(Logger.LoggerModule.CONTACT, this, "onClick", null);

        // Avatar and arrow both open the profile; other view IDs are ignored.
        switch (v.getId()) {
            case R.id.contact_avatar:
            case R.id.contact_profile_arrow:
                Logger.info(Logger.LoggerModule.CONTACT, "FavoriteListFragment", "onClick#contactProfile/avatar", "[Jabber].[UI_ACTION].[CLICK]");
                onAvatarClicked(v);
                break;
        }
    }

    /**
     * Service delegates come from the JcfServiceManager singleton and must be ready before onStart
     * uses them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        JcfServiceManager services = JcfServiceManager.getInstance();
        contactEventDelegate = services.getContactManager().getContactPhotoManager();
        contactDelegate = services.getContactManager().getFavouriteListManager();
        presenceDelegate = services.getPresenceService().getContactStatus();
    }

    /**
     * Locks the parent BaseFragment for as long as the action mode lives; onDestroyActionMode
     * releases it.
     */
    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        Logger.debug(Logger.LoggerModule.CONTACT, this, "onCreateActionMode", null);
        getActivity().getMenuInflater().inflate(R.menu.actionmode_contactslist_menu, menu);
        if (getParentFragment() instanceof BaseFragment) {
            ((BaseFragment) getParentFragment()).onLock();
        }
        return true;
    }

    /**
     * Wires the adapter to this fragment as selection listener with a new SelectionModeHelper, and
     * hands the RecyclerView to the presence watcher.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug(Logger.LoggerModule.CONTACT, this, "onCreateView", null);

        View rootView = inflater.inflate(R.layout.fragment_favorite_list, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.favorite_list);
        recyclerView.setAdapter(adapter);

        adapter.setSelectionListener(this);
        adapter.setSelectionHelper(new SelectionModeHelper());

        recyclerView.setAdapter(adapter);

        listHelper.setRecyclerView(recyclerView);

        return rootView;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        if (getParentFragment() instanceof BaseFragment) {
            ((BaseFragment) getParentFragment()).onRelease();
        }
    }

    /**
     * Ends any selection mode before the view goes, stops all presence watching, and detaches the
     * adapter so onDetachedFromRecyclerView unregisters dataObserver.
     */
    @Override
    public void onDestroyView() {
        adapter.finishSelectionMode();
        super.onDestroyView();
        listHelper.stopWatchAll();
        recyclerView.setAdapter(null);
    }

    /**
     * Reloads when either photo-visibility config key changes, because binding reads
     * isPhotoVisible.
     */
    @org.greenrobot.eventbus.Subscribe
    public void onEvent(ConfigChangedEvent event) {
        if (event.hasKey("View_Contact_Photo") ||
                event.hasKey("Allow_View_Contact_Photo")) {
            reloadFavourites();
        }
    }

    /**
     * Any selection mode ends when the fragment pauses.
     */
    @Override
    public void onPause() {
        super.onPause();
        adapter.finishSelectionMode();
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        Logger.debug(Logger.LoggerModule.CONTACT, this, "onPrepareActionMode", null);
        return true;
    }

    /**
     * On tablets with a left-to-right layout, reopens the profile of the single selected item, or
     * passes null if there is none.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isTablet() && !LocaleUtils.isRtl(requireContext())) {
            final FavoriteItem data = adapter.getSingleSelectedItem();
            Logger.debug(Logger.LoggerModule.CONTACT, this, "onUserVisibleHint",
                    "data == null " + data);
            openContactProfile(data == null ? null : data.contact);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
    }

    /**
     * The list is reloaded before the listeners are registered, then a presence watch refresh is
     * scheduled.
     */
    @Override
    public void onStart() {
        Logger.debug(Logger.LoggerModule.CONTACT, this, "onStart", null);
        super.onStart();

        // Update the list.
        reloadFavourites();
        // Register for refreshing photos.
        contactEventDelegate.addPhotoListener(this);
        // Register for contact events.
        contactDelegate.addListener(this);
        // Register to monitor the presence.
        presenceDelegate.addPresenceListener(this);

        listHelper.scheduleWatchRefresh();
    }

    /**
     * Removes exactly the three listeners onStart added.
     */
    @Override
    public void onStop() {
        Logger.debug(Logger.LoggerModule.CONTACT, this, "onStop", null);

        // Unregister from refreshing photos.
        contactEventDelegate.removePhotoListener(this);
        // Unregister from contact events.
        contactDelegate.removeListener(this);
        // Unregister from monitoring the presence.
        presenceDelegate.removePresenceListener(this);

        super.onStop();
    }

    /**
     * Returns null rather than an empty list when nothing is selected; selected items that are not
     * ContactProviders are skipped.
     */
    public List<Contact> getSelectedContacts() {
        Collection<FavoriteItem> selectedItems = adapter.getSelectedItems();
        if (selectedItems == null || selectedItems.size() == 0) {
            return null;
        }
        List<Contact> contacts = new ArrayList<>();
        for (Object item : selectedItems) {
            if (!(item instanceof ContactProvider)) {
                continue;
            }
            contacts.add(((ContactProvider) item).getContact());
        }
        return contacts;
    }

    /**
     * A block change rebinds every row.
     */
    @Override
    public void onContactBlockChanged(Contact contact) {
        adapter.notifyDataSetChanged();
    }

    /**
     * A row click hands the item's contact to onContactClicked.
     */
    @Override
    public void onItemClicked(View view, FavoriteItem item) {
        onContactClicked(item.contact);
    }

}
