/*
 * Flow interface whose produceChannel builds a producer with a new context, capacity and overflow
 * policy. The nested ProducerDefaults helper fills in omitted arguments from a bit mask before
 * calling it.
 */
package app.flow;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.Flow;

public interface ChannelProducerBase extends Flow {

    Flow produceChannel(CoroutineContext context, int capacity, BufferOverflow onBufferOverflow);

    abstract class ProducerDefaults {
        /**
         * Each mask bit marks one omitted argument: 1 context, 2 capacity, 4 overflow. Mask 5
         * gives EmptyCoroutineContext.INSTANCE and SUSPEND but keeps the given capacity. A
         * non-null handler throws before any argument is used.
         */
        public static Flow produceChannel(ChannelProducerBase channelProducerBase, CoroutineContext context, int capacity, BufferOverflow onBufferOverflow, int mask, Object handler) {
            if (handler != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: fuse");
            }
            if ((mask & 1) != 0) {
                context = EmptyCoroutineContext.INSTANCE;
            }
            if ((mask & 2) != 0) {
                capacity = -3;
            }
            if ((mask & 4) != 0) {
                onBufferOverflow = BufferOverflow.SUSPEND;
            }
            return channelProducerBase.produceChannel(context, capacity, onBufferOverflow);
        }
    }
}
