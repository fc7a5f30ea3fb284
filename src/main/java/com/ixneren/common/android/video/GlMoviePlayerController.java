package com.ixneren.common.android.video;

import com.ixneren.common.android.media.MultiChannelAudioPlayer;

/**
 * Keeps a GlMoviePlayerView and a MultiChannelAudioPlayer in step: the audio is loaded with the
 * same script, seeked to the picture's time before both start, and stopped whenever the picture
 * stops. The view's events are handed on to the listeners set here.
 */
public class GlMoviePlayerController {

    /**
     * onPlayStarted: the play button was clicked; onPlayPaused: the movie was touched;
     * onShareClicked: the share button was clicked.
     */
    public interface OnPlayerActionListener {
        void onPlayStarted(GlMoviePlayerController controller);
        void onPlayPaused(GlMoviePlayerController controller);
        void onShareClicked(GlMoviePlayerController controller);
    }

    public interface OnMovieStateChangeListener {
        void onMovieStarted(GlMoviePlayerController controller);
        void onMovieStopped(GlMoviePlayerController controller);
    }

    public interface OnPlayEndListener {
        void onPlayEnd(GlMoviePlayerController controller);
    }

    public interface OnPlayErrorListener {
        void onPlayError(GlMoviePlayerController controller);
    }

    private GlMoviePlayerView view;
    private MultiChannelAudioPlayer audioPlayer;
    private OnPlayerActionListener playerActionListener;
    private OnMovieStateChangeListener stateChangeListener;
    private OnPlayEndListener playEndListener;
    private OnPlayErrorListener playErrorListener;
    private boolean hasScript = false;
    /**
     * Set from a play request until the audio has seeked and both started.
     */
    private boolean playPending = false;
    private boolean ended = false;

    public GlMoviePlayerController(GlMoviePlayerView view, MultiChannelAudioPlayer audioPlayer) {
        this.view = view;
        this.audioPlayer = audioPlayer;

        audioPlayer.setOnSeekCompleteListener(new MultiChannelAudioPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete() {
                if (playPending) {
                    playPending = false;
                    GlMoviePlayerController.this.audioPlayer.startPlaying();
                    GlMoviePlayerController.this.view.play();
                }
            }
        });
        view.setOnPlayerActionListener(new GlMoviePlayerView.OnPlayerActionListener() {
            @Override
            public void onPlayClicked(GlMoviePlayerView movieView) {
                if (playerActionListener != null) {
                    playerActionListener.onPlayStarted(GlMoviePlayerController.this);
                }
            }

            @Override
            public void onShareClicked(GlMoviePlayerView movieView) {
                if (playerActionListener != null) {
                    playerActionListener.onShareClicked(GlMoviePlayerController.this);
                }
            }

            @Override
            public void onTouched(GlMoviePlayerView movieView) {
                if (playerActionListener != null) {
                    playerActionListener.onPlayPaused(GlMoviePlayerController.this);
                }
            }
        });
        view.setOnMovieStateChangeListener(new GlMoviePlayerView.OnMovieStateChangeListener() {
            @Override
            public void onMovieStarted(GlMoviePlayerView movieView) {
                if (stateChangeListener != null) {
                    stateChangeListener.onMovieStarted(GlMoviePlayerController.this);
                }
            }

            @Override
            public void onMovieStopped(GlMoviePlayerView movieView) {
                GlMoviePlayerController.this.audioPlayer.stopPlayback();
                if (stateChangeListener != null) {
                    stateChangeListener.onMovieStopped(GlMoviePlayerController.this);
                }
            }
        });
        view.setOnPlayEndListener(new GlMoviePlayerView.OnPlayEndListener() {
            @Override
            public void onPlayEnd() {
                ended = true;
                if (playEndListener != null) {
                    playEndListener.onPlayEnd(GlMoviePlayerController.this);
                }
            }
        });
        view.setOnPlayErrorListener(new GlMoviePlayerView.OnPlayErrorListener() {
            @Override
            public void onPlayError() {
                if (playErrorListener != null) {
                    playErrorListener.onPlayError(GlMoviePlayerController.this);
                }
            }
        });
    }

    public void setPlayerActionListener(OnPlayerActionListener listener) {
        playerActionListener = listener;
    }

    public void setStateChangeListener(OnMovieStateChangeListener listener) {
        stateChangeListener = listener;
    }

    public void setPlayEndListener(OnPlayEndListener listener) {
        playEndListener = listener;
    }

    public void setPlayErrorListener(OnPlayErrorListener listener) {
        playErrorListener = listener;
    }

    /**
     * Shows the script paused at its start and loads its audio; null clears both.
     */
    public void setScript(GlAnimatedMovieScript script) {
        playPending = false;
        ended = false;
        hasScript = script != null;
        view.setScript(script, false);
        audioPlayer.load(script);
    }

    public boolean isPlaying() {
        return playPending || view.isPlaying();
    }

    /**
     * Starts or resumes playback from the picture's time; after the end it starts over.
     */
    public void play() {
        if (!hasScript || isPlaying()) {
            return;
        }
        if (ended) {
            ended = false;
            view.seekTo(0f);
        }
        playPending = true;
        audioPlayer.seekTo(view.getCurrentTime());
    }

    /**
     * Pauses playback.
     */
    public void pause() {
        playPending = false;
        view.pausePlayback();
        audioPlayer.stopPlayback();
    }

    /**
     * Stops playback when the player is hidden.
     */
    public void stopPlayback() {
        pause();
    }

    /**
     * Seeks the paused movie to a fraction of its length; the audio follows on the next play.
     */
    public void setTimeFactor(float factor) {
        ended = false;
        view.seekTo(factor);
    }

    /**
     * For the host's onPause: stops playback and the GL renderer.
     */
    public void stop() {
        pause();
        view.pauseRenderer();
    }

    /**
     * For the host's onResume.
     */
    public void resume() {
        view.resumeRenderer();
    }

    /**
     * For the host's onDestroy, before release(): drops the script from the renderer.
     */
    public void releaseRenderer() {
        pause();
        view.releaseRenderer();
    }

    /**
     * For the host's onDestroy, after releaseRenderer(): frees the audio players.
     */
    public void release() {
        audioPlayer.release();
    }
}
