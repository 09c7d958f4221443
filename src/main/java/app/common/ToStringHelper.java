package app.common;

/**
 * Builds the string form of value classes from their field values.
 *
 * @see #format(Object[], Class, String)
 */
public final class ToStringHelper {
  /**
   * Returns the class name followed by the named values, as in {@code Name[a=1, b=2]}.
   *
   * @param values the field values
   * @param type the defining class
   * @param identifiers the field names, delimited by semicolons; the i-th name labels
   *     {@code values[i]}
   */
  public static String format(Object[] values, Class type, String identifiers) {
    String[] names;
    // Splitting an empty string yields one empty name. This branch gives zero names instead, so
    // the result is "Name[]".
    if (identifiers.length() == 0) {
      names = new String[0];
    } else {
      names = identifiers.split(";");
    }
    StringBuilder format;
    format = new StringBuilder();
    format.append(type.getSimpleName());
    format.append("[");
    // The loop runs over the names, not the values. Extra values are left out, and fewer values
    // than names throws. For example, names "a;b" with values {1, 2} give "Name[a=1, b=2]".
    for (int i = 0; i < names.length; i++) {
      format.append(names[i]);
      format.append("=");
      format.append(values[i]);
      if (i != names.length - 1) {
        format.append(", ");
      }
    }
    format.append("]");
    return format.toString();
  }
}
