/*
 * Callback for a job host: it checks whether a start id is supported, handles an intent, and stops
 * a job with a reschedule flag.
 */
package app.measurement;

import android.app.job.JobParameters;
import android.content.Intent;

public interface JobCallback {
    boolean isSupported(int startId);

    void handleIntent(Intent intent);

    void stopJob(JobParameters jobParameters, boolean needsReschedule);
}
