/*
 * Declares an empty abstract base class with no members of its own.
 */
package so.tla.talk;

public abstract class ServiceBase {}
