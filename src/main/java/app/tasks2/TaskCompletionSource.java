/*
 * Producer side of a task: it wraps one TaskImpl, exposes it as a Task, and completes it with a
 * result or an exception.
 */
package app.tasks2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;

public class TaskCompletionSource<TResult> {
    private final TaskImpl task = new TaskImpl<TResult>();

    @NonNull
    public Task<TResult> getTask() {
        return this.task;
    }

    public void setException(@NonNull Exception e) {
        task.setException(e);
    }

    public void setResult(@Nullable TResult result) {
        this.task.setResult(result);
    }

    /**
     * The try variants return the boolean that TaskImpl reports for the attempt.
     */
    public boolean trySetException(@NonNull Exception e) {
        return this.task.trySetException(e);
    }

    public boolean trySetResult(@Nullable TResult result) {
        return this.task.trySetResult(result);
    }
}
