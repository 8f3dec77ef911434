/*
 * Turns a raw binder into an AdvertisingIdService. A null binder gives null, and a local
 * implementation registered under the descriptor is returned directly. Any other binder is wrapped
 * in a proxy that makes transactions.
 */
package app.ads.identifier;

import android.os.IBinder;
import android.os.IInterface;

/**
 * Stub that resolves a binder to an {@link AdvertisingIdService}.
 */
public abstract class AdvertisingIdServiceStub extends RemoteInterfaceBase implements AdvertisingIdService {

    public static AdvertisingIdService asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface queriedInterface = iBinder.queryLocalInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
        if (queriedInterface instanceof AdvertisingIdService) {
            return (AdvertisingIdService) queriedInterface;
        }
        return new AdvertisingIdServiceProxy(iBinder);
    }
}
