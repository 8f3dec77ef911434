package telemetry.gms;

import android.content.Context;

import com.google.android.gms.common.api.internal.f_2;

import app.tasks2.g_2;

import q4.i_2;

import app.gms.t_2;
import app.gms.v_2;
import app.gms.w_2;

public final class ClientTelemetryApiClient extends com.google.android.gms.common.api.c_2<w_2> implements v_2 {

    public static final int apiVersion = 0;

    private static final com.google.android.gms.common.api.a_2.g_2<ClientTelemetryServiceClient> clientKey;

    private static final com.google.android.gms.common.api.a_2.a_3<ClientTelemetryServiceClient, w_2> clientFactory;

    private static final com.google.android.gms.common.api.a_2<w_2> api;

    public ClientTelemetryApiClient(Context context, w_2 options) {

        super(context, api, options, a_2.c);
    }

    @Override
    public final g_2<Void> a(t_2 request) {
        com.google.android.gms.common.api.internal.f_2.a_2 builder = f_2.a();
        
        builder.d(d5.d_2.a);
        builder.c(false);

        // Each upload wraps its own request in a fresh call object.
        i_2 remoteCall = new ClientTelemetryUploadCall(request);
        builder.b(remoteCall);

        f_2 call = builder.a();

        return c(call);
    }

    static {
        clientKey = new com.google.android.gms.common.api.a_2.g_2<>();
        clientFactory = new ClientTelemetryClientFactory();
        api = new com.google.android.gms.common.api.a_2<>(
            "ClientTelemetry.API", clientFactory, clientKey);
    }
}
