// Stands in for Firebase Storage's StorageMetadata.
package com.google.firebase.storage;

/**
 * Its builder keeps none of the values it is given.
 */
public class StorageMetadata {
  private StorageMetadata() {
  }

  public static class Builder {
    public Builder setContentType(String contentType) {
      return this;
    }

    public Builder setCustomMetadata(String key, String value) {
      return this;
    }

    public StorageMetadata build() {
      return new StorageMetadata();
    }
  }
}
