/*
 * Forwards failed results to a FailureCallback. dispatch filters out other results and checks
 * under the lock that a callback is set. It then schedules a DispatchTask on the executor, which
 * repeats that check under the same lock before calling onFailure.
 */
package app.callback;

import java.util.concurrent.Executor;

final class ResultDispatcher implements Dispatcher {

    private final Executor executor;

    private final Object lock = new Object();

    private FailureCallback callback;

    public ResultDispatcher(Executor executor, FailureCallback callback) {
        this.executor = executor;
        this.callback = callback;
    }

    static FailureCallback getCallback(ResultDispatcher dispatcher) {
        return dispatcher.callback;
    }

    static Object getLock(ResultDispatcher dispatcher) {
        return dispatcher.lock;
    }

    @Override
    public final void dispatch(Result result) {
        // Cancelled and successful results are dropped before the lock is taken; only failed
        // results can reach the scheduled task.
        if (result.isCancelled() || !result.isFailure()) {
            return;
        }
        synchronized (lock) {
            if (callback == null) {
                return;
            }
        }
        // Scheduling happens outside the lock; the task's own locked null check is what guards the
        // actual call.
        executor.execute(new DispatchTask(this, result));
    }
}
