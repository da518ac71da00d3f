package app.flow;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.BaseContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugProbesKt;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.flow.FlowCollector;

import kotlinx.coroutines.internal.ThreadContextKt;

public abstract class FlowKt {
    public static final FlowCollector asFlow(FlowCollector collector, CoroutineContext context) {
        return wrapFlow(collector, context);
    }

    public static final Object withContextScope(CoroutineContext context, Object value, Object oldContext, Function2 block, Continuation continuation) {
        // The value returned here goes back to ThreadContextKt.restoreThreadContext in the finally block, which runs even when
        // block throws.
        Object previous = ThreadContextKt.updateThreadContext(context, oldContext);
        Object result;
        try {
            ContinuationWrapper wrapper = new ContinuationWrapper(continuation, context);
            if (!(block instanceof BaseContinuationImpl)) {
                result = IntrinsicsKt.wrapWithContinuationImpl(block, value, wrapper);
            } else {
                result = block.invoke(value, wrapper);
            }
        } finally {
            ThreadContextKt.restoreThreadContext(context, previous);
        }
        // Only when the result is the IntrinsicsKt.getCOROUTINE_SUSPENDED() marker is DebugProbesKt.probeCoroutineSuspended called with the caller's
        // continuation.
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            DebugProbesKt.probeCoroutineSuspended(continuation);
        }
        return result;
    }

    public static Object withContextScopeDefault(CoroutineContext context, Object value, Object oldContext, Function2 block, Continuation continuation, int mask, Object handler) {
        // Mask bit 4 means oldContext was omitted; it is then taken from ThreadContextKt.threadContextElements(context).
        if ((mask & 4) != 0) {
            oldContext = ThreadContextKt.threadContextElements(context);
        }
        return withContextScope(context, value, oldContext, block, continuation);
    }

    private static final FlowCollector wrapFlow(FlowCollector collector, CoroutineContext context) {
        return collector instanceof ProducerAdapter ? collector : new FlowWrapper(collector, context);
    }
}
