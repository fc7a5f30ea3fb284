package com.ixneren.video.rendering;

import android.content.Context;

import com.ixneren.common.android.video.audio.AudioData;

/**
 * Adds a movie's audio to a rendered video track, or mixes it into an audio-only file.
 */
public interface VideoAudioMuxer {
  void muxAudio(Context context, VideoRenderingJob job) throws AudioMuxingException;

  void muxAudioFile(Context context, AudioData audioData, String targetFile, long durationMs,
                    String jobId) throws AudioMuxingException;
}
