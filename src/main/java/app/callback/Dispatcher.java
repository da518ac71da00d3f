package app.callback;

/**
 * Receives a finished result and hands it to its callback.
 */
interface Dispatcher {
    /**
     * Called once a result is finished; an implementation may drop it.
     */
    void dispatch(Result result);
}
