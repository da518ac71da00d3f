/*
 * Executor task that delivers one failed result to a ResultDispatcher's FailureCallback, doing the
 * null check and the call while holding that dispatcher's lock.
 */
package app.callback;

final class DispatchTask implements Runnable {
    final ResultDispatcher dispatcher;
    final Result result;

    DispatchTask(ResultDispatcher resultDispatcher, Result result) {
        dispatcher = resultDispatcher;
        this.result = result;
    }

    @Override
    public final void run() {
        synchronized (ResultDispatcher.getLock(dispatcher)) {
            if (ResultDispatcher.getCallback(dispatcher) != null) {
                // requireNonNull throws NullPointerException here, inside the lock, when
                // getError() returns null.
                ResultDispatcher.getCallback(dispatcher).onFailure(java.util.Objects.requireNonNull(result.getError()));
            }
        }
    }
}
