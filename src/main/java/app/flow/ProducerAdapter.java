/*
 * FlowCollector that turns each emitted value into a send on a SendChannel. Emission therefore
 * suspends whenever send does, for example when the channel's buffer is full.
 */
package app.flow;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.flow.FlowCollector;

import kotlinx.coroutines.channels.SendChannel;

public final class ProducerAdapter implements FlowCollector {

    /**
     * Receives every emitted value in emission order.
     */
    private final SendChannel delegate;

    public ProducerAdapter(SendChannel channel) {
        this.delegate = channel;
    }

    @Override
    public Object emit(Object value, Continuation continuation) {
        Object result = this.delegate.send(value, continuation);
        // The IntrinsicsKt.getCOROUTINE_SUSPENDED() marker passes through; any other result becomes Unit.INSTANCE.
        return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
    }
}
