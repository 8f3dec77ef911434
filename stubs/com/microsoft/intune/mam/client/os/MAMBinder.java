// Stand-in for the app-protection SDK's Binder base on an unmanaged device: a plain Binder that is its own interface binder.
package com.microsoft.intune.mam.client.os;

import android.os.Binder;
import android.os.IBinder;

public class MAMBinder extends Binder {
    /**
     * This binder itself (what IInterface subclasses hand out).
     */
    public IBinder asBinder() {
        return this;
    }
}
