// Stands in for firebase-encoders' ObjectEncoderContext, used as a type only.
package com.google.firebase.encoders;

public interface ObjectEncoderContext {
}
