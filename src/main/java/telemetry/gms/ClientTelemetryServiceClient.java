package telemetry.gms;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.gms.h_2;
import app.gms.w_2;

public final class ClientTelemetryServiceClient extends h_2 {
    private final w_2 options;

    @Override
    public final int n() {
        return 203400000;
    }

    @Override
    @Nullable
    protected final IInterface x(IBinder binder) {
        u4.a_2 clientImpl;
        
        // A null binder yields a null interface rather than a proxy.
        if (binder == null) {
            clientImpl = null;
        } else {
            IInterface iInterface = binder
                .queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
            IInterface iInterface2;

            // An in-process binder returns its local interface directly; otherwise the binder is
            // wrapped in a u4.a_2 proxy.
            if (iInterface instanceof u4.a_2) {
                iInterface2 = iInterface;
            } else {
                iInterface2 = new u4.a_2(binder);
            }

            clientImpl = (u4.a_2) iInterface2;
        }

        return clientImpl;
    }

    @Override
    @NonNull
    protected final String J() {
        // This must match the descriptor passed to queryLocalInterface in x, or local lookups
        // would miss.
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    @NonNull
    protected final String K() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    public final p4.d_2[] A() {
        return d5.d_2.b;
    }

    @Override
    protected final boolean N() {
        return true;
    }

    @Override
    protected final Bundle F() {
        // The connection bundle always comes from the options supplied at construction.
        return options.d();
    }

    public ClientTelemetryServiceClient(
            Context context, Looper looper,
            s4.e_2 clientSettings, w_2 options, 
            q4.d_2 connectionCallbacks, q4.h_2 point) {

        super(context, looper, 270, clientSettings, connectionCallbacks, point);

        this.options = options;
    }
}
