package so.tla.talk;

import kotlin.collections.ArraysKt;

import java.util.Set;

public abstract class SetOf6 {
    /**
     * Returns a set of the six arguments via ArraysKt.
     */
    public static Set of(Object a1, Object a2, Object a3, Object a4, Object a5, Object a6) {
        // Equal arguments collapse into one, so the result can hold fewer than six elements.
        return ArraysKt.toSet(new Object[]{a1, a2, a3, a4, a5, a6});
    }
}
