/*
 * Cancellation exception tagged with the object that aborted a flow, so a catch site can tell its
 * own abort apart.
 */
package app.flow;

import java.util.concurrent.CancellationException;

public final class FlowAbortedException extends CancellationException {

    /**
     * Transient, so a deserialized copy has a null owner.
     */
    public final transient Object owner;

    public FlowAbortedException(final Object owner) {
        super("Flow was aborted, no more elements needed");
        this.owner = owner;
    }

    @Override
    public Throwable fillInStackTrace() {
        // No stack is captured, which keeps creating and throwing the exception cheap.
        setStackTrace(new StackTraceElement[0]);
        return this;
    }
}
