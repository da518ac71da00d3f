package app.flow;

/**
 * Forwards results to the delegate but reports its own context instead of the delegate's.
 */
final class ContinuationWrapper implements v3.d_2, x3.e_2 {

    private final v3.d_2 delegate;
    private final v3.g_2 context;

    public ContinuationWrapper(v3.d_2 delegate, v3.g_2 context) {
        this.delegate = delegate;
        this.context = context;
    }

    @Override
    public x3.e_2 d() {
        v3.d_2 delegate = this.delegate;
        // Null when the delegate is not an x3.e_2.
        return delegate instanceof x3.e_2 ? (x3.e_2) delegate : null;
    }

    @Override
    public v3.g_2 getContext() {
        return this.context;
    }

    @Override
    public void i(Object obj) {
        this.delegate.i(obj);
    }
}
