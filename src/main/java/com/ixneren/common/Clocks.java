/*
 * Puts reading the current time and sleeping behind the Clock interface, implemented both by the
 * real system clock and by a SimulatedClock whose time is set by hand. getSystemClock lazily
 * creates one shared SystemClock, while createSimulatedClock returns a new instance on each call.
 * A SimulatedClock starts at the real current time. It moves only when setCurrentTime is called
 * or, after enableAutoAdvance, by one millisecond on every read.
 */
package com.ixneren.common;

public abstract class Clocks {

  public static interface Clock {
    long getCurrentTimeMillis();
    void sleep(int ms);
  }
  
  public static class SystemClock implements Clock {
    @Override
    public long getCurrentTimeMillis() {
      return System.currentTimeMillis();
    }

    @Override
    public void sleep(int ms) {
      try {
        Thread.sleep(ms);
      } catch (InterruptedException e) {
        e.printStackTrace();
        // Restores the interrupt flag cleared by the caught exception so callers can still see the
        // interruption.
        Thread.currentThread().interrupt();
      }
    }
  }
  
  public static class SimulatedClock implements Clock {
    private volatile long currentTime;
    
    private boolean autoAdvance = false;
    
    public SimulatedClock() {
      currentTime = System.currentTimeMillis();
    }
    
    public void setCurrentTime(long newTime) {
      synchronized(this) {
        currentTime = newTime;
      }
    }
    
    public void enableAutoAdvance() {
      autoAdvance = true;
    }

    @Override
    public long getCurrentTimeMillis() {
      synchronized(this) {
        if (autoAdvance) {
          currentTime++;
        }
        return currentTime;
      }
    }

    @Override
    public void sleep(int ms) {
      // Polls every real millisecond until another thread moves currentTime to the target or
      // beyond; volatile makes those writes visible to this loop.
      long endSleep = currentTime + ms;
      while(currentTime < endSleep) {
        try {
          Thread.sleep(1);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }
    
  }
  
  private static SystemClock systemClock;

  public static SimulatedClock createSimulatedClock() {
    return new SimulatedClock();
  }
  
  public static SystemClock getSystemClock() {
    if (systemClock == null) {
      systemClock = new SystemClock();
    }
    return systemClock;
  }
}
