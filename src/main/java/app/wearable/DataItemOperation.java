package app.wearable;

import android.os.RemoteException;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.a_2.b_2;
import com.google.android.gms.common.api.d_2;
import com.google.android.gms.common.api.g_2;

import wear.DataItemListener;

final class DataItemOperation extends ApiOperation {
    final DataItemListener listener;

    DataItemOperation(ContactFilter api, d_2 apiClient, DataItemListener dataItemListener) {
        super(apiClient);
        this.listener = dataItemListener;
    }

    /**
     * Pairs the given status with a null data item.
     */
    @Override
    public final g_2 f(Status status) {
        return new DataItemResult(
            status,
            null
        );
    }

    /**
     * client must be a WearableClient or the cast throws. This operation itself is passed with the
     * listener to registerDataItemListener.
     */
    @Override
    protected final void r(b_2 client) throws RemoteException {
        ((WearableClient) client).registerDataItemListener(
            this,
            this.listener
        );
    }
}
