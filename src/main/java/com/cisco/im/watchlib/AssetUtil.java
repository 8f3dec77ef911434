/*
 * Moves bitmaps between phone and wearable as Wearable assets. Loading blocks on the API
 * connection and on the asset lookup, so each load runs on its own background thread. The decoded
 * bitmap is then posted back to the main thread through the callback. In the other direction, a
 * bitmap is encoded as a PNG and wrapped in an Asset.
 */
package com.cisco.im.watchlib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.Wearable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class AssetUtil {


    /**
     * Longest wait for blockingConnect, 3000 ms, which is three seconds.
     */
    private static final int TIMEOUT_MS = 3000;

    public interface UpdateBitmapCallBack {
        void updateBitmap(Bitmap  bitmap);
    }

    private static class AssetTask implements Runnable {
        private final GoogleApiClient apiClient;
        private final Asset asset;
        private final UpdateBitmapCallBack callBack;

        AssetTask(GoogleApiClient googleApiClient, Asset asset, UpdateBitmapCallBack callBack) {
            this.apiClient = googleApiClient;
            this.asset = asset;
            this.callBack = callBack;
        }

        @Override
        public void run() {

            // A null asset ends the task without calling the callback.
            if (asset != null) {
                // If the connection fails within the timeout, the task returns silently and the
                // callback is never invoked.
                if (!apiClient.blockingConnect(TIMEOUT_MS, TimeUnit.MILLISECONDS).isSuccess()) {
                    return;
                }

                // await() blocks this worker thread until the descriptor result arrives.
                DataApi.GetFdForAssetResult getFdForAssetResult =
                        Wearable.DataApi.getFdForAsset(apiClient, asset).await();
                try (InputStream assetInputStream = getFdForAssetResult.getInputStream()) {

                    // decodeStream returns null for data it can't decode, so the callback may
                    // receive null.
                    final Bitmap bmp = BitmapFactory.decodeStream(assetInputStream);
                    // Delivers on the main looper, so updateBitmap may touch UI even though
                    // decoding ran in the background.
                    new Handler(Looper.getMainLooper()).post(() ->callBack.updateBitmap(bmp));


                } catch (IOException e) {
                }
            }
        }
    }

    public static void loadBitmapFromAsset(GoogleApiClient googleApiClient, Asset asset, UpdateBitmapCallBack callBack) {
        final AssetTask  assetTask = new AssetTask(googleApiClient, asset, callBack);
        // Each call creates its own single-thread executor, so separate loads don't queue behind
        // one another.
        Executors.newSingleThreadExecutor()
                .execute(assetTask);
    }

    static Asset createAssetFromBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            // PNG is lossless, so Android ignores the quality value of 100 here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
            return Asset.createFromBytes(byteStream.toByteArray());
        }
        // A null bitmap gives a null Asset.
        return null;
    }

}
