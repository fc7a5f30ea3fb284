/*
 * Stateless value encoder, exposed as its single static instance, that handles String values by
 * delegating to JsonDataEncoderBuilder.b with a ValueEncoderContext.
 */
package com.google.firebase.encoders.json;

import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;

public final class c
  implements ValueEncoder
{
  public static final c a = new c();
  
  private c() {}
  
  @Override
  public final void encode(Object value, Object context)
  {
    JsonDataEncoderBuilder.b((String)value, (ValueEncoderContext)context);
  }
}
