/*
 * Checked exception for download failures that carries only a message.
 */
package com.ixneren.common.android;

class DownloaderException extends Exception {

  public DownloaderException(String message) {
    super(message);
  }

}
