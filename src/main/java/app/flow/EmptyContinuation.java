/*
 * Singleton continuation with an empty coroutine context that ignores whatever it is resumed with.
 */
package app.flow;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

final class EmptyContinuation implements Continuation {
    public static final EmptyContinuation INSTANCE = new EmptyContinuation();
    private static final CoroutineContext context = EmptyCoroutineContext.INSTANCE;

    /**
     * Private, so INSTANCE is the only instance.
     */
    private EmptyContinuation() {
    }

    @Override
    public CoroutineContext getContext() {
        return context;
    }

    /**
     * Results passed in are discarded; the context is always EmptyCoroutineContext.INSTANCE.
     */
    @Override
    public void resumeWith(Object result) {
    }
}
