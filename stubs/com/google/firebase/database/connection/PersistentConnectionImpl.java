// Stands in for firebase-database's PersistentConnectionImpl, with only the members that the first
// commit's decompiled pieces (a..f in this package) name. This build has no database server, so
// nothing makes a connection: the pieces' targets just settle what they are handed.
package com.google.firebase.database.connection;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.util.Map;

public final class PersistentConnectionImpl {
  private PersistentConnectionImpl() {
  }

  /** A get that no answer reached in time fails as offline. */
  static void a(PersistentConnectionImpl conn, OutstandingGet get, long id, TaskCompletionSource source) {
    source.trySetException(new Exception("Client is offline"));
  }

  static void b(PersistentConnectionImpl conn, long id, Task authTask, Task appCheckTask, Void result) {
  }

  static void c(PersistentConnectionImpl conn, boolean restoreState, Map response) {
  }

  static void d(PersistentConnectionImpl conn, boolean forceAuthRefresh, boolean forceAppCheckRefresh) {
  }

  static void e(PersistentConnectionImpl conn, long id, Exception error) {
  }

  /** A get's answer: its data when the server said "ok", else the server's status as the error. */
  static void f(PersistentConnectionImpl conn, QuerySpec query, TaskCompletionSource source, Map response) {
    Object status = response.get("s");
    if ("ok".equals(status)) {
      source.trySetResult(response.get("d"));
    } else {
      source.trySetException(new Exception(String.valueOf(status)));
    }
  }

  interface ConnectionRequestCallback {
    void a(Map response);
  }

  static final class QuerySpec {
    private QuerySpec() {
    }
  }

  static final class OutstandingGet {
    private OutstandingGet() {
    }
  }
}
