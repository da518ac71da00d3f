/*
 * Rethrows a FlowAbortedException unless its owner is the given object, compared by reference.
 */
package app.flow;

public abstract class ExceptionChecks {
    public static final void checkOwnership(FlowAbortedException exception, Object owner) {
        if (exception.owner != owner) throw exception;
    }
}
