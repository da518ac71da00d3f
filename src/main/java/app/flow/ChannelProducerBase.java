package app.flow;

public interface ChannelProducerBase extends r4.b_2 {

    r4.b_2 produceChannel(v3.g_2 gVar, int i, q4.a_2 onBufferOverflow);

    abstract class ProducerDefaults {
        public static r4.b_2 produceChannel(ChannelProducerBase channelProducerBase, v3.g_2 gVar, int i, q4.a_2 onBufferOverflow, int i2, Object obj) {
            // Any non-null trailing argument is rejected before defaults are applied.
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: fuse");
            }
            // Mask bits 1, 2 and 4 fill in context, capacity (-3) and overflow policy (SUSPEND) in
            // turn.
            if ((i2 & 1) != 0) {
                gVar = v3.h_2.e;
            }
            if ((i2 & 2) != 0) {
                i = -3;
            }
            if ((i2 & 4) != 0) {
                onBufferOverflow = q4.a_2.SUSPEND;
            }
            return channelProducerBase.produceChannel(gVar, i, onBufferOverflow);
        }
    }
}
