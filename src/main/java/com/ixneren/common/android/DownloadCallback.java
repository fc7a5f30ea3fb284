package com.ixneren.common.android;

/**
 * Progress and outcome of a download.
 */
public interface DownloadCallback<T> {
  /** The download is being verified against its checksum. */
  int STATE_VERIFYING = 3;

  void onSuccess(T result);

  void onError(Throwable t);

  void onProgress(int percent);

  void onStateChanged(int state);
}
