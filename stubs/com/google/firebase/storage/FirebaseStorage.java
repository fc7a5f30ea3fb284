// Stands in for Firebase Storage's FirebaseStorage: the cloud bucket can't be had in this build, so
// every upload fails.
package com.google.firebase.storage;

public final class FirebaseStorage {
  private FirebaseStorage() {
  }

  public static FirebaseStorage getInstance(String bucketUrl) {
    return new FirebaseStorage();
  }

  public StorageReference getReference() {
    return new StorageReference();
  }
}
