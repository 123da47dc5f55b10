/*
 * Stateless singleton value encoder that passes the String to ctx.add(String). In the JSON context
 * that is JsonWriter.value, which adds the quotes and escapes, and nulls never reach this encoder.
 */
package com.google.firebase.json;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;

import java.io.IOException;

/** Writes a String as a JSON string. */
final class StringEncoder implements ValueEncoder<String> {
  private static final StringEncoder INSTANCE = new StringEncoder();

  private StringEncoder() {}

  static StringEncoder getInstance() {
    return INSTANCE;
  }

  @Override
  public void encode(String s, ValueEncoderContext ctx) throws IOException, EncodingException {
    ctx.add(s);
  }
}
