/*
 * Channel-flow operator over an upstream flow. Collecting it sends every upstream element straight
 * into the given collector. Fusing with another context, capacity or overflow policy builds a new
 * instance over the same upstream. produceChannel is the ChannelProducerBase entry point and only
 * delegates to fuse.
 */
package app.flow;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.flow.internal.ChannelFlow;
import kotlinx.coroutines.flow.internal.ChannelFlowOperator;

public final class LazyChannelProducer extends ChannelFlowOperator implements ChannelProducerBase {
    /**
     * Bit 1 is never tested, so flow is used exactly as passed.
     */
    public LazyChannelProducer(Flow flow, CoroutineContext context, int capacity, BufferOverflow onBufferOverflow, int mask, DefaultConstructorMarker marker) {
        // Mask bits replace omitted arguments: 2 gives EmptyCoroutineContext.INSTANCE, 4 gives capacity -3, 8 gives
        // SUSPEND. Mask 6 keeps only the given overflow policy.
        this(flow, (mask & 2) != 0 ? EmptyCoroutineContext.INSTANCE : context, (mask & 4) != 0 ? -3 : capacity, (mask & 8) != 0 ? BufferOverflow.SUSPEND : onBufferOverflow);
    }

    @Override
    protected ChannelFlow create(CoroutineContext context, int capacity, BufferOverflow onBufferOverflow) {
        // Called by ChannelFlow during fusion; the new instance keeps this instance's upstream
        // flow and takes only the new settings.
        return new LazyChannelProducer(flow, context, capacity, onBufferOverflow);
    }

    @Override
    protected Object flowCollect(FlowCollector collector, Continuation continuation) {
        // Upstream is collected directly into the collector, with no intermediate channel in this
        // path.
        Object result = flow.collect(collector, continuation);
        // Any result other than the IntrinsicsKt.getCOROUTINE_SUSPENDED() marker is replaced by Unit.INSTANCE.
        return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
    }

    /**
     * Primary constructor; the mask-based constructor forwards here after substituting defaults.
     */
    public LazyChannelProducer(Flow flow, CoroutineContext context, int capacity, BufferOverflow onBufferOverflow) {
        super(flow, context, capacity, onBufferOverflow);
    }

    @Override
    public Flow produceChannel(CoroutineContext context, int capacity, BufferOverflow onBufferOverflow) {
        // fuse decides whether the new settings require a new instance or can be merged with the
        // current ones.
        return fuse(context, capacity, onBufferOverflow);
    }
}
