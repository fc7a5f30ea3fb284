/*
 * Success callback that forwards the captured connection, long value and two tasks, with the
 * result cast to Void, to PersistentConnectionImpl.b.
 */
package com.google.firebase.database.connection;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public final class b
  implements OnSuccessListener
{
  public final PersistentConnectionImpl a;
  public final long b;
  public final Task c;
  public final Task d;
  
  public b(PersistentConnectionImpl a, long b, Task c, Task d)
  {
    this.a = a;
    this.b = b;
    this.c = c;
    this.d = d;
  }
  
  @Override
  public final void onSuccess(Object result)
  {
    PersistentConnectionImpl.b(a, b, c, d, (Void)result);
  }
}
