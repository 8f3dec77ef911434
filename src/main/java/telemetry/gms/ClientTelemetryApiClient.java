/*
 * Exposes telemetry logging through Google Play services as a GoogleApi client. The static block
 * builds the Api descriptor from a fresh client key and a ClientTelemetryClientFactory, and the
 * constructor binds to that descriptor. log wraps each TelemetryData in a
 * ClientTelemetryUploadCall and sends it as a best-effort write task.
 */
package telemetry.gms;

import android.content.Context;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.common.api.internal.TaskApiCall;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.common.internal.TelemetryLoggingClient;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;
import com.google.android.gms.tasks.Task;

public final class ClientTelemetryApiClient extends GoogleApi<TelemetryLoggingOptions> implements TelemetryLoggingClient {

    public static final int apiVersion = 0;

    /**
     * ClientTelemetryServiceClient also advertises this as its API feature, and log requires it,
     * so both sides name the same feature at version 1.
     */
    static final Feature CLIENT_TELEMETRY = new Feature("CLIENT_TELEMETRY", 1L);

    private static final Api.ClientKey<ClientTelemetryServiceClient> clientKey;

    private static final Api.AbstractClientBuilder<ClientTelemetryServiceClient, TelemetryLoggingOptions> clientFactory;

    private static final Api<TelemetryLoggingOptions> api;

    public ClientTelemetryApiClient(Context context, TelemetryLoggingOptions options) {

        super(context, api, options, Settings.DEFAULT_SETTINGS);
    }

    @Override
    public final Task<Void> log(TelemetryData request) {
        TaskApiCall.Builder builder = TaskApiCall.builder();
        
        builder.setFeatures(CLIENT_TELEMETRY);
        // Missing-feature errors are not auto-resolved, so the returned task fails if the
        // connected service does not offer CLIENT_TELEMETRY.
        builder.setAutoResolveMissingFeatures(false);

        RemoteCall remoteCall = new ClientTelemetryUploadCall(request);
        builder.run(remoteCall);

        TaskApiCall call = builder.build();

        return doBestEffortWrite(call);
    }

    static {
        // Runs at class load, before any constructor, so api is already set when the constructor
        // passes it to super.
        clientKey = new Api.ClientKey<>();
        clientFactory = new ClientTelemetryClientFactory();
        api = new Api<>(
            "ClientTelemetry.API", clientFactory, clientKey);
    }
}
