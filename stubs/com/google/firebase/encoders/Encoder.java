// Stands in for firebase-encoders' Encoder, with only what the first commit's encoders/json pieces use.
package com.google.firebase.encoders;

public interface Encoder<TValue, TContext> {
  void encode(TValue value, TContext context);
}
