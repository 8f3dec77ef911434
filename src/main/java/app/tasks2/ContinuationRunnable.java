/*
 * Runs once the first task has finished: cancellation and failure go straight to the handler,
 * success feeds the handler's continuation, and the handler then listens to the task that
 * continuation returns.
 */
package app.tasks2;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;

/**
 * Runs a handler's SuccessContinuation with the result of the finished task and forwards the
 * outcome of the task it returns back to the handler.
 */
final class ContinuationRunnable implements Runnable {
    private final ContinuationHandler handler;
    private final Task task;

    ContinuationRunnable(@NonNull ContinuationHandler handler, @NonNull Task task) {
        this.handler = handler;
        this.task = task;
    }

    @Override
    public final void run() {
        // Checked before success, as a canceled task is never successful.
        if (task.isCanceled()) {
            handler.onCanceled();
            return;
        }
        if (!task.isSuccessful()) {
            handler.onFailure(task.getException());
            return;
        }
        Task next;
        try {
            next = ContinuationHandler.getContinuation(handler).then(task.getResult());
        } catch (RuntimeExecutionException e) {
            // A RuntimeExecutionException from the continuation is unwrapped so the handler gets
            // its underlying Exception where there is one.
            if (e.getCause() instanceof Exception) {
                handler.onFailure((Exception) e.getCause());
            } else {
                handler.onFailure(e);
            }
            return;
        } catch (Exception e) {
            handler.onFailure(e);
            return;
        }
        // A null task would leave the handler never called, so it is failed instead.
        if (next == null) {
            handler.onFailure(new NullPointerException("Continuation returned null"));
            return;
        }
        // The handler serves as all three listeners, so whichever way next ends reaches it.
        next.addOnSuccessListener(Tasks.directExecutor, handler);
        next.addOnFailureListener(Tasks.directExecutor, handler);
        next.addOnCanceledListener(Tasks.directExecutor, handler);
    }
}
