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
    public static final FlowCollector asFlow(FlowCollector flow, CoroutineContext context) {
        return wrapFlow(flow, context);
    }

    public static final Object withContextScope(CoroutineContext context, Object obj, Object oldContext, Function2 block, Continuation continuation) {
        // The value returned here goes back to ThreadContextKt.restoreThreadContext in the finally block, which runs even when
        // block throws.
        Object obj2 = ThreadContextKt.updateThreadContext(context, oldContext);
        Object f;
        try {
            ContinuationWrapper wrapper = new ContinuationWrapper(continuation, context);
            if (!(block instanceof BaseContinuationImpl)) {
                f = IntrinsicsKt.wrapWithContinuationImpl(block, obj, wrapper);
            } else {
                f = block.invoke(obj, wrapper);
            }
        } finally {
            ThreadContextKt.restoreThreadContext(context, obj2);
        }
        // Only when the result is the IntrinsicsKt.getCOROUTINE_SUSPENDED() marker is DebugProbesKt.probeCoroutineSuspended called with the caller's
        // continuation.
        if (f == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            DebugProbesKt.probeCoroutineSuspended(continuation);
        }
        return f;
    }

    public static Object withContextScopeDefault(CoroutineContext gVar, Object obj, Object obj2, Function2 block, Continuation continuation, int i, Object obj3) {
        // Mask bit 4 means oldContext was omitted; it is then taken from ThreadContextKt.threadContextElements(gVar).
        if ((i & 4) != 0) {
            obj2 = ThreadContextKt.threadContextElements(gVar);
        }
        return withContextScope(gVar, obj, obj2, block, continuation);
    }

    private static final FlowCollector wrapFlow(FlowCollector flow, CoroutineContext context) {
        return flow instanceof ProducerAdapter ? (FlowCollector) flow : new FlowWrapper(flow, context);
    }
}
