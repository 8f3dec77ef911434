package app.wearable;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.internal.wearable.t0_2;
import com.google.android.gms.internal.wearable.v_2;

import java.util.ArrayList;

/**
 * Receives IWearableListener transactions and dispatches each handled code to a WearableListener
 * method. Unlike WearableCallbackStub, it writes nothing to reply before returning true.
 */
public abstract class WearableListenerStub extends v_2 implements WearableListener {
    public WearableListenerStub() {
        super("com.google.android.gms.wearable.internal.IWearableListener");
    }

    @Override
    protected final boolean zza(int i, Parcel parcel, Parcel reply, int flags) throws RemoteException {
        // Handled codes are 1 to 9, 13 and 14. Any other code returns false without reading the
        // parcel.
        switch (i) {
            case 1:
                DataHolder dataHolder = (DataHolder) t0_2.a(
                    parcel,
                    DataHolder.CREATOR
                );
                t0_2.b(
                    parcel
                );
                onInitialData(dataHolder);
                break;
            case 2:
                RpcCall rpcCall = (RpcCall) t0_2.a(
                    parcel,
                    RpcCall.CREATOR
                );
                t0_2.b(
                    parcel
                );
                onRpcCall(rpcCall);
                break;
            case 3:
                // Codes 3 and 4 both carry an EventRecord, so the code alone decides between
                // received and deleted.
                EventRecord receivedEvent = (EventRecord) t0_2.a(
                    parcel,
                    EventRecord.CREATOR
                );
                t0_2.b(
                    parcel
                );
                onEventReceived(receivedEvent);
                break;
            case 4:
                EventRecord deletedEvent = (EventRecord) t0_2.a(
                    parcel,
                    EventRecord.CREATOR
                );
                t0_2.b(
                    parcel
                );
                onEventDeleted(deletedEvent);
                break;
            case 5:
                // The list is read with createTypedArrayList rather than t0_2.a, so the sender
                // must write a typed list for code 5. Android returns null when a null list was
                // written, so onEventsList can receive null.
                ArrayList createTypedArrayList = parcel.createTypedArrayList(
                    EventRecord.CREATOR
                );
                t0_2.b(
                    parcel
                );
                onEventsList(createTypedArrayList);
                break;
            case 6:
                NodeUpdate nodeParcelable = (NodeUpdate) t0_2.a(
                    parcel,
                    NodeUpdate.CREATOR
                );
                t0_2.b(
                    parcel
                );
                onNodeUpdate(nodeParcelable);
                break;
            case 7:
                GroupHolder connectionConfiguration = (GroupHolder) t0_2.a(
                    parcel,
                    GroupHolder.CREATOR
                );
                t0_2.b(
                    parcel
                );
                onConnected(connectionConfiguration);
                break;
            case 8:
                BaseSettingFragment disconnectInfo = (BaseSettingFragment) t0_2.a(
                    parcel,
                    BaseSettingFragment.CREATOR
                );
                t0_2.b(
                    parcel
                );
                onDisconnected(disconnectInfo);
                break;
            case 9:
                TransferUpdate transferUpdateParcelable = (TransferUpdate) t0_2.a(
                    parcel,
                    TransferUpdate.CREATOR
                );
                t0_2.b(
                    parcel
                );
                onTransferUpdate(transferUpdateParcelable);
                break;
            case 13:
                // The RpcCall is read before the binder, so the sender must write them in that
                // order.
                RpcCall rpcRequest = (RpcCall) t0_2.a(
                    parcel,
                    RpcCall.CREATOR
                );
                IBinder readStrongBinder = parcel.readStrongBinder();
                RpcResponseCallback responseCallback;
                // A null binder yields a null callback, so onRpcInvoke must cope with a missing
                // responder.
                if (readStrongBinder == null) {
                    responseCallback = null;
                } else {
                    // In the same process, queryLocalInterface returns the local object and it is
                    // used directly. Otherwise the binder is wrapped in a new RpcResponseCallback.
                    IInterface localInterface = readStrongBinder.queryLocalInterface("com.google.android.gms.wearable.internal.IRpcResponseCallback");
                    responseCallback = localInterface instanceof RpcResponseCallback
                        ? (RpcResponseCallback) localInterface
                        : new RpcResponseCallback(readStrongBinder);
                }
                // t0_2.b is called only after both values are read, as in the single-value cases.
                t0_2.b(
                    parcel
                );
                onRpcInvoke(rpcRequest, responseCallback);
                break;
            case 14:
                // The payload is read but not dispatched.
                ChatRoomParticipants chatRoomParticipants = (ChatRoomParticipants) t0_2.a(
                    parcel,
                    ChatRoomParticipants.CREATOR
                );
                t0_2.b(
                    parcel
                );
                break;
            default:
                return false;
        }
        return true;
    }
}
