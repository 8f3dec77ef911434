package app.callhistory;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.cisco.jabber.jcf.communicationhistoryservicemodule.CommunicationHistoryItem;
import com.cisco.jabber.jcf.communicationhistoryservicemodule.CommunicationHistoryService;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.servicefactory.SFHelper;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.config.delegate.IMConfigDelegate;

import app.service.ServiceComponent;

import java.util.HashMap;
import java.util.Map;

/**
 * Lazily creates the logger, cleaner and recents manager, all sharing one history service.
 */
public class HistoryServiceManager extends ServiceComponent<CommunicationHistoryService> {

    private CallHistoryLogger callLogger;
    private RecentsManager recentsManager;
    private HistoryCleaner historyCleaner;

    private final Map<String, CommunicationHistoryItem> itemsByUri = new HashMap<>();

    public HistoryServiceManager(JcfServiceManager serviceManager) {
        super(serviceManager);
    }

    @Override
    protected void initialize() {

    }

    private CommunicationHistoryService obtainService() {
        // The service is fetched once and reused; a null result is fetched again on the next call.
        if (payload == null) {
            payload = SFHelper.getCommunicationHistoryService();
        }
        return payload;
    }

    /**
     * Enabled only when remember chat list is on; then an empty auto-save value counts as true,
     * and any value other than "true" in any case counts as false.
     */
    public boolean isHistoryEnabled() {
        IMConfigDelegate IMConfigDelegate = JcfServiceManager.getInstance().getConfigManager().getImDelegate();
        boolean rememberChatList = IMConfigDelegate.isRememberChatList();
        if (rememberChatList){
            final String autoSaveChatList = IMConfigDelegate.getAutoSaveChatList();
            if (TextUtils.isEmpty(autoSaveChatList)) {
                return true;
            }
            return Boolean.parseBoolean(autoSaveChatList);
        }
        return false;
    }

    public CallHistoryLogger getCallLogger() {
        if (callLogger == null) {
            callLogger = new CallHistoryLogger(obtainService());
        }
        return callLogger;
    }

    public CallHistoryLogger getCallHistoryLogger() {
        return getCallLogger();
    }

    public HistoryCleaner getHistoryCleaner() {
        if (historyCleaner == null) {
            historyCleaner = new HistoryCleaner(obtainService());
        }
        return historyCleaner;
    }

    public RecentsManager getRecentsManager() {
        if (recentsManager == null) {
            recentsManager = new RecentsManager(obtainService());
        }
        return recentsManager;
    }

    /**
     * Cap on chat events kept by RecentsManager; events beyond index 19 are deleted.
     */
    int getRecentLimit() {
        return 20;
    }

    /**
     * Checks only the remember flag and ignores the auto-save setting used by isHistoryEnabled.
     */
    public boolean isConfigured() {
        IMConfigDelegate IMConfigDelegate = JcfServiceManager.getInstance().getConfigManager().getImDelegate();
        return IMConfigDelegate.isRememberChatList();
    }

    /**
     * Keyed by the first remote participant's URI; a later event with the same URI replaces the
     * earlier one.
     */
    void cacheByUri(@NonNull CommunicationHistoryItem item) {
        if (item.getRemoteParticipants() == null || item.getRemoteParticipants().size() <= 0) {
            return;
        }
        final Contact contact = item.getRemoteParticipants().get(0);
        if (contact != null) {
            itemsByUri.put(contact.getUri(), item);
        }
    }

    public void clearHistoryIfDisabled() {
        // When history is disabled, every stored chat event is deleted.
        if (!isHistoryEnabled()){
            getHistoryCleaner().deleteAllChatEvents();
        }
    }
}
