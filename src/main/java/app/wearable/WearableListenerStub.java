/*
 * Receives IWearableListener Binder transactions and sends each handled code to a WearableListener
 * method that a subclass implements. After the interface token check, one or two values are
 * unparcelled, the parcel is checked for leftover data, and then the handler runs. Handled codes
 * return true without writing anything to reply, and unknown codes return false.
 */
package app.wearable;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.data.DataHolder;

import java.util.ArrayList;

public abstract class WearableListenerStub extends Binder implements WearableListener {
    /**
     * This is the same descriptor WearableListenerProxy uses, so a proxy and a stub built on this
     * string agree on the interface token.
     */
    public WearableListenerStub() {
        super("com.google.android.gms.wearable.internal.IWearableListener");
    }

    @Override
    protected final boolean onTransact(int i, Parcel parcel, Parcel reply, int flags) throws RemoteException {
        // Codes above LAST_CALL_TRANSACTION are Binder's own; the others carry the interface token
        // first.
        if (i > LAST_CALL_TRANSACTION) {
            return super.onTransact(i, parcel, reply, flags);
        }
        parcel.enforceInterface(getInterfaceDescriptor());
        switch (i) {
            case 1:
                // readTypedObject gives null for a null marker, so onInitialData and the other
                // single-value handlers can receive null.
                DataHolder dataHolder = (DataHolder) parcel.readTypedObject(
                    DataHolder.CREATOR
                );
                parcel.enforceNoDataAvail();
                onInitialData(dataHolder);
                break;
            case 2:
                RpcCall rpcCall = (RpcCall) parcel.readTypedObject(
                    RpcCall.CREATOR
                );
                parcel.enforceNoDataAvail();
                onRpcCall(rpcCall);
                break;
            // Codes 3 and 4 share the EventRecord type; only the code separates onEventReceived
            // from onEventDeleted.
            case 3:
                EventRecord receivedEvent = (EventRecord) parcel.readTypedObject(
                    EventRecord.CREATOR
                );
                parcel.enforceNoDataAvail();
                onEventReceived(receivedEvent);
                break;
            case 4:
                EventRecord deletedEvent = (EventRecord) parcel.readTypedObject(
                    EventRecord.CREATOR
                );
                parcel.enforceNoDataAvail();
                onEventDeleted(deletedEvent);
                break;
            case 5:
                // The list is read with createTypedArrayList rather than readTypedObject, so the sender
                // must write a typed list for code 5. Android returns null when a null list was
                // written, so onEventsList can receive null.
                ArrayList createTypedArrayList = parcel.createTypedArrayList(
                    EventRecord.CREATOR
                );
                parcel.enforceNoDataAvail();
                onEventsList(createTypedArrayList);
                break;
            case 6:
                NodeUpdate nodeParcelable = (NodeUpdate) parcel.readTypedObject(
                    NodeUpdate.CREATOR
                );
                parcel.enforceNoDataAvail();
                onNodeUpdate(nodeParcelable);
                break;
            case 7:
                GroupHolder connectionConfiguration = (GroupHolder) parcel.readTypedObject(
                    GroupHolder.CREATOR
                );
                parcel.enforceNoDataAvail();
                onConnected(connectionConfiguration);
                break;
            case 8:
                BaseSettingFragment disconnectInfo = (BaseSettingFragment) parcel.readTypedObject(
                    BaseSettingFragment.CREATOR
                );
                parcel.enforceNoDataAvail();
                onDisconnected(disconnectInfo);
                break;
            case 9:
                TransferUpdate transferUpdateParcelable = (TransferUpdate) parcel.readTypedObject(
                    TransferUpdate.CREATOR
                );
                parcel.enforceNoDataAvail();
                onTransferUpdate(transferUpdateParcelable);
                break;
            // Code 13 carries two values in order, an RpcCall and then a binder for the response.
            // Reading them in any other order would misparse both values.
            case 13:
                RpcCall rpcRequest = (RpcCall) parcel.readTypedObject(
                    RpcCall.CREATOR
                );
                // A null binder gives a null callback, so onRpcInvoke must accept a null
                // responseCallback.
                IBinder readStrongBinder = parcel.readStrongBinder();
                RpcResponseCallback responseCallback;
                if (readStrongBinder == null) {
                    responseCallback = null;
                } else {
                    // queryLocalInterface returns the local object when the binder lives in this
                    // process, and that object is used directly; otherwise a new
                    // RpcResponseCallback wraps the remote binder.
                    IInterface localInterface = readStrongBinder.queryLocalInterface("com.google.android.gms.wearable.internal.IRpcResponseCallback");
                    responseCallback = localInterface instanceof RpcResponseCallback
                        ? (RpcResponseCallback) localInterface
                        : new RpcResponseCallback(readStrongBinder);
                }
                // enforceNoDataAvail is called only after both values are read, as in the single-value cases.
                parcel.enforceNoDataAvail();
                onRpcInvoke(rpcRequest, responseCallback);
                break;
            case 14:
                // The payload is read but not dispatched.
                ChatRoomParticipants chatRoomParticipants = (ChatRoomParticipants) parcel.readTypedObject(
                    ChatRoomParticipants.CREATOR
                );
                // The unread remainder still counts in this check, so code 14 fails if extra bytes
                // follow the payload.
                parcel.enforceNoDataAvail();
                break;
            // Codes 10 to 12 and any other unlisted code return false, after enforceInterface has
            // already run.
            default:
                return false;
        }
        return true;
    }
}
