package app.flow;

import kotlin.coroutines.Continuation;

public abstract class EmptyArrays {

    /**
     * Shared zero-length array, so callers need not allocate a new one.
     */
    public static final Continuation[] EMPTY_ARRAY = new Continuation[0];
}
