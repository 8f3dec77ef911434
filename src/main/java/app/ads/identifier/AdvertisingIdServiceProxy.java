/*
 * Client side of the identifier service. Each call builds a request that starts with the interface
 * token and sends it under a fixed transaction code. It then reads the typed result from the
 * reply.
 */
package app.ads.identifier;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

final class AdvertisingIdServiceProxy extends RemoteBinderProxy implements AdvertisingIdService {
    AdvertisingIdServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    @Override
    public final boolean setAdTrackingLimited(boolean enabled) throws RemoteException {
        Parcel parcel = newRequestParcel();
        parcel.writeBoolean(enabled);
        // Code 2 carries the flag. The reply is recycled here because transactAndRead hands it
        // back still open.
        parcel = transactAndRead(2, parcel);
        boolean result = parcel.readBoolean();
        parcel.recycle();
        return result;
    }

    @Override
    public final String getId() throws RemoteException {
        // Code 1 sends only the interface token and reads back one string.
        Parcel parcel = transactAndRead(1, newRequestParcel());
        final String id = parcel.readString();
        parcel.recycle();
        return id;
    }
}
