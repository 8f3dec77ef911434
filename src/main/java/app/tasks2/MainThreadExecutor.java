/*
 * Executor that posts each command to a Handler on the main Looper, so the command runs later on
 * the UI thread.
 */
package app.tasks2;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;

final class MainThreadExecutor implements Executor {
    
    private final Handler handler = new Handler(Looper.getMainLooper());

    public MainThreadExecutor() {}

    @Override
    public final void execute(@NonNull Runnable command) {
        this.handler.post(command);
    }
}
