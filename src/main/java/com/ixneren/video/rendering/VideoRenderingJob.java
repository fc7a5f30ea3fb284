/*
 * Holds one rendering request: the renderer to run, the muxer and audio data for adding sound, a
 * temporary file for the video track, the final output filename and a duration. Every field is set
 * only in the constructor and read through getters, several of which are package-private, so only
 * classes in this package can reach the renderer, output name and duration.
 */
package com.ixneren.video.rendering;

import com.ixneren.common.android.video.audio.AudioData;

public class VideoRenderingJob {
  private String jobId;
  /**
   * A boxed Long, so the duration can be null.
   */
  private Long durationMs;
  private AudioData audioData;
  private VideoAudioMuxer videoAudioMuxer;
  private String outputFilename;
  private String outputVideoTrackTempFile;
  private VideoRenderer videoRenderer;

  public VideoRenderingJob(String jobId, 
                           VideoRenderer videoRenderer,
                           VideoAudioMuxer videoAudioMuxer, AudioData audioData, 
                           String outputVideoTrackTempFile, String outputFilename, Long durationMs) {
    super();
    this.jobId = jobId;
    this.videoRenderer = videoRenderer;
    this.videoAudioMuxer = videoAudioMuxer;
    this.audioData = audioData;
    this.outputVideoTrackTempFile = outputVideoTrackTempFile;
    this.outputFilename = outputFilename;
    this.durationMs = durationMs;
  }

  public AudioData getAudioData() {
    return audioData;
  }

  Long getDurationMs() {
    return durationMs;
  }

  public String getJobId() {
    return jobId;
  }

  String getOutputFilename() {
    return outputFilename;
  }

  public String getOutputVideoTrackTempFile() {
    return outputVideoTrackTempFile;
  }
  
  public VideoAudioMuxer getVideoAudioMuxer() {
    return videoAudioMuxer;
  }

  VideoRenderer getVideoRenderer() {
    return videoRenderer;
  }

  @Override
  public String toString() {
    // Lists every field; the renderer, muxer and audio data appear through their own toString.
    return "VideoRenderingJob{" +
           "id='" + jobId + '\'' +
           ", videoRenderer=" + videoRenderer +
           ", videoAudioMuxer=" + videoAudioMuxer +
           ", audioData=" + audioData +
           ", outputVideoTrackTempFile='" + outputVideoTrackTempFile + '\'' +
           ", outputFilename='" + outputFilename + '\'' +
           ", durationMs=" + durationMs +
           '}';
  }
}
