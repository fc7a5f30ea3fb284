// Stands in for ExoPlayer's Timeline, used as a type only.
package com.google.android.exoplayer2;

public abstract class Timeline {
}
