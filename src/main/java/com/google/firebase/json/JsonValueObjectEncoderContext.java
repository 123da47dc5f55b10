/*
 * Streams objects and values as JSON through one JsonWriter, choosing for each value a value
 * encoder, an object encoder, built-in handling for numbers, byte arrays, arrays, collections and
 * maps, or the fallback encoder. Nested objects get child contexts that share the writer. A
 * child's object stays open until its parent writes another field, finishes the enclosing object
 * or is closed. Callers make one context around a Writer, add values, then call close() so open
 * objects end and the output is flushed.
 */
package com.google.firebase.json;

import android.util.Base64;
import android.util.JsonWriter;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/** Writes objects and values as JSON, looking up the encoder of each type in the given maps. */
final class JsonValueObjectEncoderContext implements ObjectEncoderContext, ValueEncoderContext {

  private final JsonWriter jsonWriter;
  /**
   * Both maps are looked up by the value's exact class, so a subclass of a registered type falls
   * through to the built-in cases or the fallback.
   */
  private final Map<Class<?>, ObjectEncoder<?>> objectEncoders;
  private final Map<Class<?>, ValueEncoder<?>> valueEncoders;
  private final ObjectEncoder<Object> fallbackEncoder;
  /**
   * Only the named add(String, Object) skips nulls; nulls inside arrays, collections and top-level
   * values are still written as null.
   */
  private final boolean ignoreNullValues;
  /** The object opened by nested(); it is ended before the next field of this context. */
  private JsonValueObjectEncoderContext child;

  JsonValueObjectEncoderContext(
      Writer writer,
      Map<Class<?>, ObjectEncoder<?>> objectEncoders,
      Map<Class<?>, ValueEncoder<?>> valueEncoders,
      ObjectEncoder<Object> fallbackEncoder,
      boolean ignoreNullValues) {
    this(new JsonWriter(writer), objectEncoders, valueEncoders, fallbackEncoder, ignoreNullValues);
    // Lenient, so a top-level value that is not an object or array is allowed.
    jsonWriter.setLenient(true);
  }

  private JsonValueObjectEncoderContext(
      JsonWriter jsonWriter,
      Map<Class<?>, ObjectEncoder<?>> objectEncoders,
      Map<Class<?>, ValueEncoder<?>> valueEncoders,
      ObjectEncoder<Object> fallbackEncoder,
      boolean ignoreNullValues) {
    this.jsonWriter = jsonWriter;
    this.objectEncoders = objectEncoders;
    this.valueEncoders = valueEncoders;
    this.fallbackEncoder = fallbackEncoder;
    this.ignoreNullValues = ignoreNullValues;
  }

  @Override
  public ObjectEncoderContext add(String name, Object o) throws IOException, EncodingException {
    // The name is skipped along with the value, so the field is absent rather than null.
    if (o == null && ignoreNullValues) {
      return this;
    }
    name(name);
    return add(o, false);
  }

  @Override
  public ObjectEncoderContext add(String name, double value) throws IOException {
    name(name);
    return add(value);
  }

  @Override
  public ObjectEncoderContext add(String name, int value) throws IOException {
    name(name);
    return add(value);
  }

  @Override
  public ObjectEncoderContext add(String name, long value) throws IOException {
    name(name);
    return add(value);
  }

  @Override
  public ObjectEncoderContext add(String name, boolean value) throws IOException {
    name(name);
    return add(value);
  }

  @Override
  public ObjectEncoderContext nested(String name) throws IOException {
    name(name);
    jsonWriter.beginObject();
    child = new JsonValueObjectEncoderContext(
        jsonWriter, objectEncoders, valueEncoders, fallbackEncoder, ignoreNullValues);
    return child;
  }

  @Override
  public JsonValueObjectEncoderContext add(String value) throws IOException {
    jsonWriter.value(value);
    return this;
  }

  @Override
  public JsonValueObjectEncoderContext add(double value) throws IOException {
    jsonWriter.value(value);
    return this;
  }

  @Override
  public JsonValueObjectEncoderContext add(int value) throws IOException {
    jsonWriter.value(value);
    return this;
  }

  @Override
  public JsonValueObjectEncoderContext add(long value) throws IOException {
    jsonWriter.value(value);
    return this;
  }

  @Override
  public JsonValueObjectEncoderContext add(boolean value) throws IOException {
    jsonWriter.value(value);
    return this;
  }

  @Override
  public JsonValueObjectEncoderContext add(byte[] bytes) throws IOException {
    // NO_WRAP keeps line breaks out of the Base64 text.
    jsonWriter.value(Base64.encodeToString(bytes, Base64.NO_WRAP));
    return this;
  }

  /**
   * Writes o as a value. With inline set, an object's fields go into the object already open
   * instead of a new one.
   */
  @SuppressWarnings("unchecked")
  JsonValueObjectEncoderContext add(Object o, boolean inline)
      throws IOException, EncodingException {
    if (o == null) {
      jsonWriter.nullValue();
      return this;
    }
    // A value encoder wins over an object encoder registered for the same class.
    ValueEncoder<Object> valueEncoder = (ValueEncoder<Object>) valueEncoders.get(o.getClass());
    ObjectEncoder<Object> objectEncoder = (ObjectEncoder<Object>) objectEncoders.get(o.getClass());
    if (valueEncoder != null) {
      valueEncoder.encode(o, this);
    } else if (objectEncoder != null) {
      encodeObject(objectEncoder, o, inline);
    } else if (o instanceof Number) {
      jsonWriter.value((Number) o);
    } else if (o instanceof byte[]) {
      add((byte[]) o);
    } else if (o.getClass().isArray()) {
      jsonWriter.beginArray();
      for (int i = 0; i < Array.getLength(o); i++) {
        add(Array.get(o, i), false);
      }
      jsonWriter.endArray();
    } else if (o instanceof Collection) {
      jsonWriter.beginArray();
      for (Object element : (Collection<?>) o) {
        add(element, false);
      }
      jsonWriter.endArray();
    } else if (o instanceof Map) {
      jsonWriter.beginObject();
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) o).entrySet()) {
        // Keys go through String.valueOf, so a null key becomes "null". Values use the named add,
        // so null values follow ignoreNullValues.
        add(String.valueOf(entry.getKey()), entry.getValue());
      }
      jsonWriter.endObject();
    } else {
      encodeObject(fallbackEncoder, o, inline);
    }
    return this;
  }

  /**
   * With inline the braces are skipped because the caller has already begun the object. endChild
   * runs before the closing brace, so any object the encoder left open through nested() ends
   * first; otherwise endObject would close the child's scope and the braces would mismatch.
   */
  private void encodeObject(ObjectEncoder<Object> encoder, Object o, boolean inline)
      throws IOException, EncodingException {
    if (!inline) {
      jsonWriter.beginObject();
    }
    encoder.encode(o, this);
    endChild();
    if (!inline) {
      jsonWriter.endObject();
    }
  }

  /** Ends any nested object left open and flushes the output. */
  void close() throws IOException {
    endChild();
    jsonWriter.flush();
  }

  private void name(String name) throws IOException {
    endChild();
    jsonWriter.name(name);
  }

  /**
   * The recursion closes grandchildren before the child, so each endObject matches the innermost
   * open object.
   */
  private void endChild() throws IOException {
    if (child != null) {
      child.endChild();
      jsonWriter.endObject();
      child = null;
    }
  }
}
