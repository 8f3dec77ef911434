/*
 * Binder interface with two remote calls: reading an identifier string and setting a
 * tracking-limited flag.
 */
package app.ads.identifier;

import android.os.IInterface;
import android.os.RemoteException;

public interface AdvertisingIdService extends IInterface {
    boolean setAdTrackingLimited(boolean enabled) throws RemoteException;
    String getId() throws RemoteException;
}
