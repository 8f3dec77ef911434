/*
 * Connects the phone-side Jabber services to a paired Wear OS watch through the Google Play
 * services Wearable Message and Data APIs. The single instance follows primary-service sign-in.
 * Sign-in builds and connects a GoogleApiClient and registers this object with the IM, favourites,
 * unread-badge, contact-photo and call managers, and sign-out undoes each of these. Messages from
 * the watch arrive as JSON Command objects. They are routed by path and command type, most of the
 * work is posted to the main looper, and a WearEventInfo telemetry event goes to EventBus for some
 * commands. Outbound calls check that apiClient exists and is connected and send nothing
 * otherwise. The watch's chat state (watchInChat, activeChatUri), the known watch models and the
 * requested photo identities are held in fields shared by both directions.
 */
package app.init;

import com.cisco.jabber.service.im.ImConversationUtils;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.cisco.im.watchlib.JabberWatchAPI;
import com.cisco.im.watchlib.data.VmAction;
import com.cisco.im.watchlib.data.WatchAccountInfo;
import com.cisco.im.watchlib.data.WatchCallInfo;
import com.cisco.im.watchlib.data.WatchCallState;
import com.cisco.im.watchlib.data.WatchChatListInfo;
import com.cisco.im.watchlib.data.WatchContact;
import com.cisco.im.watchlib.data.WatchDataCallNumber;
import com.cisco.im.watchlib.data.WatchIMMsg;
import com.cisco.im.watchlib.data.WatchRecentInfo;
import com.cisco.im.watchlib.data.WatchUndealEventCount;
import com.cisco.im.watchlib.data.WatchVMInfo;
import com.cisco.jabber.app.notification.UnReadBadgeType;
import com.cisco.jabber.contact.AvatarBitmapTarget;
import com.cisco.jabber.contact.AvatarLoader;
import com.cisco.jabber.contact.ContactUtils;
import com.cisco.jabber.droid.JabberApplication;
import com.cisco.jabber.jcf.contactservicemodule.Contact;
import com.cisco.jabber.jcf.impresenceservicesmodule.IMConversationType;
import com.cisco.jabber.service.JcfServiceManager;
import com.cisco.jabber.service.contact.profile.ContactPhones;
import com.cisco.jabber.service.contact.profile.Phone;
import com.cisco.jabber.service.im.ChatEventListener;
import com.cisco.jabber.service.im.IMConversation;
import com.cisco.jabber.service.lifecycle.LifeCycleManager;
import com.cisco.jabber.service.telemetry.WearEventInfo;
import com.cisco.jabber.utils.ChatUtils;
import com.cisco.jabber.utils.JabberUtils;
import com.cisco.jabber.utils.Logger;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.cisco.jabber.service.contact.delegate.ContactPhotoListener;
import com.cisco.jabber.service.contact.delegate.GroupHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

import app.notification.NotificationHelper;
import com.cisco.jabber.app.notification.UnReadBadgeListener;
import com.cisco.jabber.app.notification.UnReadBadgeManager;

/**
 * One object acts as listener for lifecycle, Google API connection, wearable message and data,
 * favourites, chat, unread-badge and contact-photo callbacks, so every registration in
 * onPrimaryServiceSignedIn needs a matching removal in onPrimaryServiceSignedOut.
 */
public class WearableServiceManager implements LifeCycleManager.PrimaryServiceListener,
        GoogleApiClient.ConnectionCallbacks, MessageApi.MessageListener,
        DataApi.DataListener, GroupHolder, ChatEventListener,
        UnReadBadgeListener, ContactPhotoListener {

    /**
     * Shared parser for the outer Command JSON and for the nested data string that each command
     * type parses again into its own class.
     */
    private static Gson gson = new GsonBuilder().create();
    /**
     * Stays null until the first sign-in and is replaced by a new client on each sign-in; after
     * sign-out it stays set but disconnected, so the null and isConnected guards both matter.
     */
    private GoogleApiClient apiClient;

    /**
     * Identities whose avatars the watch asked for; onPhotoRetrieved forwards later photo changes
     * only for these, and sign-out clears the set.
     */
    private Set<String> photoIdentities = new HashSet<>();
    /**
     * Bound to the main looper, so posted work runs on the main thread after the current wearable
     * callback has returned.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set from the "/im" data item and set to true by WATCH_REQUEST_CHAT_MSGS; only the data item
     * can set it back to false.
     */
    private boolean watchInChat = false;
    /**
     * Chat the watch is showing; sendImMessages sends messages only for this URI. A delete-chat
     * command also overwrites it.
     */
    private String activeChatUri = "";
    /**
     * Maps a source node id to the model string that node reported; the first report for a node is
     * kept and later ones are ignored.
     */
    private Map<String, String> watchModels = new HashMap<>();
    /**
     * Node id of the watch that most recently reported its model; buildCurrentEventInfo uses it
     * when no sender id is available.
     */
    private String watchId = "";

    /**
     * Registers for lifecycle events before checking the current state, so an instance created
     * after sign-in still connects by calling onPrimaryServiceSignedIn itself.
     */
    private WearableServiceManager() {
        Logger.info(Logger.LoggerModule.JABBER_WATCH, this, "WearableServiceManager", "Init Instance");
        JcfServiceManager.getInstance().getSystemServiceManager().getLifeCycleManager().addPrimaryServiceListener(this);
        if (JcfServiceManager.getInstance().getSystemServiceManager().getPrimaryServiceLifecycle().isSignedIn()) {
            onPrimaryServiceSignedIn();
        }
    }

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialisation ensures the constructor runs only once.
     */
    private static class InstanceHolder {
        private static final WearableServiceManager instance = new WearableServiceManager();
    }

    /**
     * Records the identity so that later photo updates reach the watch, then sends the bitmap that
     * was just loaded.
     */
    private void addPhotoIdentity(String identity, Bitmap bitmap) {
        photoIdentities.add(identity);
        sendPhotoAsset(identity, bitmap);
    }

    /**
     * Only the "/im" path is acted on; other paths are logged and ignored. When the watch reports
     * it is in a chat, a REPLY_MESSAGE event built from the last known watchId is handed to
     * EventBus.getDefault().post.
     */
    private void handleDataChanged(DataEvent event) {
        DataItem item = event.getDataItem();
        String path = item.getUri().getPath();
        // DataMapItem reads the item's payload into a DataMap so that keys such as
        // "Is_Watch_In_Chat" can be read.
        DataMap map = DataMapItem.fromDataItem(item).getDataMap();
        Logger.info(Logger.LoggerModule.JABBER_WATCH, WearableServiceManager.class, "handleDataEventChange", "Path= %s ", path);
        switch (path) {
            case "/im":
                watchInChat = map.getBoolean("Is_Watch_In_Chat");
                Logger.debug(Logger.LoggerModule.JABBER_WATCH, WearableServiceManager.class, "handleDataEventChange", "Is Watch In Chat : %s ; mWatchActiveChatUri =%s ", watchInChat, activeChatUri);
                if (watchInChat) {
                    // The event uses the last reported watchId, not the node that changed the data
                    // item, because the data event does not go through the sender-id path.
                    EventBus.getDefault().post(getInstance().buildCurrentEventInfo(WearEventInfo.WearEvent.REPLY_MESSAGE));
                }
                break;
        }
    }

    /**
     * Decodes the payload, chooses a handler by path ("/call", "/im", "/home", "/recent",
     * "/contact") and command type, and records a telemetry event for some commands. That event is
     * posted at the end, tagged with the sending node.
     */
    private void handleMessageFromWatch(final MessageEvent messageEvent) {
        String path = messageEvent.getPath();
        // The byte payload becomes a String in the platform default charset before Gson parses it
        // as a Command.
        final JabberWatchAPI.Command command = gson.fromJson(new String(messageEvent.getData()), JabberWatchAPI.Command.class);
        WearEventInfo.WearEvent event = null;
        Logger.info(Logger.LoggerModule.JABBER_WATCH, WearableServiceManager.class, "handleReceivedMessageFromWatch", "Path= %s, Command type= %s", path, command.type);
        switch (path) {
            case "/call":
                switch (command.type) {
                    case JabberWatchAPI.WATCH_REQUEST_CALL_STATE: {
                        // Only asks WatchCallManager to push the current call state; this request
                        // produces no telemetry.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                WatchCallManager.getInstance().notifyWatchCallStateChange();
                            }
                        });
                        break;
                    }
                    case JabberWatchAPI.WATCH_REQUEST_MAKE_CALL: {
                        event = WearEventInfo.WearEvent.MAKE_CALL;
                        // The number is parsed on the callback thread; the call itself is started
                        // on the main thread.
                        final WatchDataCallNumber callNumber = gson.fromJson(command.data, WatchDataCallNumber.class);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                WatchCallManager.getInstance().handleMakeCallRequest(callNumber);
                            }
                        });
                        break;
                    }
                    case JabberWatchAPI.NOTIFY_CALL_STATE_CHANGE: {
                        final WatchCallState callState = gson.fromJson(command.data, WatchCallState.class);
                        // toCallEvent turns the numeric state into a telemetry event, or null for
                        // states it does not map.
                        event = toCallEvent(callState);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                WatchCallManager.getInstance().handleWatchCallState(callState);
                            }
                        });
                        break;
                    }
                    case JabberWatchAPI.WATCH_NOTIFY_VM_ACTION:
                        final VmAction vmAction = gson.fromJson(command.data, VmAction.class);
                        // Only PLAY produces telemetry; every other action leaves event null, so
                        // nothing is posted for it.
                        event = vmAction.action == VmAction.Action.PLAY ? WearEventInfo.WearEvent.PLAY_VM : null;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                handleVmAction(vmAction);
                            }
                        });
                        break;
                    case JabberWatchAPI.WATCH_REQUEST_PHONE_NUMBERS: {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The raw data string is passed through without parsing.
                                WatchCallManager.getInstance().sendChooseNumberBroadcast(command.data);
                            }
                        });
                        break;
                    }
                    default:
                        break;
                }
                break;
            case "/im":
                switch (command.type) {
                    case JabberWatchAPI.WATCH_REQUEST_CHATLIST:
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                sendChatList();
                            }
                        });
                        break;
                    case JabberWatchAPI.WATCH_REQUEST_SEND_IM_MSG:
                        // Telemetry is recorded here, before the reply is handed on.
                        event = WearEventInfo.WearEvent.REPLY_MESSAGE;
                        final WatchIMMsg imMsg = gson.fromJson(command.data, WatchIMMsg.class);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                sendReplyMessage(imMsg);
                            }
                        });
                        break;
                    case JabberWatchAPI.WATCH_REQUEST_CHAT_MSGS:
                        // The URI and the in-chat flag are set before posting, so the equality
                        // check in sendImMessages passes. The runnable reads activeChatUri when it
                        // runs, so a later command can change the target first.
                        activeChatUri = command.data;
                        watchInChat = true;
                        Logger.debug(Logger.LoggerModule.JABBER_WATCH, WearableServiceManager.class,
                                "WATCH_REQUEST_CHAT_MSGS", "mWatchActiveChatUri =%s ", activeChatUri);
                        // With an empty URI the watch is still marked as in a chat, but nothing is
                        // marked read or sent.
                        if (!TextUtils.isEmpty(activeChatUri)) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    IMConversation conversation = JcfServiceManager.getInstance().getImServiceManager().getConversation(activeChatUri);
                                    if (null != conversation) {
                                        // Marks the conversation read before sending its messages,
                                        // so the unread count changes while the watch shows the
                                        // chat.
                                        conversation.markAsRead();
                                    }
                                    sendImMessages(JabberApplication.getApplication(), activeChatUri);
                                }
                            });
                        }
                        break;
                    case JabberWatchAPI.WATCH_NOTIFY_DELETE_CHAT:
                        // Reuses activeChatUri to hold the deleted chat's URI and leaves
                        // watchInChat unchanged.
                        activeChatUri = command.data;
                        Logger.debug(Logger.LoggerModule.JABBER_WATCH, WearableServiceManager.class,
                                "WATCH_NOTIFY_DELETE_CHAT", "Is Watch In Chat : %s ; mWatchActiveChatUri =%s ", watchInChat, activeChatUri);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The emptiness check runs on the main thread and reads the field
                                // at that moment, not at the time the command arrived.
                                if (!TextUtils.isEmpty(activeChatUri)) {
                                    IMConversation conversation = JcfServiceManager.getInstance().getImServiceManager().getConversation(activeChatUri);
                                    JcfServiceManager.getInstance().getImServiceManager().getInstantMessageManager().closeActiveConversation(conversation);
                                }
                            }
                        });
                        break;
                    default:
                        break;
                }
                break;
            case "/home":
                switch (command.type) {
                    case JabberWatchAPI.WATCH_REQUEST_CURRENT_STATUS:
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                replyWatchStatus();
                            }
                        });
                        break;
                    case JabberWatchAPI.WATCH_REQUEST_HOMEPAGE_DATA:
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                sendHomeData();
                            }
                        });
                        break;
                    case JabberWatchAPI.WATCH_NOTIFY_WATCH_MODEL:
                        // The data is a JSON string literal, so it is parsed as String.class to
                        // remove the quotes.
                        final String watchModel = gson.fromJson(command.data, String.class);
                        // watchId moves to the latest reporting node each time, while the stored
                        // model for a node is set only once.
                        watchId = messageEvent.getSourceNodeId();
                        if (!watchModels.containsKey(watchId)) {
                            Logger.info(Logger.LoggerModule.JABBER_WATCH, WearableServiceManager.class, "handleReceivedMessageFromWatch", "watchid:%s; watchmodel:%s",watchId, watchModel);
                            watchModels.put(watchId, watchModel);
                        }
                        break;
                }
                break;
            case "/recent":
                switch (command.type) {
                    case JabberWatchAPI.WATCH_REQUEST_RECENTS:
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                sendRecents();
                            }
                        });
                        break;
                }
                break;
            case "/contact":
                switch (command.type) {
                    case JabberWatchAPI.WATCH_REQUEST_FAVOURITELIST:
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                sendFavorites();
                            }
                        });
                        break;
                    case JabberWatchAPI.WATCH_REQUEST_BITMAP:
                        // The avatar loads asynchronously; the callback stores the identity and
                        // sends the bitmap once it is ready.
                        AvatarLoader.loadAvatarIntoCallback(command.data, new AvatarBitmapTarget() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap) {
                                addPhotoIdentity(command.data, bitmap);
                            }
                        });
                        break;
                }
                break;
        }
        // buildEventInfo may ask the watch for its model when the sender's model is unknown; that
        // event then goes out without a model.
        if (event != null) {
            EventBus.getDefault().post(buildEventInfo(messageEvent.getSourceNodeId(), event));
        }
    }

    /**
     * DOWNLOAD uses only the voicemail id; every other action passes the whole VmAction to
     * handleAction.
     */
    private void handleVmAction(VmAction vmAction) {
        if (vmAction.action == VmAction.Action.DOWNLOAD) {
            VoicemailManager.getInstance().download(vmAction.vmId);
        } else {
            VoicemailManager.getInstance().handleAction(vmAction);
        }
    }

    /**
     * The reply is not sent here; the text goes under the "AUTO_SEND_MSG" key in the extras given
     * to ChatUtils.startChatByUri for the watch's conversation URI.
     */
    private void sendReplyMessage(WatchIMMsg imMsg) {
        Bundle data = new Bundle();
        data.putString("AUTO_SEND_MSG", imMsg.getMsgText());
        ChatUtils.startChatByUri(JabberApplication.getApplication(), imMsg.conversaionURI, data);
    }

    /**
     * Builds a new client each time, with this object as its connection callback. For a new client
     * the connect guard always passes. Message and data listeners are attached later, in
     * onConnected.
     */
    private void initApiClient() {
        apiClient = new GoogleApiClient.Builder(JabberApplication.getApplication())
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .build();

        if (!apiClient.isConnected() && !apiClient.isConnecting()) {
            apiClient.connect();
            Logger.info(Logger.LoggerModule.JABBER_WATCH, this, "initGoogleApiClient", "mApiClient.connect");
        }
    }

    /**
     * Skipped when disconnected; the identity stays in photoIdentities, so a later
     * onPhotoRetrieved can send it again.
     */
    private void sendPhotoAsset(String identity, Bitmap bitmap) {
        if (apiClient != null && apiClient.isConnected()) {
            Logger.info(Logger.LoggerModule.JABBER_WATCH, this, "notifyWearableUpdatePhoto",
                    "Notify contact with identity: %s to update photo", identity);
            JabberWatchAPI.sendAsset(apiClient, identity, bitmap);
        }
    }

    /**
     * During an active call the watch gets the call state instead of account info. If
     * WatchDataProvider returns no account info, nothing is sent.
     */
    private void replyWatchStatus() {
        if (apiClient != null && apiClient.isConnected()) {
            if (JcfServiceManager.getInstance().getTelephonyServiceManager().getTelephonyController().hasActiveCall()) {
                WatchCallManager.getInstance().notifyWatchCallStateChange();
            } else {
                WatchAccountInfo watchAccountInfo = WatchDataProvider.getAccountInfo();
                if (watchAccountInfo != null) {
                    Logger.info(Logger.LoggerModule.JABBER_WATCH, this, "replyWatchCurrentStatus", "Send account info to watch");
                    JabberWatchAPI.replyAccountInfo(apiClient, watchAccountInfo);
                }
            }
        }
    }

    /**
     * The watch answers with WATCH_NOTIFY_WATCH_MODEL on "/home", and handleMessageFromWatch
     * stores that answer in watchModels.
     */
    private void requestWatchModel() {
        if (apiClient != null && apiClient.isConnected()) {
            Logger.info(Logger.LoggerModule.JABBER_WATCH, this, "requestWatchModel", "Request watch to send self model");
            JabberWatchAPI.requestWatchModel(apiClient);
        }
    }

    private void sendFavorites() {
        if (apiClient != null && apiClient.isConnected()) {
            List<Contact> contacts = JcfServiceManager.getInstance().getContactManager().getFavouriteListManager().getFavouriteContacts();
            WatchContact[] favouriteList = toWatchContacts(contacts);
            Logger.info(Logger.LoggerModule.JABBER_WATCH, this, "sendFavorites", "Send favorites to watch");
            JabberWatchAPI.updateFavouriteList(apiClient, favouriteList);
        }
    }

    private void sendHomeData() {
        if (apiClient != null && apiClient.isConnected()) {
            // The three counts are read one after another from the same UnReadBadgeManager and
            // packed into one home-page update.
            final UnReadBadgeManager unReadCounter = JcfServiceManager.getInstance().getUnReadCounter();
            int missedCount = unReadCounter.getMissedCount();
            int starredCount = unReadCounter.getStarredCount();
            int vmCount = unReadCounter.getVmCount();
            WatchUndealEventCount uiModel = new WatchUndealEventCount(missedCount, starredCount, vmCount);

            Logger.info(Logger.LoggerModule.JABBER_WATCH, this, "sendHomeData", "Notify watch to update home data");
            JabberWatchAPI.updateHomePageData(apiClient, uiModel);
        }
    }

    private void sendChatList() {
        if (apiClient != null && apiClient.isConnected()) {
            // An empty list sends an empty array, so the watch clears its chat list.
            List<IMConversation> allConversations = JcfServiceManager.getInstance().getImServiceManager().getInstantMessageManager().getP2pConversations();
            WatchChatListInfo[] conversationInfos = new WatchChatListInfo[allConversations.size()];

            // The loop runs backwards but writes each entry at its own index, so the array keeps
            // the manager's order.
            for (int i = allConversations.size() - 1; i >= 0; --i) {
                IMConversation conversation = allConversations.get(i);
                WatchChatListInfo info = new WatchChatListInfo();
                info.uri = conversation.getUri();
                info.lastMsg = conversation.getLastMessage().toString();
                info.displayName = conversation.getTitle();
                info.unreadMessageCount = conversation.getUnreadCount();
                // Group chats get an empty identity, so no contact avatar is tied to them.
                info.identity = getChatIdentity(conversation);
                info.isGroupChat = ImConversationUtils.isGroupChat(conversation.getConversationInstance());
                info.hasCallAction = ContactUtils.hasPhoneNumber(conversation.getUri());
                conversationInfos[i] = info;
            }

            Logger.info(Logger.LoggerModule.JABBER_WATCH,
                    this,
                    "sendImConversationInfosToWatch",
                    "wearable tries to fetch current im conversation");

            JabberWatchAPI.sendIMChatList(apiClient, conversationInfos);
        }
    }

    private void sendPhoneNumbers(WatchDataCallNumber[] callNumbers) {
        if (apiClient != null && apiClient.isConnected()) {
            Logger.info(Logger.LoggerModule.JABBER_WATCH, WearableServiceManager.class, "sendPhoneNumbers", "");
            JabberWatchAPI.sendPhoneNumbers(apiClient, callNumbers);
        }
    }

    /**
     * Builds one entry per phone in list order, storing the enum name as the type text. Example:
     * two phones produce a two-element array, and every entry carries the same contactUri.
     */
    private WatchDataCallNumber[] toCallNumbers(String contactUri, List<Phone> phones) {
        WatchDataCallNumber[] callNumbers = new WatchDataCallNumber[phones.size()];
        for (int i = 0; i < phones.size(); i++) {
            WatchDataCallNumber number = new WatchDataCallNumber();
            number.contactUri = contactUri;
            number.number = phones.get(i).number;
            number.type = phones.get(i).type.name();
            callNumbers[i] = number;
        }
        return callNumbers;
    }

    @NonNull
    private WatchContact[] toWatchContacts(List<Contact> contacts) {
        // The list is sized to the input; when isListEmpty is true the loop is skipped and an
        // empty array is returned, which matches the @NonNull contract.
        List<WatchContact> watchContacts = new ArrayList<>(contacts.size());
        if (!JabberUtils.isListEmpty(contacts)) {
            for (int i = 0; i < contacts.size(); i++) {
                Contact contact = contacts.get(i);
                watchContacts.add(new WatchContact(contact.getUri(), contact.getDisplayName(), ContactUtils.getContactKey(contact)));
            }
        }

        return watchContacts.toArray(new WatchContact[watchContacts.size()]);
    }

    /**
     * Returns an empty identity for group chats; otherwise it returns the contact key of the
     * conversation's contact, the same key used for favourites.
     */
    private String getChatIdentity(IMConversation conversation) {
        if (conversation.getType() == IMConversationType.GROUP_CHAT) {
            return "";
        }
        Contact contact = ChatUtils.getIMConversationContact(conversation);
        return ContactUtils.getContactKey(contact);
    }

    public static WearableServiceManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * State 1 maps to ANSWER_CALL, 2 to DECLINE_CALL, 3 to RESUME_CALL and 6 to END_CALL. Any
     * other value returns null, so no telemetry is posted.
     */
    private WearEventInfo.WearEvent toCallEvent(WatchCallState callState) {
        WearEventInfo.WearEvent event = null;
        switch (callState.state) {
            case 2:
                event = WearEventInfo.WearEvent.DECLINE_CALL;
                break;
            case 1:
                event = WearEventInfo.WearEvent.ANSWER_CALL;
                break;
            case 3:
                event = WearEventInfo.WearEvent.RESUME_CALL;
                break;
            case 6:
                event = WearEventInfo.WearEvent.END_CALL;
                break;
        }

        return event;
    }

    /**
     * Example: if watchModels holds node A with model M, the event carries (A, M). For an unknown
     * node B, a model request goes to the watch and this event carries (B, null); later events
     * from B get the model once the reply has been stored.
     */
    private WearEventInfo buildEventInfo(@NonNull String deviceId, WearEventInfo.WearEvent event) {
        if (!watchModels.isEmpty() && watchModels.get(deviceId) != null) {
            return new WearEventInfo(deviceId, watchModels.get(deviceId), event);
        } else {
            requestWatchModel();
            return new WearEventInfo(deviceId, null, event);
        }
    }

    public boolean isConnected() {
        return apiClient != null && apiClient.isConnected();
    }

    public boolean isWatchInChat() {
        return watchInChat;
    }

    public void notifyVmActionDone(VmAction vmAction) {
        // Each notify and send method below sends only while connected; nothing is queued, so
        // events that happen while disconnected are lost.
        if (apiClient != null && apiClient.isConnected()) {
            Logger.info(Logger.LoggerModule.JABBER_WATCH, this, "notifyVmActionCompleted", "Notify watch voice mail action: %s is completed.", vmAction.action);
            JabberWatchAPI.notifyVmActionCompletedOnPhone(apiClient, vmAction);
        }
    }

    public void notifyVmDismiss() {
        // The local voicemail dismiss runs only when the watch is connected, together with the
        // watch notification.
        if (apiClient != null && apiClient.isConnected()) {
            Logger.info(Logger.LoggerModule.JABBER_WATCH, this, "notifyVmNotificationDismiss", "Notify watch to dismiss voice mail notification.");
            JabberWatchAPI.notifyVmNotificationDismiss(apiClient);
            VoicemailManager.getInstance().dismiss();
        }
    }

    public void notifyCallStateChange(WatchCallState callState) {
        if (apiClient != null && apiClient.isConnected()) {
            Logger.info(Logger.LoggerModule.JABBER_WATCH, this, "notifyWatchCallStateChange()",
                    "Notify watch conversation (call conversation id is %s, state: %d).",
                    callState.conversationID, callState.state);
            JabberWatchAPI.notifyCallStateChange(apiClient, callState);
        }
    }

    void notifyStartCallError() {
        if (apiClient != null && apiClient.isConnected()) {
            JabberWatchAPI.notifyStartCallError(apiClient);
        }
    }

    public void sendIncomingCall(WatchCallInfo callInfo) {
        if (apiClient != null && apiClient.isConnected()) {
            Logger.info(Logger.LoggerModule.JABBER_WATCH, this, "notifyWearableIncomingCall",
                    "Notify watch an incoming call with conversation id: %s from %s",
                    callInfo.conversationId, callInfo.contact.displayName);
            JabberWatchAPI.sendCall(apiClient, callInfo);
        }
    }

    public void sendVmNotification(String id, String phoneNumber, long length, String fromNumber) {
        if (apiClient != null && apiClient.isConnected()) {
            // The four arguments are packed into one WatchVMInfo in the same order.
            WatchVMInfo vmInfo = new WatchVMInfo(id, phoneNumber, length, fromNumber);
            Logger.info(Logger.LoggerModule.JABBER_WATCH, this, "notifyWearableVmNotification",
                    "Notify watch to show voicemail notification. Voicemail id is %s.", id);
            JabberWatchAPI.sendVMNotification(apiClient, vmInfo);
        }
    }

    @Override
    public void onFavouritesUpdated() {
        // Same payload as sendFavorites, pushed without a watch request whenever the favourite
        // list manager reports a change.
        if (apiClient != null && apiClient.isConnected()) {
            List<Contact> contacts = JcfServiceManager.getInstance().getContactManager().getFavouriteListManager().getFavouriteContacts();
            WatchContact[] favouriteList = toWatchContacts(contacts);
            Logger.info(Logger.LoggerModule.JABBER_WATCH, this, "onFavouriteListChanged", "Notify watch to update favorites.");
            JabberWatchAPI.updateFavouriteList(apiClient, favouriteList);
        }
    }

    /**
     * The conversation notification is cancelled even when no watch is connected. Phones are
     * gathered with the P2P flag true, and the send itself is skipped if the client is
     * disconnected.
     */
    public void sendContactPhoneNumbers(String contactUri) {
        NotificationHelper.cancelConversation(contactUri);
        List<Phone> phones = ContactPhones.getPhonesWithP2pIfAvailable(ContactUtils.getContactByUri(contactUri), true);
        Logger.info(Logger.LoggerModule.JABBER_WATCH,
                this,
                "sendContactPhoneNumbers",
                "send contact phone numbers to watch. size of phones:%s",
                phones.size());
        sendPhoneNumbers(toCallNumbers(contactUri, phones));
    }

    public void sendImMessages(Context context, String chatUri) {
        if (apiClient != null && apiClient.isConnected()) {
            // Any caller may pass any chat URI; messages go out only for the chat the watch has
            // open, and other URIs are ignored.
            if (TextUtils.equals(chatUri, activeChatUri)) {
                List<WatchIMMsg> imMessages = WatchDataProvider.getIMMessages(context, chatUri);
                Logger.info(Logger.LoggerModule.JABBER_WATCH, this, "sendIMMsgs", "Send im message to watch");
                JabberWatchAPI.sendChatMsgs(apiClient, imMessages);
            }
        }
    }

    /**
     * Left empty; photo changes reach the watch through onPhotoRetrieved.
     */
    @Override
    public void onUserUpdated(String uri, String photoHash) {
    }

    public void sendRecents() {
        if (apiClient != null && apiClient.isConnected()) {
            List<WatchRecentInfo> recents = WatchDataProvider.getRecentInfos();
            Logger.info(Logger.LoggerModule.JABBER_WATCH, WearableServiceManager.class, "sendRecents", "");
            JabberWatchAPI.updateRecents(apiClient, recents);
        }
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // All routing and threading decisions are made in handleMessageFromWatch.
        handleMessageFromWatch(messageEvent);
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {
        // Events are frozen into a list so that they remain usable after the buffer is closed on
        // the next line.
        List<DataEvent> events = FreezableUtils.freezeIterable(dataEventBuffer);
        dataEventBuffer.close();
        for (DataEvent event : events) {
            // Only TYPE_CHANGED events are handled; deleted data items are ignored.
            if (event.getType() == (DataEvent.TYPE_CHANGED)) {
                handleDataChanged(event);
            }
        }
    }

    @Override
    public void onPrimaryServiceSignedOut() {
        // Listeners are removed before disconnecting. The client reference is kept, so later sends
        // see a disconnected client and return.
        if (apiClient != null) {
            Wearable.MessageApi.removeListener(apiClient, this);
            Wearable.DataApi.removeListener(apiClient, this);
            apiClient.disconnect();
            Logger.info(Logger.LoggerModule.JABBER_WATCH, this, "onPrimaryServiceSignedOut", "Disconnect watch.");
        }
        JcfServiceManager.getInstance().getImServiceManager().getInstantMessageManager().removeConversationListener(this);
        JcfServiceManager.getInstance().getContactManager().getFavouriteListManager().removeListener(this);
        JcfServiceManager.getInstance().getUnReadCounter().removeListener(this);
        JcfServiceManager.getInstance().getContactManager().getContactPhotoManager().removePhotoListener(this);
        // Cleared so that photo updates after a new sign-in are forwarded only for identities
        // requested again.
        photoIdentities.clear();
        WatchCallManager.getInstance().unregister();
    }

    // Interface com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks
    @Override
    public void onConnected(Bundle arg0) {
        // Listeners are attached only once connected. The model request then runs immediately, so
        // telemetry can carry the model.
        Wearable.MessageApi.addListener(apiClient, this);
        Wearable.DataApi.addListener(apiClient, this);
        Logger.info(Logger.LoggerModule.JABBER_WATCH, this, "onConnected", "Watch gets connected.");
        requestWatchModel();
    }

    @Override
    public void onPrimaryServiceSignedIn() {
        // Starts the connection first. The manager listeners and the WatchCallManager registration
        // are added right away; the send methods check the connection themselves.
        Logger.info(Logger.LoggerModule.JABBER_WATCH, this, "onPrimaryServiceSignedIn", "initGoogleApiClient");
        initApiClient();
        JcfServiceManager.getInstance().getImServiceManager().getInstantMessageManager().addConversationListener(this);
        JcfServiceManager.getInstance().getContactManager().getFavouriteListManager().addListener(this);
        JcfServiceManager.getInstance().getUnReadCounter().addListener(this);
        JcfServiceManager.getInstance().getContactManager().getContactPhotoManager().addPhotoListener(this);
        WatchCallManager.getInstance().register();
    }

    // Interface com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks
    @Override
    public void onConnectionSuspended(int cause) {
        // Only logs the cause; no state is reset and the listeners stay attached.
        Logger.info(Logger.LoggerModule.JABBER_WATCH, this, "onConnectionSuspended", "Watch gets disconnected. The cause is: " + cause);
    }

    @Override
    public void onConversationOpened(String number) {
    }

    @Override
    public void onUnReadBadgeChanged(UnReadBadgeType badgeType) {
        Logger.debug(Logger.LoggerModule.IM, this, "onMessageCountChanged", "Notify watch onUnReadBadgeChanged()");
        // A CHAT badge change refreshes both the chat list and the home counts; call-history and
        // voicemail changes refresh only the home counts; other badge types are ignored.
        if (badgeType == UnReadBadgeType.CHAT) {
            sendChatList();
            sendHomeData();
        } else if (badgeType == UnReadBadgeType.COMMUNICATION_HISTORY || badgeType == UnReadBadgeType.VOICE_MAIL) {
            sendHomeData();
        }
    }

    @Override
    public void onPhotoRetrieved(String identity, String filePath) {
        // Only identities the watch asked for are forwarded. The file path is not used; the bitmap
        // is loaded again through AvatarLoader.
        if (photoIdentities.contains(identity)) {
            AvatarLoader.loadAvatarIntoCallback(identity, new AvatarBitmapTarget() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap) {
                    sendPhotoAsset(identity, bitmap);
                }
            });
        }
    }

    @Override
    public void onMessageReceived(String conversationUri) {
    }

    public String getActiveChatUri() {
        return activeChatUri;
    }

    @Override
    public void onRefresh() {
        sendChatList();
    }

    @Override
    public void onError(String errorMessage) {
        sendChatList();
    }

    public WearEventInfo buildCurrentEventInfo(WearEventInfo.WearEvent event) {
        // Before any model report watchId is empty, and the event carries neither device nor
        // model; no model request is made on this path.
        if (!TextUtils.isEmpty(watchId)) {
            return buildEventInfo(watchId, event);
        } else {
            return new WearEventInfo(null, null, event);
        }
    }
}
