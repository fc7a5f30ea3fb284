/*
 * Runnable that defers a call to PersistentConnectionImpl.d with the connection and two boolean
 * flags captured at construction.
 */
package com.google.firebase.database.connection;

public final class f
  implements Runnable
{
  public final PersistentConnectionImpl a;
  public final boolean c;
  public final boolean d;
  
  public f(PersistentConnectionImpl a, boolean c, boolean d)
  {
    this.a = a;
    this.c = c;
    this.d = d;
  }
  
  @Override
  public final void run()
  {
    PersistentConnectionImpl.d(a, c, d);
  }
}
