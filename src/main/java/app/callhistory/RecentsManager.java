package app.callhistory;

import static com.cisco.jabber.jcf.communicationhistoryservicemodule.CommunicationHistoryCallType.HISTORY_CALLTYPE_MISSED;
import static com.cisco.jabber.jcf.communicationhistoryservicemodule.CommunicationHistoryCallType.HISTORY_CALLTYPE_PLACED;
import static com.cisco.jabber.jcf.communicationhistoryservicemodule.CommunicationHistoryCallType.HISTORY_CALLTYPE_RECEIVED;
import static com.cisco.jabber.jcf.communicationhistoryservicemodule.CommunicationHistoryMediaType.HISTORY_MEDIATYPE_CHAT_SESSION;

import android.content.Context;
import android.os.Handler;

import com.cisco.jabber.jcf.communicationhistoryservicemodule.CommunicationHistoryItem;
import com.cisco.jabber.jcf.communicationhistoryservicemodule.CommunicationHistoryItemVector;
import com.cisco.jabber.jcf.communicationhistoryservicemodule.CommunicationHistoryService;
import com.cisco.jabber.jcf.communicationhistoryservicemodule.CommunicationHistoryServiceObserver;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.contactservicemodule.ContactVector;
import com.cisco.jabber.jcf.global.LongLongVector;
import com.cisco.jabber.jcf.global.LongVector;
import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.im.InstantMessageManager;
import com.cisco.jabber.utils.DateTimeUtil;
import com.cisco.jabber.utils.Logger;

import app.recent.RecentDetailFragment;
import app.init.WearableServiceManager;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * Holds the current user's call events newest first and prunes chat events beyond the recent
 * limit.
 */
public class RecentsManager {
    /**
     * Handler() binds to the constructing thread's looper and throws if that thread has none.
     */
    private final Handler handler = new Handler();
    private final CommunicationHistoryService historyService;

    private final ArrayList<CommunicationHistoryItem> callItems = new ArrayList<>();
    private final ArrayList<RecentsListener> recentsListeners = new ArrayList<>();
    private final ArrayList<UnreadCountListener> countListeners = new ArrayList<>();

    /**
     * Newest first: an item dated 200 sorts before one dated 100.
     */
    public final Comparator<CommunicationHistoryItem> byDateDesc = new Comparator<CommunicationHistoryItem>() {

        @Override
        public int compare(CommunicationHistoryItem o1, CommunicationHistoryItem o2) {
            long date1 = o1.getDatetime();
            long date2 = o2.getDatetime();
            // compares in reverse order
            return Long.compare(date2, date1);
        }
    };

    /**
     * Call items are reloaded before listeners run, so unread counts reflect the fresh list.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            reloadCallEvents();
            buildRecentItems();
            for (RecentsListener recentsListener : recentsListeners) {
                recentsListener.onRecentsChanged();
            }
            for(UnreadCountListener countListener : countListeners){
                countListener. onUnreadCountChanged(countUnread());
            }
            WearableServiceManager.getInstance().sendRecents();
        }
    };

    private final CommunicationHistoryServiceObserver serviceObserver = new CommunicationHistoryServiceObserver() {

        @Override
        public void OnCallEventsChanged(CommunicationHistoryItemVector callHistoryItemsAdded,
                                        CommunicationHistoryItemVector callHistoryItemsChanged) {

            // Bursts of changes coalesce: each call cancels the pending refresh and restarts the
            // 300 ms delay.
            scheduleRefresh();
        }

        @Override
        public void OnPowerEventChanged() {

        }

        @Override
        public void OnChatEventsChanged(CommunicationHistoryItemVector chatEventsAdded,
                                        CommunicationHistoryItemVector chatEventsChanged) {
            // While migrating, added chat events are neither cached nor pruned.
            if(JcfServiceManager.getInstance().getConfigManager().getBoolean("NeedContractsMigrate", false)){
                return;
            }

            if (chatEventsAdded == null) {
                return;
            }

            InstantMessageManager messageManager = JcfServiceManager.getInstance().getImServiceManager().getInstantMessageManager();
            HistoryServiceManager historyServiceManager = JcfServiceManager.getInstance().getHistoryServiceManager();
            // Only the first getRecentLimit() events are processed; with 35 added, indexes 19 down
            // to 0 are handled.
            int count = (int) chatEventsAdded.size();
            if (count > historyServiceManager.getRecentLimit()) {
                count = historyServiceManager.getRecentLimit();
            }

            // for chat history, we need to load N events to the cache list
            if (count > 0) {
                // Walks from the last processed index down to 0.
                for (int index = count - 1; index >= 0; --index) {
                    CommunicationHistoryItem item = chatEventsAdded.get(index);
                    if (item == null) {
                        continue;
                    }

                    if (item.getMediaType() != HISTORY_MEDIATYPE_CHAT_SESSION) {
                        continue;
                    }

                    // Events with an existing P2P conversation are skipped; others are cached by
                    // URI even when history is disabled, but only get a conversation when enabled.
                    if (!messageManager.hasP2pConversationFor(item)) {
                        if (historyServiceManager.isHistoryEnabled()) {
                            messageManager.addNewConversation(item);
                        }
                        historyServiceManager.cacheByUri(item);
                    }
                }
            }

            // Events past the limit are deleted from the service; with 25 added, indexes 20 to 24
            // go.
            if (chatEventsAdded.size() > historyServiceManager.getRecentLimit()) {
                // delete any old chat history
                LongLongVector oldChatEventIds = new LongLongVector();
                for (int i = historyServiceManager.getRecentLimit(); i < chatEventsAdded.size(); ++i) {
                    CommunicationHistoryItem item = chatEventsAdded.get(i);
                    if (item != null) {
                        oldChatEventIds.add(item.getEventId());
                    }
                }

                if (oldChatEventIds.size() > 0) {
                    historyService.DeleteRecentChatEvents(oldChatEventIds);
                }
            }
        }
    };

    RecentsManager(CommunicationHistoryService historyService) {
        this.historyService = historyService;
        // The observer is registered before the first load, so changes during loading still
        // schedule a refresh.
        this.historyService.addObserver(serviceObserver);
        reloadCallEvents();
        buildRecentItems();
    }

    private ArrayList<CallHistoryFilter.CallLogEntry> buildRecentItems() {
        return CallHistoryFilter.getInstance().buildHistory(callItems);
    }

    private ArrayList<CommunicationHistoryItem> getCallItems() {
        return callItems;
    }

    private void scheduleRefresh() {
        handler.removeCallbacks(refreshRunnable);
        handler.postDelayed(refreshRunnable, 300);
    }

    private void reloadCallEvents() {
        CommunicationHistoryItemVector result = historyService.getCallEvents();
        callItems.clear();

        // With no current contact the URI is empty, so only events with no local participant or an
        // empty local URI are kept.
        String currentUserUri = ContactUtils.getCurrentContact() != null ? ContactUtils.getCurrentContact().getUri() : "";
        if (result != null) {
            for (int i = 0; i < result.size(); ++i) {
                CommunicationHistoryItem item = result.get(i);
                if (item != null) {
                    Contact localParticipant = item.getLocalParticipant();
                    if (localParticipant == null || currentUserUri.equalsIgnoreCase(localParticipant.getUri())) {
                        Logger.log(Logger.LoggerModule.RECENT, this, "setCallEventsData", "call data, number = %s", item.getDialedNumber());
                        callItems.add(item);
                    }
                }
            }
        }
        sortCallItems();
    }

    private void sortCallItems() {
        // Empty and single-item lists are left as they are.
        if (!callItems.isEmpty() && callItems.size() != 1) {
            Collections.sort(callItems, byDateDesc);
        }
    }

    public ArrayList<CallHistoryFilter.CallLogEntry> getRecentChats() {
        return CallHistoryFilter.getInstance().getEntries();
    }

    /**
     * Sorts the caller's list in place; flagged is true for placed calls.
     */
    public ArrayList<RecentDetailFragment.CallEntry> toDisplayItems(Context context, final ArrayList<CommunicationHistoryItem> recentItems) {
        final ArrayList<RecentDetailFragment.CallEntry> res = new ArrayList<>();
        Collections.sort(recentItems, byDateDesc);
        for (int i = 0; i < recentItems.size(); ++i) {
            RecentDetailFragment.CallEntry entry = new RecentDetailFragment.CallEntry();
            entry.subtitle = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(recentItems.get(i).getDatetime()));
            entry.label = DateTimeUtil.formatTime(context, recentItems.get(i).getDatetime());
            entry.durationMs = recentItems.get(i).getDuration();
            if (entry.durationMs < 0) {
                // A negative duration is replaced by the time from the event datetime to now.
                entry.durationMs = System.currentTimeMillis() - recentItems.get(i).getDatetime();
            }
            entry.isMissed = recentItems.get(i).getCallType() == HISTORY_CALLTYPE_MISSED;
            entry.isIncoming = recentItems.get(i).getCallType() == HISTORY_CALLTYPE_RECEIVED;
            entry.flagged = recentItems.get(i).getCallType() == HISTORY_CALLTYPE_PLACED;
            res.add(entry);
        }
        return res;
    }

    /**
     * Output follows the order of the ids; an id listed twice adds its item twice.
     */
    public ArrayList<CommunicationHistoryItem> findItemsByIds(ArrayList<Integer> checkedEventIds) {
        final ArrayList<CommunicationHistoryItem> all = getCallItems();
        final ArrayList<CommunicationHistoryItem> res = new ArrayList<>();

        for (int i = 0; i < checkedEventIds.size(); ++i) {
            for (int j = 0; j < all.size(); ++j) {
                final CommunicationHistoryItem item = all.get(j);
                if (item.getEventId() == checkedEventIds.get(i).longValue()) {
                    res.add(item);
                }
            }
        }
        return res;
    }


    public ArrayList<CallHistoryFilter.CallLogEntry> getRecentMessages() {
        return CallHistoryFilter.getInstance().getMissedCalls();
    }

    public Contact findRemoteContact(long eventId) {
        for (int i = 0; i < callItems.size(); ++i) {
            // Returns the remote contact of the first matching event whose first participant is
            // non-null, otherwise null.
            if (callItems.get(i).getEventId() == eventId) {
                final ContactVector participants = callItems.get(i).getRemoteParticipants();
                if (participants != null && !participants.isEmpty() && participants.get(0) != null) {
                    return callItems.get(i).getRemoteParticipants().get(0);
                }
            }
        }
        return null;
    }

    /**
     * Counts only items held since the last reload.
     */
    public int countUnread() {
        int cnt = 0;
        for (int i = 0; i < callItems.size(); ++i) {
            if (!callItems.get(i).getIsRead()) {
                cnt++;
            }
        }
        return cnt;
    }

    /**
     * Marks all events as read
     */
    public void markAllRead() {
        final LongVector unreadIds = new LongVector();

        for (int i = 0; i < callItems.size(); ++i) {
            if (!callItems.get(i).getIsRead()) {
                unreadIds.add(callItems.get(i).getEventId());
            }
        }

        // No request is sent when nothing is unread.
        if (!unreadIds.isEmpty()) {
            historyService.MarkEventsRead(unreadIds);
        }
    }

    public void requestAndReload() {
        // Reloads right after requesting; listeners are not notified by this call.
        historyService.RequestEvents();
        reloadCallEvents();
        buildRecentItems();
    }

    public void addListener(RecentsListener listener) {
        // Adding the same listener twice has no effect.
        if (!recentsListeners.contains(listener)) {
            recentsListeners.add(listener);
        }
    }

    public void addCountListener(UnreadCountListener listener) {
        if (!countListeners.contains(listener)) {
            countListeners.add(listener);
        }
    }

    public void removeListener(RecentsListener listener) {
        recentsListeners.remove(listener);
    }

    public void removeCountListener(UnreadCountListener listener) {
        countListeners.remove(listener);
    }

    public interface UnreadCountListener {
        void onUnreadCountChanged(int count);
    }
}
