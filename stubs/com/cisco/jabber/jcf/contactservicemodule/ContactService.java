// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.contactservicemodule;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * The contact service: keeps the contacts, groups, favourites and recent contacts of this client in memory, runs
 * searches over them and over the directory that ContactServerSide holds, and tells its observers of every change
 * (synchronously, on the calling thread). SFHelper makes the one instance.
 */
public class ContactService {
    private static final int[] INITIALS_COLORS = {
            0xFF1B7A9B, 0xFF2E7D32, 0xFF8E24AA, 0xFFC62828, 0xFFEF6C00, 0xFF00838F, 0xFF5D4037, 0xFF3949AB
    };

    private final List<ContactServiceObserver> observers = new ArrayList<>();
    private final List<Contact> contacts = new ArrayList<>();
    private final List<ContactGroup> groups = new ArrayList<>();
    private final LinkedList<Contact> recentContacts = new LinkedList<>();
    private final FavouriteList favouriteList = new FavouriteList(this);
    private final List<ContactSearchCompletionCallback> searchCallbacks = new ArrayList<>();
    private final List<DirectoryGroupSearchCompletionCallback> directoryGroupSearchCallbacks = new ArrayList<>();

    private Contact clientUser;
    private boolean contactListLoaded;
    private boolean searching;
    private boolean credentialsEditable;
    private DirectoryCredentialsVerified directoryCredentialsVerified = DirectoryCredentialsVerified.UNKNOWN;

    /** Results of the last Search, and how many of them were handed out so far. */
    private final List<Contact> lastResults = new ArrayList<>();
    private int deliveredResults;

    public ContactService() {
    }

    // ---- observers ----

    public void addObserver(ContactServiceObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(ContactServiceObserver observer) {
        observers.remove(observer);
    }

    private List<ContactServiceObserver> observers() {
        return new ArrayList<>(observers);
    }

    void notifyFavouriteListChanged() {
        for (ContactServiceObserver observer : observers()) {
            observer.OnFavouriteListChanged();
        }
    }

    private void notifyGroupsChanged(ContactGroupVector added, ContactGroupVector removed) {
        for (ContactServiceObserver observer : observers()) {
            observer.OnContactGroupsChanged(added, removed);
        }
    }

    private void setSearching(boolean value) {
        if (searching != value) {
            searching = value;
            for (ContactServiceObserver observer : observers()) {
                observer.OnIsSearchingChanged();
            }
        }
    }

    // ---- state that the server side sets ----

    void setClientUser(Contact contact) {
        if (clientUser != contact) {
            clientUser = contact;
            for (ContactServiceObserver observer : observers()) {
                observer.OnClientUserChanged();
            }
        }
    }

    void setContactListLoaded(boolean loaded) {
        if (contactListLoaded != loaded) {
            contactListLoaded = loaded;
            for (ContactServiceObserver observer : observers()) {
                observer.OnContactListLoadedChanged();
            }
        }
    }

    void setCredentialsEditable(boolean editable) {
        if (credentialsEditable != editable) {
            credentialsEditable = editable;
            for (ContactServiceObserver observer : observers()) {
                observer.OnIsCredentialsEditableChanged();
            }
        }
    }

    void setDirectoryCredentialsVerified(DirectoryCredentialsVerified verified) {
        if (directoryCredentialsVerified != verified) {
            directoryCredentialsVerified = verified;
            for (ContactServiceObserver observer : observers()) {
                observer.OnDirectoryCredentialsVerifiedChanged();
            }
        }
    }

    /** Drops everything this client holds (ContactServerSide.reset()). */
    void clear() {
        contacts.clear();
        groups.clear();
        recentContacts.clear();
        favouriteList.clear();
        lastResults.clear();
        deliveredResults = 0;
        clientUser = null;
        contactListLoaded = false;
        searching = false;
        credentialsEditable = false;
        directoryCredentialsVerified = DirectoryCredentialsVerified.UNKNOWN;
    }

    List<Contact> knownContacts() {
        return contacts;
    }

    public boolean getContactListLoaded() {
        return contactListLoaded;
    }

    public boolean getIsSearching() {
        return searching;
    }

    public boolean getIsCredentialsEditable() {
        return credentialsEditable;
    }

    public DirectoryCredentialsVerified getDirectoryCredentialsVerified() {
        return directoryCredentialsVerified;
    }

    public boolean getDirectoryGroupsSupported() {
        return ContactServerSide.directoryGroupsSupported();
    }

    public boolean getDirectoryGroupsPredictiveSearchSupported() {
        return ContactServerSide.directoryGroupsSupported();
    }

    public int getDirectoryGroupLimit() {
        return ContactServerSide.directoryGroupLimit();
    }

    public void CheckForMigration(CheckForContactMigrationCallback callback) {
        if (callback != null) {
            callback.OnMigrationChecked(ContactServerSide.migrationNeeded());
        }
    }

    // ---- the client user ----

    public Contact getClientUser() {
        return clientUser;
    }

    public String GetClientUserDisplayName() {
        return clientUser == null ? "" : clientUser.getDisplayName();
    }

    /** Takes the image file at the given path as the client user's photo and hands it to the photo callbacks. */
    public void SetClientUserAvatar(String path) {
        if (clientUser == null || path == null) {
            return;
        }
        Image image = new Image();
        File file = new File(path);
        if (file.isFile()) {
            try {
                byte[] bytes = Files.readAllBytes(file.toPath());
                image.initData(bytes, bytes.length);
            } catch (IOException ignored) {
                // an unreadable file leaves the image empty
            }
        }
        image.setLocalPath(path);
        clientUser.setLocalPhoto(new Photo(path, image));
        clientUser.RetrievePhoto("avator");
    }

    // ---- finding and creating contacts ----

    private Contact add(Contact contact) {
        contacts.add(contact);
        return contact;
    }

    private Contact fromDirectory(ContactServerSide.DirectoryEntry entry) {
        Contact contact = new Contact(this, entry.uri);
        contact.applyDirectoryEntry(entry);
        ContactServerSide.applyBlocked(contact);
        return add(contact);
    }

    public Contact FindExistingContactByUri(String uri) {
        if (uri == null || uri.isEmpty()) {
            return null;
        }
        for (Contact contact : contacts) {
            if (contact.getUri().equalsIgnoreCase(uri)) {
                return contact;
            }
        }
        return null;
    }

    public Contact FindOrCreateContactByUri(String uri) {
        return FindOrCreateContactByUri(uri, "", false);
    }

    /** The known contact with this URI, else one made from its directory entry, else a new contact named preferredDisplayName (or the URI). */
    public Contact FindOrCreateContactByUri(String uri, String preferredDisplayName, boolean global) {
        if (uri == null || uri.isEmpty()) {
            return null;
        }
        Contact contact = FindExistingContactByUri(uri);
        if (contact != null) {
            return contact;
        }
        ContactServerSide.DirectoryEntry entry = ContactServerSide.findDirectoryEntry(uri);
        if (entry != null) {
            return fromDirectory(entry);
        }
        contact = new Contact(this, uri);
        contact.setDisplayNameQuietly(preferredDisplayName == null || preferredDisplayName.isEmpty() ? uri : preferredDisplayName);
        ContactServerSide.applyBlocked(contact);
        return add(contact);
    }

    public Contact FindOrCreateContactByUUID(String uuid, String preferredDisplayName, boolean global) {
        if (uuid == null || uuid.isEmpty()) {
            return null;
        }
        for (Contact contact : contacts) {
            if (contact.getUUID().equalsIgnoreCase(uuid)) {
                return contact;
            }
        }
        ContactServerSide.DirectoryEntry entry = ContactServerSide.findDirectoryEntryByUuid(uuid);
        if (entry != null) {
            return fromDirectory(entry);
        }
        return FindOrCreateContactByUri(uuid, preferredDisplayName, global);
    }

    public Contact FindOrCreateContactByPhoneNumber(String phoneNumber, String displayName, boolean global) {
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            return null;
        }
        for (Contact contact : contacts) {
            if (hasNumber(contact, phoneNumber)) {
                return contact;
            }
        }
        ContactServerSide.DirectoryEntry entry = ContactServerSide.findDirectoryEntryByPhoneNumber(phoneNumber);
        if (entry != null) {
            return fromDirectory(entry);
        }
        Contact contact = new Contact(this, "");
        contact.setDisplayNameQuietly(displayName == null || displayName.isEmpty() ? phoneNumber : displayName);
        contact.addPhoneNumberQuietly(PhoneNumberType.Other, phoneNumber);
        return add(contact);
    }

    public Contact FindOrCreateContactByEmailAddress(String email) {
        if (email == null || email.isEmpty()) {
            return null;
        }
        for (Contact contact : contacts) {
            if (contact.getEmailAddress().equalsIgnoreCase(email)) {
                return contact;
            }
        }
        ContactServerSide.DirectoryEntry entry = ContactServerSide.findDirectoryEntryByEmail(email);
        if (entry != null) {
            Contact known = FindExistingContactByUri(entry.uri);
            return known != null ? known : fromDirectory(entry);
        }
        Contact contact = new Contact(this, "");
        contact.setDisplayNameQuietly(email);
        contact.setEmailQuietly(email);
        return add(contact);
    }

    static String digits(String number) {
        StringBuilder digits = new StringBuilder();
        for (char c : number.toCharArray()) {
            if (Character.isDigit(c)) {
                digits.append(c);
            }
        }
        return digits.toString();
    }

    static boolean sameNumber(String one, String two) {
        String a = digits(one);
        return !a.isEmpty() && a.equals(digits(two));
    }

    private static boolean hasNumber(Contact contact, String number) {
        PhoneNumberVector numbers = contact.getPhoneNumbers();
        for (int i = 0; i < numbers.size(); i++) {
            if (sameNumber(numbers.get(i).getNumber(), number)) {
                return true;
            }
        }
        return false;
    }

    // ---- recent contacts ----

    void markRecent(Contact contact) {
        recentContacts.remove(contact);
        recentContacts.addFirst(contact);
    }

    boolean isRecentContact(Contact contact) {
        return recentContacts.contains(contact);
    }

    /** The contacts last marked recent, newest first. */
    public ContactVector RecentContactsList(int max) {
        ContactVector vector = new ContactVector();
        for (Contact contact : recentContacts) {
            if (vector.size() >= max) {
                break;
            }
            vector.add(contact);
        }
        return vector;
    }

    // ---- groups ----

    boolean isInContactList(Contact contact) {
        for (ContactGroup group : groups) {
            if (group.contains(contact)) {
                return true;
            }
        }
        return false;
    }

    public ContactGroupVector getContactGroups() {
        ContactGroupVector vector = new ContactGroupVector();
        for (ContactGroup group : groups) {
            vector.add(group);
        }
        return vector;
    }

    public ContactGroup FindGroupByName(String name) {
        for (ContactGroup group : groups) {
            if (group.getName().equals(name)) {
                return group;
            }
        }
        return null;
    }

    public ContactGroup FindGroupByIdentifier(String identifier) {
        for (ContactGroup group : groups) {
            if (group.getIdentifier().equals(identifier)) {
                return group;
            }
        }
        return null;
    }

    ContactGroup addGroupQuietly(String name, boolean directoryGroup) {
        ContactGroup group = FindGroupByName(name);
        if (group == null) {
            group = new ContactGroup(name, directoryGroup);
            groups.add(group);
        }
        return group;
    }

    private void notifyAdded(ContactGroup group) {
        ContactGroupVector added = new ContactGroupVector();
        added.add(group);
        notifyGroupsChanged(added, new ContactGroupVector());
    }

    /** Makes a group of the contact list, unless one with that name exists. */
    public void AddGroup(String name) {
        if (name == null || name.isEmpty() || FindGroupByName(name) != null) {
            return;
        }
        notifyAdded(addGroupQuietly(name, false));
    }

    public void RemoveGroup(ContactGroup group) {
        if (group == null || !groups.remove(group)) {
            return;
        }
        ContactGroupVector removed = new ContactGroupVector();
        removed.add(group);
        notifyGroupsChanged(new ContactGroupVector(), removed);
    }

    public void ClearContactGroups() {
        if (groups.isEmpty()) {
            return;
        }
        ContactGroupVector removed = getContactGroups();
        groups.clear();
        notifyGroupsChanged(new ContactGroupVector(), removed);
    }

    private int directoryGroupCount() {
        int count = 0;
        for (ContactGroup group : groups) {
            if (group.getIsDirectoryGroup()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Adds the directory group of that name with the members the directory lists. A name the directory does not
     * know, a group already added or one over the limit is refused with a service event of the contact service.
     */
    public void AddDirectoryGroup(String groupName, String groupIdentifier) {
        List<String> members = ContactServerSide.findDirectoryGroup(groupName);
        if (members == null || !ContactServerSide.directoryGroupsSupported()) {
            ContactServerSide.postServiceEvent(ContactServiceEventCodes.AddDirectoryGroupFailed);
            return;
        }
        if (FindGroupByName(groupName) != null) {
            ContactServerSide.postServiceEvent(ContactServiceEventCodes.DirectoryGroupAlreadyExist);
            return;
        }
        if (directoryGroupCount() >= ContactServerSide.directoryGroupLimit()) {
            ContactServerSide.postServiceEvent(ContactServiceEventCodes.DirectoryGroupLimitExceeded);
            return;
        }
        ContactGroup group = addGroupQuietly(groupName, true);
        for (String uri : members) {
            Contact contact = FindOrCreateContactByUri(uri);
            if (contact != null && !group.contains(contact)) {
                group.AddContact(contact);
            }
        }
        notifyAdded(group);
    }

    public void RemoveDirectoryGroup(String groupName) {
        ContactGroup group = FindGroupByName(groupName);
        if (group != null && group.getIsDirectoryGroup()) {
            RemoveGroup(group);
        }
    }

    // ---- favourites ----

    public FavouriteList getFavouriteList() {
        return favouriteList;
    }

    // ---- searches ----

    public void RegisterContactSearchResultsAddedCallback(ContactSearchCompletionCallback callback) {
        if (callback != null && !searchCallbacks.contains(callback)) {
            searchCallbacks.add(callback);
        }
    }

    public void UnregisterContactSearchResultsAddedCallback(ContactSearchCompletionCallback callback) {
        searchCallbacks.remove(callback);
    }

    public void RegisterDirectoryGroupSearchResultsCallback(DirectoryGroupSearchCompletionCallback callback) {
        if (callback != null && !directoryGroupSearchCallbacks.contains(callback)) {
            directoryGroupSearchCallbacks.add(callback);
        }
    }

    public void UnregisterDirectoryGroupSearchResultsCallback(DirectoryGroupSearchCompletionCallback callback) {
        directoryGroupSearchCallbacks.remove(callback);
    }

    private static boolean contains(String value, String query) {
        return value != null && value.toLowerCase(Locale.ROOT).contains(query);
    }

    private static boolean matches(Contact contact, String query) {
        if (contains(contact.getDisplayName(), query) || contains(contact.getUri(), query)
                || contains(contact.getEmailAddress(), query) || contains(contact.getFirstName(), query)
                || contains(contact.getLastName(), query)) {
            return true;
        }
        String queryDigits = digits(query);
        if (queryDigits.isEmpty() || queryDigits.length() != query.replaceAll("[\\s()+\\-.]", "").length()) {
            return false;
        }
        PhoneNumberVector numbers = contact.getPhoneNumbers();
        for (int i = 0; i < numbers.size(); i++) {
            if (digits(numbers.get(i).getNumber()).contains(queryDigits)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches the contacts this client knows and the directory for the query (name, URI, e-mail or number) and
     * hands the first max results to the search callbacks; SearchMore hands out the next ones.
     */
    public void Search(ContactServicePredictiveSearchType type, String query, int max) {
        setSearching(true);
        lastResults.clear();
        deliveredResults = 0;
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        if (!q.isEmpty()) {
            boolean robots = type != ContactServicePredictiveSearchType.CONTACT;
            for (Contact contact : new ArrayList<>(contacts)) {
                if ((robots || !contact.getIsBot()) && matches(contact, q)) {
                    lastResults.add(contact);
                }
            }
            for (ContactServerSide.DirectoryEntry entry : ContactServerSide.directoryEntries()) {
                if (!robots && entry.bot) {
                    continue;
                }
                Contact known = entry.uri.isEmpty() ? null : FindExistingContactByUri(entry.uri);
                if (known != null) {
                    continue;
                }
                Contact candidate = new Contact(this, entry.uri);
                candidate.applyDirectoryEntry(entry);
                if (matches(candidate, q)) {
                    lastResults.add(entry.uri.isEmpty() ? FindOrCreateContactByUUID(entry.uuid, "", true)
                            : FindOrCreateContactByUri(entry.uri));
                }
            }
            lastResults.sort(Comparator.comparing((Contact c) -> !isInContactList(c))
                    .thenComparing(c -> c.getDisplayName().toLowerCase(Locale.ROOT)));
        }
        deliver(type, max);
    }

    public void SearchMore(ContactServicePredictiveSearchType type, int count) {
        setSearching(true);
        deliver(type, count);
    }

    private void deliver(ContactServicePredictiveSearchType type, int count) {
        ContactVector vector = new ContactVector();
        while (deliveredResults < lastResults.size() && vector.size() < count) {
            vector.add(lastResults.get(deliveredResults++));
        }
        boolean more = deliveredResults < lastResults.size();
        for (ContactSearchCompletionCallback callback : new ArrayList<>(searchCallbacks)) {
            callback.OnContactSearchResultsAdded(type, vector, true, more, false);
        }
        setSearching(false);
    }

    /** Hands the directory groups whose names hold the query (at most max of them) to the callbacks. */
    public void SearchForDirectoryGroup(String query, int max) {
        setSearching(true);
        DirectoryGroupInfoVector vector = new DirectoryGroupInfoVector();
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        if (!q.isEmpty()) {
            for (String name : ContactServerSide.directoryGroupNames()) {
                if (vector.size() >= max) {
                    break;
                }
                if (name.toLowerCase(Locale.ROOT).contains(q)) {
                    vector.add(new DirectoryGroupInfo(name));
                }
            }
        }
        for (DirectoryGroupSearchCompletionCallback callback : new ArrayList<>(directoryGroupSearchCallbacks)) {
            callback.OnDirectoryGroupSearchResultsAdded(vector);
        }
        setSearching(false);
    }

    // ---- initials, colours, logs ----

    /** The first letters of the first and the last word of the name, upper case ("Ann Lee Smith" gives "AS"). */
    public String GetContactInitials(String displayName) {
        if (displayName == null) {
            return "";
        }
        String[] words = displayName.trim().split("\\s+");
        if (words.length == 0 || words[0].isEmpty()) {
            return "";
        }
        String initials = words[0].substring(0, 1);
        if (words.length > 1) {
            initials += words[words.length - 1].substring(0, 1);
        }
        return initials.toUpperCase(Locale.getDefault());
    }

    /** The first letters of the first two words of the title. */
    public String GetRoomInitials(String title) {
        if (title == null) {
            return "";
        }
        String[] words = title.trim().split("\\s+");
        StringBuilder initials = new StringBuilder();
        for (int i = 0; i < words.length && i < 2; i++) {
            if (!words[i].isEmpty()) {
                initials.append(words[i].charAt(0));
            }
        }
        return initials.toString().toUpperCase(Locale.getDefault());
    }

    /** A colour picked by the name, so one name always gets the same colour. */
    public int GetInitialsTextColor(String displayName) {
        int hash = displayName == null ? 0 : displayName.hashCode();
        return INITIALS_COLORS[Math.floorMod(hash, INITIALS_COLORS.length)];
    }

    public int GetBackgroundColor() {
        return 0xFFE6E6E6;
    }

    /** One line per known contact (URI, display name, groups) for a problem report. */
    public String GetContactsForPRT() {
        StringBuilder text = new StringBuilder();
        for (Contact contact : contacts) {
            text.append(contact.getUri()).append('\t').append(contact.getDisplayName());
            for (ContactGroup group : groups) {
                if (group.contains(contact)) {
                    text.append('\t').append(group.getName());
                }
            }
            text.append('\n');
        }
        return text.toString();
    }

    /** The stand-in keeps no native log, so there is nothing to write. */
    public void DumpLogsToFile() {
    }
}
