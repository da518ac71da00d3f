package app.flow;

import q4.w_2;

public final class ProducerAdapter implements r4.c_2 {

    private final w_2 delegate;

    public ProducerAdapter(w_2 channel) {
        this.delegate = channel;
    }

    @Override
    public Object l(Object obj, v3.d_2 continuation) {
        Object result = this.delegate.B(obj, continuation);
        // The w3.b_2.e() marker passes through; any other result becomes t3.s_2.a.
        return result == w3.b_2.e() ? result : t3.s_2.a;
    }
}
