/*
 * Failure callback that passes the exception, together with the connection and the long value
 * captured at construction, to PersistentConnectionImpl.e.
 */
package com.google.firebase.database.connection;

import com.google.android.gms.tasks.OnFailureListener;

public final class a
  implements OnFailureListener
{
  public final PersistentConnectionImpl a;
  public final long b;
  
  public a(PersistentConnectionImpl a, long b)
  {
    this.a = a;
    this.b = b;
  }
  
  @Override
  public final void onFailure(Exception e)
  {
    PersistentConnectionImpl.e(a, b, e);
  }
}
