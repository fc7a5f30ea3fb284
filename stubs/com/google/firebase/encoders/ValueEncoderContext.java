// Stands in for firebase-encoders' ValueEncoderContext: where a value encoder writes its value.
package com.google.firebase.encoders;

public interface ValueEncoderContext {
  ValueEncoderContext add(String value);

  ValueEncoderContext add(boolean value);
}
