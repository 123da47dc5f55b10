package com.google.firebase.json;

import com.google.firebase.encoders.DataEncoder;
import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;
import com.google.firebase.encoders.config.Configurator;
import com.google.firebase.encoders.config.EncoderConfig;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/** This class is responsible for building {@link DataEncoder}s. */
public final class JsonDataEncoderBuilder implements EncoderConfig {

  /**
   * Used when no object or value encoder matches the type, so unregistered types fail with an
   * EncodingException.
   */
  private static final ObjectEncoder<Object> defaultEncoder =
      UnsupportedEncoder.getInstance();
  private static final ValueEncoder<String> stringEncoder = StringEncoder.getInstance();
  private static final ValueEncoder<Boolean> booleanEncoder = BooleanEncoder.getInstance();
  private static final DateEncoder dateEncoder = new DateEncoder();

  private final Map<Class<?>, ObjectEncoder<?>> objectEncoders;
  private final Map<Class<?>, ValueEncoder<?>> valueEncoders;
  private ObjectEncoder<Object> fallbackEncoder;
  private boolean ignoreNullValues;

  public JsonDataEncoderBuilder() {
    this.objectEncoders = new HashMap<>();
    this.valueEncoders = new HashMap<>();
    this.fallbackEncoder = defaultEncoder;
    this.ignoreNullValues = false;

    // Built-in value encoders; registering an object encoder for String, Boolean or Date later
    // replaces the built-in one.
    registerValueEncoder(String.class, stringEncoder);
    registerValueEncoder(Boolean.class, booleanEncoder);
    registerValueEncoder(Date.class, dateEncoder);
  }

  @Override
  public EncoderConfig registerEncoder(
      Class cls, ObjectEncoder encoder) {
    registerObjectEncoder(cls, encoder);
    return this;
  }

  @Override
  public EncoderConfig registerEncoder(
      Class cls, ValueEncoder encoder) {
    registerValueEncoder(cls, encoder);
    return this;
  }

  /**
   * Creates a {@link DataEncoder} from the current configuration.
   *
   * @return A new {@link DataEncoder}.
   */
  public DataEncoder build() {
    // The anonymous encoder reads this builder's maps and fields at each call, so registrations
    // and settings made after build() still affect it.
    return new DataEncoder() {
      @Override
      public String encode(Object o) throws EncodingException {
        StringWriter stringWriter = new StringWriter();
        try {
          // Writing to a StringWriter is the only path here, which is why the IOException branch
          // stays empty.
          encode(o, stringWriter);
        } catch (IOException ignored) {
          // ignored, an IOException should never occur for a StringWriter
        }
        return stringWriter.toString();
      }

      @Override
      public void encode(Object o, Writer writer) throws IOException, EncodingException {
        // A new context is made per call, so a built encoder keeps no state between calls. close()
        // runs only if add() returns normally.
        JsonValueObjectEncoderContext objectEncoderContext =
            new JsonValueObjectEncoderContext(
                writer, objectEncoders, valueEncoders, fallbackEncoder, ignoreNullValues);
        objectEncoderContext.add(o, false);
        objectEncoderContext.close();
      }
    };
  }

  /**
   * Configures the encoder being built via Fluent APIs.
   *
   * @param configurator A {@link Configurator} configuring this builder.
   * @return The encoder {@link JsonDataEncoderBuilder}.
   */
  public JsonDataEncoderBuilder configure(Configurator configurator) {
    configurator.configure(this);
    return this;
  }

  /**
   * Causes the encoder to ignore null values.
   *
   * @param ignoreNullValues A boolean that indicates whether the encoder should ignore null values.
   * @return The encoder {@link JsonDataEncoderBuilder}.
   */
  public JsonDataEncoderBuilder setIgnoreNullValues(boolean ignoreNullValues) {
    // Read at encode time, so this also changes encoders already built from this builder.
    this.ignoreNullValues = ignoreNullValues;
    return this;
  }

  /**
   * Registers a {@link ObjectEncoder} for objects of a given type.
   *
   * @param cls The class of objects that should use this encoder.
   * @param encoder The {@link ObjectEncoder} to be used for the given class.
   * @param <T> The type of objects handled by encoder.
   * @return The encoder {@link JsonDataEncoderBuilder}.
   */
  public <T> JsonDataEncoderBuilder registerObjectEncoder(
      Class<T> cls,
      ObjectEncoder<? super T> encoder) {
    // A class is kept in at most one of the two maps, and the latest registration wins; e.g.
    // registering an object encoder for String.class removes the built-in string value encoder.
    objectEncoders.put(cls, encoder);
    valueEncoders.remove(cls);
    return this;
  }

  /**
   * Registers a {@link ValueEncoder} for values of a given type.
   *
   * @param cls The class of values that should use this encoder.
   * @param encoder The {@link ValueEncoder} to be used for the given class.
   * @param <T> The type of values handled by encoder.
   * @return The encoder {@link JsonDataEncoderBuilder}.
   */
  public <T> JsonDataEncoderBuilder registerValueEncoder(
      Class<T> cls,
      ValueEncoder<? super T> encoder) {
    // Same rule as registerObjectEncoder: the class is removed from the object map, so the latest
    // call wins.
    valueEncoders.put(cls, encoder);
    objectEncoders.remove(cls);
    return this;
  }

  private static final class DateEncoder implements ValueEncoder<Date> {

    /**
     * Shared by every DateEncoder through the static field.
     */
    private static final DateFormat dateFormat;

    static {
      // The 'Z' is a literal, so the output is only correct while the zone below stays UTC.
      // Locale.US keeps the digits ASCII whatever the device locale is.
      dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
      dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public void encode(Date date, ValueEncoderContext encoderContext)
        throws IOException, EncodingException {
      encoderContext.add(dateFormat.format(date));
    }
  }
}
