/*
 * Holds pending callbacks and gives each one a finished task when drained. Callbacks are taken in
 * insertion order and removed as they are delivered, so each addListener leads to at most one
 * call.
 */
package app.tasks2;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;

import java.util.ArrayDeque;
import java.util.Queue;

import javax.annotation.concurrent.GuardedBy;

final class ListenerQueue {
    private final Object lock = new Object();
    @GuardedBy("mLock")
    private Queue listeners;
    @GuardedBy("mLock")
    private boolean dispatching;

    public final void addListener(@NonNull ListenerCallback listener) {
        synchronized(this.lock) {
            if (this.listeners == null) {
                // The queue is created lazily; draining before any listener is added returns at
                // once.
                this.listeners = new ArrayDeque();
            }

            this.listeners.add(listener);
        }
    }

    public final void drainListeners(@NonNull Task task) {
        synchronized(this.lock) {
            // Only one thread drains at a time; a concurrent call returns immediately, and the
            // active drainer picks up listeners added in the meantime.
            if (this.listeners != null && !this.dispatching) {
                this.dispatching = true;
            } else {
                return;
            }
        }

        while(true) {
            ListenerCallback listener;
            synchronized(this.lock) {
                listener = (ListenerCallback)this.listeners.poll();
                if (listener == null) {
                    this.dispatching = false;
                    return;
                }
            }

            // Each callback is polled under the lock but invoked outside it, so a callback can add
            // listeners without blocking on the lock.
            listener.dispatchResult(task);
        }
    }
}
