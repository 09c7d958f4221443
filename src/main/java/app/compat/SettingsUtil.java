/*
 * Reads Settings.Global and Settings.Secure values, returning the caller's fallback when a setting
 * is absent or the lookup throws; the boolean readers go through the int readers.
 */
package app.compat;

import android.content.ContentResolver;
import android.provider.Settings;

import com.google.common.base.MoreObjects;

public class SettingsUtil {
  public static boolean getGlobalBoolean(ContentResolver resolver, String name) {
    return getGlobalBooleanOr(resolver, name, false);
  }

  public static boolean getGlobalBooleanOr(ContentResolver resolver, String name, boolean otherwise) {
    // The fallback is passed as 1 or 0 so it survives the int lookup, and any nonzero stored
    // value, such as 2, reads as true.
    return getGlobalInt(resolver, name, otherwise? 1: 0) != 0;
  }

  public static int getGlobalInt(ContentResolver resolver, String name, int otherwise) {
    try {
      return Settings.Global.getInt(resolver, name, otherwise);
    } catch (Throwable e) {
      return otherwise;
    }
  }

  public static String getGlobalString(ContentResolver resolver, String name) {
    return getGlobalStringOr(resolver, name, "");
  }

  public static String getGlobalStringOr(ContentResolver resolver, String name, String otherwise) {
    try {
      // When both the setting and otherwise are null, firstNonNull throws NullPointerException,
      // which the catch turns into the null otherwise.
      return MoreObjects.firstNonNull(Settings.Global.getString(resolver, name), otherwise);
    } catch (Throwable e) {
      return otherwise;
    }
  }

  public static boolean getSecureBoolean(ContentResolver resolver, String name) {
    return getSecureBooleanOr(resolver, name, false);
  }

  public static boolean getSecureBooleanOr(ContentResolver resolver, String name, boolean otherwise) {
    return getSecureInt(resolver, name, otherwise? 1: 0) != 0;
  }

  public static int getSecureInt(ContentResolver resolver, String name, int otherwise) {
    try {
      return Settings.Secure.getInt(resolver, name, otherwise);
    } catch (Throwable e) {
      return otherwise;
    }
  }
}
