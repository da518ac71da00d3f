/*
 * Executor task that passes a result's value to a SuccessDispatcher's callback through onSuccess,
 * doing the null check and the call while holding that dispatcher's lock.
 */
package app.callback;

final class SuccessTask implements Runnable {
    final SuccessDispatcher dispatcher;
    final Result result;

    SuccessTask(SuccessDispatcher successDispatcher, Result result) {
        dispatcher = successDispatcher;
        this.result = result;
    }

    @Override
    public final void run() {
        // Because the lock is held during onSuccess, a slow callback blocks other code
        // synchronizing on it.
        synchronized (SuccessDispatcher.getLock(dispatcher)) {
            if (SuccessDispatcher.getCallback(dispatcher) != null) {
                SuccessDispatcher.getCallback(dispatcher).onSuccess(result.getValue());
            }
        }
    }
}
