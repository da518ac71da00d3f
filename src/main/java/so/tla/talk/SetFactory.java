/*
 * Builds a set from exactly five values using Kotlin's array-to-set conversion; duplicate values
 * collapse into one entry.
 */
package so.tla.talk;

import kotlin.collections.ArraysKt;

import java.util.Set;

public abstract class SetFactory {
	public static Set setOfFive(Object a,Object b,Object c,Object d,Object e) {
		return ArraysKt.toSet(new Object[]{a,b,c,d,e});
	}
}
