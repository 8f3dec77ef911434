/*
 * A Task that one of three calls finishes (trySetResult, trySetException or cancel), under a lock
 * that lets only the first succeed. Listeners are wrapped as callbacks, put in a ListenerQueue and
 * run by drainListeners after completion. Each callback checks the final state and, if it fits,
 * hands the listener to its executor. A listener added after completion still runs because enqueue
 * drains at once.
 */
package app.tasks2;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

/**
 * The Task that a TaskCompletionSource completes. It finishes once, with a result, an exception
 * or a cancellation; listeners added before or after that run once it has finished.
 */
final class TaskImpl<TResult> extends Task<TResult> {
    /**
     * Guards complete, canceled, result and exception; drainListeners is always called after
     * releasing it.
     */
    private final Object lock = new Object();
    private final ListenerQueue listeners = new ListenerQueue();
    /**
     * Set once; a canceled task also has complete set to true.
     */
    private boolean complete;
    private boolean canceled;
    private TResult result;
    private Exception exception;

    @Override
    public boolean isComplete() {
        synchronized (lock) {
            return complete;
        }
    }

    @Override
    public boolean isCanceled() {
        synchronized (lock) {
            return canceled;
        }
    }

    @Override
    public boolean isSuccessful() {
        synchronized (lock) {
            // A result of null still counts as success.
            return complete && !canceled && exception == null;
        }
    }

    @Override
    public TResult getResult() {
        synchronized (lock) {
            // Throws IllegalStateException before completion; after it, cancellation wins over an
            // exception, which wins over the result.
            checkComplete();
            if (canceled) {
                throw new CancellationException("Task is already canceled.");
            }
            if (exception != null) {
                throw new RuntimeExecutionException(exception);
            }
            return result;
        }
    }

    @Override
    public <X extends Throwable> TResult getResult(@NonNull Class<X> exceptionType) throws X {
        synchronized (lock) {
            checkComplete();
            if (canceled) {
                throw new CancellationException("Task is already canceled.");
            }
            // Example: with IOException.class, a stored IOException is thrown as it is and any
            // other exception is wrapped in RuntimeExecutionException; isInstance(null) is false,
            // so a task with no exception falls through.
            if (exceptionType.isInstance(exception)) {
                throw exceptionType.cast(exception);
            }
            if (exception != null) {
                throw new RuntimeExecutionException(exception);
            }
            return result;
        }
    }

    @Nullable
    @Override
    public Exception getException() {
        synchronized (lock) {
            return exception;
        }
    }

    private void checkComplete() {
        if (!complete) {
            throw new IllegalStateException("Task is not yet complete");
        }
    }

    public void setResult(TResult result) {
        // Strict form: a second completion throws instead of returning false.
        if (!trySetResult(result)) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    public void setException(@NonNull Exception e) {
        if (!trySetException(e)) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    public boolean trySetResult(TResult result) {
        synchronized (lock) {
            if (complete) {
                return false;
            }
            complete = true;
            this.result = result;
        }
        // Outside the lock, so listener callbacks, which read state through the locked getters,
        // never run while this call holds it.
        listeners.drainListeners(this);
        return true;
    }

    public boolean trySetException(@NonNull Exception e) {
        synchronized (lock) {
            if (complete) {
                return false;
            }
            complete = true;
            exception = e;
        }
        listeners.drainListeners(this);
        return true;
    }

    /**
     * Returns false if the task has already finished; otherwise marks it canceled with no result
     * or exception.
     */
    public boolean cancel() {
        synchronized (lock) {
            if (complete) {
                return false;
            }
            complete = true;
            canceled = true;
        }
        listeners.drainListeners(this);
        return true;
    }

    /** Queues the callback and dispatches at once if the task has already finished. */
    private void enqueue(ListenerCallback callback) {
        // Added before the check: if another thread completes the task in between, its drain finds
        // the callback; otherwise this drain does.
        listeners.addListener(callback);
        synchronized (lock) {
            if (!complete) {
                return;
            }
        }
        listeners.drainListeners(this);
    }

    @NonNull
    @Override
    public Task<TResult> addOnSuccessListener(@NonNull OnSuccessListener<? super TResult> listener) {
        // Without an executor, listeners run on Tasks.mainThreadExecutor.
        return addOnSuccessListener(Tasks.mainThreadExecutor, listener);
    }

    @NonNull
    @Override
    public Task<TResult> addOnSuccessListener(@NonNull Activity activity, @NonNull OnSuccessListener<? super TResult> listener) {
        return addOnSuccessListener(Tasks.mainThreadExecutor, listener);
    }

    @NonNull
    @Override
    public Task<TResult> addOnSuccessListener(@NonNull Executor executor, @NonNull OnSuccessListener<? super TResult> listener) {
        enqueue(task -> {
            if (task.isSuccessful()) {
                // result is read when the executor runs the listener, after completion has fixed
                // it.
                executor.execute(() -> listener.onSuccess(result));
            }
        });
        return this;
    }

    @NonNull
    @Override
    public Task<TResult> addOnFailureListener(@NonNull OnFailureListener listener) {
        // Failure listeners default to the main-thread executor as well.
        return addOnFailureListener(Tasks.mainThreadExecutor, listener);
    }

    @NonNull
    @Override
    public Task<TResult> addOnFailureListener(@NonNull Activity activity, @NonNull OnFailureListener listener) {
        return addOnFailureListener(Tasks.mainThreadExecutor, listener);
    }

    @NonNull
    @Override
    public Task<TResult> addOnFailureListener(@NonNull Executor executor, @NonNull OnFailureListener listener) {
        enqueue(task -> {
            // Cancellation never sets an exception, so this fires only after trySetException.
            if (!task.isCanceled() && task.getException() != null) {
                executor.execute(() -> listener.onFailure(exception));
            }
        });
        return this;
    }

    @NonNull
    @Override
    public Task<TResult> addOnCanceledListener(@NonNull Executor executor, @NonNull OnCanceledListener listener) {
        enqueue(task -> {
            if (task.isCanceled()) {
                // Runs only when cancel() finished the task.
                executor.execute(listener::onCanceled);
            }
        });
        return this;
    }
}
