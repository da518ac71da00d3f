package app.flow;

public final class LazyChannelProducer extends ChannelFlowBase {
    public LazyChannelProducer(r4.b_2 flow, v3.g_2 context, int capacity, q4.a_2 onBufferOverflow, int mask, f4.g_2 marker) {
        // Mask bits replace omitted arguments: 2 gives v3.h_2.e, 4 gives capacity -3, 8 gives
        // SUSPEND. Mask 6 keeps only the given overflow policy.
        this(flow, (mask & 2) != 0 ? v3.h_2.e : context, (mask & 4) != 0 ? -3 : capacity, (mask & 8) != 0 ? q4.a_2.SUSPEND : onBufferOverflow);
    }

    @Override
    protected ChannelFlow newInstance(v3.g_2 context, int capacity, q4.a_2 onBufferOverflow) {
        return new LazyChannelProducer(flow, context, capacity, onBufferOverflow);
    }

    @Override
    protected Object produceCollect(r4.c_2 collector, v3.d_2 continuation) {
        Object result = flow.b(collector, continuation);
        // Any result other than the w3.b_2.e() marker is replaced by t3.s_2.a.
        return result == w3.b_2.e() ? result : t3.s_2.a;
    }

    public LazyChannelProducer(r4.b_2 flow, v3.g_2 context, int capacity, q4.a_2 onBufferOverflow) {
        super(flow, context, capacity, onBufferOverflow);
    }
}
