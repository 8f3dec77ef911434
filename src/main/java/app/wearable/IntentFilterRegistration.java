package app.wearable;

import android.content.IntentFilter;
import android.os.RemoteException;

import com.google.android.gms.common.api.internal.d_2;

import results.ResultSink;
import wear.DataEvents;

/**
 * Keeps the given array itself, not a copy, so later changes to its elements are seen at register
 * time.
 */
final class IntentFilterRegistration implements SlideAnimator {
    final IntentFilter[] filters;

    IntentFilterRegistration(IntentFilter[] filters) {
        this.filters = filters;
    }

    @Override
    public final void register(WearableClient client, ResultSink resultSink, Object listener, d_2 listenerHolder)
            throws RemoteException {
        // listener must be a DataEvents.Listener. Any other object makes this cast throw before
        // addListener runs.
        client.addListener(
            resultSink,
            (DataEvents.Listener) listener,

            listenerHolder,
            this.filters
        );
    }
}
