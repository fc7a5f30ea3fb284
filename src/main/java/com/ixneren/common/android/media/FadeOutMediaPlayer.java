/*
 * Wraps a MediaPlayerImplementation and adds a timed fade-out. setFadeOut records where the fade
 * begins and how long it lasts; start(), or setFadeOut while playing, calls startFadeOut. That
 * method schedules a daemon Timer that lowers currentVolume step by step and pauses the player
 * once it reaches zero. The volume, a 0..100 value, is mapped logarithmically to a factor that
 * multiplies the base left/right volumes. fadeTimer is guarded by synchronized(this), and pause,
 * stop and release cancel it.
 */
package com.ixneren.common.android.media;

import com.ixneren.common.Callbacks;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;

import java.util.Timer;
import java.util.TimerTask;

public class FadeOutMediaPlayer {
    private static final String logTag = FadeOutMediaPlayer.class.getSimpleName();

    private MediaPlayerImplementation player;
    private float currentVolume;
    private int fadeStartPosition = 0;
    private int fadeDuration = 0;
    /**
     * Holds the running fade schedule; null when no fade is scheduled.
     */
    private Timer fadeTimer = null;

    /**
     * Base channel volumes set through setVolume, scaled by the fade factor on every fade step.
     */
    private float volumeLeft = 1.0F;
    private float volumeRight = 1.0F;

    FadeOutMediaPlayer(MediaPlayerImplementation player) {
        this.player = player;
    }

    private void cancelTimer() {
        synchronized (this) {
            if (fadeTimer != null) {
                fadeTimer.cancel();
                fadeTimer.purge();
                fadeTimer = null;
            }
        }
    }

    /**
     * Start the fade out: set the initial volume, then schedule a timer that lowers it and pauses at the end
     */
    private void startFadeOut() {
        cancelTimer();
        // A fade that starts past the track's end is never scheduled.
        if (fadeDuration == 0 || fadeStartPosition > player.getDuration()) {
            return;
        }

        int duration = fadeDuration;
        int delay = fadeStartPosition - player.getCurrentPosition();
        currentVolume = 100F;

        // If in timeline we are already in fade region, adjust parameters:
        if (delay < 0) {
            duration += delay; // reduce duration
            delay = 0;

            currentVolume = 100F * ((float) duration / fadeDuration);
        }

        new StringBuilder().append("Setting Fadeout thread. Initial vol: ").append(currentVolume).append(", delay: ").append(delay).append(", duration: ").append(duration);

        // Applies the starting volume at once; if the fade window has already passed, the volume
        // is clamped to 0 and no timer is scheduled.
        adjustVolume(0.0F);
        if (duration <= 0) {
            return;
        }

        final float volumeStep;
        int period = 100;
        int ticks = duration / period; // num loop iterations
        if (ticks == 0) {
            ticks = 1;
        }

        // Short fades use 100 ms ticks with bigger steps (3000 ms gives 30 ticks of -3.33); long
        // fades use 100 steps of -1 with a longer period (20000 ms gives 200 ms ticks).
        if (ticks < 100) {
            volumeStep = -100.0F / ticks;
        } else {
            period = ticks;
            volumeStep = -1.0F;
        }

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                adjustVolume(volumeStep);

                // The clamp in adjustVolume makes the final value exactly zero, so this equality
                // test is reached.
                if (currentVolume == 0.0F) {
                    // Faded out completely: pause the player and stop the timer
                    try {
                        MediaPlayerImplementation currentPlayer = player;
                        if (currentPlayer != null && currentPlayer.isPlaying()) {
                            currentPlayer.pause();
                        }
                    } catch (IllegalStateException e) {
                        Log.logError(logTag, "Error: ", e);
                    }
                    cancelTimer();
                }
            }
        };

        synchronized (this) {
            // A daemon timer thread; the task starts after delay ms and repeats every period ms.
            fadeTimer = new Timer(true);
            fadeTimer.schedule(task, delay, period);
        }
    }

    /**
     * Adjust volume by delta, clamped to 0..100, and apply it to the player on a logarithmic scale
     *
     * @param delta can be positive or negative
     */
    private void adjustVolume(final float delta) {
        currentVolume += delta;

        if (currentVolume < 0.0F) {
            currentVolume = 0.0F;
        } else if (currentVolume > 100.0F) {
            currentVolume = 100.0F;
        }

        // Maps volume 0 to factor 0, 90 to 0.5 and 50 to about 0.15; at 100 the log of zero is
        // negative infinity, so the result is clamped to 1.
        float volumePowerFade = 1.0f - (float) Math.log(100.0F - currentVolume) / (float) Math.log(100.0);

        final float volumeFactor;
        if (volumePowerFade < 0.0F) {
            volumeFactor = 0.0F;
        } else if (volumePowerFade > 1.0F) {
            volumeFactor = 1.0F;
        } else {
            volumeFactor = volumePowerFade;
        }

        MediaPlayerImplementation currentPlayer = player;
        if (currentPlayer == null) {
            return;
        }
        try {
            currentPlayer.setVolume(volumeLeft * volumeFactor, volumeRight * volumeFactor);
            new StringBuilder().append("Set volume factor to: ").append(volumeFactor);
            new StringBuilder().append("Final L/R volume are: L=").append(volumeLeft * volumeFactor).append(", R=").append(volumeRight * volumeFactor);

        } catch (IllegalStateException e) {
            HandledExceptionLoggerFactory.getLogger().logMessage("Crashing on Volume=" + volumeFactor);
            HandledExceptionLoggerFactory.getLogger().logException(e);
        }

    }

    /**
     * Returns -1 once release() has cleared the player.
     */
    int getPosition() {
        if (player != null) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    /**
     * Check if media player is playing
     *
     * @return true if playing, false otherwise, including release() already called
     */
    public boolean isPlaying() {
        if (player != null) {
            try {
                return player.isPlaying();
            } catch (IllegalStateException e) {
                // player is not in a valid state: report as not playing
            }
        }
        return false;
    }

    public void pause() {
        try {
            if (player != null && player.isPlaying()) {
                player.pause();
            }
        } catch (IllegalStateException e) {
            Log.logWarning(logTag, "Caught IllegalStateException: " + e.getLocalizedMessage());
        }
        // Cancelling stops the fade; a later start() recomputes it from the current position.
        cancelTimer();
    }

    public void release() {
        if (player != null) {
            try {
                player.release();
            } catch (IllegalStateException e) {
                Log.logError(logTag, "Error: ", e);
            }
            // The timer task and adjustVolume copy player into a local and check it for null.
            player = null;
        }
        cancelTimer();
    }

    public void seekTo(int msec) {
        if (player != null) {
            player.seekTo(msec);
        }
    }

    void setFadeOut(int afterTimeMs, int fadeOutDurationMs) {
        this.fadeStartPosition = afterTimeMs;
        this.fadeDuration = fadeOutDurationMs;
        // While stopped, the new fade settings take effect on the next start().
        if (isPlaying()) {
            startFadeOut();
        }
    }

    void setCallback(Callbacks.Callback<String> callback) {
        if (player != null) {
            player.setCallback(callback);
        }
    }

    void setCompletionListener(Runnable onCompletion) {
        if (player != null) {
            player.setCompletionListener(onCompletion);
        }
    }

    void setVolume(float leftVolume, float rightVolume) {
        this.volumeLeft = leftVolume;
        this.volumeRight = rightVolume;
        // Sets the raw values on the player; the fade factor is applied on the next adjustVolume
        // call.
        player.setVolume(leftVolume, rightVolume);
    }

    public void start() {
        if (player != null) {
            try {
                player.start();
                if (fadeDuration > 0) {
                    startFadeOut();
                } else {
                    // With no fade configured, any old timer is dropped and full volume (factor 1)
                    // is restored.
                    cancelTimer();
                    currentVolume = 100.0F;
                    adjustVolume(0.0F);
                }
            } catch (IllegalStateException e) {
                Log.logError(logTag, "error: ", e);
            }
        }
    }

    public void stop() {
        if (player != null) {
            player.stop();
        }
        cancelTimer();
    }
}
