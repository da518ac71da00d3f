package app.callback;

/**
 * Runs on the dispatcher's executor; does nothing if the callback was cleared by then.
 */
final class CallbackTask implements Runnable {
    final CallbackDispatcher dispatcher;
    final Result result;

    CallbackTask(CallbackDispatcher callbackDispatcher, Result result) {
        dispatcher = callbackDispatcher;
        this.result = result;
    }

    @Override
    public final void run() {
        // The callback is read and invoked under the dispatcher's lock, as in DispatchTask.
        synchronized (CallbackDispatcher.getLock(dispatcher)) {
            if (CallbackDispatcher.getCallback(dispatcher) != null) {
                CallbackDispatcher.getCallback(dispatcher).onComplete(result);
            }
        }
    }
}
