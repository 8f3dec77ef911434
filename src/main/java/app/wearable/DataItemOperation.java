/*
 * Wraps a PutDataRequest in a Wearable API call. doExecute passes this operation and the request
 * to WearableClient.registerDataItemListener, and createFailedResult builds a DataItemResult that
 * carries only the failure status.
 */
package app.wearable;

import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.PutDataRequest;

final class DataItemOperation extends ApiOperation {
    final PutDataRequest listener;

    DataItemOperation(ContactFilter api, GoogleApiClient apiClient, PutDataRequest dataItemListener) {
        super(apiClient);
        this.listener = dataItemListener;
    }

    @Override
    public final Result createFailedResult(Status status) {
        return new DataItemResult(
            status,
            null
        );
    }

    /**
     * The client has to be a WearableClient; any other type makes this cast throw
     * ClassCastException.
     */
    @Override
    protected final void doExecute(Api.AnyClient client) throws RemoteException {
        ((WearableClient) client).registerDataItemListener(
            this,
            this.listener
        );
    }
}
