/*
 * Receives IWearableCallbacks Binder transactions and turns each one into a typed callback.
 * onTransact checks the interface token, picks a CREATOR by transaction code, unparcels one value,
 * checks that nothing is left over, and calls the matching WearableCallbacks method that a
 * subclass implements. The stub keeps no state of its own. Handled codes finish by writing a
 * no-exception header into reply and returning true; unknown codes return false.
 */
package app.wearable;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;

public abstract class WearableCallbackStub extends Binder implements WearableCallbacks {
    /**
     * Binder(String) records this descriptor. getInterfaceDescriptor returns it, and onTransact
     * compares it with the token the sender wrote, so both sides must use the same string.
     */
    public WearableCallbackStub() {
        super("com.google.android.gms.wearable.internal.IWearableCallbacks");
    }

    /**
     * Every handled code reads exactly one value with a CREATOR, calls enforceNoDataAvail, and only then
     * dispatches, so a handler never runs on a half-read parcel. The CREATOR chosen for a code has
     * to match the type the sender wrote for that code.
     */
    @Override
    protected final boolean onTransact(int i, Parcel parcel, Parcel reply, int flags) throws RemoteException {
        // Codes above LAST_CALL_TRANSACTION are Binder's own; the others carry the interface token
        // first.
        if (i > LAST_CALL_TRANSACTION) {
            return super.onTransact(i, parcel, reply, flags);
        }
        // enforceInterface throws SecurityException when the sender's token differs from this
        // descriptor. The check runs before the switch, so it applies to unhandled codes too.
        parcel.enforceInterface(getInterfaceDescriptor());
        switch (i) {
            // readTypedObject returns null when the sender wrote a null marker, so each handler
            // can receive null; for example, code 2 sent with no object calls onRpcResult(null).
            case 2:
                RpcResult rpcResult = (RpcResult) parcel.readTypedObject(
                    RpcResult.CREATOR
                );
                parcel.enforceNoDataAvail();
                onRpcResult(rpcResult);
                break;
            // TaskCancelCallback implements onTaskStatus: it sets a DataItemResult and cancels its
            // tasks when the code is non-zero.
            case 3:
                TaskStatus taskStatus = (TaskStatus) parcel.readTypedObject(
                    TaskStatus.CREATOR
                );
                parcel.enforceNoDataAvail();
                onTaskStatus(taskStatus);
                break;
            case 4:
                NodeEvent nodeEvent = (NodeEvent) parcel.readTypedObject(
                    NodeEvent.CREATOR
                );
                parcel.enforceNoDataAvail();
                onNodeEvent(nodeEvent);
                break;
            // Code 5 and code 11 are the only payloads whose types come from the Play services
            // common library, DataHolder and Status, rather than from this package.
            case 5:
                DataHolder dataHolder = (DataHolder) parcel.readTypedObject(
                    DataHolder.CREATOR
                );
                parcel.enforceNoDataAvail();
                onDataBatch(dataHolder);
                break;
            case 6:
                DeviceUtils itemConversion = (DeviceUtils) parcel.readTypedObject(
                    DeviceUtils.CREATOR
                );
                parcel.enforceNoDataAvail();
                onDataItem(itemConversion);
                break;
            // ChannelOpenCallback implements onChannelOpened, turning the event's code and channel
            // into a ChannelOpenResult.
            case 7:
                ChannelOpenEvent channelOpenEvent = (ChannelOpenEvent) parcel.readTypedObject(
                    ChannelOpenEvent.CREATOR
                );
                parcel.enforceNoDataAvail();
                onChannelOpened(channelOpenEvent);
                break;
            case 8:
                MessageSent messageSent = (MessageSent) parcel.readTypedObject(
                    MessageSent.CREATOR
                );
                parcel.enforceNoDataAvail();
                onMessageSent(messageSent);
                break;
            case 9:
                CapabilityChanged capabilityChangedEvent = (CapabilityChanged) parcel.readTypedObject(
                    CapabilityChanged.CREATOR
                );
                parcel.enforceNoDataAvail();
                onCapabilityChanged(capabilityChangedEvent);
                break;
            case 10:
                AssetReady assetReady = (AssetReady) parcel.readTypedObject(
                    AssetReady.CREATOR
                );
                parcel.enforceNoDataAvail();
                onAssetReady(assetReady);
                break;
            case 11:
                Status status = (Status) parcel.readTypedObject(
                    Status.CREATOR
                );
                parcel.enforceNoDataAvail();
                onStatus(status);
                break;
            case 12:
                DataChanged dataChanged = (DataChanged) parcel.readTypedObject(
                    DataChanged.CREATOR
                );
                parcel.enforceNoDataAvail();
                onDataChanged(dataChanged);
                break;
            case 13:
                RpcRequest rpcRequest = (RpcRequest) parcel.readTypedObject(
                    RpcRequest.CREATOR
                );
                parcel.enforceNoDataAvail();
                onRpcRequest(rpcRequest);
                break;
            case 14:
                ItemCount itemCount = (ItemCount) parcel.readTypedObject(
                    ItemCount.CREATOR
                );
                parcel.enforceNoDataAvail();
                onItemCount(itemCount);
                break;
            // Codes 15 and 16 carry the same NodeInfo type and differ only in the handler they
            // reach. If the sender swaps them, added and removed nodes are reversed with no parse
            // error.
            case 15:
                NodeInfo connectionInfo = (NodeInfo) parcel.readTypedObject(
                    NodeInfo.CREATOR
                );
                parcel.enforceNoDataAvail();
                onNodeAdded(connectionInfo);
                break;
            case 16:
                NodeInfo connectionInfo2 = (NodeInfo) parcel.readTypedObject(
                    NodeInfo.CREATOR
                );
                parcel.enforceNoDataAvail();
                onNodeRemoved(connectionInfo2);
                break;
            case 17:
                AssetUpdate assetUpdate = (AssetUpdate) parcel.readTypedObject(
                    AssetUpdate.CREATOR
                );
                parcel.enforceNoDataAvail();
                onAssetUpdate(assetUpdate);
                break;
            case 18:
                TransferStarted transferStarted = (TransferStarted) parcel.readTypedObject(
                    TransferStarted.CREATOR
                );
                parcel.enforceNoDataAvail();
                onTransferStarted(transferStarted);
                break;
            case 19:
                CapabilityAck capabilityAck = (CapabilityAck) parcel.readTypedObject(
                    CapabilityAck.CREATOR
                );
                parcel.enforceNoDataAvail();
                onCapabilityAck(capabilityAck);
                break;
            case 20:
                MessageChunk messageChunk = (MessageChunk) parcel.readTypedObject(
                    MessageChunk.CREATOR
                );
                parcel.enforceNoDataAvail();
                onMessageChunk(messageChunk);
                break;
            // Codes 21, 24, 25 and 31 to 33 have no case and reach default.
            case 22:
                TaskResult taskResult = (TaskResult) parcel.readTypedObject(
                    TaskResult.CREATOR
                );
                parcel.enforceNoDataAvail();
                onTaskResult(taskResult);
                break;
            case 23:
                PeerDisconnected peerDisconnected = (PeerDisconnected) parcel.readTypedObject(
                    PeerDisconnected.CREATOR
                );
                parcel.enforceNoDataAvail();
                onPeerDisconnected(peerDisconnected);
                break;
            case 26:
                ChannelClosed channelClosed = (ChannelClosed) parcel.readTypedObject(
                    ChannelClosed.CREATOR
                );
                parcel.enforceNoDataAvail();
                onChannelClosed(channelClosed);
                break;
            case 27:
                ChannelDetails channelDetails = (ChannelDetails) parcel.readTypedObject(
                    ChannelDetails.CREATOR
                );
                parcel.enforceNoDataAvail();
                onChannelInfo(channelDetails);
                break;
            // ConnectionState arrives with its state under field id 2 and its connected flag under
            // id 3, as ConnectionState.writeToParcel lays them out.
            case 28:
                ConnectionState connectionState = (ConnectionState) parcel.readTypedObject(
                    ConnectionState.CREATOR
                );
                parcel.enforceNoDataAvail();
                onConnectionState(connectionState);
                break;
            case 29:
                ChunkAck chunkAck = (ChunkAck) parcel.readTypedObject(
                    ChunkAck.CREATOR
                );
                parcel.enforceNoDataAvail();
                onChunkAck(chunkAck);
                break;
            // ConnectionFlags.CREATOR is a ConnectionFlagsCreator, which gives 0 and false for
            // absent fields instead of failing.
            case 30:
                ConnectionFlags connectionFlags = (ConnectionFlags) parcel.readTypedObject(
                    ConnectionFlags.CREATOR
                );
                parcel.enforceNoDataAvail();
                onConnectionFlags(connectionFlags);
                break;
            case 34:
                DataEvent dataEventParcelable = (DataEvent) parcel.readTypedObject(
                    DataEvent.CREATOR
                );
                parcel.enforceNoDataAvail();
                onDataEvent(dataEventParcelable);
                break;
            case 35:
                PeerConnected peerConnected = (PeerConnected) parcel.readTypedObject(
                    PeerConnected.CREATOR
                );
                parcel.enforceNoDataAvail();
                onPeerConnected(peerConnected);
                break;
            // ErrorInfo's writer leaves out a null message, so the message field may be absent in
            // what arrives here.
            case 36:
                ErrorInfo errorMessageParcelable = (ErrorInfo) parcel.readTypedObject(
                    ErrorInfo.CREATOR
                );
                parcel.enforceNoDataAvail();
                onErrorMessage(errorMessageParcelable);
                break;
            case 37:
                TransferFinished transferFinishedEvent = (TransferFinished) parcel.readTypedObject(
                    TransferFinished.CREATOR
                );
                parcel.enforceNoDataAvail();
                onTransferFinished(transferFinishedEvent);
                break;
            // Code 38 sends ChatRoomParticipants to onDataTransfer. WearableListenerStub reads the
            // same type under its own code 14.
            case 38:
                ChatRoomParticipants chatRoomParticipants = (ChatRoomParticipants) parcel.readTypedObject(
                    ChatRoomParticipants.CREATOR
                );
                parcel.enforceNoDataAvail();
                onDataTransfer(chatRoomParticipants);
                break;
            case 39:
                MessageReceived messageReceived = (MessageReceived) parcel.readTypedObject(
                    MessageReceived.CREATOR
                );
                parcel.enforceNoDataAvail();
                onMessageReceived(messageReceived);
                break;
            case 40:
                SyncStatus syncStatus = (SyncStatus) parcel.readTypedObject(
                    SyncStatus.CREATOR
                );
                parcel.enforceNoDataAvail();
                onSyncStatus(syncStatus);
                break;
            // Returning false leaves reply untouched and tells Binder that the code was not
            // handled.
            default:
                return false;
        }
        // This is reached only when the handler returned normally. If a handler throws, the
        // exception leaves onTransact and this method never writes writeNoException.
        reply.writeNoException();
        return true;
    }
}
