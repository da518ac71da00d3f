/*
 * Three distinct Symbol sentinels for done, null and uninitialized states, told apart from real
 * values by reference identity.
 */
package app.flow;

import kotlinx.coroutines.internal.Symbol;

public abstract class FlowStateMarkers {

    public static final Symbol DONE_MARKER = new Symbol("DONE");

    public static final Symbol NULL_MARKER = new Symbol("NULL");

    public static final Symbol UNINITIALIZED_MARKER = new Symbol("UNINITIALIZED");
}
