/*
 * Reasons a media load can fail, carried by ImageLoadResult.
 */
package com.ixneren.common.android.media;

public enum MediaLoadFailureReason {
  OUT_OF_MEMORY, FILE_NOT_FOUND, INVALID_FILE_CONTENT, CANCELLED
}
