package com.ixneren.common.android.video;

/**
 * What a PlayStopButton offers: to play, or to stop.
 */
public enum PlayStopState {
	PLAY,
	STOP
}
