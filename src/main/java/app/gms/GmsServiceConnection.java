/*
 * Forwards bind callbacks for one client id to the owning ServiceClient. Connecting stores a
 * broker for the binder under the client's service lock, then posts a success result.
 * Disconnecting clears the broker under the same lock, then sends handler message 6 with the id.
 */
package app.gms;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;

public final class GmsServiceConnection implements ServiceConnection {
    final ServiceClient client;
    private final int clientId;

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        Object obj;
        obj = ServiceClient.getServiceLock(this.client);
        synchronized (obj) {
            ServiceClient.setServiceBroker(this.client, null);
        }
        Handler handler = this.client.handler;
        handler.sendMessage(handler.obtainMessage(6, this.clientId, 1));
    }

    public GmsServiceConnection(ServiceClient client, int i) {
        this.client = client;
        this.clientId = i;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        Object obj;
        if (iBinder == null) {
            // A null binder cannot be wrapped, so failure 16 is reported and no broker is stored.
            ServiceClient.reportServiceFailure(this.client, 16);
            return;
        }
        obj = ServiceClient.getServiceLock(this.client);
        synchronized (obj) {
            ServiceClient client = this.client;
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.IGmsServiceBroker");
            // A same-process broker is used as is; any other binder is wrapped in a proxy.
            ServiceClient.setServiceBroker(client, (queryLocalInterface == null || !(queryLocalInterface instanceof ServiceBroker)) ? new ServiceBrokerProxy(iBinder) : (ServiceBroker) queryLocalInterface);
        }
        this.client.postConnectionResult(0, null, this.clientId);
    }
}
