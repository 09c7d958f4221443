package app.common;

import java.util.Arrays;

/**
 * Computes hash codes for value classes from their class and their field values.
 */
public final class Hashing {
  public static int hash(Class type, Object[] values) {
    int hashCode;
    hashCode = Arrays.hashCode(values);
    // The class is mixed in so records of different classes with equal field values usually hash
    // differently.
    hashCode = (31 * hashCode + type.hashCode());
    return hashCode;
  }
}
