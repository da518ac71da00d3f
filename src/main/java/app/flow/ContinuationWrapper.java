/*
 * Continuation that resumes a delegate but reports its own coroutine context. It joins the debug
 * stack-frame chain by linking to the delegate when the delegate is itself a stack frame.
 */
package app.flow;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.jvm.internal.CoroutineStackFrame;

final class ContinuationWrapper implements Continuation, CoroutineStackFrame {

    private final Continuation delegate;
    /**
     * Returned by getContext in place of the delegate's context; resumeWith does not use it.
     */
    private final CoroutineContext context;

    public ContinuationWrapper(Continuation delegate, CoroutineContext context) {
        this.delegate = delegate;
        this.context = context;
    }

    @Override
    public CoroutineStackFrame getCallerFrame() {
        // Null when the delegate is not a CoroutineStackFrame.
        return delegate instanceof CoroutineStackFrame ? (CoroutineStackFrame) delegate : null;
    }

    @Override
    public StackTraceElement getStackTraceElement() {
        // This frame supplies no stack trace element of its own.
        return null;
    }

    @Override
    public CoroutineContext getContext() {
        return this.context;
    }

    @Override
    public void resumeWith(Object result) {
        this.delegate.resumeWith(result);
    }
}
