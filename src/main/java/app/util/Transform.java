/*
 * Declares a one-argument function type whose lambdas return a value.
 */
package app.util;

/**
 * A function from one value to another.
 */
@FunctionalInterface
public interface Transform<T, R> {
  R apply(T value);
}
