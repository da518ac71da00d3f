/*
 * Passes on only results that are neither cancelled nor failed, and only while a callback is set,
 * by queuing a SuccessTask on the executor. The task runs later and reaches the lock and callback
 * through the static accessors.
 */
package app.callback;

import java.util.concurrent.Executor;

final class SuccessDispatcher implements Dispatcher {

    private final Executor executor;

    private final Object lock = new Object();

    private SuccessCallback callback;

    public SuccessDispatcher(Executor executor, SuccessCallback callback) {
        this.executor = executor;
        this.callback = callback;
    }

    static SuccessCallback getCallback(SuccessDispatcher dispatcher) {
        return dispatcher.callback;
    }

    static Object getLock(SuccessDispatcher dispatcher) {
        return dispatcher.lock;
    }

    @Override
    public final void dispatch(Result result) {
        // Only successful results, neither cancelled nor failed, reach the scheduled task.
        if (result.isCancelled() || result.isFailure()) {
            return;
        }
        // The callback is checked under the lock, but the task is scheduled after the lock is
        // released, so execute is never called while the lock is held.
        synchronized (lock) {
            if (callback == null) {
                return;
            }
        }
        executor.execute(new SuccessTask(this, result));
    }
}
