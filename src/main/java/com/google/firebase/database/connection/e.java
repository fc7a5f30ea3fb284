/*
 * Runnable that defers a call to PersistentConnectionImpl.a, passing the connection, outstanding
 * get, long value and task completion source captured at construction.
 */
package com.google.firebase.database.connection;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class e
  implements Runnable
{
  public final PersistentConnectionImpl a;
  public final PersistentConnectionImpl.OutstandingGet c;
  public final long d;
  public final TaskCompletionSource e;
  
  public e(PersistentConnectionImpl a, PersistentConnectionImpl.OutstandingGet c, long d, TaskCompletionSource e)
  {
    this.a = a;
    this.c = c;
    this.d = d;
    this.e = e;
  }
  
  @Override
  public final void run()
  {
    PersistentConnectionImpl.a(a, c, d, e);
  }
}
