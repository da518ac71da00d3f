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
        // The callback is read and invoked under the dispatcher's lock, so it cannot change
        // between the null check and the call.
        synchronized (SuccessDispatcher.getLock(dispatcher)) {
            SuccessDispatcher successDispatcher = dispatcher;
            if (SuccessDispatcher.getCallback(successDispatcher) != null) {
                SuccessDispatcher.getCallback(successDispatcher).onSuccess(result.getValue());
            }
        }
    }
}
