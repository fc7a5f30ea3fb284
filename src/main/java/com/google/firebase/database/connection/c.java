/*
 * Request callback that hands each response map to PersistentConnectionImpl.f, along with the
 * connection, query spec and task completion source captured when the callback was created.
 */
package com.google.firebase.database.connection;

import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Map;

public final class c
  implements PersistentConnectionImpl.ConnectionRequestCallback
{
  public final PersistentConnectionImpl a;
  public final PersistentConnectionImpl.QuerySpec b;
  public final TaskCompletionSource c;
  
  public c(PersistentConnectionImpl a, PersistentConnectionImpl.QuerySpec b, TaskCompletionSource c)
  {
    this.a = a;
    this.b = b;
    this.c = c;
  }
  
  @Override
  public final void a(Map map)
  {
    PersistentConnectionImpl.f(a, b, c, map);
  }
}
