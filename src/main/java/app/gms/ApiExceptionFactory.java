package app.gms;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;

/**
 * Decides which exception to create for a status.
 */
public class ApiExceptionFactory {

    /**
     * Creates a ResolvableApiException if the status has a resolution, else an ApiException.
     */
    @NonNull
    public static ApiException toApiException(@NonNull Status status) {
        // Callers can test for ResolvableApiException to start the resolution; a plain
        // ApiException means the status has none.
        if (status.hasResolution()) {
            return new ResolvableApiException(status);
        }
        return new ApiException(status);
    }
}
