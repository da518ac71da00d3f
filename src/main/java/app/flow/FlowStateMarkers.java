package app.flow;

import t4.d0_2;

/**
 * Distinct marker instances, each created once and shared.
 */
public abstract class FlowStateMarkers {

    public static final d0_2 DONE_MARKER = new d0_2("DONE");

    public static final d0_2 NULL_MARKER = new d0_2("NULL");

    public static final d0_2 UNINITIALIZED_MARKER = new d0_2("UNINITIALIZED");
}
