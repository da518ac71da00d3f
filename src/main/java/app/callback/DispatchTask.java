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
        // The callback is read and invoked under the dispatcher's lock, so the null check and the
        // call see the same callback.
        synchronized (ResultDispatcher.getLock(dispatcher)) {
            ResultDispatcher resultDispatcher = dispatcher;
            if (ResultDispatcher.getCallback(resultDispatcher) != null) {
                ResultDispatcher.getCallback(resultDispatcher).onFailure((Exception) java.util.Objects.requireNonNull(result.getError()));
            }
        }
    }
}
