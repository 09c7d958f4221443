/*
 * Holds four strings describing the host application and moves them to and from a tagged wire form
 * through ProtoWriter and ProtoReader. Equality, hashing and the string form all go through
 * fields(), so they always cover the same four values in the same order. builder() starts every
 * field as an empty string, and toBuilder() seeds a builder with this instance's values. That is
 * how mergeFrom overlays decoded fields and returns a new object without mutating this one.
 */
package app.common;

import com.google.auto.value.AutoBuilder;

import app.compat.ProtoReader;
import app.compat.ProtoWriter;
import app.compat.SerializableMessage;
import app.lang.AbstractBase;

import java.util.Arrays;

/**
 * Identifying details of the host application, exchanged as a message.
 */
public final class AppInfo extends AbstractBase implements SerializableMessage {
  private final String key;
  private final String packageName;
  private final String versionName;
  private final String appLabel;

  public AppInfo(String key, String packageName, String versionName, String appLabel) {
    this.key = key;
    this.packageName = packageName;
    this.versionName = versionName;
    this.appLabel = appLabel;
  }

  private boolean isEqualTo(Object o) {
    if (o == null) {
      return false;
    }
    Class type = o.getClass();
    if (AppInfo.class != type) {
      return false;
    }
    // Arrays.equals compares element by element with equals, so two instances holding the same
    // four strings, nulls included, are equal.
    return Arrays.equals(fields(), ((AppInfo) o).fields());
  }

  private Object[] fields() {
    return new Object[]{key, packageName, versionName, appLabel};
  }

  public String getKey() {
    return key;
  }

  public String getPackageName() {
    return packageName;
  }

  public String getVersionName() {
    return versionName;
  }

  public String getAppLabel() {
    return appLabel;
  }

  /**
   * With empty-string defaults, an instance built with no setters holds "" rather than null in
   * every field.
   */
  public static Builder builder() {
    AutoBuilder_AppInfo_Builder builder = new AutoBuilder_AppInfo_Builder();
    builder.key = "";
    builder.packageName = "";
    builder.versionName = "";
    builder.appLabel = "";
    return builder;
  }

  @AutoBuilder
  public interface Builder {
    Builder setKey(String key);
    Builder setPackageName(String packageName);
    Builder setVersionName(String versionName);
    Builder setAppLabel(String appLabel);
    AppInfo build();
  }

  public Builder toBuilder() {
    return new AutoBuilder_AppInfo_Builder(this);
  }

  @Override
  public void writeTo(ProtoWriter protoWriter) {
    // Tags 1 to 4 here must stay in step with the cases in mergeFrom, or a write followed by a
    // merge loses fields.
    protoWriter
        .writeString(1, getKey())
        .writeString(2, getPackageName())
        .writeString(3, getVersionName())
        .writeString(4, getAppLabel());
  }

  @Override
  public AppInfo mergeFrom(ProtoReader protoReader) {
    Builder builder;
    // Because the builder starts from this instance's values, any field missing from the input
    // keeps its current value in the result.
    builder = this.toBuilder();
    while (protoReader.isAtEnd()) {
      switch (protoReader.readTag()) {
        case 1:
          builder.setKey(protoReader.readString());
          break;
        case 2:
          builder.setPackageName(protoReader.readString());
          break;
        case 3:
          builder.setVersionName(protoReader.readString());
          break;
        case 4:
          builder.setAppLabel(protoReader.readString());
          break;
        default:
          // Unrecognised tags are skipped rather than rejected, so extra fields in the input do
          // not fail the merge.
          protoReader.skipField();
          break;
      }
    }
    return builder.build();
  }

  @Override
  public final boolean equals(Object o) {
    return isEqualTo(o);
  }

  @Override
  public final int hashCode() {
    return Hashing.hash(AppInfo.class, fields());
  }

  @Override
  public final String toString() {
    return ToStringHelper.format(fields(), AppInfo.class, "a;b;c;d");
  }
}
