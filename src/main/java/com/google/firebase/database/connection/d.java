/*
 * Request callback that hands each response map to PersistentConnectionImpl.c, along with the
 * connection and a boolean flag fixed at construction.
 */
package com.google.firebase.database.connection;

import java.util.Map;

public final class d
  implements PersistentConnectionImpl.ConnectionRequestCallback
{
  public final PersistentConnectionImpl a;
  public final boolean b;
  
  public d(PersistentConnectionImpl a, boolean b)
  {
    this.a = a;
    this.b = b;
  }
  
  @Override
  public final void a(Map map)
  {
    PersistentConnectionImpl.c(a, b, map);
  }
}
