package app.flow;

import t4.k0_2;

public abstract class FlowKt {
    public static final r4.c_2 asFlow(r4.c_2 flow, v3.g_2 context) {
        return wrapFlow(flow, context);
    }

    public static final Object withContextScope(v3.g_2 context, Object obj, Object oldContext, e4.p_2 block, v3.d_2 continuation) {
        // The value returned here goes back to k0_2.f in the finally block, which runs even when
        // block throws.
        Object obj2 = k0_2.i(context, oldContext);
        Object f;
        try {
            ContinuationWrapper wrapper = new ContinuationWrapper(continuation, context);
            if (!(block instanceof x3.a_2)) {
                f = w3.b_2.d(block, obj, wrapper);
            } else {
                f = block.f(obj, wrapper);
            }
        } finally {
            k0_2.f(context, obj2);
        }
        // Only when the result is the w3.b_2.e() marker is x3.h_2.c called with the caller's
        // continuation.
        if (f == w3.b_2.e()) {
            x3.h_2.c(continuation);
        }
        return f;
    }

    public static Object withContextScopeDefault(v3.g_2 gVar, Object obj, Object obj2, e4.p_2 block, v3.d_2 continuation, int i, Object obj3) {
        // Mask bit 4 means oldContext was omitted; it is then taken from k0_2.g(gVar).
        if ((i & 4) != 0) {
            obj2 = k0_2.g(gVar);
        }
        return withContextScope(gVar, obj, obj2, block, continuation);
    }

    private static final r4.c_2 wrapFlow(r4.c_2 flow, v3.g_2 context) {
        return flow instanceof ProducerAdapter ? (r4.c_2) flow : new FlowWrapper(flow, context);
    }
}
