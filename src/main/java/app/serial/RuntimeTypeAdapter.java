package app.serial;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.bind.ReflectiveTypeAdapterFactory;
import com.google.gson.internal.bind.SerializationDelegatingTypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

/**
 * Wraps the adapter for a declared type. Writing may switch to the adapter for the value's runtime
 * class, but reading always goes through the delegate.
 */
final class RuntimeTypeAdapter<T> extends TypeAdapter<T> {
  private final Gson gson;
  private final TypeAdapter<T> delegate;
  private final Type declaredType;

  RuntimeTypeAdapter(Gson gson, TypeAdapter<T> delegate, Type declaredType) {
    this.gson = gson;
    this.delegate = delegate;
    this.declaredType = declaredType;
  }

  /**
   * Finds a compatible runtime type if it is more specific
   */
  private static Type resolveType(Type type, Object value) {
    // Only a plain class or a type variable is replaced by the value's class. Parameterized, array
    // and wildcard types are kept so their type arguments survive. A null value keeps the declared
    // type.
    if (value != null && (type instanceof Class || type instanceof TypeVariable)) {
      return value.getClass();
    }
    return type;
  }

  /**
   * Returns whether the adapter, after unwrapping any delegating adapters, is a reflective adapter.
   */
  private static boolean isReflective(TypeAdapter<?> typeAdapter) {
    TypeAdapter<?> actual = typeAdapter;
    while (actual instanceof SerializationDelegatingTypeAdapter) {
      TypeAdapter<?> delegate = ((SerializationDelegatingTypeAdapter<?>) actual).getSerializationDelegate();
      // An adapter that returns itself as its delegate would loop forever, so the unwrapping stops
      // there.
      if (delegate == actual) {
        break;
      }

      actual = delegate;
    }

    return actual instanceof ReflectiveTypeAdapterFactory.Adapter;
  }

  @Override
  public T read(JsonReader in) throws IOException {
    return delegate.read(in);
  }

  @SuppressWarnings("unchecked")  // Adapter must be of type T.
  @Override public void write(JsonWriter out, T value) throws IOException {
    // Order of preference for choosing type adapters
    // First preference: a type adapter registered for the runtime type
    // Second preference: a type adapter registered for the declared type
    // Third preference: reflective type adapter for the runtime type (if it is a sub class of the declared type)
    // Fourth preference: reflective type adapter for the declared type

    TypeAdapter<T> chosen = delegate;
    Type runtimeType = resolveType(declaredType, value);
    // This is an identity comparison. When the value's class is the declared class object itself,
    // no lookup happens and the delegate writes it.
    if (runtimeType != declaredType) {
      TypeAdapter<T> runtimeTypeAdapter = (TypeAdapter<T>) gson.getAdapter(TypeToken.get(runtimeType));
      // A non-reflective adapter for the runtime type wins over everything. Otherwise a
      // non-reflective delegate beats the reflective runtime adapter.
      if (!isReflective(runtimeTypeAdapter)) {
        // The user registered a type adapter for the runtime type, so we will use that
        chosen = runtimeTypeAdapter;
      } else if (!isReflective(delegate)) {
        // The user registered a type adapter for Base class, so we prefer it over the
        // reflective type adapter for the runtime type
        chosen = delegate;
      } else {
        // Use the type adapter for runtime type
        chosen = runtimeTypeAdapter;
      }
    }
    chosen.write(out, value);
  }
}
