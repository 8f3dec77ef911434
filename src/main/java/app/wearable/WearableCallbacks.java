/*
 * Declares the handlers that WearableCallbackStub.onTransact dispatches to. Each one takes the
 * single value unparcelled for one transaction code, and a RemoteException thrown by a handler
 * leaves onTransact before the reply header is written.
 */
package app.wearable;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;

public interface WearableCallbacks extends IInterface {
    void onAssetReady(AssetReady assetReady) throws RemoteException;

    void onCapabilityAck(CapabilityAck capabilityAck) throws RemoteException;

    void onCapabilityChanged(CapabilityChanged capabilityChangedEvent) throws RemoteException;

    void onChannelClosed(ChannelClosed channelClosed) throws RemoteException;

    void onChannelInfo(ChannelDetails channelDetails) throws RemoteException;

    /**
     * Reached through code 7. ChannelOpenCallback implements it by setting a ChannelOpenResult on
     * its result holder.
     */
    void onChannelOpened(ChannelOpenEvent channelOpenEvent) throws RemoteException;

    void onChunkAck(ChunkAck chunkAck) throws RemoteException;

    void onConnectionFlags(ConnectionFlags connectionFlags) throws RemoteException;

    void onConnectionState(ConnectionState connectionState) throws RemoteException;

    /**
     * Reached through code 5. It is the only handler given a DataHolder, which can be null like
     * any argument here.
     */
    void onDataBatch(DataHolder dataHolder) throws RemoteException;

    void onDataChanged(DataChanged dataChanged) throws RemoteException;

    void onDataEvent(DataEvent dataEventParcelable) throws RemoteException;

    void onDataItem(DeviceUtils itemConversion) throws RemoteException;

    void onDataTransfer(ChatRoomParticipants chatRoomParticipants) throws RemoteException;

    void onErrorMessage(ErrorInfo errorMessageParcelable) throws RemoteException;

    void onItemCount(ItemCount itemCount) throws RemoteException;

    void onMessageChunk(MessageChunk messageChunk) throws RemoteException;

    void onMessageReceived(MessageReceived messageReceived) throws RemoteException;

    void onMessageSent(MessageSent messageSent) throws RemoteException;

    /**
     * Reached through code 15. Code 16 delivers the same NodeInfo type to onNodeRemoved, so only
     * the method tells the two apart.
     */
    void onNodeAdded(NodeInfo nodeInfo) throws RemoteException;

    void onNodeEvent(NodeEvent nodeEvent) throws RemoteException;

    void onNodeRemoved(NodeInfo nodeInfo) throws RemoteException;

    void onPeerConnected(PeerConnected peerConnected) throws RemoteException;

    void onPeerDisconnected(PeerDisconnected peerDisconnected) throws RemoteException;

    void onRpcRequest(RpcRequest rpcRequest) throws RemoteException;

    void onRpcResult(RpcResult rpcResult) throws RemoteException;

    /**
     * Reached through code 11, which carries a plain Status and nothing else.
     */
    void onStatus(Status status) throws RemoteException;

    void onSyncStatus(SyncStatus syncStatus) throws RemoteException;

    void onTaskResult(TaskResult taskResult) throws RemoteException;

    /**
     * Reached through code 3. TaskCancelCallback implements it and cancels its tasks when the
     * status code is non-zero.
     */
    void onTaskStatus(TaskStatus taskStatus) throws RemoteException;

    void onAssetUpdate(AssetUpdate assetUpdate) throws RemoteException;

    void onTransferFinished(TransferFinished transferFinished) throws RemoteException;

    void onTransferStarted(TransferStarted transferStarted) throws RemoteException;
}
