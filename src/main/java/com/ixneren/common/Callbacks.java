package com.ixneren.common;

/**
 * Callback types shared by the library.
 */
public class Callbacks {

  /**
   * Single-method callback that receives one result of type P.
   */
  public interface Callback<P> {
    public void onResult(P arg);
  }
}
