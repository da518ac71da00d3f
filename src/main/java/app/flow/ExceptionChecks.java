package app.flow;

public abstract class ExceptionChecks {
    public static final void checkOwnership(FlowAbortedException e, Object obj) {
        // Identity check: an abort raised for another owner is rethrown, while the owner's own
        // abort returns normally.
        if (e.owner != obj) throw e;
    }
}
