package telemetry.gms;

import android.os.RemoteException;

import app.tasks2.h_2;

import q4.i_2;

import app.gms.t_2;

import telemetry.gms.a_2;

public final class ClientTelemetryUploadCall implements i_2 {
    public final t_2 request;

    @Override
    public final void accept(Object options, Object taskSource) throws RemoteException {
        t_2 request = this.request;
        s4.d_2 clientImpl = (ClientTelemetryServiceClient) options;
        h_2 taskCompletionSource = (h_2) taskSource;

        int apiVersion = ClientTelemetryApiClient.apiVersion;
        ((a_2) clientImpl.I()).p0(request);

        taskCompletionSource.c(null);
    }

    public ClientTelemetryUploadCall(t_2 request) {
        this.request = request;
    }
}
