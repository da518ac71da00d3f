package app.flow;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.internal.ThreadContextKt;

/**
 * Emits each value to the downstream collector through FlowKt.withContextScope in the given
 * context; the context's thread elements are computed once.
 */
final class FlowWrapper implements FlowCollector {
    private final CoroutineContext context;
    private final Object threadElements;
    private final Function2<Object, Continuation, Object> emitBlock;

    FlowWrapper(FlowCollector downstream, CoroutineContext context) {
        this.context = context;
        // Computed once here and reused by every emit rather than per value.
        this.threadElements = ThreadContextKt.threadContextElements(context);
        // Bound now, so every emit goes to this downstream collector.
        this.emitBlock = downstream::emit;
    }

    @Override
    public Object emit(Object value, Continuation continuation) {
        return FlowKt.withContextScope(context, value, threadElements, emitBlock, continuation);
    }
}
