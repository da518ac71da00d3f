/*
 * Checks which results each dispatcher delivers and that none delivers synchronously. The executor
 * only queues tasks into a list, and the callback records what it is handed, so the order of
 * delivery can be asserted.
 */
package app.callback;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;

import org.junit.Test;

public class DispatchersTest {
    final List<Runnable> queued = new ArrayList<>();
    final List<Object> got = new ArrayList<>();
    final Result ok = result("v", null, false), failed = result(null, new IOException(), false),
            cancelled = result(null, new CancellationException(), true);

    static Result result(Object value, Exception error, boolean cancelled) {
        return new Result() {
            public Object getValue() { return value; }
            public Exception getError() { return error; }
            public boolean isCancelled() { return cancelled; }
            public boolean isFailure() { return error != null; }
        };
    }

    /**
     * Each dispatcher gets one successful, one failed and one cancelled result. got must stay
     * empty until the queued tasks run, which proves delivery happens only on the executor.
     */
    List<Object> dispatchAll(Dispatcher dispatcher) {
        for (Result result : Arrays.asList(ok, failed, cancelled)) dispatcher.dispatch(result);
        assertTrue(got.isEmpty());
        queued.forEach(Runnable::run);
        return got;
    }

    @Test public void completionGetsAllResults() {
        // The completion dispatcher passes all three results through, in dispatch order.
        assertEquals(Arrays.asList(ok, failed, cancelled), dispatchAll(new CallbackDispatcher(queued::add, got::add)));
    }

    @Test public void successGetsSuccessfulOnly() {
        // Only the value "v" of the successful result arrives, not the Result object.
        assertEquals(Arrays.asList("v"), dispatchAll(new SuccessDispatcher(queued::add, got::add)));
    }

    @Test public void failureGetsFailedOnly() {
        // The cancelled result also carries an error and so reports isFailure true, yet only the
        // IOException of the failed result is expected.
        assertEquals(Arrays.asList(failed.getError()), dispatchAll(new ResultDispatcher(queued::add, got::add)));
    }

    @Test public void nothingScheduledWithoutCallback() {
        dispatchAll(new CallbackDispatcher(queued::add, null));
        dispatchAll(new SuccessDispatcher(queued::add, null));
        dispatchAll(new ResultDispatcher(queued::add, null));
        // With a null callback no dispatcher queues a task for any of the three results.
        assertTrue(queued.isEmpty());
    }
}
