package com.ixneren.common.android.video.audio;

/**
 * Encapsulates an instance of an audio change - i.e. a change that should be applied to a playing track.
 */
public class AudioChange {
  private int timecode;
  private Type changeType;
  /**
   * For PLAY_EFFECT this holds the effect's name hash rather than a track id.
   */
  private int trackId;
  /**
   * Meaning depends on the type: volume for START_PLAYING, CHANGE_VOLUME and PLAY_EFFECT, fade
   * length in ms for FADE_OUT, and 0 for STOP_PLAYING.
   */
  private float param;

  public enum Type {
    START_PLAYING,
    STOP_PLAYING,
    CHANGE_VOLUME,
    FADE_OUT,
    PLAY_EFFECT
  }

  /**
   * @param timecode Ms from start of video where this change takes place.
   * @param changeType Type of change.
   * @param trackId Id of the affected track.
   * @param param - Properties of this change.
   */
  public AudioChange(int timecode, Type changeType, int trackId, float param) {
    this.timecode = timecode;
    this.changeType = changeType;
    this.trackId = trackId;
    this.param = param;
  }

  public Type getChangeType() {
    return changeType;
  }

  public float getParam() {
    return param;
  }

  public int getTimecode() {
    return timecode;
  }

  public int getTrackId() {
    return trackId;
  }

  @Override
  public String toString() {
    return "AudioChange{" +
        "timecode=" + timecode +
        ", changeType=" + changeType +
        ", trackId=" + trackId +
        ", param=" + param +
        '}';
  }
}
