package telemetry.gms;

import android.content.Context;
import android.os.Looper;

import q4.h_2;

import app.gms.w_2;

final class ClientTelemetryClientFactory extends com.google.android.gms.common.api.a_2.a_3 {
    @Override
    public final com.google.android.gms.common.api.a_2.f_2 d(
        Context context,
        Looper looper,
        s4.e_2 clientSettings,
        Object object,
        q4.d_2 connectionCallbacks,
        h_2 point) {
        
        // The options object must be a w_2, or this throws ClassCastException. A new service
        // client is built on every call.
        w_2 options = (w_2) object;
        ClientTelemetryServiceClient client = new ClientTelemetryServiceClient(context, looper, 
            clientSettings, options, connectionCallbacks, point);
        return client;
    }
}
