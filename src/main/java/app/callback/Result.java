package app.callback;

/**
 * A finished piece of work: its value, or its error, or cancelled. The library's caller implements
 * it.
 */
public interface Result {
    Object getValue();

    Exception getError();

    boolean isCancelled();

    /**
     * SuccessDispatcher drops any result for which this or isCancelled returns true.
     */
    boolean isFailure();
}
