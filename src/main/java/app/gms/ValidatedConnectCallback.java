/*
 * Handles a connect reply that carries a service binder. On success it checks that the binder's
 * interface descriptor matches the client's and builds the service interface. It then moves the
 * client's state to 4 from 2 or 3, clears the last failure and calls any connected listener with
 * the connection hint. On failure it notifies any failed listener, then the client's failure
 * handling.
 */
package app.gms;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.BinderThread;
import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;

public final class ValidatedConnectCallback extends ServiceCallback {

    @Nullable
    public final IBinder binder;
    final ServiceClient client;

    @BinderThread
    public ValidatedConnectCallback(ServiceClient client, int i, IBinder binder, Bundle bundle) {
        super(client, i, bundle);
        this.client = client;
        this.binder = binder;
    }

    @Override
    protected final void handleFailure(ConnectionResult status) {
        if (ServiceClient.getFailedListener(this.client) != null) {
            ServiceClient.getFailedListener(this.client).onConnectionFailed(status);
        }
        this.client.handleConnectionFailed(status);
    }

    @Override
    protected final boolean handleSuccess() {
        try {
            IBinder iBinder = this.binder;
            com.google.android.gms.common.internal.Preconditions.checkNotNull(iBinder);
            String interfaceDescriptor = iBinder.getInterfaceDescriptor();
            // A binder for a different interface is rejected with a warning and false, before any
            // interface is created.
            if (!this.client.getServiceDescriptor().equals(interfaceDescriptor)) {
                String descriptor = this.client.getServiceDescriptor();
                Log.w("GmsClient", "service descriptor mismatch: " + descriptor + " vs. " + interfaceDescriptor);
                return false;
            }
            IInterface service = this.client.createServiceInterface(this.binder);
            if (service == null) {
                return false;
            }
            // The state moves to 4 only from 2 or 3; from any other state the new interface is
            // dropped and false is returned.
            if (!ServiceClient.compareAndSetState(this.client, 2, 4, service) && !ServiceClient.compareAndSetState(this.client, 3, 4, service)) {
                return false;
            }
            ServiceClient.setLastFailure(this.client, null);
            Bundle hint = this.client.getConnectionHint();
            ServiceClient client = this.client;
            if (ServiceClient.getConnectedListener(client) == null) {
                return true;
            }
            ServiceClient.getConnectedListener(client).onConnected(hint);
            return true;
        } catch (RemoteException unused) {
            Log.w("GmsClient", "service probably died");
            return false;
        }
    }
}
