// Stands in for Firebase Storage's UploadTask: an upload that fails, since no bucket can be reached.
package com.google.firebase.storage;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class UploadTask {
  private final Task<TaskSnapshot> task =
      Tasks.forException(new Exception("Firebase Storage is not available in this build"));

  UploadTask() {
  }

  public UploadTask addOnFailureListener(OnFailureListener listener) {
    task.addOnFailureListener(listener);
    return this;
  }

  public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
    task.addOnSuccessListener(listener);
    return this;
  }

  public class TaskSnapshot {
    private TaskSnapshot() {
    }
  }
}
