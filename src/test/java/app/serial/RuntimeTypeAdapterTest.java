/*
 * Checks which adapter RuntimeTypeAdapter uses to write a value declared as Base, and that reading
 * uses the delegate it was given. The named helper builds stub adapters whose output shows which
 * one ran. The write helper builds a fresh Gson for each assertion, so registrations never carry
 * over between assertions.
 */
package app.serial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import org.junit.Test;

public class RuntimeTypeAdapterTest {
  static class Base {
    int a = 1;
  }

  static class Sub extends Base {
    int b = 2;
  }

  /** Writes its name and reads as the given value. */
  static <T> TypeAdapter<T> named(String name, T readValue) {
    return new TypeAdapter<T>() {
      @Override
      public void write(JsonWriter out, T value) throws IOException {
        out.value(name);
      }

      @Override
      public T read(JsonReader in) throws IOException {
        in.skipValue();
        return readValue;
      }
    };
  }

  private static String write(GsonBuilder builder, Base value) {
    Gson gson = builder.create();
    return new RuntimeTypeAdapter<>(gson, gson.getAdapter(Base.class), Base.class).toJson(value);
  }

  @Test
  public void writingPrefersRuntimeThenDeclaredThenReflectiveAdapters() {
    // With nothing registered, reflection on the runtime type Sub writes both fields, Sub's own b
    // before the inherited a.
    assertEquals("{\"b\":2,\"a\":1}", write(new GsonBuilder(), new Sub()));
    assertEquals("\"sub\"", write(new GsonBuilder().registerTypeAdapter(Sub.class, named("sub", null)), new Sub()));
    // With no Sub adapter, a Base adapter is used even though the value is a Sub.
    assertEquals("\"base\"", write(new GsonBuilder().registerTypeAdapter(Base.class, named("base", null)), new Sub()));
    JsonDeserializer<Base> readOnly = (json, type, context) -> new Base();
    // A deserializer alone cannot write, so output falls back to reflection on Sub.
    assertEquals("{\"b\":2,\"a\":1}", write(new GsonBuilder().registerTypeAdapter(Base.class, readOnly), new Sub()));
    // A null value writes as JSON null without reaching the registered adapter.
    assertEquals("null", write(new GsonBuilder().registerTypeAdapter(Sub.class, named("sub", null)), null));
  }

  @Test
  public void readingGoesThroughTheDelegate() throws IOException {
    Base marker = new Sub();
    // The delegate skips the JSON and returns marker, so assertSame shows that reading went
    // through it.
    assertSame(marker, new RuntimeTypeAdapter<>(new Gson(), named("base", marker), Base.class).fromJson("{}"));
  }
}
