// Stands in for Google Analytics v4's Logger.
package com.google.android.gms.analytics;

public final class Logger {
  Logger() {
  }

  public void setLogLevel(int level) {
  }
}
