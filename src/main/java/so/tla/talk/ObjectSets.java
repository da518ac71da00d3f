package so.tla.talk;

import kotlin.collections.ArraysKt;

import java.util.Set;

public abstract class ObjectSets {
    /**
     * Returns a set of the eight arguments via ArraysKt.
     */
    public static Set of(Object a1, Object a2, Object a3, Object a4, Object a5, Object a6, Object a7, Object a8) {
        return ArraysKt.toSet(new Object[]{a1, a2, a3, a4, a5, a6, a7, a8});
    }
}
