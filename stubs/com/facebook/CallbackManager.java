// Stands in for the Facebook SDK's CallbackManager: no Facebook activity is ever started, so no
// result is ever its own.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
  boolean onActivityResult(int requestCode, int resultCode, Intent data);

  final class Factory {
    private Factory() {
    }

    public static CallbackManager create() {
      return new CallbackManager() {
        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
          return false;
        }
      };
    }
  }
}
