/*
 * The contact service's groups are mirrored into a URI-keyed index of holders and a list of
 * GroupInfos. Four inputs drive it: the service observer (group set changes, list loaded), one
 * observer per group (membership and name changes), and the presence and photo callbacks. Each
 * change runs in the same order. First the holders are updated, then holders no longer in any
 * observed group are dropped, then the group list is rebuilt in place, and last the listener lists
 * are told. Every listener list is copied before it is walked, so a listener may unregister during
 * its callback.
 */
package com.cisco.jabber.service.contact.delegate;

import android.database.Observable;
import android.text.TextUtils;

import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.contactservicemodule.ContactGroup;
import com.cisco.jabber.jcf.contactservicemodule.ContactGroupObserver;
import com.cisco.jabber.jcf.contactservicemodule.ContactGroupVector;
import com.cisco.jabber.jcf.contactservicemodule.ContactService;
import com.cisco.jabber.jcf.contactservicemodule.ContactServiceObserver;
import com.cisco.jabber.jcf.contactservicemodule.ContactVector;
import com.cisco.jabber.jcf.contactservicemodule.PhoneNumberVector;
import com.cisco.jabber.jcf.contactservicemodule.ContactPresenceUpdatedCallback;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.contact.ContactManager;
import com.cisco.jabber.service.contact.delegate.compare.ContactComparator;
import com.cisco.jabber.service.contact.delegate.compare.ContactPresenceComparator;
import com.cisco.jabber.service.lifecycle.SystemServiceManager;
import com.cisco.jabber.signin.ui.DialogCallback;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.Logger;

import contact.sync.ContactInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The buddy list: the groups of the contact service and their contacts as the list screens show
 * them. It keeps one ContactHolder per contact of the list, builds a GroupInfo per group with its
 * contacts sorted (by name, or by presence when the user chose so) and without the offline ones
 * when the user hides them, and tells its listeners when the list loads or its groups or contacts
 * change. register() runs once when the contact service is built; unregister() empties the list on
 * every sign-out, and the next sign-in's groups fill it again.
 */
public class BuddyListContactDelegate implements SystemServiceManager.SystemServiceListener {

    /**
     * Observers of group changes: the add-contact screen reloads its group choices.
     */
    public static class GroupsObservable extends Observable<ContactListListener> {
        /**
         * Walks a copy of mObservers so an observer can unregister itself from inside
         * onGroupListChanged without a ConcurrentModificationException.
         */
        void notifyGroupsChanged() {
            for (ContactListListener observer : new ArrayList<>(mObservers)) {
                observer.onGroupListChanged();
            }
        }
    }

    /**
     * The private notifyGroupsChanged fires this after the ContactListListeners and
     * ContactGroupListeners and before the ContactListObservers.
     */
    public final GroupsObservable groupsObservable = new GroupsObservable();

    private final ContactManager manager;
    /**
     * Null until register(). findOrCreateContact, findContactByPhoneNumber, addContactToGroup and
     * removeGroup use it without a null check, so register() must have run first.
     */
    private ContactService contactService;

    /** Holders of the contacts of all groups, by lower-case contact URI. */
    private final Map<String, ContactHolder> holders = new HashMap<>();
    /**
     * Each observed group maps to the exact observer added to it, so unobserveGroup can remove
     * that instance. The key set also decides which contacts count as listed for
     * dropHoldersOutsideGroups.
     */
    private final Map<ContactGroup, ContactGroupObserver> groupObservers = new LinkedHashMap<>();
    /**
     * The list getGroups() hands out. rebuildGroups refills it in place rather than replacing it,
     * so callers holding it see updates. It is empty while inactive.
     */
    private final List<GroupInfo> groups = new ArrayList<>();
    /**
     * Set when groups arrive or the list loads, and cleared by unregister. While false,
     * rebuildGroups yields no groups and the presence and photo callbacks do nothing.
     */
    private boolean active;
    /**
     * Makes register() act only once for the delegate's life; unregister does not reset it.
     */
    private boolean registered;
    /**
     * Read from config in register and changed by setShowOfflineContacts. When false, offline
     * contacts are left out of the GroupInfos.
     */
    private boolean showOfflineContacts = true;
    /** URIs of contacts that addContactToGroup asked for and that have not arrived in their group yet. */
    private final List<String> pendingAdds = new ArrayList<>();

    /**
     * add() skips null and duplicates, so each listener hears an event once. Only some of these
     * lists have a remove method.
     */
    private final List<ContactListListener> contactListListeners = new ArrayList<>();
    private final List<ContactStateListener> stateListeners = new ArrayList<>();
    private final List<ContactGroupListener> groupListeners = new ArrayList<>();
    private final List<ContactListObserver> listObservers = new ArrayList<>();
    private final List<ContactLifecycleObserver> lifecycleObservers = new ArrayList<>();
    private final List<ContactSyncListener> syncListeners = new ArrayList<>();
    private final List<AvatarChangeListener> avatarListeners = new ArrayList<>();
    private final List<DelegateCallback> delegateCallbacks = new ArrayList<>();
    private final List<DialogCallback> buddyListListeners = new ArrayList<>();

    private final ContactServiceObserver serviceObserver = new ContactServiceObserver() {
        @Override
        public void OnContactGroupsChanged(ContactGroupVector added, ContactGroupVector removed) {
            // Removed groups are unobserved before added ones are observed, so a group in both
            // vectors ends up observed with a fresh observer.
            for (int i = 0; removed != null && i < removed.size(); i++) {
                unobserveGroup(removed.get(i));
            }
            for (int i = 0; added != null && i < added.size(); i++) {
                observeGroup(added.get(i));
                // Any added group turns the list active, even before the loaded callback arrives.
                active = true;
            }
            // Holders whose contacts were only in removed groups leave the index before the
            // rebuild.
            dropHoldersOutsideGroups();
            rebuildGroups();
            notifyGroupsChanged();
        }

        @Override
        public void OnContactListLoadedChanged() {
            boolean loaded = contactService.getContactListLoaded();
            Logger.info(Logger.LoggerModule.CONTACT, BuddyListContactDelegate.this, "OnContactListLoadedChanged",
                    "loaded=%b", loaded);
            // Only a change to loaded acts. A change to not loaded leaves the holders and groups
            // as they are.
            if (loaded) {
                active = true;
                // observeGroup skips groups already observed, so groups that came earlier through
                // OnContactGroupsChanged get no second observer.
                observeAllGroups();
                rebuildGroups();
                notifyListLoaded();
            }
        }
    };

    private final ContactPresenceUpdatedCallback presenceCallback = new ContactPresenceUpdatedCallback() {
        @Override
        public void OnContactPresenceUpdated(Contact contact) {
            // Presence moves a contact only when the list is sorted by it or offline contacts are hidden.
            if (active && findContactHolder(ContactUtils.getContactUri(contact)) != null
                    && (isSortedByPresence() || !showOfflineContacts)) {
                // The whole list is rebuilt for one contact's change. Presence of contacts outside
                // the list is ignored through the findContactHolder check.
                rebuildGroups();
                notifyContactListChanged();
            }
        }
    };

    private final ContactPhotoListener photoListener = new ContactPhotoListener() {
        @Override
        public void onPhotoRetrieved(String contactUri, String photoPath) {
            if (!active || findContactHolder(contactUri) == null) {
                return;
            }
            // createTime is the file's last-modified time in milliseconds as a decimal string, or
            // "0" when File.lastModified cannot read the file.
            String createTime = String.valueOf(new File(photoPath).lastModified());
            for (AvatarChangeListener listener : new ArrayList<>(avatarListeners)) {
                listener.onAvatarChanged(contactUri, photoPath, createTime);
            }
        }
    };

    /**
     * Only stores the manager; nothing is observed until register().
     */
    public BuddyListContactDelegate(ContactManager manager) {
        this.manager = manager;
    }

    // ---- life cycle ----

    /**
     * Starts following the contact service; called once, after the contact service exists.
     */
    public void register() {
        // Stops a second call from adding the service observer, presence callback and photo
        // listener again.
        if (registered) {
            return;
        }
        registered = true;
        contactService = SFHelper.getContactService();
        showOfflineContacts = JcfServiceManager.getInstance().getConfigManager().getContactConfigDelegate()
                .shouldShowOfflineContacts();
        contactService.addObserver(serviceObserver);
        SFHelper.getPresenceService().RegisterContactPresenceUpdatedCallback(presenceCallback);
        manager.getContactPhotoManager().addPhotoListener(photoListener);
        // Covers a list that is already loaded at registration. Holders and groups are built here,
        // but below only onServiceReady is sent, not the loaded notifications.
        if (contactService.getContactListLoaded()) {
            active = true;
            observeAllGroups();
            rebuildGroups();
        }
        // Lifecycle observers get onServiceReady once, whether or not the list was loaded.
        for (ContactLifecycleObserver observer : new ArrayList<>(lifecycleObservers)) {
            observer.onServiceReady();
        }
    }

    /**
     * Empties the list at sign-out. The delegate keeps following the service, so the groups of
     * the next sign-in come in again.
     */
    public void unregister() {
        // Cleared first so presence and photo callbacks during or after teardown are ignored.
        active = false;
        // Walks a copy of the key set because unobserveGroup removes entries from groupObservers.
        for (ContactGroup group : new ArrayList<>(groupObservers.keySet())) {
            unobserveGroup(group);
        }
        for (ContactHolder holder : holders.values()) {
            // Each holder is told to unregister before the index forgets it.
            holder.unregisterObserver();
        }
        holders.clear();
        groups.clear();
        pendingAdds.clear();
        for (ContactListObserver observer : new ArrayList<>(listObservers)) {
            observer.onContactListCleared();
        }
        for (ContactLifecycleObserver observer : new ArrayList<>(lifecycleObservers)) {
            observer.onSignedOut();
        }
        // Besides the group listeners, this sends the list observers onContactListChanged, after
        // the onContactListCleared above.
        notifyGroupsChanged();
    }

    /**
     * True while the list belongs to a signed-in user.
     */
    public boolean isActive() {
        return active;
    }

    public boolean isContactListLoaded() {
        // False before register().
        return contactService != null && contactService.getContactListLoaded();
    }

    // ---- listeners ----

    private static <T> void add(List<T> list, T listener) {
        if (listener != null && !list.contains(listener)) {
            list.add(listener);
        }
    }

    public void addContactListListener(ContactListListener listener) {
        add(contactListListeners, listener);
    }

    public void removeContactListListener(ContactListListener listener) {
        contactListListeners.remove(listener);
    }

    public void addContactChangeListener(ContactStateListener listener) {
        add(stateListeners, listener);
    }

    public void removeContactChangeListener(ContactStateListener listener) {
        stateListeners.remove(listener);
    }

    public void addListener(ContactGroupListener listener) {
        add(groupListeners, listener);
    }

    public void removeListener(ContactGroupListener listener) {
        groupListeners.remove(listener);
    }

    public void addContactListObserver(ContactListObserver observer) {
        add(listObservers, observer);
    }

    /**
     * The observer hears when the contact service is ready, when the list loads or its contacts
     * change (both as onSignedIn), and when the list is emptied at sign-out.
     */
    public void registerObserver(ContactLifecycleObserver observer) {
        add(lifecycleObservers, observer);
    }

    public void addSyncListener(ContactSyncListener listener) {
        add(syncListeners, listener);
    }

    public void addAvatarListener(AvatarChangeListener listener) {
        add(avatarListeners, listener);
    }

    public void addDelegateCallback(DelegateCallback callback) {
        add(delegateCallbacks, callback);
    }

    public void removeDelegateCallback(DelegateCallback callback) {
        delegateCallbacks.remove(callback);
    }

    /**
     * The sign-in screen's loading dialog hears onReady when the list has loaded.
     */
    public void addBuddyListListener(DialogCallback listener) {
        add(buddyListListeners, listener);
    }

    public void removeBuddyListListener(DialogCallback listener) {
        buddyListListeners.remove(listener);
    }

    // ---- notifications ----

    private void notifyListLoaded() {
        // Runs in a fixed order: list listeners, list observers, lifecycle observers (onSignedIn),
        // sync listeners (onSyncRequested), and last the sign-in dialog's onReady.
        for (ContactListListener listener : new ArrayList<>(contactListListeners)) {
            listener.onContactListLoaded();
        }
        for (ContactListObserver observer : new ArrayList<>(listObservers)) {
            observer.onContactListLoaded();
        }
        for (ContactLifecycleObserver observer : new ArrayList<>(lifecycleObservers)) {
            observer.onSignedIn();
        }
        for (ContactSyncListener listener : new ArrayList<>(syncListeners)) {
            listener.onSyncRequested();
        }
        for (DialogCallback listener : new ArrayList<>(buddyListListeners)) {
            listener.onReady();
        }
    }

    private void notifyGroupsChanged() {
        for (ContactListListener listener : new ArrayList<>(contactListListeners)) {
            listener.onGroupListChanged();
        }
        for (ContactGroupListener listener : new ArrayList<>(groupListeners)) {
            listener.onGroupListChanged();
        }
        groupsObservable.notifyGroupsChanged();
        for (ContactListObserver observer : new ArrayList<>(listObservers)) {
            observer.onContactListChanged();
        }
    }

    private void notifyContactListChanged() {
        for (ContactListListener listener : new ArrayList<>(contactListListeners)) {
            listener.onContactListChanged();
        }
        for (ContactListObserver observer : new ArrayList<>(listObservers)) {
            observer.onContactListChanged();
        }
    }

    /**
     * Fans one membership change out to every listener kind. onContactsRemoved and
     * onContactsDeleted go out only when something was removed. onContactsUpdated goes out only
     * when something was added. Lifecycle observers always hear onSignedIn.
     */
    private void notifyMembersChanged(List<Contact> added, List<Contact> removed) {
        notifyContactListChanged();
        for (ContactGroupListener listener : new ArrayList<>(groupListeners)) {
            listener.onContactsChanged();
            if (!removed.isEmpty()) {
                listener.onContactsRemoved();
            }
        }
        if (!removed.isEmpty()) {
            for (ContactListListener listener : new ArrayList<>(contactListListeners)) {
                listener.onContactsDeleted();
            }
        }
        if (!added.isEmpty()) {
            // Converted once; the same ContactInfo list goes to every listener.
            List<ContactInfo> infos = new ArrayList<>(added.size());
            for (Contact contact : added) {
                infos.add(ContactInfo.fromContact(contact));
            }
            for (ContactListListener listener : new ArrayList<>(contactListListeners)) {
                listener.onContactsUpdated(infos);
            }
        }
        for (ContactLifecycleObserver observer : new ArrayList<>(lifecycleObservers)) {
            observer.onSignedIn();
        }
    }

    /**
     * The display name of a listed contact changed: its place in the sorted groups may change.
     */
    public void notifyDisplayNameChanged(ContactHolder holder) {
        // Only rebuilds and tells no listener, so screens see the new order the next time they
        // read getGroups().
        rebuildGroups();
    }

    /**
     * The name of a listed contact changed: the group listeners show names.
     */
    public void notifyContactNameChanged(ContactHolder holder) {
        for (ContactGroupListener listener : new ArrayList<>(groupListeners)) {
            listener.onContactsChanged();
        }
    }

    /**
     * A listed contact changed in a way the lists show.
     */
    public void notifyContactChanged(ContactHolder holder) {
        notifyContactListChanged();
    }

    /**
     * Any change of a listed contact's details; the address book sync copies them.
     */
    public void notifyContactUpdated(ContactHolder holder) {
        List<ContactInfo> infos = new ArrayList<>(1);
        infos.add(ContactInfo.fromContact(holder.contact));
        for (ContactListListener listener : new ArrayList<>(contactListListeners)) {
            listener.onContactsUpdated(infos);
        }
    }

    /**
     * A listed contact got a new URI: the holder is found under the new one from now on.
     */
    public void updateContactUri(String oldUri, String newUri, ContactHolder holder) {
        // The old key is removed before the new one is put. If the two URIs differ only in case,
        // e.g. "sip:A@x" to "sip:a@x", both map to "sip:a@x" and the holder stays indexed.
        holders.remove(key(oldUri));
        holder.uri = newUri;
        holders.put(key(newUri), holder);
        for (ContactStateListener listener : new ArrayList<>(stateListeners)) {
            listener.onContactUriChanged(newUri);
        }
    }

    // ---- groups and holders ----

    private static String key(String uri) {
        return uri == null ? "" : uri.toLowerCase(Locale.ROOT);
    }

    private void observeAllGroups() {
        ContactGroupVector vector = contactService.getContactGroups();
        for (int i = 0; i < vector.size(); i++) {
            observeGroup(vector.get(i));
        }
    }

    private void observeGroup(final ContactGroup group) {
        // A null group or one already observed is skipped, so each group has at most one observer.
        if (group == null || groupObservers.containsKey(group)) {
            return;
        }
        ContactGroupObserver observer = new ContactGroupObserver() {
            @Override
            public void OnNameChanged() {
                rebuildGroups();
                notifyGroupsChanged();
            }

            @Override
            public void OnContactsChanged(ContactVector added, ContactVector removed) {
                onGroupMembersChanged(group, added, removed);
            }
        };
        groupObservers.put(group, observer);
        group.addObserver(observer);
        // Holders are made for the group's current members right away, so findContactHolder knows
        // them before any rebuild.
        ContactVector contacts = group.getContacts();
        for (int i = 0; i < contacts.size(); i++) {
            holderFor(contacts.get(i));
        }
    }

    private void unobserveGroup(ContactGroup group) {
        // Removing the entry first makes a group that was never observed a no-op. Holders are not
        // dropped here: OnContactGroupsChanged does that afterwards, and unregister clears them
        // all.
        ContactGroupObserver observer = groupObservers.remove(group);
        if (observer != null) {
            group.removeObserver(observer);
        }
    }

    private ContactHolder holderFor(Contact contact) {
        // Returns the existing holder for the URI, or makes and indexes one. A holder keeps the
        // first Contact object seen for its key.
        String key = key(ContactUtils.getContactUri(contact));
        ContactHolder holder = holders.get(key);
        if (holder == null) {
            holder = new ContactHolder(contact);
            holders.put(key, holder);
        }
        return holder;
    }

    private boolean isInAnyGroup(Contact contact) {
        // Matches by object identity, not by URI. A holder whose Contact object differs from the
        // one in the group counts as outside it.
        for (ContactGroup group : groupObservers.keySet()) {
            ContactVector contacts = group.getContacts();
            for (int i = 0; i < contacts.size(); i++) {
                if (contacts.get(i) == contact) {
                    return true;
                }
            }
        }
        return false;
    }

    private void dropHoldersOutsideGroups() {
        // Walks a copy of the entries because holders changes inside the loop.
        for (Map.Entry<String, ContactHolder> entry : new ArrayList<>(holders.entrySet())) {
            if (!isInAnyGroup(entry.getValue().contact)) {
                entry.getValue().unregisterObserver();
                holders.remove(entry.getKey());
            }
        }
    }

    private void onGroupMembersChanged(ContactGroup group, ContactVector added, ContactVector removed) {
        List<Contact> addedContacts = new ArrayList<>();
        List<Contact> removedContacts = new ArrayList<>();
        // Added contacts get holders first, so the rebuild and the notifications can find them.
        for (int i = 0; added != null && i < added.size(); i++) {
            Contact contact = added.get(i);
            holderFor(contact);
            addedContacts.add(contact);
        }
        for (int i = 0; removed != null && i < removed.size(); i++) {
            removedContacts.add(removed.get(i));
        }
        // A removed contact still in another observed group keeps its holder; only contacts in no
        // group are dropped.
        dropHoldersOutsideGroups();
        rebuildGroups();
        notifyMembersChanged(addedContacts, removedContacts);
        // Success is reported only for contacts that addContactToGroup marked pending, and only
        // after the listeners have heard of the change. Each pending entry is used up once.
        for (Contact contact : addedContacts) {
            if (pendingAdds.remove(key(contact.getUri()))) {
                for (DelegateCallback callback : new ArrayList<>(delegateCallbacks)) {
                    callback.onSuccess();
                }
            }
        }
    }

    /**
     * A sort method of 1 selects the presence comparator; any other value sorts with
     * ContactComparator.
     */
    private boolean isSortedByPresence() {
        return JcfServiceManager.getInstance().getConfigManager().getContactConfigDelegate()
                .getSortingContactMethod() == 1;
    }

    private Comparator<ContactHolder> comparator() {
        // The config is read and a new comparator made for every sort.
        return isSortedByPresence() ? new ContactPresenceComparator() : new ContactComparator();
    }

    private List<ContactHolder> membersOf(ContactGroup group, boolean includeOffline) {
        List<ContactHolder> members = new ArrayList<>();
        ContactVector contacts = group.getContacts();
        for (int i = 0; i < contacts.size(); i++) {
            Contact contact = contacts.get(i);
            // The offline test is ContactUtils from the utils package, not the contact package one
            // imported above.
            if (includeOffline || !com.cisco.jabber.utils.ContactUtils.isOffline(contact)) {
                members.add(holderFor(contact));
            }
        }
        Collections.sort(members, comparator());
        return members;
    }

    /**
     * Builds the GroupInfos again from the service's groups, in the service's order, into the same
     * list, so a screen that holds the list from getGroups() sees the new groups.
     */
    private void rebuildGroups() {
        // Built in a local list and swapped in at the end, so an exception from the service while
        // building leaves the previous groups in place.
        List<GroupInfo> infos = new ArrayList<>();
        // When inactive or before register(), the shared list ends up empty.
        if (active && contactService != null) {
            ContactGroupVector vector = contactService.getContactGroups();
            for (int i = 0; i < vector.size(); i++) {
                ContactGroup group = vector.get(i);
                // Each GroupInfo gets freshly sorted holders. With offline contacts hidden, a
                // group with no online member still appears, with an empty member list.
                infos.add(new GroupInfo(group, membersOf(group, showOfflineContacts)));
            }
        }
        groups.clear();
        groups.addAll(infos);
    }

    /**
     * Sorts the list again, after the user changed the sort order.
     */
    public void resortContacts() {
        // Rebuilds every time, since the comparator is picked from config at each rebuild.
        rebuildGroups();
        notifyContactListChanged();
    }

    public void setShowOfflineContacts(boolean show) {
        // Nothing is rebuilt or announced when the setting is unchanged.
        if (showOfflineContacts != show) {
            showOfflineContacts = show;
            rebuildGroups();
            notifyContactListChanged();
        }
    }

    public List<GroupInfo> getGroups() {
        // The live list, not a copy; rebuildGroups changes it in place.
        return groups;
    }

    /**
     * The groups that list this contact.
     */
    public List<GroupInfo> getGroups(ContactHolder holder) {
        // Checks object identity against the service's group, so the result also holds groups
        // where the contact is hidden as offline.
        List<GroupInfo> result = new ArrayList<>();
        for (GroupInfo info : groups) {
            if (info.group == null) {
                continue;
            }
            ContactVector contacts = info.group.getContacts();
            for (int i = 0; i < contacts.size(); i++) {
                if (contacts.get(i) == holder.contact) {
                    result.add(info);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Names of the groups a contact can be added to (directory groups take no additions).
     */
    public List<String> getNameList() {
        List<String> names = new ArrayList<>();
        for (GroupInfo info : groups) {
            // GroupInfos without a ContactGroup are skipped as well.
            if (info.group != null && !info.group.getIsDirectoryGroup()) {
                names.add(info.name);
            }
        }
        return names;
    }

    /**
     * Every member of every group, offline ones included when asked for.
     */
    public Map<GroupInfo, List<ContactHolder>> getGroupMembers(boolean includeOffline) {
        // LinkedHashMap keeps the order of getGroups(). Members are read again from the service,
        // so includeOffline applies whatever the current showOfflineContacts setting is.
        Map<GroupInfo, List<ContactHolder>> members = new LinkedHashMap<>();
        for (GroupInfo info : groups) {
            if (info.group != null) {
                members.put(info, membersOf(info.group, includeOffline));
            }
        }
        return members;
    }

    /**
     * All members of the group, offline ones included.
     */
    public List<ContactHolder> getContactHolders(GroupInfo groupInfo) {
        // A GroupInfo without a group gives an empty list.
        return groupInfo.group == null ? new ArrayList<ContactHolder>() : membersOf(groupInfo.group, true);
    }

    public List<Contact> getContacts(GroupInfo groupInfo) {
        List<Contact> contacts = new ArrayList<>();
        for (ContactHolder holder : getContactHolders(groupInfo)) {
            contacts.add(holder.contact);
        }
        return contacts;
    }

    /**
     * Holders of all contacts of the list.
     */
    public Collection<ContactHolder> getContactHolders() {
        // A copy in HashMap order, so callers can iterate it while the index changes.
        return new ArrayList<>(holders.values());
    }

    // ---- finding contacts ----

    public ContactHolder findContactHolder(String uri) {
        // A null or empty URI gives null; otherwise the match ignores case through key().
        if (TextUtils.isEmpty(uri)) {
            return null;
        }
        return holders.get(key(uri));
    }

    public boolean containsContact(String uri) {
        return findContactHolder(uri) != null;
    }

    /**
     * The contact of the list with this URI, or null.
     */
    public Contact getContactByUri(String uri) {
        ContactHolder holder = findContactHolder(uri);
        return holder == null ? null : holder.contact;
    }

    /**
     * Any contact the contact service knows with this URI, in the list or not; null if none.
     */
    public Contact findExistContactByUri(String uri) {
        // Asks the service, so it also finds contacts that are in no group of the list.
        return contactService == null ? null : contactService.FindExistingContactByUri(uri);
    }

    /**
     * The contact of the list with this URI, else any the service knows.
     */
    public Contact findContact(String uri) {
        Contact contact = getContactByUri(uri);
        return contact != null ? contact : findExistContactByUri(uri);
    }

    public Contact findOrCreateContact(String uri) {
        Contact contact = getContactByUri(uri);
        // Unlike findContact, this lets the service create the contact when none exists.
        return contact != null ? contact : contactService.FindOrCreateContactByUri(uri);
    }

    private static boolean hasNumber(Contact contact, String number) {
        // Compares digits only, so "+1 (555) 010-2000" and "15550102000" match. A country prefix
        // on one side only makes them differ.
        String digits = number.replaceAll("[^0-9]", "");
        // A number with no digits matches nothing.
        if (digits.isEmpty()) {
            return false;
        }
        PhoneNumberVector numbers = contact.getPhoneNumbers();
        for (int i = 0; numbers != null && i < numbers.size(); i++) {
            if (digits.equals(numbers.get(i).getNumber().replaceAll("[^0-9]", ""))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The contact of the list with this number, else the one the service finds or makes for it.
     */
    public Contact findContactByPhoneNumber(String number, String displayName) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        // Scans every holder. If several contacts share the number, the first in HashMap order
        // wins.
        for (ContactHolder holder : holders.values()) {
            if (hasNumber(holder.contact, number)) {
                return holder.contact;
            }
        }
        return contactService.FindOrCreateContactByPhoneNumber(number, displayName, false);
    }

    // ---- changing the list ----

    /**
     * Adds the contact to the named group, making the group when there is none of that name. The
     * delegate callbacks hear of success once the contact is in the group.
     */
    public void addContactToGroup(String groupName, String uri) {
        // When AddGroup was needed, the group is looked up by name again. Not finding it either
        // way is reported as a failure.
        ContactGroup group = contactService.FindGroupByName(groupName);
        if (group == null) {
            contactService.AddGroup(groupName);
            group = contactService.FindGroupByName(groupName);
        }
        Contact contact = contactService.FindOrCreateContactByUri(uri);
        // onFailure gets the localized message naming the URI, and nothing is marked pending.
        if (group == null || contact == null) {
            for (DelegateCallback callback : new ArrayList<>(delegateCallbacks)) {
                callback.onFailure(JabberApplication.getApplication().getString(
                        com.cisco.im.intune.R.string.contact_add_failed, uri));
            }
            return;
        }
        // The group is observed before AddContact so its OnContactsChanged reaches
        // onGroupMembersChanged, which reports the success.
        observeGroup(group);
        // Marked pending before the add, in case the group reports the new member from within
        // AddContact.
        pendingAdds.add(key(contact.getUri()));
        group.AddContact(contact);
    }

    public void removeGroup(ContactGroup group) {
        // Only asks the service. Local groups and holders change only when OnContactGroupsChanged
        // arrives, not here.
        contactService.RemoveGroup(group);
    }

    /**
     * Opens the chat with the contact of this key (its URI).
     */
    public void startChat(String contactKey) {
        // The key is passed straight through as the chat URI.
        ChatUtils.startChatByUri(JabberApplication.getContext(), contactKey);
    }
}
