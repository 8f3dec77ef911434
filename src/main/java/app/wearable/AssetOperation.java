package app.wearable;

import android.os.RemoteException;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.a_2.b_2;
import com.google.android.gms.common.api.d_2;
import com.google.android.gms.common.api.g_2;
import com.google.android.gms.wearable.Asset;

final class AssetOperation extends ApiOperation {
    final Asset asset;

    AssetOperation(ContactFilter api, d_2 apiClient, Asset asset) {
        super(apiClient);
        this.asset = asset;
    }

    /**
     * Pairs the given status with null as the second value of AssetResult.
     */
    @Override
    protected final g_2 f(Status status) {
        return new AssetResult(
            status,
            null
        );
    }

    /**
     * client must be a WearableClient or the cast throws. This operation goes along with the asset
     * to fetchAsset.
     */
    @Override
    protected final void r(b_2 client) throws RemoteException {
        ((WearableClient) client).fetchAsset(
            this,
            this.asset
        );
    }
}
