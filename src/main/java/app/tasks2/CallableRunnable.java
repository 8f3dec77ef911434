/*
 * Runs a Callable and completes a TaskImpl with its return value or with whatever it threw.
 */
package app.tasks2;

import java.util.concurrent.Callable;

final class CallableRunnable implements Runnable {
    final TaskImpl completionSource;
    final Callable callable;

    CallableRunnable(TaskImpl completionSource, Callable callable) {
        this.completionSource = completionSource;
        this.callable = callable;
    }

    @Override
    public final void run() {
        try {
            this.completionSource.setResult(this.callable.call());
        } catch (Exception e) {
            this.completionSource.setException(e);
        } catch (Throwable e) {
            // Errors and other non-Exception throwables are wrapped in a RuntimeException, so
            // setException always receives an Exception.
            this.completionSource.setException(new RuntimeException(e));
        }
    }
}
