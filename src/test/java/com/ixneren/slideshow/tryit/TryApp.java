package com.ixneren.slideshow.tryit;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start: runs the app under Robolectric (its host) for a person to try it.
 *
 * <pre>
 *   mvn -q test-compile exec:java                                 # commands from stdin
 *   mvn -q test-compile exec:java -Dtryit.script="tree;click fab"  # commands from a script
 * </pre>
 * Screenshots go to target/tryit/. A Robolectric sandbox is only set up by its JUnit runner, so
 * the session runs through JUnitCore.
 */
public final class TryApp {
  private TryApp() {
  }

  public static void main(String[] args) {
    Result result = JUnitCore.runClasses(TrySession.class);
    for (Failure failure : result.getFailures()) {
      System.err.println(failure.getTrace());
    }
    System.out.println(result.wasSuccessful() ? "session ended" : "session failed");
    // Robolectric's main thread is no daemon: without exit, exec:java would wait for ever.
    System.exit(result.wasSuccessful() ? 0 : 1);
  }
}
