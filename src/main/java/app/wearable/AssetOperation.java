/*
 * Holds one Asset for a Wearable API call. doExecute hands this operation and the asset to
 * WearableClient.fetchAsset. createFailedResult returns an AssetResult with the given status and a
 * null payload.
 */
package app.wearable;

import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.Asset;

final class AssetOperation extends ApiOperation {
    final Asset asset;

    AssetOperation(ContactFilter api, GoogleApiClient apiClient, Asset asset) {
        super(apiClient);
        this.asset = asset;
    }

    @Override
    protected final Result createFailedResult(Status status) {
        return new AssetResult(
            status,
            null
        );
    }

    /**
     * The cast needs the connected client to be a WearableClient; any other client type throws
     * ClassCastException before fetchAsset runs.
     */
    @Override
    protected final void doExecute(Api.AnyClient client) throws RemoteException {
        ((WearableClient) client).fetchAsset(
            this,
            this.asset
        );
    }
}
