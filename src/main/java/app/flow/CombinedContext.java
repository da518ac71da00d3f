/*
 * Coroutine context that carries a Throwable alongside another context and forwards every lookup,
 * key removal, addition and fold to that wrapped context.
 */
package app.flow;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

public final class CombinedContext implements CoroutineContext {
    /**
     * Readable only through this field; none of the four overridden methods consults it.
     */
    public final Throwable failure;
    private final CoroutineContext left;

    public CombinedContext(Throwable failure, CoroutineContext left) {
        this.left = left;
        this.failure = failure;
    }

    @Override
    public final CoroutineContext minusKey(CoroutineContext.Key element) {
        return left.minusKey(element);
    }

    @Override
    public final CoroutineContext.Element get(CoroutineContext.Key element) {
        return left.get(element);
    }

    @Override
    public final CoroutineContext plus(CoroutineContext context) {
        // The result is the wrapped context's sum, so the returned context no longer carries
        // failure.
        return this.left.plus(context);
    }

    @Override
    public final Object fold(Object initial, Function2 operation) {
        return left.fold(initial, operation);
    }
}
