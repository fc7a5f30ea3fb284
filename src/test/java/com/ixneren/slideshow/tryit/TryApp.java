package com.ixneren.slideshow.tryit;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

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
 * the session runs through JUnitCore. The device's clock: where Debian's libfaketime is installed, the
 * start runs the session in a JVM of its own with the library preloaded, its clock moved by the offset
 * in target/tryit/clock, which the session's wait rewrites (TrySession.keepClocks); Maven's JVM keeps
 * the real time.
 */
public final class TryApp {
  private TryApp() {
  }

  public static void main(String[] args) throws Exception {
    File[] lib = new File("/usr/lib").listFiles((dir, name) -> new File(dir, name + "/faketime/libfaketimeMT.so.1").isFile());
    if (System.getenv("FAKETIME_TIMESTAMP_FILE") == null && lib != null && lib.length > 0) {
      System.exit(relaunch(new File(lib[0], "faketime/libfaketimeMT.so.1")));
    }
    Result result = JUnitCore.runClasses(TrySession.class);
    for (Failure failure : result.getFailures()) {
      System.err.println(failure.getTrace());
    }
    System.out.println(result.wasSuccessful() ? "session ended" : "session failed");
    // Robolectric's main thread is no daemon: without exit, exec:java would wait for ever.
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  /**
   * Runs the session in a JVM whose clocks (System.currentTimeMillis, Date, Calendar, System.nanoTime)
   * libfaketime moves, with this one's module openings, heap size, system properties of the start
   * and classpath. Returns its exit code.
   */
  private static int relaunch(File lib) throws Exception {
    File clock = new File("target/tryit/clock").getAbsoluteFile();
    clock.getParentFile().mkdirs();
    java.nio.file.Files.write(clock.toPath(), "+0\n".getBytes());
    List<String> command = new ArrayList<>();
    command.add(System.getProperty("java.home") + "/bin/java");
    for (String arg : java.lang.management.ManagementFactory.getRuntimeMXBean().getInputArguments()) {
      if (arg.startsWith("--add-") || arg.startsWith("-Xm")) {
        command.add(arg);
      }
    }
    for (String key : System.getProperties().stringPropertyNames()) {
      if (key.startsWith("tryit.") || key.startsWith("robolectric.") || key.equals("jdk.net.hosts.file")
          || key.equals("user.timezone")) {
        command.add("-D" + key + "=" + System.getProperty(key));
      }
    }
    StringBuilder classpath = new StringBuilder();
    for (URL url : ((URLClassLoader) TryApp.class.getClassLoader()).getURLs()) {
      classpath.append(classpath.length() == 0 ? "" : File.pathSeparator).append(new File(url.toURI()));
    }
    command.add("-cp");
    command.add(classpath.toString());
    command.add(TryApp.class.getName());
    ProcessBuilder builder = new ProcessBuilder(command).inheritIO();
    builder.environment().put("LD_PRELOAD", lib.getPath());
    builder.environment().put("FAKETIME_TIMESTAMP_FILE", clock.getPath());
    builder.environment().put("FAKETIME_NO_CACHE", "1");
    // The monotonic clock moves with the others (on Arm too), and libfaketime converts the JVM's timed
    // waits back to real time (FORCE_MONOTONIC_FIX, as on Arm), so that they end when they should;
    // the MT library reads the file under a lock, as the JVM's threads read the clock at once.
    builder.environment().put("FAKETIME_DONT_FAKE_MONOTONIC", "0");
    builder.environment().put("FAKETIME_FORCE_MONOTONIC_FIX", "1");
    return builder.start().waitFor();
  }
}
