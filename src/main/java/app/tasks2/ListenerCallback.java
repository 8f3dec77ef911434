/*
 * Callback that receives the finished task when a ListenerQueue is drained.
 */
package app.tasks2;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;

interface ListenerCallback<TResult> {
    void dispatchResult(@NonNull Task task);
}
