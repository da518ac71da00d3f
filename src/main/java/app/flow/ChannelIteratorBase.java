package app.flow;

/**
 * Subclasses decide per object whether values remain and return them as an array.
 */
public abstract class ChannelIteratorBase {

    public abstract boolean hasNextValue(Object obj);

    public abstract v3.d_2[] takeValues(Object obj);
}
