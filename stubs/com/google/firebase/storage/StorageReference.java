// Stands in for Firebase Storage's StorageReference.
package com.google.firebase.storage;

public class StorageReference {
  StorageReference() {
  }

  public StorageReference child(String path) {
    return this;
  }

  public UploadTask putBytes(byte[] bytes, StorageMetadata metadata) {
    return new UploadTask();
  }
}
