/*
 * Reports a task status as a DataItemResult built from the mapped status code and the status data.
 * When the code is non-zero, it also cancels each FutureTask in the list given at construction.
 */
package app.wearable;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.FutureTask;

import com.google.android.gms.common.api.internal.BaseImplementation.ResultHolder;

final class TaskCancelCallback extends BaseResultCallback {
    private final List tasks;

    TaskCancelCallback(ResultHolder resultSink, List list) {
        super(resultSink);
        this.tasks = list;
    }

    @Override
    public final void onTaskStatus(TaskStatus taskStatus) {
        // The result is set before any cancelling, so the holder gets the status even when tasks
        // are then cancelled. cancel(true) may interrupt tasks that are already running. Every
        // list element must be a FutureTask, or the cast throws.
        setResult(new DataItemResult(
            StatusMapper.toStatus(taskStatus.code),
            taskStatus.data
        ));
        // A non-zero code cancels all pending tasks.
        if (taskStatus.code != 0) {
            Iterator it = this.tasks.iterator();
            while (it.hasNext()) {
                ((FutureTask) it.next()).cancel(true);
            }
        }
    }
}
