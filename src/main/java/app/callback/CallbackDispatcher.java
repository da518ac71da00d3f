/*
 * Hands results to a ResultCallback on an executor: dispatch checks under the instance lock that a
 * callback is set, then queues a CallbackTask for the result. The static getters expose the
 * callback and lock to other classes in the package.
 */
package app.callback;

import java.util.concurrent.Executor;

final class CallbackDispatcher implements Dispatcher {

    private final Executor executor;

    private final Object lock = new Object();

    private ResultCallback callback;

    public CallbackDispatcher(Executor executor, ResultCallback callback) {
        this.executor = executor;
        this.callback = callback;
    }

    static ResultCallback getCallback(CallbackDispatcher dispatcher) {
        return dispatcher.callback;
    }

    static Object getLock(CallbackDispatcher dispatcher) {
        return dispatcher.lock;
    }

    @Override
    public final void dispatch(Result result) {
        synchronized (lock) {
            if (callback == null) {
                return;
            }
        }
        // The task is queued after the lock is released, so the lock is not held while the
        // executor accepts it.
        executor.execute(new CallbackTask(this, result));
    }
}
