/*
 * Writes TelemetryData into a request parcel from the base class and sends it as transaction 1
 * with FLAG_ONEWAY. The call returns without waiting, and no reply parcel is read.
 */
package telemetry.gms;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.internal.TelemetryData;

import app.ads.identifier.RemoteBinderProxy;

/**
 * Client side of IClientTelemetryService: log sends the data one way, with no reply.
 */
final class ClientTelemetryServiceProxy extends RemoteBinderProxy {
    ClientTelemetryServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.common.internal.service.IClientTelemetryService");
    }

    public void log(TelemetryData data) throws RemoteException {
        Parcel parcel = newRequestParcel();
        parcel.writeTypedObject(data, 0);
        try {
            asBinder().transact(1, parcel, null, IBinder.FLAG_ONEWAY);
        } finally {
            // The parcel is recycled even when transact throws.
            parcel.recycle();
        }
    }
}
