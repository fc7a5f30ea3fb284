/*
 * Playback backend driven by FadeOutMediaPlayer, which reads positions in milliseconds to time
 * fades and sets per-channel volume factors.
 */
package com.ixneren.common.android.media;

import com.ixneren.common.Callbacks;

import java.io.IOException;

public interface MediaPlayerImplementation {
    void setCallback(Callbacks.Callback<String> callback);
    void pause();
    int getCurrentPosition();
    void setCompletionListener(Runnable onCompletion);
    long getDuration();
    boolean isPlaying();
    void release();
    void seekTo(int msec);
    void setDataSource(String path) throws IOException;
    void setVolume(float leftVolume, float rightVolume);
    void start();
    void stop();
}
