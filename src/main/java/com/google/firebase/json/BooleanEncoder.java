/*
 * Stateless singleton value encoder that unboxes the Boolean into ctx.add(boolean). A null Boolean
 * would throw here, but the JSON context writes null itself before any value encoder is looked up.
 */
package com.google.firebase.json;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;

import java.io.IOException;

/** Writes a Boolean as a JSON true or false. */
final class BooleanEncoder implements ValueEncoder<Boolean> {
  private static final BooleanEncoder INSTANCE = new BooleanEncoder();

  private BooleanEncoder() {}

  static BooleanEncoder getInstance() {
    return INSTANCE;
  }

  @Override
  public void encode(Boolean b, ValueEncoderContext ctx) throws IOException, EncodingException {
    ctx.add(b.booleanValue());
  }
}
