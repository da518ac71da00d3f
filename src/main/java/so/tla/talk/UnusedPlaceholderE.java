/*
 * Declares an empty abstract class with no fields or methods.
 */
package so.tla.talk;

public abstract class UnusedPlaceholderE {}
