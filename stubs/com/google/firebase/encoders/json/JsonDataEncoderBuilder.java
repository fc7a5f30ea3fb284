// Stands in for firebase-encoders-json's JsonDataEncoderBuilder, with only the default encoders that
// the first commit's pieces a, b and c in this package hand on to.
package com.google.firebase.encoders.json;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.ValueEncoderContext;

public final class JsonDataEncoderBuilder {
  private JsonDataEncoderBuilder() {
  }

  /** The fallback for a type no encoder was registered for. */
  static void a(Object value, ObjectEncoderContext context) {
    throw new EncodingException("Couldn't find encoder for type " + value.getClass().getCanonicalName());
  }

  static void b(String value, ValueEncoderContext context) {
    context.add(value);
  }

  static void c(Boolean value, ValueEncoderContext context) {
    context.add(value.booleanValue());
  }
}
