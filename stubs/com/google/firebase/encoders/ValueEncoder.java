// Stands in for firebase-encoders' ValueEncoder.
package com.google.firebase.encoders;

public interface ValueEncoder<T> extends Encoder<T, ValueEncoderContext> {
}
