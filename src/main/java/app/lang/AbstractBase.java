package app.lang;

/**
 * Base of the value classes, which override equals, hashCode and toString themselves.
 */
public abstract class AbstractBase {
}
