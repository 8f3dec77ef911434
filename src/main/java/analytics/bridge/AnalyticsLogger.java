/*
 * Wraps a measurement object and passes each call's arguments straight through to one of its
 * methods. User properties always get a trailing true flag.
 */
package analytics.bridge;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.android.gms.internal.measurement.e0_2;

public class AnalyticsLogger {
    private final  e0_2 measurement;

    public AnalyticsLogger(e0_2 measurement) {
        this.measurement = measurement;
    }

    public void logEvent(@NonNull String tagName, @NonNull String contentName, @NonNull Bundle bundle) {
        measurement.w(tagName, contentName, bundle);
    }

    public void setUserProperty(@NonNull String tagName, @NonNull String contentName, @NonNull Object bundle) {
        // The fourth argument is always true, so callers of setUserProperty cannot choose it.
        measurement.x(tagName, contentName, bundle, true);
    }

    public final void setMeasurementEnabled(boolean enabled) {
        measurement.e(enabled);
    }

}
