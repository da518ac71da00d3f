package app.flow;

public abstract class EmptyArrays {

    /**
     * Shared zero-length array, so callers need not allocate a new one.
     */
    public static final v3.d_2[] EMPTY_ARRAY = new v3.d_2[0];
}
