/*
 * Callback given a task once it has completed.
 */
package app.tasks2;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;

public interface OnCompleteListener<TResult> {
    void onComplete(@NonNull Task<TResult> task);
}
