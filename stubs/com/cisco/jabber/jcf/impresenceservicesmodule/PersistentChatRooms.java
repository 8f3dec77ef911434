// Stand-in for the native client framework's Java binding (no registry serves it).
package com.cisco.jabber.jcf.impresenceservicesmodule;

import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.servicefactory.SFHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The persistent-chat part of the IM service: the room catalogue, the rooms the user joined (bookmarks), the
 * filters, group-chat invitations and the global mute, with the callbacks and service observers that hear of
 * them. The InstantMessageConversationService hands its room calls (JoinPersistentChatRoom, the Register...
 * callbacks, getPersistentChatBookmarks ...) and its observers to the one instance, get().
 * What the server holds (the rooms that exist, invitations, filter matches) comes in through ContactServerSide.
 */
public final class PersistentChatRooms {
    private static final PersistentChatRooms INSTANCE = new PersistentChatRooms();

    /** A room as the server holds it. */
    static final class ServerRoom {
        final String uri;
        String name;
        String subject;
        ChatRoomAccessType accessType;
        String password;
        int maxOccupants;
        final List<String> owners = new ArrayList<>();
        final List<String> admins = new ArrayList<>();
        final List<String> moderators = new ArrayList<>();
        final List<String> members = new ArrayList<>();
        final List<String> banned = new ArrayList<>();
        final List<String> occupants = new ArrayList<>();

        ServerRoom(String uri) {
            this.uri = uri;
        }

        private static boolean has(List<String> uris, String uri) {
            for (String one : uris) {
                if (one.equalsIgnoreCase(uri)) {
                    return true;
                }
            }
            return false;
        }

        PersistentChatRoomAffiliation affiliationOf(String uri) {
            if (uri == null) {
                return PersistentChatRoomAffiliation.AffiliationNone;
            }
            if (has(banned, uri)) {
                return PersistentChatRoomAffiliation.AffiliationOutcast;
            }
            if (has(owners, uri)) {
                return PersistentChatRoomAffiliation.AffiliationOwner;
            }
            if (has(admins, uri)) {
                return PersistentChatRoomAffiliation.AffiliationAdmin;
            }
            return has(members, uri) ? PersistentChatRoomAffiliation.AffiliationMember
                    : PersistentChatRoomAffiliation.AffiliationNone;
        }

        boolean visibleTo(String uri) {
            PersistentChatRoomAffiliation affiliation = affiliationOf(uri);
            return affiliation != PersistentChatRoomAffiliation.AffiliationOutcast
                    && (accessType == ChatRoomAccessType.OpenRoom || affiliation != PersistentChatRoomAffiliation.AffiliationNone);
        }
    }

    // ---- what the server holds ----
    private final Map<String, ServerRoom> serverRooms = new LinkedHashMap<>();
    private int maxBookmarks;
    private boolean catalogueAvailable = true;
    private boolean globalMuteSupported = true;

    // ---- what this client holds ----
    private final List<InstantMessageConversationServiceObserver> observers = new ArrayList<>();
    private final Map<String, PersistentChatRoomInformation> catalogue = new LinkedHashMap<>();
    private final List<PersistentChatBookmark> bookmarks = new ArrayList<>();
    private final List<PersistentChatFilter> filters = new ArrayList<>();
    private final List<GroupChatInvite> invites = new ArrayList<>();
    private final Map<String, String> acceptedPasswords = new HashMap<>();
    private final List<ChatRoomJoinPasswordRequiredCallback> passwordCallbacks = new ArrayList<>();
    private final List<PersistentChatRoomConstraintCallback> constraintCallbacks = new ArrayList<>();
    private final List<MaxNumberOfBookmarksReachedCallback> maxBookmarksCallbacks = new ArrayList<>();
    private final List<FailedToRetrievePersistentChatRoomsCallback> failedRetrieveCallbacks = new ArrayList<>();
    private final List<RoomSearchResultsCallback> roomSearchCallbacks = new ArrayList<>();
    private final List<PChatGlobalMuteFailedCallback> globalMuteFailedCallbacks = new ArrayList<>();
    private final List<HiddenFilterChatReceivedCallback> hiddenFilterCallbacks = new ArrayList<>();
    private final List<RoomSearchResult> lastRoomSearch = new ArrayList<>();
    private int deliveredRoomSearch;
    private boolean catalogueRetrieving;
    private boolean globalMuted;

    private PersistentChatRooms() {
    }

    public static PersistentChatRooms get() {
        return INSTANCE;
    }

    private static String selfUri() {
        Contact self = SFHelper.getContactService().getClientUser();
        return self == null ? null : self.getUri();
    }

    private ServerRoom serverRoom(String uri) {
        return uri == null ? null : serverRooms.get(uri.toLowerCase(Locale.ROOT));
    }

    // ---- observers and callbacks ----

    public void addObserver(InstantMessageConversationServiceObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(InstantMessageConversationServiceObserver observer) {
        observers.remove(observer);
    }

    private List<InstantMessageConversationServiceObserver> observers() {
        return new ArrayList<>(observers);
    }

    private static <T> void register(List<T> list, T callback) {
        if (callback != null && !list.contains(callback)) {
            list.add(callback);
        }
    }

    public void RegisterChatRoomJoinPasswordRequiredCallback(ChatRoomJoinPasswordRequiredCallback callback) {
        register(passwordCallbacks, callback);
    }

    public void RegisterPersistentChatRoomConstraintCallback(PersistentChatRoomConstraintCallback callback) {
        register(constraintCallbacks, callback);
    }

    public void RegisterMaxNumberOfBookmarksReachedCallback(MaxNumberOfBookmarksReachedCallback callback) {
        register(maxBookmarksCallbacks, callback);
    }

    public void RegisterFailedToRetrievePersistentChatRoomsCallback(FailedToRetrievePersistentChatRoomsCallback callback) {
        register(failedRetrieveCallbacks, callback);
    }

    public void RegisterRoomSearchResultsCallback(RoomSearchResultsCallback callback) {
        register(roomSearchCallbacks, callback);
    }

    public void UnregisterRoomSearchResultsCallback(RoomSearchResultsCallback callback) {
        roomSearchCallbacks.remove(callback);
    }

    public void RegisterPChatGlobalMuteFailedCallback(PChatGlobalMuteFailedCallback callback) {
        register(globalMuteFailedCallbacks, callback);
    }

    public void UnRegisterPChatGlobalMuteFailedCallback(PChatGlobalMuteFailedCallback callback) {
        globalMuteFailedCallbacks.remove(callback);
    }

    public void RegisterHiddenFilterChatReceivedCallback(HiddenFilterChatReceivedCallback callback) {
        register(hiddenFilterCallbacks, callback);
    }

    private void constraint(PersistentChatRoomConstraint constraint, String roomUri) {
        PersistentChatBookmark bookmark = findBookmark(roomUri);
        for (PersistentChatRoomConstraintCallback callback : new ArrayList<>(constraintCallbacks)) {
            callback.OnPersistentChatRoomConstraint(constraint, roomUri, bookmark);
        }
    }

    // ---- the catalogue ----

    public boolean getRoomCatalogueRetrievalInProgress() {
        return catalogueRetrieving;
    }

    private void setCatalogueRetrieving(boolean value) {
        catalogueRetrieving = value;
        for (InstantMessageConversationServiceObserver observer : observers()) {
            observer.OnRoomCatalogueRetrievalInProgressChanged();
        }
    }

    /** Reads the rooms the user may see from the server and tells the observers which came and went. */
    public void RequestGroupChatPersistentRooms() {
        setCatalogueRetrieving(true);
        if (!catalogueAvailable) {
            setCatalogueRetrieving(false);
            for (FailedToRetrievePersistentChatRoomsCallback callback : new ArrayList<>(failedRetrieveCallbacks)) {
                callback.OnFailedToRetrievePersistentChatRoomsCallback();
            }
            return;
        }
        refreshCatalogue();
        setCatalogueRetrieving(false);
    }

    private void refreshCatalogue() {
        String self = selfUri();
        PersistentChatRoomInformationVector added = new PersistentChatRoomInformationVector();
        PersistentChatRoomInformationVector removed = new PersistentChatRoomInformationVector();
        for (String key : new ArrayList<>(catalogue.keySet())) {
            ServerRoom room = serverRooms.get(key);
            if (room == null || !room.visibleTo(self)) {
                removed.add(catalogue.remove(key));
            }
        }
        for (Map.Entry<String, ServerRoom> entry : serverRooms.entrySet()) {
            if (!entry.getValue().visibleTo(self)) {
                continue;
            }
            PersistentChatRoomInformation info = catalogue.get(entry.getKey());
            if (info == null) {
                info = new PersistentChatRoomInformation(entry.getValue().uri);
                catalogue.put(entry.getKey(), info);
                added.add(info);
            }
            info.update(entry.getValue(), self);
        }
        if (!added.isEmpty() || !removed.isEmpty()) {
            for (InstantMessageConversationServiceObserver observer : observers()) {
                observer.OnGroupChatPersistentRoomsChanged(added, removed);
            }
        }
    }

    public PersistentChatRoomInformationVector getGroupChatPersistentRooms() {
        PersistentChatRoomInformationVector vector = new PersistentChatRoomInformationVector();
        for (PersistentChatRoomInformation info : catalogue.values()) {
            vector.add(info);
        }
        return vector;
    }

    /** The information of one room of the catalogue, or null. */
    public PersistentChatRoomInformation findRoomInformation(String roomUri) {
        return roomUri == null ? null : catalogue.get(roomUri.toLowerCase(Locale.ROOT));
    }

    // ---- joining ----

    /**
     * Joins the room for the user. A room that asks for a password gets the one given (or the one that worked
     * before); without a right one the password callbacks are asked, and the app answers by calling this again
     * with the password. A room that does not let the user in tells the constraint callbacks. On success the
     * room is marked joined and bookmarked (unless the server's bookmark limit is reached). Returns whether the
     * user is in the room now.
     */
    public boolean JoinPersistentChatRoom(String roomUri, boolean active, String password) {
        ServerRoom room = serverRoom(roomUri);
        String self = selfUri();
        if (room == null) {
            constraint(PersistentChatRoomConstraint.RoomDestroyed, roomUri);
            return false;
        }
        PersistentChatRoomAffiliation affiliation = room.affiliationOf(self);
        if (affiliation == PersistentChatRoomAffiliation.AffiliationOutcast) {
            constraint(PersistentChatRoomConstraint.KickedFromTheRoom, roomUri);
            return false;
        }
        if (room.accessType == ChatRoomAccessType.MembersOnlyRoom && affiliation == PersistentChatRoomAffiliation.AffiliationNone) {
            constraint(PersistentChatRoomConstraint.MembershipRequired, roomUri);
            return false;
        }
        boolean inRoom = self != null && ServerRoom.has(room.occupants, self);
        if (!inRoom && room.maxOccupants > 0 && room.occupants.size() >= room.maxOccupants) {
            constraint(PersistentChatRoomConstraint.MaxOccupancyLimitReached, roomUri);
            return false;
        }
        if (!room.password.isEmpty()) {
            String given = password == null || password.isEmpty() ? acceptedPasswords.get(room.uri) : password;
            if (!room.password.equals(given)) {
                for (ChatRoomJoinPasswordRequiredCallback callback : new ArrayList<>(passwordCallbacks)) {
                    callback.OnJoinPasswordRequired(room.uri, false);
                }
                return false;
            }
            acceptedPasswords.put(room.uri, room.password);
        }
        if (!inRoom && self != null) {
            room.occupants.add(self);
        }
        refreshCatalogue();
        PersistentChatRoomInformation info = findRoomInformation(room.uri);
        if (info != null) {
            info.setJoined(true);
        }
        if (findBookmark(room.uri) == null) {
            if (maxBookmarks > 0 && bookmarks.size() >= maxBookmarks) {
                for (MaxNumberOfBookmarksReachedCallback callback : new ArrayList<>(maxBookmarksCallbacks)) {
                    callback.OnMaxNumberOfBookmarksReached(room.uri);
                }
            } else {
                PersistentChatBookmark bookmark = new PersistentChatBookmark(room.uri, room.name, room.affiliationOf(self),
                        room.occupants.size(), !room.password.isEmpty());
                bookmarks.add(bookmark);
                PersistentChatBookmarkVector added = new PersistentChatBookmarkVector();
                added.add(bookmark);
                bookmarksChanged(added, new PersistentChatBookmarkVector());
            }
        }
        return true;
    }

    /** The user leaves the room (its conversation ended); the bookmark stays. */
    public void leaveRoom(String roomUri) {
        ServerRoom room = serverRoom(roomUri);
        String self = selfUri();
        if (room != null && self != null) {
            room.occupants.removeIf(uri -> uri.equalsIgnoreCase(self));
        }
        PersistentChatRoomInformation info = findRoomInformation(roomUri);
        if (info != null) {
            info.setJoined(false);
        }
    }

    /** The server renames the room with its conversation: the catalogue and the bookmark take the new name. */
    void renameRoom(String roomUri, String name) {
        ServerRoom room = serverRoom(roomUri);
        if (room == null) {
            return;
        }
        room.name = name;
        refreshCatalogue();
        PersistentChatBookmark bookmark = findBookmark(room.uri);
        if (bookmark != null) {
            bookmark.update(room.name, room.affiliationOf(selfUri()), room.occupants.size(), !room.password.isEmpty());
        }
    }

    /** Destroys the room on the server when the user owns it (or administers it); everyone in it is told. */
    public void DestroyPersistentChatRoom(String roomUri) {
        ServerRoom room = serverRoom(roomUri);
        if (room == null) {
            return;
        }
        PersistentChatRoomAffiliation affiliation = room.affiliationOf(selfUri());
        if (affiliation == PersistentChatRoomAffiliation.AffiliationOwner || affiliation == PersistentChatRoomAffiliation.AffiliationAdmin) {
            removeServerRoom(room.uri);
        }
    }

    // ---- bookmarks ----

    public PersistentChatBookmarkVector getPersistentChatBookmarks() {
        PersistentChatBookmarkVector vector = new PersistentChatBookmarkVector();
        for (PersistentChatBookmark bookmark : bookmarks) {
            vector.add(bookmark);
        }
        return vector;
    }

    public PersistentChatBookmark findBookmark(String roomUri) {
        for (PersistentChatBookmark bookmark : bookmarks) {
            if (bookmark.getJID().equalsIgnoreCase(roomUri)) {
                return bookmark;
            }
        }
        return null;
    }

    public void RemovePersistentChatBookmarks(PersistentChatBookmarkVector vector) {
        PersistentChatBookmarkVector removed = new PersistentChatBookmarkVector();
        for (int i = 0; vector != null && i < vector.size(); i++) {
            PersistentChatBookmark bookmark = vector.get(i);
            if (bookmark != null && bookmarks.remove(bookmark)) {
                removed.add(bookmark);
            }
        }
        if (!removed.isEmpty()) {
            bookmarksChanged(new PersistentChatBookmarkVector(), removed);
            bookmarkUnreadCountChanged();
        }
    }

    private void bookmarksChanged(PersistentChatBookmarkVector added, PersistentChatBookmarkVector removed) {
        for (InstantMessageConversationServiceObserver observer : observers()) {
            observer.OnPersistentChatBookmarksChanged(added, removed);
        }
    }

    /** Messages not yet read in the rooms the user joined, muted rooms left out. */
    public int getPersistentChatBookmarksUnreadMessageCount() {
        int count = 0;
        for (PersistentChatBookmark bookmark : bookmarks) {
            if (!bookmark.getMuted()) {
                count += bookmark.getUnreadMessageCount();
            }
        }
        return count;
    }

    void bookmarkUnreadCountChanged() {
        for (InstantMessageConversationServiceObserver observer : observers()) {
            observer.OnPersistentChatBookmarksUnreadMessageCountChanged();
        }
    }

    /** The IM service had a message in a room: the room's bookmark counts it unread until MarkAsRead. */
    public void roomMessageReceived(String roomUri, MessageHint hint, long utcTimeStamp, boolean mentionsSelf) {
        PersistentChatBookmark bookmark = findBookmark(roomUri);
        if (bookmark != null) {
            bookmark.messageReceived(hint, utcTimeStamp, mentionsSelf);
            bookmarkUnreadCountChanged();
        }
    }

    public void setRoomMuted(String roomUri, boolean muted) {
        PersistentChatBookmark bookmark = findBookmark(roomUri);
        if (bookmark != null) {
            bookmark.setMuted(muted);
            bookmarkUnreadCountChanged();
        }
    }

    public void setRoomFavorite(String roomUri, boolean favorite) {
        PersistentChatBookmark bookmark = findBookmark(roomUri);
        if (bookmark != null) {
            bookmark.setIsFavorite(favorite);
        }
    }

    public void SetRoomNotificationOption(String roomUri, NotificationOption option) {
        PersistentChatBookmark bookmark = findBookmark(roomUri);
        if (bookmark != null) {
            bookmark.setNotificationOption(option);
        }
    }

    // ---- global mute ----

    public boolean getPChatGlobalMuted() {
        return globalMuted;
    }

    public void PChatGlobalMute() {
        setGlobalMuted(true);
    }

    public void PChatGlobalUnMute() {
        setGlobalMuted(false);
    }

    private void setGlobalMuted(boolean mute) {
        if (!globalMuteSupported) {
            for (PChatGlobalMuteFailedCallback callback : new ArrayList<>(globalMuteFailedCallbacks)) {
                if (mute) {
                    callback.OnGlobalMuteFailed(PChatGlobalMuteError.NotSupported);
                } else {
                    callback.OnGlobalUnMuteFailed(PChatGlobalMuteError.NotSupported);
                }
            }
            return;
        }
        if (globalMuted != mute) {
            globalMuted = mute;
            for (InstantMessageConversationServiceObserver observer : observers()) {
                observer.OnPChatGlobalMutedChanged();
            }
        }
    }

    // ---- filters ----

    public PersistentChatFilterVector getPersistentChatFilters() {
        PersistentChatFilterVector vector = new PersistentChatFilterVector();
        for (PersistentChatFilter filter : filters) {
            vector.add(filter);
        }
        return vector;
    }

    void filterUnreadCountChanged() {
        for (InstantMessageConversationServiceObserver observer : observers()) {
            observer.OnPersistentChatFiltersUnreadMessagesCountChanged();
        }
    }

    // ---- invitations ----

    public GroupChatInviteVector getGroupChatInvites() {
        GroupChatInviteVector vector = new GroupChatInviteVector();
        for (GroupChatInvite invite : invites) {
            vector.add(invite);
        }
        return vector;
    }

    /**
     * Takes the invitation off the list; accepting one to a room makes the user a member and joins it through the
     * IM service, which opens the room's conversation.
     */
    void answerInvite(GroupChatInvite invite, boolean accept) {
        if (!invites.remove(invite)) {
            return;
        }
        GroupChatInviteVector removed = new GroupChatInviteVector();
        removed.add(invite);
        for (InstantMessageConversationServiceObserver observer : observers()) {
            observer.OnGroupChatInvitesChanged(new GroupChatInviteVector(), removed);
        }
        if (accept && invite.getIsPersistent()) {
            ServerRoom room = serverRoom(invite.getUri());
            String self = selfUri();
            if (room != null && self != null && room.affiliationOf(self) == PersistentChatRoomAffiliation.AffiliationNone) {
                room.members.add(self);
            }
            SFHelper.getIMConversationService().JoinPersistentChatRoom(invite.getUri(), true, null);
        } else if (accept) {
            SFHelper.getIMConversationService().joinGroupChat(invite.getUri(), invite.getGroupChatName(), invite.getInviter());
        }
    }

    // ---- room search ----

    /** Finds the rooms of the catalogue and the bookmarks whose name or subject holds the query; hands out the first max. */
    public void SearchRooms(String query, int max) {
        lastRoomSearch.clear();
        deliveredRoomSearch = 0;
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        if (!q.isEmpty()) {
            String self = selfUri();
            for (ServerRoom room : serverRooms.values()) {
                if ((room.visibleTo(self) || findBookmark(room.uri) != null)
                        && (room.name.toLowerCase(Locale.ROOT).contains(q) || room.subject.toLowerCase(Locale.ROOT).contains(q))) {
                    lastRoomSearch.add(new RoomSearchResult(room.uri, room.name, room.subject));
                }
            }
        }
        deliverRoomSearch(max);
    }

    public void SearchMoreRooms(int max) {
        deliverRoomSearch(max);
    }

    private void deliverRoomSearch(int max) {
        RoomSearchResultVector vector = new RoomSearchResultVector();
        while (deliveredRoomSearch < lastRoomSearch.size() && vector.size() < max) {
            vector.add(lastRoomSearch.get(deliveredRoomSearch++));
        }
        boolean hasMore = deliveredRoomSearch < lastRoomSearch.size();
        for (RoomSearchResultsCallback callback : new ArrayList<>(roomSearchCallbacks)) {
            callback.OnRoomSearchResultsReturned(vector, hasMore, false);
        }
    }

    // ---- the server side (through ContactServerSide) ----

    /** A room exists on the server; the catalogue shows it after the next RequestGroupChatPersistentRooms. */
    public void serverAddRoom(String uri, String name, String subject, ChatRoomAccessType accessType, String password,
                              int maxOccupants, String[] owners, String[] members) {
        ServerRoom room = new ServerRoom(uri);
        room.name = name == null ? "" : name;
        room.subject = subject == null ? "" : subject;
        room.accessType = accessType == null ? ChatRoomAccessType.OpenRoom : accessType;
        room.password = password == null ? "" : password;
        room.maxOccupants = maxOccupants;
        room.owners.addAll(Arrays.asList(owners));
        room.members.addAll(Arrays.asList(members));
        serverRooms.put(uri.toLowerCase(Locale.ROOT), room);
    }

    /** The room's members as the user's UpdatePersistentChatRoomAffiliation set them on the server. */
    void updateMembers(String roomUri, List<String> added, List<String> removed) {
        ServerRoom room = serverRoom(roomUri);
        if (room == null) {
            return;
        }
        for (String uri : added) {
            if (!ServerRoom.has(room.members, uri)) {
                room.members.add(uri);
            }
        }
        for (String uri : removed) {
            room.members.removeIf(one -> one.equalsIgnoreCase(uri));
        }
        refreshCatalogue();
    }

    /** The user's bookmark list on the server holds the room (bookmarked earlier, e.g. on another device). */
    public void serverAddBookmark(String uri) {
        ServerRoom room = serverRoom(uri);
        if (room == null || findBookmark(room.uri) != null) {
            return;
        }
        PersistentChatBookmark bookmark = new PersistentChatBookmark(room.uri, room.name, room.affiliationOf(selfUri()),
                room.occupants.size(), !room.password.isEmpty());
        bookmarks.add(bookmark);
        PersistentChatBookmarkVector added = new PersistentChatBookmarkVector();
        added.add(bookmark);
        bookmarksChanged(added, new PersistentChatBookmarkVector());
    }

    /** The room is gone from the server: the user hears it when the room was joined or bookmarked. */
    public void removeServerRoom(String uri) {
        ServerRoom room = serverRooms.remove(uri.toLowerCase(Locale.ROOT));
        if (room == null) {
            return;
        }
        acceptedPasswords.remove(room.uri);
        PersistentChatBookmark bookmark = findBookmark(room.uri);
        PersistentChatRoomInformation info = findRoomInformation(room.uri);
        if (bookmark != null || (info != null && info.getJoined())) {
            constraint(PersistentChatRoomConstraint.RoomDestroyed, room.uri);
        }
        if (bookmark != null) {
            PersistentChatBookmarkVector removed = new PersistentChatBookmarkVector();
            removed.add(bookmark);
            bookmarks.remove(bookmark);
            bookmarksChanged(new PersistentChatBookmarkVector(), removed);
        }
        refreshCatalogue();
    }

    /** The server puts the user out of the room and bans the user from it. */
    public void serverKickSelf(String uri) {
        ServerRoom room = serverRoom(uri);
        String self = selfUri();
        if (room == null || self == null) {
            return;
        }
        room.occupants.removeIf(one -> one.equalsIgnoreCase(self));
        room.banned.add(self);
        constraint(PersistentChatRoomConstraint.KickedFromTheRoom, room.uri);
        PersistentChatRoomInformation info = findRoomInformation(room.uri);
        if (info != null) {
            info.setJoined(false);
        }
        refreshCatalogue();
    }

    /** Another user invites the user to a group chat (persistent: a room). */
    public void serverInvite(String roomUri, String inviterUri, String groupChatName, boolean persistent, long utcTimestamp) {
        Contact inviter = SFHelper.getContactService().FindOrCreateContactByUri(inviterUri);
        GroupChatInvite invite = new GroupChatInvite(roomUri, inviter, groupChatName, persistent, utcTimestamp);
        invites.add(invite);
        GroupChatInviteVector added = new GroupChatInviteVector();
        added.add(invite);
        for (InstantMessageConversationServiceObserver observer : observers()) {
            observer.OnGroupChatInvitesChanged(added, new GroupChatInviteVector());
        }
    }

    /** The server runs a filter for the user. */
    public void serverAddFilter(String name) {
        for (PersistentChatFilter filter : filters) {
            if (filter.getName().equals(name)) {
                return;
            }
        }
        PersistentChatFilter filter = new PersistentChatFilter(name);
        filters.add(filter);
        PersistentChatFilterVector added = new PersistentChatFilterVector();
        added.add(filter);
        for (InstantMessageConversationServiceObserver observer : observers()) {
            observer.OnPersistentChatFiltersChanged(added, new PersistentChatFilterVector());
        }
    }

    /** A room message matched the named filter. */
    public void serverFilterMatch(String filterName, ConversationMessage message, String senderUri, String roomUri) {
        for (PersistentChatFilter filter : filters) {
            if (filter.getName().equals(filterName)) {
                if (filter.addMatch(message)) {
                    Contact sender = SFHelper.getContactService().FindOrCreateContactByUri(senderUri);
                    for (HiddenFilterChatReceivedCallback callback : new ArrayList<>(hiddenFilterCallbacks)) {
                        callback.OnHiddenFilterReceived(filter, sender, roomUri);
                    }
                }
                return;
            }
        }
    }

    public void serverSetLimits(int maxBookmarks, boolean catalogueAvailable, boolean globalMuteSupported) {
        this.maxBookmarks = maxBookmarks;
        this.catalogueAvailable = catalogueAvailable;
        this.globalMuteSupported = globalMuteSupported;
    }

    /** Forgets all rooms, bookmarks, filters and invitations; registered observers and callbacks stay. */
    public void reset() {
        serverRooms.clear();
        maxBookmarks = 0;
        catalogueAvailable = true;
        globalMuteSupported = true;
        catalogue.clear();
        bookmarks.clear();
        filters.clear();
        invites.clear();
        acceptedPasswords.clear();
        lastRoomSearch.clear();
        deliveredRoomSearch = 0;
        catalogueRetrieving = false;
        globalMuted = false;
    }
}
