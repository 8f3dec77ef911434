/*
 * Describes the Play services binding used for telemetry logging: which service descriptor and
 * start action to bind with, which feature the service offers, and how a returned binder becomes
 * the ClientTelemetryServiceProxy that ClientTelemetryUploadCall later calls log on. The options
 * given at construction supply the extra arguments of each service request.
 */
package telemetry.gms;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;

public final class ClientTelemetryServiceClient extends GmsClient {
    /**
     * Set once in the constructor and read only when a service request is built.
     */
    private final TelemetryLoggingOptions options;

    @Override
    public final int getMinApkVersion() {
        return 203400000;
    }

    @Override
    @Nullable
    protected final IInterface createServiceInterface(IBinder binder) {
        ClientTelemetryServiceProxy clientImpl;
        
        // Without a binder there is no service interface, so null is returned.
        if (binder == null) {
            clientImpl = null;
        } else {
            IInterface iInterface = binder
                .queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
            IInterface iInterface2;

            // An in-process binder returns its local interface directly; otherwise the binder is
            // wrapped in a ClientTelemetryServiceProxy.
            if (iInterface instanceof ClientTelemetryServiceProxy) {
                iInterface2 = iInterface;
            } else {
                iInterface2 = new ClientTelemetryServiceProxy(binder);
            }

            // Both branches hold a ClientTelemetryServiceProxy, so this cast cannot fail.
            clientImpl = (ClientTelemetryServiceProxy) iInterface2;
        }

        return clientImpl;
    }

    @Override
    @NonNull
    protected final String getServiceDescriptor() {
        // This must match the descriptor passed to queryLocalInterface in createServiceInterface, or local lookups
        // would miss.
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    @NonNull
    protected final String getStartServiceAction() {
        // Intent action used to start and bind the remote service.
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    public final Feature[] getApiFeatures() {
        // Same feature object that log in ClientTelemetryApiClient requires, so the required and
        // offered features match.
        return new Feature[]{ClientTelemetryApiClient.CLIENT_TELEMETRY};
    }

    @Override
    protected final boolean getUseDynamicLookup() {
        return true;
    }

    @Override
    protected final Bundle getGetServiceRequestExtraArgs() {
        // Built from the options held since construction, each time a request is made.
        return options.zaa();
    }

    public ClientTelemetryServiceClient(
            Context context, Looper looper,
            ClientSettings clientSettings, TelemetryLoggingOptions options, 
            ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener point) {

        super(context, looper, 270, clientSettings, connectionCallbacks, point);

        this.options = options;
    }
}
