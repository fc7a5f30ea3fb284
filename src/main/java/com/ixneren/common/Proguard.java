package com.ixneren.common;

/**
 * Marker interfaces for classes whose names (Keep) or methods (KeepMethods) must survive shrinking,
 * because they are read by reflection or serialisation.
 */
public class Proguard {

  public interface Keep {
  }

  public interface KeepMethods {
  }
}
