/*
 * Handles a connect reply that has no bundle. Success reports RESULT_SUCCESS and returns true.
 * Failure reports code 16 when retry is enabled and allowed; otherwise it reports the status and
 * passes it to the client's failure handling.
 */
package app.gms;

import android.os.Bundle;

import androidx.annotation.BinderThread;

import com.google.android.gms.common.ConnectionResult;

public final class NullBundleCallback extends ServiceCallback {
    final ServiceClient client;

    @BinderThread
    public NullBundleCallback(ServiceClient client, int i, Bundle bundle) {
        // The bundle argument is ignored and the superclass always gets null.
        super(client, i, null);
        this.client = client;
    }

    @Override
    protected final void handleFailure(ConnectionResult status) {
        if (this.client.isRetryEnabled() && ServiceClient.canRetry(this.client)) {
            ServiceClient.reportServiceFailure(this.client, 16);
            return;
        }
        this.client.connectionReporter.report(status);
        this.client.handleConnectionFailed(status);
    }

    @Override
    protected final boolean handleSuccess() {
        this.client.connectionReporter.report(ConnectionResult.RESULT_SUCCESS);
        return true;
    }
}
