// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.contactservicemodule;

import com.cisco.jabber.jcf.impresenceservicesmodule.ChatRoomAccessType;
import com.cisco.jabber.jcf.impresenceservicesmodule.ConversationMessage;
import com.cisco.jabber.jcf.impresenceservicesmodule.PersistentChatRooms;
import com.cisco.jabber.jcf.impresenceservicesmodule.PresenceService;
import com.cisco.jabber.jcf.impresenceservicesmodule.PresenceState;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.jcf.systemservicemodule.ActionType;
import com.cisco.jabber.jcf.systemservicemodule.SystemServerSide;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The server side of the contact and presence stand-in. What a directory or presence server would hold comes in
 * only through these methods, which a run or a test calls with its own data: directory entries and groups,
 * photos, the user and the contact list, other users' presence, subscription requests, the privacy list, the
 * rooms that exist, group-chat invitations and filter matches.
 */
public final class ContactServerSide {
    /** One person of the directory; fill the public fields and pass it to addDirectoryEntry. */
    public static final class DirectoryEntry {
        public final String uri;
        public String displayName;
        public String uuid = "";
        public String firstName = "";
        public String middleName = "";
        public String lastName = "";
        public String emailAddress = "";
        public String title = "";
        public String companyName = "";
        public String streetAddress = "";
        public String location = "";
        public String state = "";
        public String postalCode = "";
        public String country = "";
        public String userLogonName = "";
        public String peopleInsightsProfileUrl = "";
        public String sparkJid = "";
        public String externalDomain = "";
        public String sipUri = "";
        public boolean bot;
        public boolean custom;
        public boolean addressBook;
        public boolean xmppUser;
        /** Numbers by type, in the order they were put. */
        public final Map<PhoneNumberType, String> phoneNumbers = new LinkedHashMap<>();

        public DirectoryEntry(String uri, String displayName) {
            this.uri = uri == null ? "" : uri;
            this.displayName = displayName == null ? "" : displayName;
        }
    }

    private static final List<DirectoryEntry> directory = new ArrayList<>();
    private static final Map<String, List<String>> directoryGroups = new LinkedHashMap<>();
    private static final Map<String, String> photos = new HashMap<>();
    private static final List<String> blockedUris = new ArrayList<>();
    private static boolean directoryGroupsSupported;
    private static int directoryGroupLimit;
    private static boolean migrationNeeded;

    private ContactServerSide() {
    }

    private static ContactService service() {
        return SFHelper.getContactService();
    }

    private static PresenceService presenceService() {
        return SFHelper.getPresenceService();
    }

    private static String key(String uri) {
        return uri == null ? "" : uri.toLowerCase(Locale.ROOT);
    }

    // ---- the directory ----

    /** Adds (or replaces, by URI) a directory entry. */
    public static void addDirectoryEntry(DirectoryEntry entry) {
        DirectoryEntry old = entry.uri.isEmpty() ? null : findDirectoryEntry(entry.uri);
        if (old != null) {
            directory.remove(old);
        }
        directory.add(entry);
    }

    /** A directory group and the URIs of its members. */
    public static void addDirectoryGroup(String name, String... memberUris) {
        directoryGroups.put(name, new ArrayList<>(Arrays.asList(memberUris)));
    }

    /** Whether the directory serves groups to the contact list, and how many of them the list may hold. */
    public static void setDirectoryGroupSupport(boolean supported, int limit) {
        directoryGroupsSupported = supported;
        directoryGroupLimit = limit;
    }

    public static void setMigrationNeeded(boolean needed) {
        migrationNeeded = needed;
    }

    /** The photo of a contact is the image file at filePath; a contact that has photo callbacks hears it is out of date. */
    public static void setContactPhoto(String uri, String filePath) {
        photos.put(key(uri), filePath);
        Contact contact = service().FindExistingContactByUri(uri);
        if (contact != null) {
            contact.notifyPhotoExpired();
        }
    }

    static List<DirectoryEntry> directoryEntries() {
        return new ArrayList<>(directory);
    }

    static DirectoryEntry findDirectoryEntry(String uri) {
        for (DirectoryEntry entry : directory) {
            if (!entry.uri.isEmpty() && entry.uri.equalsIgnoreCase(uri)) {
                return entry;
            }
        }
        return null;
    }

    static DirectoryEntry findDirectoryEntryByUuid(String uuid) {
        for (DirectoryEntry entry : directory) {
            if (!entry.uuid.isEmpty() && entry.uuid.equalsIgnoreCase(uuid)) {
                return entry;
            }
        }
        return null;
    }

    static DirectoryEntry findDirectoryEntryByEmail(String email) {
        for (DirectoryEntry entry : directory) {
            if (!entry.emailAddress.isEmpty() && entry.emailAddress.equalsIgnoreCase(email)) {
                return entry;
            }
        }
        return null;
    }

    static DirectoryEntry findDirectoryEntryByPhoneNumber(String number) {
        for (DirectoryEntry entry : directory) {
            for (String value : entry.phoneNumbers.values()) {
                if (ContactService.sameNumber(value, number)) {
                    return entry;
                }
            }
        }
        return null;
    }

    static List<String> directoryGroupNames() {
        return new ArrayList<>(directoryGroups.keySet());
    }

    static List<String> findDirectoryGroup(String name) {
        for (Map.Entry<String, List<String>> group : directoryGroups.entrySet()) {
            if (group.getKey().equalsIgnoreCase(name)) {
                return group.getValue();
            }
        }
        return null;
    }

    static boolean directoryGroupsSupported() {
        return directoryGroupsSupported;
    }

    static int directoryGroupLimit() {
        return directoryGroupLimit;
    }

    static boolean migrationNeeded() {
        return migrationNeeded;
    }

    static Photo findPhoto(Contact contact) {
        String path = photos.get(key(contact.getUri()));
        if (path == null) {
            return null;
        }
        Image image = new Image();
        try {
            byte[] bytes = Files.readAllBytes(new File(path).toPath());
            image.initData(bytes, bytes.length);
        } catch (IOException ignored) {
            // an unreadable file gives an empty image
        }
        image.setLocalPath(path);
        return new Photo(path, image);
    }

    /** The directory refuses a request: the system service's observers hear an event of the contact service. */
    static void postServiceEvent(ContactServiceEventCodes code) {
        SystemServerSide.raiseServiceEvent(ContactServiceIds.ContactService.swigValue(), code.swigValue(), ActionType.None);
    }

    // ---- the user and the contact list ----

    /** The signed-in user: the contact with this URI (made from the directory when it is there). */
    public static void setClientUser(String uri, String displayName) {
        ContactService service = service();
        Contact contact = service.FindOrCreateContactByUri(uri, displayName, true);
        service.setClientUser(contact);
        presenceService().publishSelf();
    }

    /** Puts the contact with this URI into the named group of the user's contact list (making the group when needed). */
    public static void addContactToList(String groupName, String uri) {
        ContactService service = service();
        service.AddGroup(groupName);
        service.FindGroupByName(groupName).AddContact(service.FindOrCreateContactByUri(uri));
    }

    /** The contact list has been read from the server (or is gone again). */
    public static void setContactListLoaded(boolean loaded) {
        service().setContactListLoaded(loaded);
    }

    public static void setCredentialsEditable(boolean editable) {
        service().setCredentialsEditable(editable);
    }

    public static void setDirectoryCredentialsVerified(DirectoryCredentialsVerified verified) {
        service().setDirectoryCredentialsVerified(verified);
    }

    // ---- presence ----

    /** Another user's presence as the presence server reports it. */
    public static void setPresence(String uri, PresenceState state, String customMessage) {
        presenceService().applyPresence(service().FindOrCreateContactByUri(uri), state, customMessage, "");
    }

    /** Another user's presence with an out-of-office note. */
    public static void setPresence(String uri, PresenceState state, String customMessage, String outOfOffice) {
        presenceService().applyPresence(service().FindOrCreateContactByUri(uri), state, customMessage, outOfOffice);
    }

    /** The user with this URI asks to see the user's presence. */
    public static void subscriptionRequest(String uri) {
        presenceService().receiveSubscriptionRequest(service().FindOrCreateContactByUri(uri));
    }

    /** The URIs the user's privacy list blocks, as the server holds it. */
    public static void setBlockedUris(String... uris) {
        blockedUris.clear();
        blockedUris.addAll(Arrays.asList(uris));
        for (Contact contact : service().knownContacts()) {
            applyBlocked(contact);
        }
        presenceService().applyPrivacyList(blockedUris);
    }

    static void applyBlocked(Contact contact) {
        boolean blocked = false;
        for (String uri : blockedUris) {
            blocked |= uri.equalsIgnoreCase(contact.getUri());
        }
        contact.setBlockedQuietly(blocked);
    }

    // ---- rooms ----

    /**
     * A room exists on the server. An empty password means none; maxOccupants 0 means no limit; owners and
     * members are user URIs (a members-only room lets in only them).
     */
    public static void addRoom(String uri, String name, String subject, ChatRoomAccessType accessType, String password,
                               int maxOccupants, String[] owners, String... members) {
        PersistentChatRooms.get().serverAddRoom(uri, name, subject, accessType, password, maxOccupants, owners, members);
    }

    /** The room is destroyed on the server. */
    public static void removeRoom(String uri) {
        PersistentChatRooms.get().removeServerRoom(uri);
    }

    /** The room's moderator puts the user out of the room. */
    public static void kickFromRoom(String uri) {
        PersistentChatRooms.get().serverKickSelf(uri);
    }

    /** Another user invites the user to a group chat; persistent means a room. */
    public static void groupChatInvite(String roomUri, String inviterUri, String groupChatName, boolean persistent) {
        PersistentChatRooms.get().serverInvite(roomUri, inviterUri, groupChatName, persistent, System.currentTimeMillis() * 1000L);
    }

    /** The server runs a filter (keyword alert) over the rooms for the user. */
    public static void addPersistentChatFilter(String name) {
        PersistentChatRooms.get().serverAddFilter(name);
    }

    /** A message of a room matched the named filter. */
    public static void filterMatch(String filterName, ConversationMessage message, String senderUri, String roomUri) {
        PersistentChatRooms.get().serverFilterMatch(filterName, message, senderUri, roomUri);
    }

    /** How many bookmarks the server keeps (0: no limit), whether it serves the room catalogue and a global mute. */
    public static void setRoomLimits(int maxBookmarks, boolean catalogueAvailable, boolean globalMuteSupported) {
        PersistentChatRooms.get().serverSetLimits(maxBookmarks, catalogueAvailable, globalMuteSupported);
    }

    // ---- for tests ----

    /** Forgets all server data and everything the contact, presence and room stand-ins hold. */
    public static void reset() {
        directory.clear();
        directoryGroups.clear();
        photos.clear();
        blockedUris.clear();
        directoryGroupsSupported = false;
        directoryGroupLimit = 0;
        migrationNeeded = false;
        service().clear();
        presenceService().reset();
        PersistentChatRooms.get().reset();
    }
}
