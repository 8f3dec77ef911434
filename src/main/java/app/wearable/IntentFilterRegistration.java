/*
 * Registers a data listener together with a fixed set of IntentFilters. register forwards the
 * result holder, the listener and the listener holder to WearableClient.addListener, along with
 * the filters given at construction.
 */
package app.wearable;

import android.content.IntentFilter;
import android.os.RemoteException;

import com.google.android.gms.common.api.internal.BaseImplementation.ResultHolder;
import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.wearable.DataApi;

final class IntentFilterRegistration implements SlideAnimator {
    /**
     * The array is stored as passed, with no copy, so any change made to it after construction
     * reaches later register calls.
     */
    final IntentFilter[] filters;

    IntentFilterRegistration(IntentFilter[] filters) {
        this.filters = filters;
    }

    @Override
    public final void register(WearableClient client, ResultHolder resultSink, Object listener, ListenerHolder listenerHolder)
            throws RemoteException {
        // listener must be a DataApi.DataListener. Any other object makes this cast throw before
        // addListener runs.
        client.addListener(
            resultSink,
            (DataApi.DataListener) listener,

            listenerHolder,
            this.filters
        );
    }
}
