/*
 * Measures wall-clock milliseconds between start and stop and formats the result through
 * TimeUtil.formatLong in the US locale. Call stop before toString, because endTime stays 0 until
 * then and the difference is meaningless.
 */
package com.ixneren.common;

import java.util.Locale;

public class Benchmark {

  private String name;
  private long startTime;
  private long endTime;
  
  private Benchmark(String name) {
    this.name = name;
    this.startTime = System.currentTimeMillis();
  }
  
  public static Benchmark start(String name) {
    return new Benchmark(name);
  }
  
  public Benchmark stop() {
    endTime = System.currentTimeMillis();
    return this;
  }
  
  @Override
  public String toString() {
    long elapsedTime = endTime - startTime;
    return String.format(Locale.US, "Total %s {%s} ", name, TimeUtil.formatLong(Locale.US, elapsedTime));
  }
}
