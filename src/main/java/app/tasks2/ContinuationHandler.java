/*
 * Connects a finished task to a continuation. dispatchResult hands this handler and the task to a
 * ContinuationRunnable on the given executor. The success, failure and cancel callbacks pass an
 * outcome into the shared completionSource: success sets its result, failure sets its exception,
 * and cancellation cancels it.
 */
package app.tasks2;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

final class ContinuationHandler<TResult, TContinuationResult>
  implements OnSuccessListener<TContinuationResult>, OnFailureListener, OnCanceledListener, ListenerCallback {
    private final Executor executor;
    private final SuccessContinuation continuation;
    private final TaskImpl completionSource;

    public ContinuationHandler(@NonNull Executor executor, @NonNull SuccessContinuation continuation, @NonNull TaskImpl completionSource) {
        this.executor = executor;
        this.continuation = continuation;
        this.completionSource = completionSource;
    }

    /**
     * Static accessor that gives other classes in the package the stored continuation.
     */
    static SuccessContinuation getContinuation(ContinuationHandler handler) {
        return handler.continuation;
    }

    @Override
    public final void onCanceled() {
        this.completionSource.cancel();
    }

    @Override
    public final void dispatchResult(@NonNull Task task) {
        // The work runs on the executor, so the direct executor runs it inline and the main-thread
        // executor runs it later on the UI thread.
        this.executor.execute(new ContinuationRunnable(this, task));
    }

    @Override
    public final void onFailure(@NonNull Exception e) {
        this.completionSource.setException(e);
    }

    @Override
    public final void onSuccess(TContinuationResult result) {
        this.completionSource.setResult(result);
    }
}
