/*
 * A single shared fallback ObjectEncoder that refuses every object by throwing EncodingException
 * naming the object's class.
 */
package com.google.firebase.json;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

/**
 * A class capable of throwing {@link EncodingException} when asked to encode a class.
 */
final class UnsupportedEncoder implements ObjectEncoder<Object> {
  private static final UnsupportedEncoder INSTANCE = new UnsupportedEncoder();

  private UnsupportedEncoder() {}

  public static ObjectEncoder<Object> getInstance() {
    return INSTANCE;
  }

  @Override
  public void encode(Object o, ObjectEncoderContext ctx) throws EncodingException {
    // The message names the runtime class of the argument, for example "Couldn't find encoder for
    // type java.util.UUID".
    throw new EncodingException(
        "Couldn't find encoder for type " + o.getClass().getCanonicalName());
  }
}
