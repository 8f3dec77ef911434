/*
 * Wraps a remote IBinder under the IWearableListener descriptor through RemoteBinderProxy and
 * declares no calls of its own.
 */
package app.wearable;

import android.os.IBinder;

import app.ads.identifier.RemoteBinderProxy;

public final class WearableListenerProxy extends RemoteBinderProxy implements WearableListener {
    WearableListenerProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.wearable.internal.IWearableListener");
    }

}
