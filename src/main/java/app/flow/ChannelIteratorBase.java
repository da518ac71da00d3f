/*
 * Abstract contract for testing whether values remain and taking them as continuations.
 */
package app.flow;

import kotlin.coroutines.Continuation;

public abstract class ChannelIteratorBase {

    public abstract boolean hasNextValue(Object obj);

    public abstract Continuation[] takeValues(Object obj);
}
