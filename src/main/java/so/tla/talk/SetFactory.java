package so.tla.talk;

import g3.r_2;

import java.util.Set;

/**
 * Wraps set creation for a fixed five elements.
 */
public abstract class SetFactory {
	public static Set setOfFive(Object a,Object b,Object c,Object d,Object e) {
		return r_2.a(new Object[]{a,b,c,d,e});
	}
}
