/*
 * Builds a Set of four elements by converting an array through Kotlin's ArraysKt.toSet.
 */
package so.tla.talk;

import kotlin.collections.ArraysKt;

import java.util.Set;

public abstract class SetOf4 {
    public static Set setOf(Object obj, Object obj2, Object obj3, Object obj4) {
        return ArraysKt.toSet(new Object[]{obj, obj2, obj3, obj4});
    }
}
