/*
 * Builds the Play services client behind the Api descriptor of ClientTelemetryApiClient, turning
 * the generic options object into typed telemetry options.
 */
package telemetry.gms;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;

final class ClientTelemetryClientFactory extends Api.AbstractClientBuilder {
    @Override
    public final Api.Client buildClient(
        Context context,
        Looper looper,
        ClientSettings clientSettings,
        Object object,
        ConnectionCallbacks connectionCallbacks,
        OnConnectionFailedListener point) {
        
        // The options object must be a TelemetryLoggingOptions, or this throws ClassCastException. A
        // new service client is built on every call.
        TelemetryLoggingOptions options = (TelemetryLoggingOptions) object;
        // Context, looper, settings and both callbacks go through unchanged; the client keeps the
        // options to supply extra service-request arguments.
        ClientTelemetryServiceClient client = new ClientTelemetryServiceClient(context, looper, 
            clientSettings, options, connectionCallbacks, point);
        return client;
    }
}
