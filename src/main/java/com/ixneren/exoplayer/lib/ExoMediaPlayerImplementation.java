/*
 * Adapts ExoPlayer to the app's MediaPlayerImplementation interface for audio-only playback of
 * local files. The static factory builds a player with every video renderer disabled and registers
 * the adapter as its listener. setDataSource prepares synchronously: it blocks for up to two
 * seconds on a signal that onPlayerStateChanged raises when preparation ends. A private State
 * field is set by setDataSource, seekTo and start, then advanced by player callbacks. That field
 * decides whether preparation failed, when a seek is complete and the listener should run, and
 * whether playback counts as playing or paused.
 */
package com.ixneren.exoplayer.lib;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.FixedTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.FileDataSourceFactory;
import com.ixneren.common.Callbacks;
import com.ixneren.common.FileUtil;
import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.media.MediaPlayerImplementation;
import com.ixneren.common.android.media.MediaPlayerImplementationFactory;
import com.ixneren.common.concurrent.OneTimeSignal;

import java.io.File;
import java.io.IOException;

public class ExoMediaPlayerImplementation implements MediaPlayerImplementation, ExoPlayer.EventListener {
    private static final ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
    /**
     * Built lazily by the first setDataSource call of any instance, then shared by all of them.
     */
    private static DataSource.Factory dataSourceFactory = null;
    private static TrackSelection.Factory trackSelectionFactory = new FixedTrackSelection.Factory();

    private SimpleExoPlayer player;
    private String path;
    /**
     * onPlayerStateChanged signals this while the state is WAITING_FOR_PREPARE and the player
     * reaches READY or IDLE; setDataSource waits on it.
     */
    private OneTimeSignal preparedSignal = new OneTimeSignal();
    /**
     * Despite being set through setCompletionListener, this runs when a seek finishes or is
     * skipped, not when playback reaches the end.
     */
    private Runnable seekCompleteListener;
    private Callbacks.Callback<String> errorCallback;

    /**
     * The adapter's own view of progress, separate from ExoPlayer's playback states; the WAITING_
     * values mark which callback is awaited.
     */
    enum State {
        WAITING_FOR_PREPARE,
        PAUSED,
        WAITING_FOR_SEEK,
        WAITING_FOR_PLAY,
        PLAYING,
        ERROR_PREPARING
    }

    private State state;

    /**
     * Posts the call to the UI thread. A listener that is null by then is reported as a handled
     * exception rather than thrown.
     */
    private void notifySeekListener() {
        AndroidUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (seekCompleteListener != null) {
                    seekCompleteListener.run();
                } else {
                    HandledExceptionLoggerFactory.getLogger().logException(new IllegalStateException("Was about to notify a null listener"));
                }
            }
        });
    }

    /**
     * Video renderers are switched off on the selector before the adapter is created, so only
     * audio tracks are rendered.
     */
    public static MediaPlayerImplementationFactory.Builder factory = new MediaPlayerImplementationFactory.Builder() {
        @Override
        public MediaPlayerImplementation create(Context context) {
            MappingTrackSelector selector = new DefaultTrackSelector(trackSelectionFactory);
            SimpleExoPlayer exoPlayer = ExoPlayerFactory.newSimpleInstance(context, selector);

            // Disable all video renderers.
            for (int i = 0; i < exoPlayer.getRendererCount(); i++) {
                if (exoPlayer.getRendererType(i) == C.TRACK_TYPE_VIDEO) {
                   selector.setRendererDisabled(i, true);
                }
            }
            return new ExoMediaPlayerImplementation(context, exoPlayer);
        }
    };

    @Override
    public void pause() {
        Log.noOpWithMessage(path);
        // The state field is left alone here; if it is PLAYING, the resulting playWhenReady=false
        // callback moves it to PAUSED.
        player.setPlayWhenReady(false);
    }

    @Override
    public void setCallback(Callbacks.Callback<String> errorCallback) {
        this.errorCallback = errorCallback;
    }

    @Override
    public void setVolume(float left, float right) {
        // Don't have separate left and right.
        player.setVolume(Math.max(left, right));
    }

    @Override
    public boolean isPlaying() {
        // Reports requested playback, so this is true while buffering or right after start, before
        // READY.
        return player.getPlayWhenReady();
    }

    @Override
    public void setCompletionListener(Runnable runnable) {
        this.seekCompleteListener = runnable;
    }

    @Override
    public void setDataSource(String path) throws IOException {
        // The path field keeps only the file name and is used for log messages.
        Log.noOpWithMessage(this.path = FileUtil.getFileName(path));
        if (dataSourceFactory == null) {
            dataSourceFactory = new FileDataSourceFactory();
        }


        Uri uri = Uri.fromFile(new File(path));
        ExtractorMediaSource mediaSource = new ExtractorMediaSource(uri, dataSourceFactory, extractorsFactory, null, null);
        // The state must be set before prepare so that the READY or IDLE callback is read as the
        // result of preparation.
        state = State.WAITING_FOR_PREPARE;
        player.prepare(mediaSource);

        // Blocks the caller for up to 2000 ms. A timeout is handled like a failed preparation, and
        // both raise an IOException.
        boolean didPrepare = preparedSignal.awaitTimeoutQuietly(2000L);

        if (state == State.ERROR_PREPARING || !didPrepare) {
            throw new IOException("Error preparing: " + path);
        }

        new StringBuilder().append("Prepared [").append(this.path).append("]");
    }

    @Override
    public int getCurrentPosition() {
        // Gives 0 while the duration is unknown, even if the player already has a position.
        return (player.getDuration() == C.TIME_UNSET) ? 0 : (int) player.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        // Gives 0 while the duration is unknown; otherwise the duration in milliseconds.
        return player.getDuration() == C.TIME_UNSET ? 0 : (int) player.getDuration();
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        Log.noOpWithMessage("isLoading: " + isLoading + " for: " + path);
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Only the error message is passed on, and the state field is not changed.
        if (errorCallback != null) {
            errorCallback.onResult(error.getMessage());
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        new StringBuilder().append("State change to: ").append(playbackState).append(" playWhenReady: ")
                .append(playWhenReady).append(" for: ").append(path);

        // While preparing, READY means prepared and IDLE means failed. BUFFERING matches neither
        // branch, so setDataSource keeps waiting.
        if (state == State.WAITING_FOR_PREPARE) {
            if (playbackState == ExoPlayer.STATE_READY) {
                state = State.PAUSED;
                new StringBuilder().append("Prepared finished for: ").append(path);
                preparedSignal.signal();
            } else if (playbackState == ExoPlayer.STATE_IDLE) {
                state = State.ERROR_PREPARING;
                preparedSignal.signal();
            }
        } else if (state == State.WAITING_FOR_SEEK && !playWhenReady && playbackState == ExoPlayer.STATE_READY && seekCompleteListener != null) {
            new StringBuilder().append("notifying onSeekCompleteListener:").append(playbackState).append(" for: ").append(path);
            seekCompleteListener.run();
            state = State.PAUSED;
        } else if (state == State.WAITING_FOR_PLAY && playWhenReady && playbackState == ExoPlayer.STATE_READY) {
            new StringBuilder().append("State is now playing. for: ").append(path);
            state = State.PLAYING;
        } else if (state == State.PLAYING && !playWhenReady) {
            new StringBuilder().append("State is paused. for: ").append(path);
            state = State.PAUSED;
        }
    }

    @Override
    public void release() {
        Log.noOpWithMessage(path);
        // Removing the listener first keeps late callbacks from reaching this object. player is
        // null afterwards, so any later call on it throws NullPointerException.
        player.removeListener(this);
        player.release();
        player = null;
        new StringBuilder().append("Released [").append(this.path).append("]");
    }

    @Override
    public void seekTo(int ms) {
        Log.noOpWithMessage(path + " to ms: " + ms);
        // player.getDuration returns C.TIME_UNSET while the duration is unknown. A seekTo(0) then
        // takes the first branch, and any larger ms takes the no-seek branch.
        long duration = player.getDuration();
        // The unknown duration is only reported; the method still goes on to choose a branch.
        if (duration == C.TIME_UNSET) {
            HandledExceptionLoggerFactory.getLogger().logMessage("can't figure out duration for: " + path);
        }

        // No seek is done when the position already matches; the listener is posted and the state
        // is left as it was. Example: seekTo(0) before playback, with an unknown duration, lands
        // here because getCurrentPosition returns 0.
        if (getCurrentPosition() == ms && seekCompleteListener != null) {
            new StringBuilder().append("already at requested position, notifying seek listener for: ").append(path);
            notifySeekListener();
        } else if (ms >= duration) {
            new StringBuilder().append("won't seek beyond end. requested: ").append(ms).append(" duration: ")
                    .append(duration);
            notifySeekListener();
        } else {
            // Pausing before seeking lets the next READY callback arrive with playWhenReady false,
            // which is the combination onPlayerStateChanged treats as seek completion.
            state = State.WAITING_FOR_SEEK;
            player.setPlayWhenReady(false);
            player.seekTo(ms);
        }
    }

    @Override
    public void start() {
        Log.noOpWithMessage(path);
        // The state becomes PLAYING once a READY callback arrives with playWhenReady true.
        state = State.WAITING_FOR_PLAY;
        player.setPlayWhenReady(true);
    }

    @Override
    public void stop() {
        Log.noOpWithMessage(path);
        // Stops the player without touching the state field.
        player.stop();
    }

    /**
     * The constructor is private, so instances come only from the factory, each already registered
     * as its player's listener.
     */
    private ExoMediaPlayerImplementation(Context context, SimpleExoPlayer player) {
        this.player = player;
        player.addListener(this);
    }

    /**
     * The remaining listener callbacks are not needed for this adapter's state tracking and are
     * ignored.
     */
    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    @Override
    public void onPositionDiscontinuity() {
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }
}
