/*
 * Callback taking two values, such as a future's result and its failure.
 */
package app.compat;

@FunctionalInterface
public interface TwoArgConsumer<A, B> {
  void accept(A a, B b);
}
