/*
 * Defines the phone-to-watch messaging protocol as static helpers over the Wearable APIs. Most
 * operations fill a Command with a type code and a data string, and the data is often a
 * JSON-encoded payload. sendMessage then serializes the whole Command to JSON and sends it to
 * every connected node on a path such as /call or /im. The path and the type code together tell
 * the receiver what the data holds. Two operations, the watch-in-chat flag and the contact photo,
 * use syncData to write a DataApi data item instead of sending a message.
 */
package com.cisco.im.watchlib;

import android.graphics.Bitmap;

import com.cisco.im.watchlib.data.VmAction;
import com.cisco.im.watchlib.data.WatchAccountInfo;
import com.cisco.im.watchlib.data.WatchCallInfo;
import com.cisco.im.watchlib.data.WatchCallState;
import com.cisco.im.watchlib.data.WatchChatListInfo;
import com.cisco.im.watchlib.data.WatchContact;
import com.cisco.im.watchlib.data.WatchDataCallNumber;
import com.cisco.im.watchlib.data.WatchIMMsg;
import com.cisco.im.watchlib.data.WatchPresence;
import com.cisco.im.watchlib.data.WatchRecentInfo;
import com.cisco.im.watchlib.data.WatchUndealEventCount;
import com.cisco.im.watchlib.data.WatchVMInfo;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.Charset;
import java.util.List;

import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

public class JabberWatchAPI{

    private static final String TAG = "JabberWatchAPI";

    /**
     * One Gson instance is shared by all methods. Payloads are serialized twice: first into
     * Command.data, then as part of the whole Command. The payload therefore travels as a JSON
     * string nested inside JSON.
     */
    private static Gson sGon = (new GsonBuilder()).create();

    /**
     * Type codes carried in Command.type. The prefix tells which side sends the message: WATCH_
     * from the watch, PHONE_ from the phone. Both sides must agree on these numbers.
     */
    public static final int WATCH_REQUEST_CURRENT_STATUS = 1001;
    public static final int PHONE_REPLY_ACCOUNT_INFO = 1002;
    public static final int WATCH_REQUEST_HOMEPAGE_DATA = 1003;
    public static final int PHONE_NOTIFY_UPDATE_HOMEPAGE = 1004;
    public static final int WATCH_REQUEST_FAVOURITELIST = 1005;
    public static final int PHONE_NOTIFY_UPDATE_FAVOURITELIST = 1006;
    public static final int WATCH_REQUEST_CHATLIST = 1007;
    public static final int WATCH_REQUEST_RECENTS = 1008;
    public static final int PHONE_REPLY_RECENTS = 1009;
    public static final int PHONE_NOTIFY_UPDATE_CHATLIST = 1010;
    public static final int PHONE_REPLY_PHONENUMBERS = 1011;
    public static final int WATCH_REQUEST_MAKE_CALL = 1012;
    public static final int PHONE_NOTIFY_INCOMING_CALL = 1013;
    public static final int PHONE_NOTIFY_VM_NOTIFICATION_DISMISS = 1014;
    public static final int WATCH_NOTIFY_VM_ACTION = 1015;
    public static final int PHONE_NOTIFY_VM_ACTION_COMPLETE = 1016;
    public static final int WATCH_REQUEST_SEND_IM_MSG = 1017;
    public static final int PHONE_NOTIFY_UPDATE_PRESENCE = 1018;
    public static final int WATCH_REQUEST_BITMAP = 1019;
    public static final int WATCH_REQUEST_CHAT_MSGS = 1020;
    public static final int PHONE_NOTIFY_UPDATE_CHAT_MSGS = 1021;
    public static final int WATCH_REQUEST_PHONE_NUMBERS = 1022;
    public static final int PHONE_NOTIFY_START_CALL_ERROR = 1023;
    public static final int PHONE_NOTIFY_VM_RECEIVED = 1024;
    public static final int WATCH_NOTIFY_DELETE_CHAT = 1025;
    public static final int PHONE_REQUEST_WATCH_MODEL = 1029;
    public static final int WATCH_NOTIFY_WATCH_MODEL = 1030;


    /**
     * These two codes come after the others in the file but use the values 1028 and 1027. They
     * must still not collide with any code above.
     */
    public static final int WATCH_REQUEST_CALL_STATE = 1028;
    public static final int NOTIFY_CALL_STATE_CHANGE = 1027;

    /**
     * IS_WATCH_IN_CHAT, CONTACT_URI and CONTACT_PHOTO are DataMap keys used by the data item
     * methods below, not message paths.
     */
    public static final String CALL_CONVERSATION_ID = "Call_Conversation_ID";
    public static final String IS_WATCH_IN_CHAT = "Is_Watch_In_Chat";
    public static final String CONTACT_URI = "Watch_Contact_Uri";
    public static final String CONTACT_PHOTO= "Watch_Contact_Photo";

    /**
     * Paths for messages and data items. PATH_IM is used by both sendMessage and syncData.
     */
    public static final String PATH_CONTACT = "/contact";
    public static final String PATH_CALL = "/call";
    public static final String PATH_IM = "/im";
    public static final String PATH_VM = "/vm";
    public static final String PATH_RECENTS = "/recent";
    public static final String PATH_HOME = "/home";
    public static final String PATH_PRESENCE = "/presence";
    public static final String PATH_ASSET = "/asset";

    /**
     * Not instantiable, because every member is static.
     */
    private JabberWatchAPI() {

    }

    /**
     * Wire format of every message. For example, requestChatMsgs with id "c1" gives
     * {"type":1020,"data":"c1"}. Gson leaves null fields out by default, so requestLauncherStatus
     * gives just {"type":1001}.
     */
    public static class Command {
        public int type;
        public String data;
    }

    /**
     * Works asynchronously and fire-and-forget: it looks up connected nodes, then sends once per
     * node. The caller is never told about success or failure. With no connected nodes, nothing is
     * sent and no error comes back.
     */
    private static void sendMessage(final GoogleApiClient googleApiClient, final String path , final Command command) {

        // Serialized once, before the asynchronous node lookup, so changes to command after this
        // call don't affect what is sent.
        final String cmdContent = sGon.toJson(command);

        NodeApi nodeApi = Wearable.NodeApi;
        nodeApi.getConnectedNodes(googleApiClient).setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
            @Override
            public void onResult(NodeApi.GetConnectedNodesResult nodes) {

                // Every connected node receives the same UTF-8 bytes on the same path.
                for (Node node : nodes.getNodes()) {
                    MessageApi messageApi = Wearable.MessageApi;
                    messageApi
                            .sendMessage(googleApiClient, node.getId(), path, cmdContent.getBytes(Charset.forName("UTF-8")))
                            .setResultCallback(new ResultCallback<MessageApi.SendMessageResult>() {
                        @Override
                        public void onResult(final MessageApi.SendMessageResult sendMessageResult) {
                            // The send status is read but not acted upon.
                            sendMessageResult.getStatus().isSuccess();
                        }
                    });
                }
            }
        });
    }

    /**
     * Writes a data item at path instead of sending a message per node. putAll copies the caller's
     * entries into the request's map, and the result callback ignores the outcome.
     */
    public static void syncData(GoogleApiClient googleApiClient, String path, DataMap dataMap) {
        PutDataMapRequest dataMapRequest = PutDataMapRequest.create(path);
        DataMap config = dataMapRequest.getDataMap();
        config.putAll(dataMap);

        PutDataRequest request = dataMapRequest.asPutDataRequest();
        DataApi apiInstance = Wearable.DataApi;
        apiInstance.putDataItem(googleApiClient, request).setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
            @Override
            public void onResult(DataApi.DataItemResult dataItemResult) {
            }
        });
    }

    public static void requestLauncherStatus(GoogleApiClient googleApiClient) {
        Command cmd = new Command();
        cmd.type = WATCH_REQUEST_CURRENT_STATUS;
        sendMessage(googleApiClient, PATH_HOME, cmd);
    }

    public static void notifyWatchModel (GoogleApiClient googleApiClient, String watchModel) {
        Command cmd = new Command();
        cmd.type = WATCH_NOTIFY_WATCH_MODEL;
        // The model string goes through toJson, so data holds a quoted JSON string. For example, X
        // becomes "X" with quotes. requestBitmap and requestChatMsgs, by contrast, send their
        // strings raw.
        cmd.data = sGon.toJson(watchModel);
        sendMessage(googleApiClient, PATH_HOME, cmd);
    }

    public static void requestHomePageData(GoogleApiClient googleApiClient) {
        Command cmd = new Command();
        cmd.type = WATCH_REQUEST_HOMEPAGE_DATA;
        sendMessage(googleApiClient, PATH_HOME, cmd);
    }

    public static void requestFavouriteList(GoogleApiClient googleApiClient) {
        Command cmd = new Command();
        cmd.type = WATCH_REQUEST_FAVOURITELIST;
        sendMessage(googleApiClient, PATH_CONTACT, cmd);
    }

    public static void requestIMChatList(GoogleApiClient googleApiClient) {
        Command cmd = new Command();
        cmd.type = WATCH_REQUEST_CHATLIST;
        // An empty string instead of null keeps the data field in the JSON as "".
        cmd.data = "";
        sendMessage(googleApiClient, PATH_IM, cmd);
    }

    public static void requestRecents(GoogleApiClient googleApiClient) {
        Command cmd = new Command();
        cmd.type = WATCH_REQUEST_RECENTS;
        sendMessage(googleApiClient, PATH_RECENTS, cmd);
    }

    public static void makeCall(GoogleApiClient googleApiClient, WatchDataCallNumber watchDataCallNumber) {
        Command cmd = new Command();
        cmd.type = WATCH_REQUEST_MAKE_CALL;
        cmd.data = sGon.toJson(watchDataCallNumber);
        sendMessage(googleApiClient, PATH_CALL, cmd);
    }

    /**
     * VM actions share PATH_CALL with call messages, so only the type code tells them apart.
     */
    public static void sendVmActionOnWatch(GoogleApiClient googleApiClient, VmAction vmAction) {
        Command cmd = new Command();
        cmd.type = WATCH_NOTIFY_VM_ACTION;
        cmd.data = sGon.toJson(vmAction);
        sendMessage(googleApiClient, PATH_CALL, cmd);
    }

    /**
     * Carries the same VmAction payload as sendVmActionOnWatch, but under the phone-side
     * completion code.
     */
    public static void notifyVmActionCompletedOnPhone(GoogleApiClient googleApiClient, VmAction vmAction) {
        Command cmd = new Command();
        cmd.type = PHONE_NOTIFY_VM_ACTION_COMPLETE;
        cmd.data = sGon.toJson(vmAction);
        sendMessage(googleApiClient, PATH_CALL, cmd);
    }

    public static void replyIM(GoogleApiClient googleApiClient, WatchIMMsg watchIMMsg) {
        Command cmd = new Command();
        cmd.type = WATCH_REQUEST_SEND_IM_MSG;
        cmd.data = sGon.toJson(watchIMMsg);
        sendMessage(googleApiClient, PATH_IM, cmd);
    }

    /**
     * The URI is sent raw, not JSON-encoded.
     */
    public static void requestBitmap(GoogleApiClient googleApiClient, String imageUri) {
        Command cmd = new Command();
        cmd.type = WATCH_REQUEST_BITMAP;
        cmd.data = imageUri;
        sendMessage(googleApiClient, PATH_CONTACT, cmd);
    }

    public static void requestChatMsgs(GoogleApiClient googleApiClient, String conversationId) {
        Command cmd = new Command();
        cmd.type = WATCH_REQUEST_CHAT_MSGS;
        cmd.data = conversationId;
        sendMessage(googleApiClient, PATH_IM, cmd);
    }


    public static void requestPhoneNumbers(GoogleApiClient googleApiClient, String uri) {
        Command cmd = new Command();
        cmd.type = WATCH_REQUEST_PHONE_NUMBERS;
        cmd.data = uri;
        sendMessage(googleApiClient, PATH_CALL, cmd);
    }

    /**
     * The conversation id is sent raw, on PATH_IM.
     */
    public static void deleteChat(GoogleApiClient googleApiClient, String conversationId) {
        Command cmd = new Command();
        cmd.type = WATCH_NOTIFY_DELETE_CHAT;
        cmd.data = conversationId;
        sendMessage(googleApiClient, PATH_IM, cmd);
    }

    /**
     * The array is encoded as a JSON array string inside data.
     */
    public static void updateFavouriteList(GoogleApiClient googleApiClient, WatchContact[] watchContacts) {
        Command cmd = new Command();
        cmd.type = PHONE_NOTIFY_UPDATE_FAVOURITELIST;
        cmd.data = sGon.toJson(watchContacts);
        sendMessage(googleApiClient, PATH_CONTACT, cmd);
    }

    /**
     * Uses the PHONE_REPLY_RECENTS code, which answers WATCH_REQUEST_RECENTS on the same
     * PATH_RECENTS.
     */
    public static void updateRecents(GoogleApiClient googleApiClient, List<WatchRecentInfo> watchRecentInfos) {
        Command cmd = new Command();
        cmd.type = PHONE_REPLY_RECENTS;
        cmd.data = sGon.toJson(watchRecentInfos);
        sendMessage(googleApiClient, PATH_RECENTS, cmd);
    }

    public static void sendVMNotification(GoogleApiClient googleApiClient, WatchVMInfo vmInfo) {
        Command cmd = new Command();
        cmd.type = PHONE_NOTIFY_VM_RECEIVED;
        cmd.data = sGon.toJson(vmInfo);
        sendMessage(googleApiClient, PATH_VM, cmd);
    }

    /**
     * Uses the PHONE_REPLY_ACCOUNT_INFO code on PATH_HOME, next to WATCH_REQUEST_CURRENT_STATUS.
     */
    public static void replyAccountInfo(GoogleApiClient googleApiClient, WatchAccountInfo accountInfo) {
        Command cmd = new Command();
        cmd.type = PHONE_REPLY_ACCOUNT_INFO;
        cmd.data = sGon.toJson(accountInfo);
        sendMessage(googleApiClient, PATH_HOME, cmd);
    }

    public static void updateHomePageData(GoogleApiClient googleApiClient, WatchUndealEventCount count) {
        Command cmd = new Command();
        cmd.type = PHONE_NOTIFY_UPDATE_HOMEPAGE;
        cmd.data = sGon.toJson(count);
        sendMessage(googleApiClient, PATH_HOME, cmd);
    }

    public static void requestWatchModel(GoogleApiClient googleApiClient) {
        Command cmd = new Command();
        cmd.type = PHONE_REQUEST_WATCH_MODEL;
        sendMessage(googleApiClient, PATH_HOME, cmd);
    }

    public static void sendIMChatList(GoogleApiClient googleApiClient, WatchChatListInfo[] watchChatListInfos) {
        Command cmd = new Command();
        cmd.type = PHONE_NOTIFY_UPDATE_CHATLIST;
        cmd.data = sGon.toJson(watchChatListInfos);
        sendMessage(googleApiClient, PATH_IM, cmd);
    }

    /**
     * Answers WATCH_REQUEST_PHONE_NUMBERS on the same PATH_CALL, with the numbers as a JSON array.
     */
    public static void sendPhoneNumbers(GoogleApiClient googleApiClient, WatchDataCallNumber[] watchDataCallNumbers) {
        Command cmd = new Command();
        cmd.type = PHONE_REPLY_PHONENUMBERS;
        cmd.data = sGon.toJson(watchDataCallNumbers);
        sendMessage(googleApiClient, PATH_CALL, cmd);
    }

    public static void sendChatMsgs(GoogleApiClient googleApiClient, List<WatchIMMsg> watchIMMsgs) {
        Command cmd = new Command();
        cmd.type = PHONE_NOTIFY_UPDATE_CHAT_MSGS;
        cmd.data = sGon.toJson(watchIMMsgs);
        sendMessage(googleApiClient, PATH_IM, cmd);
    }

    /**
     * Sent as a data item under PATH_IM rather than as a message. The receiver reads it from the
     * DataMap by the IS_WATCH_IN_CHAT key, not from a Command.
     */
    public static void notifyIsWatchInChat(GoogleApiClient googleApiClient, boolean isWatchInChat) {
        DataMap dataMap = new DataMap();
        dataMap.putBoolean(IS_WATCH_IN_CHAT, isWatchInChat);
        syncData(googleApiClient, PATH_IM, dataMap);
    }


    public static void sendCall(GoogleApiClient googleApiClient, WatchCallInfo watchCallInfo) {
        Command cmd = new Command();
        cmd.type = PHONE_NOTIFY_INCOMING_CALL;
        cmd.data = sGon.toJson(watchCallInfo);
        sendMessage(googleApiClient, PATH_CALL, cmd);
    }

    public static void updatePresence(GoogleApiClient googleApiClient, WatchPresence watchPresence) {
        Command cmd = new Command();
        cmd.type = PHONE_NOTIFY_UPDATE_PRESENCE;
        cmd.data = sGon.toJson(watchPresence);
        sendMessage(googleApiClient, PATH_PRESENCE, cmd);
    }

    /**
     * data is set to "" so the field is present even with no payload.
     */
    public static void notifyVmNotificationDismiss(GoogleApiClient googleApiClient) {
        Command cmd = new Command();
        cmd.type = PHONE_NOTIFY_VM_NOTIFICATION_DISMISS;
        cmd.data = "";
        sendMessage(googleApiClient, PATH_CALL, cmd);
    }

    public static void requestCallState(GoogleApiClient googleApiClient) {
        Command cmd = new Command();
        cmd.type = WATCH_REQUEST_CALL_STATE;
        sendMessage(googleApiClient, PATH_CALL, cmd);
    }

    /**
     * The call-state payload goes to PATH_CALL under NOTIFY_CALL_STATE_CHANGE, the code that
     * answers requestCallState.
     */
    public static void notifyCallStateChange(GoogleApiClient googleApiClient, WatchCallState watchCallState) {
        Command cmd = new Command();
        cmd.type = NOTIFY_CALL_STATE_CHANGE;
        cmd.data = sGon.toJson(watchCallState);
        sendMessage(googleApiClient, PATH_CALL, cmd);
    }

    public static void notifyStartCallError(GoogleApiClient googleApiClient) {
        Command cmd = new Command();
        cmd.type = PHONE_NOTIFY_START_CALL_ERROR;
        cmd.data = "";
        sendMessage(googleApiClient, PATH_CALL, cmd);
    }

    /**
     * Stores the contact URI together with the photo as a PNG asset in one data item at
     * PATH_ASSET. A null bitmap puts a null asset under CONTACT_PHOTO.
     */
    public static void sendAsset(GoogleApiClient googleApiClient, String uri, Bitmap asset) {
        DataMap dataMap = new DataMap();
        dataMap.putString(CONTACT_URI, uri);
        dataMap.putAsset(CONTACT_PHOTO, AssetUtil.createAssetFromBitmap(asset));
        syncData(googleApiClient, PATH_ASSET, dataMap);
    }
}
