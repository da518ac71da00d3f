package so.tla.talk;

import kotlin.collections.ArraysKt;

import java.util.Set;

public abstract class SetOf3 {
    /**
     * Returns a set of the three arguments via ArraysKt.
     */
    public static Set of(Object a1, Object a2, Object a3) {
        // Equal arguments collapse, so the set holds one to three elements.
        return ArraysKt.toSet(new Object[]{a1, a2, a3});
    }
}
