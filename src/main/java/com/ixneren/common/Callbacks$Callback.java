package com.ixneren.common;

/**
 * Single-method callback that receives one result of type P.
 */
public interface Callbacks$Callback<P> {
  public void onResult(P arg);
}
