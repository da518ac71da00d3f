package so.tla.talk;

import kotlin.collections.ArraysKt;

import java.util.Set;

public abstract class PairSets {
    /**
     * Returns a set of the two arguments via ArraysKt.
     */
    public static Set of(Object a1, Object a2) {
        // Equal arguments collapse, so the set may hold one element.
        return ArraysKt.toSet(new Object[]{a1, a2});
    }
}
