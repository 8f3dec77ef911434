package app.wearable;

import android.os.IBinder;

import com.google.android.gms.internal.wearable.a_2;

/**
 * The descriptor must equal the one WearableListenerStub passes, since both ends of
 * IWearableListener use it.
 */
public final class WearableListenerProxy extends a_2 implements WearableListener {
    WearableListenerProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.wearable.internal.IWearableListener");
    }

}
