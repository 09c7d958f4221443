/*
 * Declares a one-argument void callback that lambdas and method references such as queue::add can
 * implement.
 */
package app.function;

/**
 * An action that takes one value, such as a writer to fill or a result to hand on.
 */
@FunctionalInterface
public interface WriterAction<T> {
  void accept(T value);
}
