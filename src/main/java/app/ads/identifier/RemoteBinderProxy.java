/*
 * Shared plumbing for proxies: builds request parcels stamped with the descriptor, runs one
 * transaction and returns the reply to the caller.
 */
package app.ads.identifier;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteBinderProxy implements IInterface {

    private final IBinder binder;
    private final String descriptor;

    protected RemoteBinderProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return binder;
    }

    protected final Parcel newRequestParcel() {
        Parcel parcel = Parcel.obtain();
        // The token lets the receiving side check that the request targets its interface.
        parcel.writeInterfaceToken(descriptor);
        return parcel;
    }

    protected final Parcel transactAndRead(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            binder.transact(code, data, reply, 0);
            // Rethrows any exception the remote side wrote into the reply, before the caller reads
            // results.
            reply.readException();
        } catch (RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            // The request parcel is always recycled. The reply is recycled only on a runtime
            // exception; otherwise the caller owns it and must recycle it.
            data.recycle();
        }
        return reply;
    }
}
