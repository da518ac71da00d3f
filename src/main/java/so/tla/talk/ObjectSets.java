package so.tla.talk;

import sets.ArraySets;

import java.util.Set;

public abstract class ObjectSets {
    /**
     * Returns a set of the eight arguments via ArraySets.
     */
    public static Set of(Object a1, Object a2, Object a3, Object a4, Object a5, Object a6, Object a7, Object a8) {
        return ArraySets.toSet(new Object[]{a1, a2, a3, a4, a5, a6, a7, a8});
    }
}
