package app.flow;

/**
 * Every context operation is forwarded to left; failure is only carried and is never consulted by
 * these methods.
 */
public final class CombinedContext implements v3.g_2 {
    public final Throwable failure;
    private final v3.g_2 left;

    public CombinedContext(Throwable th, v3.g_2 left) {
        this.left = left;
        this.failure = th;
    }

    @Override
    public final v3.g_2 E(v3.g_2.c_2 element) {
        return left.E(element);
    }

    @Override
    public final v3.g_2.b_2 b(v3.g_2.c_2 element) {
        return left.b(element);
    }

    @Override
    public final v3.g_2 q(v3.g_2 context) {
        return this.left.q(context);
    }

    @Override
    public final Object w(Object obj, e4.p_2 operation) {
        return left.w(obj, operation);
    }
}
