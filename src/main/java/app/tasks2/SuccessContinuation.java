/*
 * Continuation that turns a successful result into a new task and may throw.
 */
package app.tasks2;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;

public interface SuccessContinuation<TResult, TContinuationResult> {
    @NonNull
    Task<TContinuationResult> then(TResult result) throws Exception;
}
