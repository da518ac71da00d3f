package app.flow;

final class EmptyContinuation implements v3.d_2 {
    public static final EmptyContinuation INSTANCE = new EmptyContinuation();
    private static final v3.g_2 context = v3.h_2.e;

    private EmptyContinuation() {
    }

    @Override
    public v3.g_2 getContext() {
        return context;
    }

    /**
     * Results passed in are discarded; the context is always v3.h_2.e.
     */
    @Override
    public void i(Object obj) {
    }
}
