/*
 * Exercises the flow helpers by collecting them inside runBlocking. It covers a lazy producer's
 * output and fusion, default-argument handling, context wrapping that must set and restore a
 * ThreadLocal, emitting into a buffered channel, abort ownership checks, and a combined context.
 * LOCAL set to "out" on the test thread, against "in" from the context element, shows whether the
 * context was applied and then undone.
 */
package app.flow;

import static app.flow.ChannelProducerBase.ProducerDefaults.produceChannel;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.*;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.*;
import kotlinx.coroutines.channels.*;
import kotlinx.coroutines.flow.*;
import kotlinx.coroutines.flow.internal.ChannelFlow;
import org.junit.Test;

public class FlowPartsTest {
    static final ThreadLocal<String> LOCAL = new ThreadLocal<>();
    /**
     * While a coroutine runs with IN, LOCAL reads "in" on its thread.
     */
    static final CoroutineContext IN = ThreadContextElementKt.asContextElement(LOCAL, "in"), EMPTY = EmptyCoroutineContext.INSTANCE;
    /**
     * A continuation that ignores every resume. It is passed where the call is expected to return
     * directly or its resumption does not matter.
     */
    static final Continuation<Object> DONE = new Continuation<Object>() {
        public CoroutineContext getContext() { return EMPTY; }
        public void resumeWith(Object result) { }
    };
    static final List<Integer> VALUES = Arrays.asList(1, 2, 3);
    static final LazyChannelProducer PRODUCER = new LazyChannelProducer(kotlinx.coroutines.flow.FlowKt.asFlow(VALUES), null, 0, null, 14, null);

    /**
     * With a null collector the flow is gathered into a list by toList. Otherwise it is collected
     * into the given collector and the result is discarded by callers.
     */
    static Object collect(Flow flow, FlowCollector collector) throws InterruptedException {
        return BuildersKt.runBlocking(EMPTY, (scope, c) -> collector == null
                ? kotlinx.coroutines.flow.FlowKt.toList(flow, new ArrayList<>(), c) : flow.collect(collector, c));
    }

    @Test public void lazyProducerEmitsUpstreamAndFuses() throws Exception {
        assertEquals(VALUES, collect(PRODUCER, null));
        // Fusing with a new name, capacity 2 and SUSPEND must give another LazyChannelProducer
        // that keeps both the capacity and the name and still emits 1, 2, 3.
        ChannelFlow fused = (ChannelFlow) PRODUCER.produceChannel(new CoroutineName("n"), 2, BufferOverflow.SUSPEND);
        assertTrue(fused instanceof LazyChannelProducer && fused.capacity == 2 && fused.context.get(CoroutineName.Key) != null);
        assertEquals(VALUES, collect(fused, null));
    }

    @Test public void producerDefaults() {
        // With a null final argument the defaults call returns the producer itself. Any non-null
        // one, even "", throws UnsupportedOperationException.
        assertSame(PRODUCER, produceChannel(PRODUCER, null, 5, null, 7, null));
        try { produceChannel(PRODUCER, null, 5, null, 7, ""); fail(); } catch (UnsupportedOperationException expected) { }
    }

    @Test public void asFlowKeepsAdapterAndWrapsOthersInTheContext() throws Exception {
        ProducerAdapter adapter = new ProducerAdapter(null);
        // An adapter is returned unchanged rather than wrapped again.
        assertSame(adapter, FlowKt.asFlow(adapter, IN));
        List<Object> seen = new ArrayList<>();
        LOCAL.set("out");
        // Each emitted value sees LOCAL as "in", giving "1in", "2in", "3in", and afterwards the
        // thread again reads "out".
        collect(PRODUCER, FlowKt.asFlow((value, c) -> { seen.add(value + LOCAL.get()); return Unit.INSTANCE; }, IN));
        assertEquals(Arrays.asList("1in", "2in", "3in"), seen);
        assertEquals("out", LOCAL.get());
    }

    @Test public void withContextScopeRestoresWhenBlockThrows() {
        LOCAL.set("out");
        String[] inside = new String[1];
        try {
            // Even when the block throws, the value inside was "in" and LOCAL is restored to "out"
            // once the exception leaves.
            FlowKt.withContextScopeDefault(IN, "v", null, (v, c) -> { inside[0] = LOCAL.get(); throw new IllegalStateException(); }, DONE, 4, null);
            fail();
        } catch (IllegalStateException expected) { }
        assertEquals("in", inside[0]);
        assertEquals("out", LOCAL.get());
    }

    @Test public void producerAdapterSendsToItsChannel() {
        // With capacity 1 the first emit is buffered and returns Unit, and the second suspends
        // because the buffer is full. Both values still arrive in order.
        Channel channel = ChannelKt.Channel(1, BufferOverflow.SUSPEND, null);
        ProducerAdapter adapter = new ProducerAdapter(channel);
        assertSame(Unit.INSTANCE, adapter.emit("a", DONE));
        assertSame(IntrinsicsKt.getCOROUTINE_SUSPENDED(), adapter.emit("b", DONE));
        assertEquals("a", channel.receive(DONE));
        assertEquals("b", channel.receive(DONE));
    }

    @Test public void abortOwnershipAndDownstreamContext() {
        Object owner = new Object();
        FlowAbortedException abort = new FlowAbortedException(owner);
        // The same owner passes silently. Any other owner makes checkOwnership throw the very same
        // exception instance.
        ExceptionChecks.checkOwnership(abort, owner);
        try { ExceptionChecks.checkOwnership(abort, ""); fail(); } catch (FlowAbortedException e) { assertSame(abort, e); }
        CoroutineName name = new CoroutineName("n");
        // The context is expected to act like name plus IN alone: lookup finds name, removing the
        // name key leaves IN, plus appends after IN, and fold visits two elements, so the abort is
        // not among them.
        CombinedContext context = new CombinedContext(abort, name.plus(IN));
        assertSame(name, context.get(CoroutineName.Key));
        assertSame(IN, context.minusKey(CoroutineName.Key));
        assertEquals(name.plus(IN).plus(Dispatchers.getIO()), context.plus(Dispatchers.getIO()));
        assertEquals(2, context.fold(0, (count, element) -> (Integer) count + 1));
    }
}
