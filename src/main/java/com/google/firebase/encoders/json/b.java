/*
 * Stateless value encoder, exposed as its single static instance, that handles Boolean values by
 * delegating to JsonDataEncoderBuilder.c with a ValueEncoderContext.
 */
package com.google.firebase.encoders.json;

import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;

public final class b
  implements ValueEncoder
{
  public static final b a = new b();
  
  private b() {}
  
  @Override
  public final void encode(Object value, Object context)
  {
    JsonDataEncoderBuilder.c((Boolean)value, (ValueEncoderContext)context);
  }
}
