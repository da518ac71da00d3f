package app.flow;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.Flow;

public interface ChannelProducerBase extends Flow {

    Flow produceChannel(CoroutineContext gVar, int i, BufferOverflow onBufferOverflow);

    abstract class ProducerDefaults {
        public static Flow produceChannel(ChannelProducerBase channelProducerBase, CoroutineContext gVar, int i, BufferOverflow onBufferOverflow, int i2, Object obj) {
            // Any non-null trailing argument is rejected before defaults are applied.
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: fuse");
            }
            // Mask bits 1, 2 and 4 fill in context, capacity (-3) and overflow policy (SUSPEND) in
            // turn.
            if ((i2 & 1) != 0) {
                gVar = EmptyCoroutineContext.INSTANCE;
            }
            if ((i2 & 2) != 0) {
                i = -3;
            }
            if ((i2 & 4) != 0) {
                onBufferOverflow = BufferOverflow.SUSPEND;
            }
            return channelProducerBase.produceChannel(gVar, i, onBufferOverflow);
        }
    }
}
