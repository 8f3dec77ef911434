/*
 * Carries one TelemetryData to the remote service. Play services calls accept with the connected
 * client and the task's completion source, and accept forwards the data through the client's
 * proxy.
 */
package telemetry.gms;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class ClientTelemetryUploadCall implements RemoteCall {
    public final TelemetryData request;

    @Override
    public final void accept(Object options, Object taskSource) throws RemoteException {
        TelemetryData request = this.request;
        // Expects a ClientTelemetryServiceClient and a TaskCompletionSource; any other types throw
        // ClassCastException.
        BaseGmsClient clientImpl = (ClientTelemetryServiceClient) options;
        TaskCompletionSource taskCompletionSource = (TaskCompletionSource) taskSource;

        int apiVersion = ClientTelemetryApiClient.apiVersion;
        ((ClientTelemetryServiceProxy) clientImpl.getService()).log(request);

        // Reached only when the remote log call returns; a RemoteException from it propagates and
        // leaves the task uncompleted here.
        taskCompletionSource.setResult(null);
    }

    public ClientTelemetryUploadCall(TelemetryData request) {
        this.request = request;
    }
}
