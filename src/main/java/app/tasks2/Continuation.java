/*
 * Declares one mapping step that turns a finished Task into a new value.
 */
package app.tasks2;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;

public interface Continuation<TResult, TContinuationResult> {
    /**
     * Maps a finished task to a new value. It may throw any Exception.
     */
    TContinuationResult continueWith(@NonNull Task<TResult> task) throws Exception;
}
