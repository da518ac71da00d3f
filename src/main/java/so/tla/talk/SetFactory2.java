package so.tla.talk;

import sets.ArraySets;

import java.util.Set;

public abstract class SetFactory2 {
    /**
     * Returns a set of the three arguments via ArraySets.
     */
    public static Set of(Object a1, Object a2, Object a3) {
        return ArraySets.toSet(new Object[]{a1, a2, a3});
    }
}
