/*
 * Stateless object encoder, exposed as its single static instance, that casts the context to
 * ObjectEncoderContext and delegates to JsonDataEncoderBuilder.a.
 */
package com.google.firebase.encoders.json;

import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

public final class a
  implements ObjectEncoder
{
  public static final a a = new a();
  
  private a() {}
  
  @Override
  public final void encode(Object value, Object context)
  {
    JsonDataEncoderBuilder.a(value, (ObjectEncoderContext)context);
  }
}
