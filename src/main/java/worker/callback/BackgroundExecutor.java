/*
 * Declares a worker-thread executor that runs a Task and returns the value its compute method
 * produces.
 */
package worker.callback;

import androidx.annotation.WorkerThread;

@WorkerThread
public interface BackgroundExecutor {
    <T> T execute(Task<T> task);
    interface Task<T> {
        T compute();
    }
}
