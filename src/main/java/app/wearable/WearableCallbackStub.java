package app.wearable;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.internal.wearable.t0_2;
import com.google.android.gms.internal.wearable.v_2;

/**
 * Turns incoming IWearableCallbacks transactions into calls on the WearableCallbacks methods.
 * Subclasses supply the handlers, and this class owns the decoding.
 */
public abstract class WearableCallbackStub extends v_2 implements WearableCallbacks {
    public WearableCallbackStub() {
        // This descriptor must be the exact string the other end uses for the interface. With any
        // difference, transactions for it are not matched here.
        super("com.google.android.gms.wearable.internal.IWearableCallbacks");
    }

    /**
     * Every handled code reads exactly one value with a CREATOR, calls t0_2.b, and only then
     * dispatches, so a handler never runs on a half-read parcel. The CREATOR chosen for a code has
     * to match the type the sender wrote for that code.
     */
    @Override
    protected final boolean zza(int i, Parcel parcel, Parcel reply, int flags) throws RemoteException {
        // Codes are not contiguous: 1, 21, 24, 25 and 31 to 33 have no case and land in default.
        switch (i) {
            case 2:
                RpcResult rpcResult = (RpcResult) t0_2.a(
                    parcel,
                    RpcResult.CREATOR
                );
                t0_2.b(
                    parcel
                );
                // Each case breaks out of the switch, so the single writeNoException below covers
                // every handled code.
                onRpcResult(rpcResult);
                break;
            case 3:
                TaskStatus taskStatus = (TaskStatus) t0_2.a(
                    parcel,
                    TaskStatus.CREATOR
                );
                t0_2.b(
                    parcel
                );
                onTaskStatus(taskStatus);
                break;
            case 4:
                NodeEvent nodeEvent = (NodeEvent) t0_2.a(
                    parcel,
                    NodeEvent.CREATOR
                );
                t0_2.b(
                    parcel
                );
                onNodeEvent(nodeEvent);
                break;
            case 5:
                DataHolder dataHolder = (DataHolder) t0_2.a(
                    parcel,
                    DataHolder.CREATOR
                );
                t0_2.b(
                    parcel
                );
                // Code 5 is the one case whose payload is a DataHolder from the common data
                // package.
                onDataBatch(dataHolder);
                break;
            case 6:
                DeviceUtils itemConversion = (DeviceUtils) t0_2.a(
                    parcel,
                    DeviceUtils.CREATOR
                );
                t0_2.b(
                    parcel
                );
                onDataItem(itemConversion);
                break;
            case 7:
                ChannelOpenEvent channelOpenEvent = (ChannelOpenEvent) t0_2.a(
                    parcel,
                    ChannelOpenEvent.CREATOR
                );
                t0_2.b(
                    parcel
                );
                onChannelOpened(channelOpenEvent);
                break;
            case 8:
                MessageSent messageSent = (MessageSent) t0_2.a(
                    parcel,
                    MessageSent.CREATOR
                );
                t0_2.b(
                    parcel
                );
                onMessageSent(messageSent);
                break;
            case 9:
                CapabilityChanged capabilityChangedEvent = (CapabilityChanged) t0_2.a(
                    parcel,
                    CapabilityChanged.CREATOR
                );
                t0_2.b(
                    parcel
                );
                onCapabilityChanged(capabilityChangedEvent);
                break;
            case 10:
                AssetReady assetReady = (AssetReady) t0_2.a(
                    parcel,
                    AssetReady.CREATOR
                );
                t0_2.b(
                    parcel
                );
                onAssetReady(assetReady);
                break;
            case 11:
                Status status = (Status) t0_2.a(
                    parcel,
                    Status.CREATOR
                );
                t0_2.b(
                    parcel
                );
                // Code 11 carries a plain Status with no wrapper type.
                onStatus(status);
                break;
            case 12:
                DataChanged dataChanged = (DataChanged) t0_2.a(
                    parcel,
                    DataChanged.CREATOR
                );
                t0_2.b(
                    parcel
                );
                onDataChanged(dataChanged);
                break;
            case 13:
                RpcRequest rpcRequest = (RpcRequest) t0_2.a(
                    parcel,
                    RpcRequest.CREATOR
                );
                t0_2.b(
                    parcel
                );
                onRpcRequest(rpcRequest);
                break;
            case 14:
                ItemCount itemCount = (ItemCount) t0_2.a(
                    parcel,
                    ItemCount.CREATOR
                );
                t0_2.b(
                    parcel
                );
                onItemCount(itemCount);
                break;
            case 15:
                NodeInfo connectionInfo = (NodeInfo) t0_2.a(
                    parcel,
                    NodeInfo.CREATOR
                );
                t0_2.b(
                    parcel
                );
                // Codes 15 and 16 share the NodeInfo type, so only the code tells onNodeAdded from
                // onNodeRemoved. Swapping the two cases would report nodes the wrong way round.
                onNodeAdded(connectionInfo);
                break;
            case 16:
                NodeInfo connectionInfo2 = (NodeInfo) t0_2.a(
                    parcel,
                    NodeInfo.CREATOR
                );
                t0_2.b(
                    parcel
                );
                onNodeRemoved(connectionInfo2);
                break;
            case 17:
                AssetUpdate assetUpdate = (AssetUpdate) t0_2.a(
                    parcel,
                    AssetUpdate.CREATOR
                );
                t0_2.b(
                    parcel
                );
                onAssetUpdate(assetUpdate);
                break;
            case 18:
                TransferStarted transferStarted = (TransferStarted) t0_2.a(
                    parcel,
                    TransferStarted.CREATOR
                );
                t0_2.b(
                    parcel
                );
                onTransferStarted(transferStarted);
                break;
            case 19:
                CapabilityAck capabilityAck = (CapabilityAck) t0_2.a(
                    parcel,
                    CapabilityAck.CREATOR
                );
                t0_2.b(
                    parcel
                );
                onCapabilityAck(capabilityAck);
                break;
            case 20:
                MessageChunk messageChunk = (MessageChunk) t0_2.a(
                    parcel,
                    MessageChunk.CREATOR
                );
                t0_2.b(
                    parcel
                );
                onMessageChunk(messageChunk);
                break;
            case 22:
                TaskResult taskResult = (TaskResult) t0_2.a(
                    parcel,
                    TaskResult.CREATOR
                );
                t0_2.b(
                    parcel
                );
                onTaskResult(taskResult);
                break;
            case 23:
                PeerDisconnected peerDisconnected = (PeerDisconnected) t0_2.a(
                    parcel,
                    PeerDisconnected.CREATOR
                );
                t0_2.b(
                    parcel
                );
                onPeerDisconnected(peerDisconnected);
                break;
            case 26:
                ChannelClosed channelClosed = (ChannelClosed) t0_2.a(
                    parcel,
                    ChannelClosed.CREATOR
                );
                t0_2.b(
                    parcel
                );
                onChannelClosed(channelClosed);
                break;
            case 27:
                ChannelDetails channelDetails = (ChannelDetails) t0_2.a(
                    parcel,
                    ChannelDetails.CREATOR
                );
                t0_2.b(
                    parcel
                );
                onChannelInfo(channelDetails);
                break;
            case 28:
                ConnectionState connectionState = (ConnectionState) t0_2.a(
                    parcel,
                    ConnectionState.CREATOR
                );
                t0_2.b(
                    parcel
                );
                onConnectionState(connectionState);
                break;
            case 29:
                ChunkAck chunkAck = (ChunkAck) t0_2.a(
                    parcel,
                    ChunkAck.CREATOR
                );
                t0_2.b(
                    parcel
                );
                onChunkAck(chunkAck);
                break;
            case 30:
                ConnectionFlags connectionFlags = (ConnectionFlags) t0_2.a(
                    parcel,
                    ConnectionFlags.CREATOR
                );
                t0_2.b(
                    parcel
                );
                onConnectionFlags(connectionFlags);
                break;
            case 34:
                DataEvent dataEventParcelable = (DataEvent) t0_2.a(
                    parcel,
                    DataEvent.CREATOR
                );
                t0_2.b(
                    parcel
                );
                onDataEvent(dataEventParcelable);
                break;
            case 35:
                PeerConnected peerConnected = (PeerConnected) t0_2.a(
                    parcel,
                    PeerConnected.CREATOR
                );
                t0_2.b(
                    parcel
                );
                onPeerConnected(peerConnected);
                break;
            case 36:
                ErrorInfo errorMessageParcelable = (ErrorInfo) t0_2.a(
                    parcel,
                    ErrorInfo.CREATOR
                );
                t0_2.b(
                    parcel
                );
                onErrorMessage(errorMessageParcelable);
                break;
            case 37:
                TransferFinished transferFinishedEvent = (TransferFinished) t0_2.a(
                    parcel,
                    TransferFinished.CREATOR
                );
                t0_2.b(
                    parcel
                );
                onTransferFinished(transferFinishedEvent);
                break;
            case 38:
                ChatRoomParticipants chatRoomParticipants = (ChatRoomParticipants) t0_2.a(
                    parcel,
                    ChatRoomParticipants.CREATOR
                );
                t0_2.b(
                    parcel
                );
                onDataTransfer(chatRoomParticipants);
                break;
            case 39:
                MessageReceived messageReceived = (MessageReceived) t0_2.a(
                    parcel,
                    MessageReceived.CREATOR
                );
                t0_2.b(
                    parcel
                );
                onMessageReceived(messageReceived);
                break;
            case 40:
                SyncStatus syncStatus = (SyncStatus) t0_2.a(
                    parcel,
                    SyncStatus.CREATOR
                );
                t0_2.b(
                    parcel
                );
                onSyncStatus(syncStatus);
                break;
            // Unknown codes return false before the parcel is read and before anything goes into
            // reply.
            default:
                return false;
        }
        // This is reached only when the handler returned normally. If a handler throws, the
        // exception leaves zza and this method never writes writeNoException.
        reply.writeNoException();
        return true;
    }
}
