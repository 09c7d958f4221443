/*
 * Wraps Context permission, feature and system-service lookups so that any Throwable becomes false
 * or null instead of propagating. The applyTo methods chain getSystemServiceOf into a
 * caller-supplied Transform and then, for the Or variant, into a default value.
 */
package app.compat;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.common.base.MoreObjects;

import app.util.Transform;

public class ContextUtil {
  /**
   * Stops at the first granted permission; with no arguments the loop never runs and the result is
   * false.
   */
  public static boolean hasAnyPermission(Context context, String... permissions) {
    for (String permission : permissions) {
      if (hasPermission(context, permission)) {
        return true;
      }
    }
    return false;
  }

  public static boolean hasPermission(Context context, String permission) {
    try {
      // checkCallingOrSelfPermission grants if either the process making an incoming IPC call or
      // this app holds the permission.
      return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    } catch (Throwable e){
      return false;
    }
  }

  public static boolean hasSystemFeature(Context context, String systemFeature) {
    PackageManager pm = context.getPackageManager();
    try {
      // A null PackageManager yields false through the short-circuit before hasSystemFeature is
      // called.
      return pm != null && pm.hasSystemFeature(systemFeature);
    } catch (Throwable e){
      return false;
    }
  }

  public static <T> T getSystemServiceOf(Context context, Class<T> type, String systemServiceName) {
    try {
      Object systemService = context.getSystemService(systemServiceName);
      // The isInstance test turns a service of another class into null, so type.cast never throws
      // here.
      return (systemService != null && type.isInstance(systemService)) ? type.cast(systemService) : null;
    } catch (Throwable e){
      return null;
    }
  }

  public static <T, R> R applyToSystemService(Context context,
                                              Class<T> type,
                                              String systemServiceName,
                                              Transform<T, R> function) {
    // A missing service, a wrong type, a throwing function and a null result all return the same
    // null.
    T systemService = getSystemServiceOf(context, type, systemServiceName);
    if (systemService != null) {
      try {
        return function.apply(systemService);
      } catch (Throwable e) {
        return null;
      }
    }
    return null;
  }

  public static <T, R> R applyToSystemServiceOr(Context context,
                                                Class<T> type,
                                                String systemServiceName,
                                                Transform<T, R> function,
                                                R otherwise) {
    // A null result from the function also reaches firstNonNull, so otherwise stands in for it
    // too.
    return MoreObjects.firstNonNull(applyToSystemService(context, type, systemServiceName, function), otherwise);
  }
}
