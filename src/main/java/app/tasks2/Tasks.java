/*
 * Shared executors: a public one for the main thread and a package-private one that runs commands
 * inline.
 */
package app.tasks2;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;

public final class Tasks {
    @NonNull
    public static final Executor mainThreadExecutor = new MainThreadExecutor();
    static final Executor directExecutor = new DirectExecutor();
}
