/*
 * Plays a movie script's audio timeline: several streamed tracks plus sound effects, whose starts,
 * stops, volume changes and fade-outs fall at set timecodes. Every public method except isPlaying
 * and setOnSeekCompleteListener posts its work to a single-thread executor, so loading, seeking,
 * starting and stopping run one at a time in call order. The expected order is load, then seekTo,
 * which prepares players and sets currentTimecode, then startPlaying. startPlaying turns each
 * future timeline entry into tasks on a scheduled pool, delayed by their distance from
 * currentTimecode, and starts the tracks already sounding at that point. Prepared players live in
 * trackPlayers, keyed by track id; seeks, timers and prepare tasks all read from it and remove
 * from it.
 */
package com.ixneren.common.android.media;

import android.content.Context;

import com.ixneren.common.Benchmark;
import com.ixneren.common.Callbacks.Callback;
import com.ixneren.common.MultiBenchmark;
import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.HandledExceptionLogger;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlScriptAudioTrackObject;
import com.ixneren.common.android.video.audio.AudioChange;
import com.ixneren.common.android.video.audio.AudioData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Supports seeking, and playing and pausing playback, playing a mixture of audio tracks and sound effects, which can also change volume,
 * start and stop in the middle.
 * <p>
 * Public calls are posted on an internal single-thread executor, the changes of the timeline are run by timers.
 */
public class MultiChannelAudioPlayer {
    private static String TAG = MultiChannelAudioPlayer.class.getSimpleName();

    /**
     * the time in milliseconds before its start at which each audio track starts loading
     */
    private static final int FUTURE_PREPARE_TASK_START_MS = 500;

    /**
     * Holds the application context rather than the caller's, so the player does not keep a
     * short-lived context such as an activity alive.
     */
    private final Context context;

    /**
     * any external functions that are called on this class must be posted on this executor
     */
    private ExecutorService executor;

    /**
     * Called on the UI thread after every seek, including one whose track seeks timed out.
     */
    private OnSeekCompleteListener seekCompleteListener;
    /**
     * Null until load and again after resetState; seekTo and startPlaying use that null to tell
     * that nothing is loaded. load installs a ConcurrentHashMap, because timer threads remove
     * entries while the executor thread iterates the map.
     */
    private Map<Integer, FadeOutMediaPlayer> trackPlayers;
    /**
     * Built anew on each load with the script's effects; SeekHandler loads its effects on every
     * seek.
     */
    private SoundEffectsPlayer soundEffectsPlayer;

    /**
     * Set only by startPlaying and cleared by stopPlayback and stopAll; release and resetState
     * assert that it is false.
     */
    private boolean playing = false;
    /**
     * Four threads, so batches for nearby timecodes may run at the same time. Clearing its queue
     * drops pending batches but not ones already running.
     */
    private ScheduledThreadPoolExecutor timerExecutor = new ScheduledThreadPoolExecutor(4);
    /**
     * The timeline position in ms as of the last completed seek, written only in
     * notifySeekComplete and not advanced during playback. Every scheduling delay is measured from
     * it. It is volatile because timer threads and the executor thread both read it.
     */
    private volatile int currentTimecode;

    /**
     * Source of the timeline, the tracks and the effects; null until load and after resetState.
     */
    private AudioData audioData;
    /**
     * Default error callback installed on every player; it only logs. During a seek each player
     * temporarily gets its own callback, and this one is put back afterwards.
     */
    private Callback<String> errorCallback = new Callback<String>() {

        @Override
        public void onResult(String error) {
            Log.logTrace(TAG, "Got error: " + error);
        }
    };

    /**
     * Only creates the command executor; nothing can play until load runs and a seek has prepared
     * players.
     */
    public MultiChannelAudioPlayer(Context context) {
        super();
        this.context = context.getApplicationContext();
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Creates a player for each track that getPlayingTracksAt reports at timecodeMs and that has
     * no entry in trackPlayers yet. Each new player gets the track's file and is moved to the
     * track's source offset for that timecode. Existing players are left as they are here;
     * performSeek seeks them afterwards. A track whose setup throws IOException is released,
     * logged and kept out of the map, so its later timers find no player and only log a warning.
     */
    private void prepareMediaPlayers(int timecodeMs) {
        new StringBuilder().append("preparing media player for timecode: ").append(timecodeMs);
        List<PlayingTrackInfo> tracks = getPlayingTracksAt(timecodeMs);
        for (PlayingTrackInfo playingTrack : tracks) {
            FadeOutMediaPlayer existingPlayer = trackPlayers.get(playingTrack.trackId);
            GlScriptAudioTrackObject track = audioData.getTrack(playingTrack.trackId);
            if (existingPlayer != null) {
                //used for reseek as well
                new StringBuilder().append("track: ").append(playingTrack.trackId).append(" already prepared, just seeking.");
            } else if (track != null) {

                MediaPlayerImplementation mediaPlayerImpl = null;
                try {
                    Benchmark benchmark = Benchmark.start("prepare");
                    new StringBuilder().append("preparing: track: ").append(track.getId()).append(" path: ")
                            .append(track.getFilePath());
                    mediaPlayerImpl = MediaPlayerImplementationFactory.create(context);
                    mediaPlayerImpl.setDataSource(track.getFilePath());
                    // A player prepared ahead of its start therefore already sits at the point it
                    // will be started from.
                    mediaPlayerImpl.seekTo(track.toSourceOffset(timecodeMs));
                    new StringBuilder().append("took: ").append(benchmark.stop().toString());

                    final FadeOutMediaPlayer fadeOutMediaPlayer = new FadeOutMediaPlayer(mediaPlayerImpl);
                    fadeOutMediaPlayer.setCallback(errorCallback);
                    // The player is registered only after setup succeeds, so this path never
                    // leaves a half-prepared player in the map.
                    trackPlayers.put(track.getId(), fadeOutMediaPlayer);
                    new StringBuilder().append("concurrent media players: ").append(trackPlayers.size());
                } catch (IOException e) {
                    mediaPlayerImpl.release();

                    HandledExceptionLogger logger = HandledExceptionLoggerFactory.getLogger();
                    logger.logMessage("error preparing track: " + track.getId() + " path: " + track.getFilePath());
                    logger.logException(e);
                }
            } else {
                // Reached when the timeline names a track id for which audioData.getTrack returns
                // null.
                Log.assertFailed("playing track does not exist in audioData?!");
            }
        }
    }

    /**
     * no sync needed as this function is always called from the event-loop queue
     */
    private void prepareUpcomingTracks(int timecodeMs) {
        // Covers starts in the range (timecodeMs, timecodeMs + 500], whose prepare timers would
        // fall at or before the current position and so are never scheduled. Example: seeking to
        // 2800 with a START_PLAYING at 3000 prepares it here, since 3000 - 500 = 2500 is not after
        // 2800. prepareMediaPlayers receives the change's own timecode, so it prepares every track
        // sounding at 3000 and places new players at their offsets for 3000, not 2800.
        Map<Integer, List<AudioChange>> timeline = audioData.getTimeline();
        for (Map.Entry<Integer, List<AudioChange>> audioChangeEntry : timeline.entrySet()) {
            int changeTimecodeMs = audioChangeEntry.getKey();
            List<AudioChange> changes = audioChangeEntry.getValue();
            for (AudioChange change : changes) {
                if (changeTimecodeMs > timecodeMs && change.getChangeType() == AudioChange.Type.START_PLAYING && changeTimecodeMs - (
                        FUTURE_PREPARE_TASK_START_MS) <= timecodeMs) {
                    new StringBuilder()
                            .append("Preparing track now as we will not have time to schedule a taks for it: ")
                            .append(changeTimecodeMs).append(" : ").append(change);
                    // Uses the same lock that AudioTrackPrepareTask takes on timer threads, so the
                    // check-then-put inside prepareMediaPlayers cannot create two players for one
                    // track.
                    synchronized (this) {
                        prepareMediaPlayers(changeTimecodeMs);
                    }
                }
            }
        }
    }

    private void releasePlayer(FadeOutMediaPlayer mediaPlayer) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    /**
     * Returns the player to the unloaded state by dropping pending timers, releasing all players
     * and nulling trackPlayers and audioData. After that, seekTo and startPlaying return early
     * until load runs again.
     */
    private void resetState() {

        Log.mustBeTrueWithMessage(!playing, "Should not reset while playing");
        Log.mustBeTrueWithMessage(timerExecutor.getQueue().isEmpty(), "Should not reset with queued items");

        // A second reset finds both fields null and does nothing.
        if (trackPlayers == null && audioData == null) {
            return; //already reset
        }

        clearTimerQueue();
        // Players must be released before trackPlayers is nulled, because releaseAllPlayers
        // iterates the map.
        releaseAllPlayers();

        Log.mustBeTrueWithMessage(trackPlayers.isEmpty(), "trackPlayers should be empty");
        trackPlayers = null;

        audioData = null;

        if (soundEffectsPlayer != null) {
            soundEffectsPlayer.release();
        }
    }

    /**
     * @return a list of channels that are either currently playing or that should be playing at the given timecode
     */
    private List<PlayingTrackInfo> getPlayingTracksAt(int timecode) {
        // Replays the timeline from its start up to and including timecode. START_PLAYING adds a
        // track with its param as the volume, STOP_PLAYING removes it, CHANGE_VOLUME overwrites
        // the volume, and other types are ignored. Example: track 1 starts at 0 with volume 1.0,
        // changes to 0.5 at 1000 and stops at 4000. Querying 2000 gives track 1 at 0.5, while
        // querying 4000 gives nothing, because changes at exactly the queried timecode are
        // applied.
        Map<Integer, PlayingTrackInfo> tracks = new HashMap<>();
        Map<Integer, List<AudioChange>> timeline = audioData.getTimeline();
        for (Map.Entry<Integer, List<AudioChange>> audioChangeEntry : timeline.entrySet()) {
            int changeTimecodeMs = audioChangeEntry.getKey();
            List<AudioChange> changes = audioChangeEntry.getValue();

            // The early exit relies on the timeline map iterating in ascending timecode order.
            if (changeTimecodeMs > timecode) {
                break;
            }

            for (AudioChange change : changes) {

                AudioChange.Type changeType = change.getChangeType();
                if (changeType == AudioChange.Type.START_PLAYING) {
                    // put replaces any earlier entry, so a repeated start of the same track resets
                    // its volume.
                    tracks.put(change.getTrackId(), new PlayingTrackInfo(change.getTrackId(), change.getParam()));
                } else if (changeType == AudioChange.Type.STOP_PLAYING) {
                    tracks.remove(change.getTrackId());
                } else if (changeType == AudioChange.Type.CHANGE_VOLUME) {
                    PlayingTrackInfo trackInfo = tracks.get(change.getTrackId());
                    trackInfo.volume = change.getParam();
                }
            }
        }
        new StringBuilder().append(timecode).append(" -> ").append(Arrays.toString(tracks.values().toArray()));

        // The list follows HashMap order, not timeline order.
        ArrayList<PlayingTrackInfo> result = new ArrayList<>(tracks.values());
        return result;
    }

    /**
     * no synchronization needed as this is called from an event-loop queue function.
     */
    private void scheduleChanges() {
        // For each timeline entry strictly after currentTimecode, builds one Runnable per change
        // and schedules them together as one timer at that timecode. Entries at or before
        // currentTimecode are skipped, because startPlaying applies their resulting state
        // directly. Each START_PLAYING also gets a separate prepare timer 500 ms earlier.
        Map<Integer, List<AudioChange>> timeline = audioData.getTimeline();
        for (Map.Entry<Integer, List<AudioChange>> audioChangeEntry : timeline.entrySet()) {
            final int changeTimecodeMs = audioChangeEntry.getKey();
            List<AudioChange> changes = audioChangeEntry.getValue();

            List<Runnable> timerCodeList = new ArrayList<>(changes.size());
            for (final AudioChange change : changes) {
                // A change at exactly currentTimecode is skipped too. startPlaying covers it:
                // tracks through getPlayingTracksAt, and effects through its own exact-timecode
                // lookup.
                if (currentTimecode >= changeTimecodeMs) {
                    new StringBuilder().append("skipping past change: ").append(changeTimecodeMs).append(" : ").append(change);
                    continue;
                }
                new StringBuilder().append("setting up timer for change: ").append(changeTimecodeMs).append(" : ").append(change);
                switch (change.getChangeType()) {
                    case START_PLAYING:
                        timerCodeList.add(new Runnable() {

                            @Override
                            public void run() {
                                float volume = change.getParam();
                                new StringBuilder().append(changeTimecodeMs).append(" timer: starting: ").append(change.getTrackId())
                                        .append(" volume: ").append(volume);

                                // The player is looked up when the timer fires, not when it is
                                // scheduled. A player prepared in the meantime is therefore found,
                                // and one removed after an error is skipped.
                                FadeOutMediaPlayer existingPlayer = getPlayerForChange(change);
                                if (existingPlayer == null) {
                                    Log.logWarning(TAG, "Player not prepared for track: " + change.getTrackId() + ", not playing.");
                                } else {
                                    existingPlayer.setVolume(volume, volume);
                                    existingPlayer.start();
                                }

                            }
                        });
                        AudioTrackPrepareTask audioTrackPrepareTask = new AudioTrackPrepareTask(changeTimecodeMs, change.getTrackId());

                        int startTimecodeMs = changeTimecodeMs - FUTURE_PREPARE_TASK_START_MS;
                        // The comparison is strict because a prepare time equal to currentTimecode
                        // would give a zero delay, which scheduleTasks refuses.
                        if (startTimecodeMs > currentTimecode) {
                            scheduleTimer(startTimecodeMs, audioTrackPrepareTask);
                        } else {
                            Log.logWarning(TAG,
                                    "not scheduling a prepare-timer for " + changeTimecodeMs + " : " + change
                                            + " as it has negative timecode of: " + startTimecodeMs);
                        }
                        break;
                    case STOP_PLAYING:
                        timerCodeList.add(new Runnable() {

                            @Override
                            public void run() {
                                new StringBuilder().append(changeTimecodeMs).append(" timer: stopping: ").append(change.getTrackId())
                                        .append(" and unloading player");
                                FadeOutMediaPlayer existingPlayer = getPlayerForChange(change);
                                if (existingPlayer == null) {
                                    Log.logWarning(TAG, "Player not prepared for track: " + change.getTrackId() + ", not stopping.");
                                } else {
                                    // Stopping also removes and releases the player, so a later
                                    // start of the same track needs a fresh prepare.
                                    existingPlayer.stop();
                                    unloadMediaPlayer(change.getTrackId());
                                }
                            }
                        });
                        break;
                    case CHANGE_VOLUME:
                        timerCodeList.add(new Runnable() {

                            @Override
                            public void run() {
                                float volume2 = change.getParam();
                                new StringBuilder().append(changeTimecodeMs).append(" timer: change volume: ")
                                        .append(change.getTrackId()).append(" volume: ").append(volume2);
                                FadeOutMediaPlayer existingPlayer = getPlayerForChange(change);
                                if (existingPlayer == null) {
                                    Log.logWarning(TAG, "Player not prepared for track: " + change.getTrackId() + ", not changing volume.");
                                } else {
                                    existingPlayer.setVolume(volume2, volume2);
                                }
                            }
                        });
                        break;
                    case FADE_OUT:

                        timerCodeList.add(new Runnable() {

                            @Override
                            public void run() {
                                new StringBuilder().append("Setting up fade out for : ").append(change.getTrackId())
                                        .append(" at: ").append(changeTimecodeMs).append(" duration: ").append(change.getParam());

                                FadeOutMediaPlayer player = getPlayerForChange(change);
                                if (player == null) {
                                    Log.logWarning(TAG, "Player not prepared for track: " + change.getTrackId() + ", not fading out.");
                                } else {
                                    // setFadeOut receives the fade point relative to the track's
                                    // getStartFrame value, with the param cast to int as the
                                    // duration. Example: a fade at 9000 on a track whose
                                    // getStartFrame is 6000 passes 3000.
                                    int trackStartTimecode = audioData.getTrack(change.getTrackId()).getStartFrame();
                                    player.setFadeOut(changeTimecodeMs - trackStartTimecode, (int) change.getParam());
                                }
                            }
                        });
                        break;
                    case PLAY_EFFECT:
                        timerCodeList.add(new Runnable() {

                            @Override
                            public void run() {
                                int soundEffectTrackId = change.getTrackId();
                                float volume = change.getParam();
                                new StringBuilder().append(changeTimecodeMs).append(" timer: play effect: ")
                                        .append(soundEffectTrackId).append(" volume: ").append(volume);
                                // Effects go through the shared soundEffectsPlayer and do not
                                // depend on trackPlayers.
                                soundEffectsPlayer.playEffect(soundEffectTrackId, volume);
                            }
                        });
                        break;
                    default:
                        break;
                }

            }
            // Called even when every change at this timecode was skipped; scheduleTasks returns
            // early on an empty list.
            scheduleTasks(changeTimecodeMs, timerCodeList);
        }
    }

    /**
     * Only queued tasks are removed; a batch that is already running finishes.
     */
    private void clearTimerQueue() {
        timerExecutor.getQueue().clear();
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * Unlike stopAll, this pauses the players and keeps them in trackPlayers. currentTimecode is
     * not changed, so it still holds the last seek position.
     */
    public void stopPlayback() {
        executor.submit(new Runnable() {

            @Override
            public void run() {
                if (!playing) {
                    return;
                }
                // Queued timers are dropped before the players pause, so no pending start or
                // volume change fires afterwards.
                clearTimerQueue();
                playing = false;

                for (FadeOutMediaPlayer trackPlayer : trackPlayers.values()) {
                    if (trackPlayer != null && trackPlayer.isPlaying()) {
                        trackPlayer.pause();
                    }
                }
            }
        });

    }

    public void release() {
        // These asserts run on the caller's thread, while the reset itself runs on the executor
        // after any commands posted earlier.
        Log.mustBeTrueWithMessage(!playing, "Should not release while playing");
        Log.mustBeTrueWithMessage(timerExecutor.getQueue().isEmpty(), "Should not release with queued items");
        executor.submit(new Runnable() {

            @Override
            public void run() {
                resetState();
            }
        });
    }

    /**
     * The SeekHandler blocks the executor thread until the track seeks finish or time out, so
     * commands posted after a seek wait for it. Before any load, the seek is ignored.
     */
    public void seekTo(final int timecodeMs) {
        executor.submit(new Runnable() {

            @Override
            public void run() {
                new StringBuilder().append("seeking to: ").append(timecodeMs);
                if (audioData == null || trackPlayers == null) {
                    return;
                }

                SeekHandler seekHandler = new SeekHandler();
                seekHandler.start(timecodeMs);
            }
        });
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener seekCompleteListener) {
        // Plain field, set from any thread and read later inside the seek on the executor thread.
        this.seekCompleteListener = seekCompleteListener;
    }

    /**
     * With a script, existing players are released, an empty map is installed, the old effects
     * player is released, and a new audioData and effects player are built from the script. With
     * null, release() is called, which posts resetState behind this task, and an empty AudioData
     * is assigned in the meantime.
     */
    public void load(final GlAnimatedMovieScript movieScript) {
        executor.submit(new Runnable() {

            @Override
            public void run() {
                Log.logDebug(TAG, movieScript == null ? "with NULL" : "with script");
                Log.mustBeTrue(!isPlaying());
                boolean wasLoaded = trackPlayers != null;
                if (wasLoaded) {
                    releaseAllPlayers();
                }
                trackPlayers = new ConcurrentHashMap<>();

                if (movieScript != null) {
                    if (wasLoaded && soundEffectsPlayer != null) {
                        soundEffectsPlayer.release();
                    }
                    audioData = AudioData.fromMovieScript(movieScript);
                    soundEffectsPlayer = new SoundEffectsPlayer(audioData.getEffects(), 1);
                } else {
                    //set to null
                    MultiChannelAudioPlayer.this.release();
                    audioData = new AudioData();
                }
            }
        });
    }

    /**
     * Plays from currentTimecode, so a completed seekTo must come first for any player to exist.
     * It schedules the future changes, then starts each track sounding at currentTimecode with its
     * replayed volume. Finally it fires the effects listed at exactly currentTimecode, because
     * scheduleChanges skips them.
     */
    public void startPlaying() {
        executor.submit(new Runnable() {

            @Override
            public void run() {
                if (audioData == null || trackPlayers == null) {
                    return;
                }

                new StringBuilder().append("starting playing from last seek timecode: ").append(currentTimecode);
                playing = true;
                scheduleChanges();
                List<PlayingTrackInfo> trackInfos = getPlayingTracksAt(currentTimecode);
                for (PlayingTrackInfo info : trackInfos) {
                    FadeOutMediaPlayer player = trackPlayers.get(info.trackId);
                    if (player != null) {
                        player.setVolume(info.volume, info.volume);
                        player.start();
                        new StringBuilder().append("playing track: ").append(info.trackId).append(" with volume: ")
                                .append(info.volume);
                    } else {
                        new StringBuilder().append("Error playing track: ").append(info.trackId)
                                .append(" as it has been removed following an error, or not been prepared.");
                    }
                }

                // This is an exact key lookup, so effects at earlier timecodes are not replayed.
                List<AudioChange> audioChanges = audioData.getTimeline().get(currentTimecode);
                if (audioChanges != null) {
                    for (AudioChange audioChange : audioChanges) {
                        if (audioChange.getChangeType() == AudioChange.Type.PLAY_EFFECT) {
                            soundEffectsPlayer.playEffect(audioChange.getTrackId(), audioChange.getParam());
                        }
                    }
                }
            }
        });
    }

    /**
     * Stops and releases every player but keeps audioData and an empty trackPlayers, so seekTo can
     * prepare players again without another load.
     */
    public void stopAll() {
        executor.submit(new Runnable() {

            @Override
            public void run() {
                playing = false;
                clearTimerQueue();

                for (FadeOutMediaPlayer player : trackPlayers.values()) {

                    if (player.isPlaying()) {
                        player.stop();
                    }
                }

                //Do NOT reset any remaining state
                releaseAllPlayers();
            }
        });
    }

    /**
     * Wraps a single task so that it goes through the same delay and lag handling as change
     * batches.
     */
    private void scheduleTimer(final int startTimecodeMs, final Runnable timerTask) {
        List<Runnable> tasks = new ArrayList<>(1);
        tasks.add(timerTask);
        scheduleTasks(startTimecodeMs, tasks);
    }

    /**
     * no sync needed as this is called from the event-loop queue
     */
    private void scheduleTasks(final int timecode, final List<Runnable> timerTasks) {
        // The delay is the distance from currentTimecode to timecode, and it also sets a
        // wall-clock target. Example: with currentTimecode 2000 and timecode 3500, the delay is
        // 1500 ms. A prepare task that starts more than 300 ms after its target is dropped, while
        // change batches always run, however late.
        if (timerTasks.isEmpty()) {
            return;
        }
        final int delayMillis = timecode - currentTimecode;
        final long scheduledTimestamp = System.currentTimeMillis() + delayMillis;
        // A zero or negative delay is reported as a failure, and those tasks never run.
        if (delayMillis > 0) {
            timerExecutor.schedule(new Runnable() {

                @Override
                public void run() {

                    long curTimestamp = System.currentTimeMillis();

                    //some lag is ok, but a prepare task that runs too late is dropped.
                    final long TOP_LAG_TOLERANCE_MILLIS = 300;
                    long deadline = scheduledTimestamp + TOP_LAG_TOLERANCE_MILLIS;

                    boolean skipTimers = false;
                    // Only a batch made of a single AudioTrackPrepareTask can be dropped as late.
                    if (timerTasks.size() == 1 && timerTasks.get(0) instanceof AudioTrackPrepareTask) {
                        if (curTimestamp > deadline) {
                            skipTimers = true;
                        }
                    }

                    if (skipTimers) {
                        new StringBuilder().append(timecode).append(" timers: skipping ").append(timerTasks.size())
                                .append(" timers. should have been run by: ").append(deadline).append(" but it is already: ")
                                .append(curTimestamp);
                        return;
                    } else {
                        new StringBuilder().append(timecode).append(" timers: running ").append(timerTasks.size()).append(" timers.");
                    }
                    // All tasks for one timecode run in list order on the same timer thread.
                    for (Runnable task : timerTasks) {
                        task.run();
                    }
                }
            }, delayMillis, TimeUnit.MILLISECONDS);
        } else {
            String msg = "current timecode: " + currentTimecode + " change timecode: " + timecode + " delay: " + delayMillis
                    + " number of tasks: " + timerTasks.size();
            Log.assertFailed("Try to schedule a timer in the past: " + msg);
            HandledExceptionLoggerFactory.getLogger().logMessage("timer delay negative " + msg);
            Log.logTrace(TAG, "NOT PLAYING negative " + msg + " not playing.");
        }
    }

    /**
     * Called from STOP_PLAYING timers on timer threads and from a player's seek-error callback. It
     * removes the player from the map before releasing it, so concurrent lookups stop finding it.
     */
    private void unloadMediaPlayer(int trackId) {
        new StringBuilder().append("Unloading media player for : ").append(trackId);
        final FadeOutMediaPlayer existingPlayerForChange = trackPlayers.remove(trackId);
        Log.mustBeTrueWithMessage(existingPlayerForChange != null, "unload called for a non-existing player for trackId: " + trackId);

        releasePlayer(existingPlayerForChange);
        new StringBuilder().append("concurrent media players: ").append(trackPlayers.size());
    }

    /**
     * no sync needed as this is called from the event-loop queue
     */
    private void releaseAllPlayers() {

        Iterator<FadeOutMediaPlayer> iterator = trackPlayers.values().iterator();
        while (iterator.hasNext()) {
            releasePlayer(iterator.next());
            iterator.remove();
        }
    }

    private FadeOutMediaPlayer getPlayerForChange(final AudioChange change) {
        int trackId = change.getTrackId();
        return trackPlayers.get(trackId);
    }

    /**
     * Notified on the UI thread after each seek finishes or times out; by then currentTimecode
     * holds the new position.
     */
    public interface OnSeekCompleteListener {

        void onSeekComplete();
    }

    /**
     * volume is mutable so that getPlayingTracksAt can apply CHANGE_VOLUME to a track it has
     * already added.
     */
    private static class PlayingTrackInfo {

        int trackId;
        float volume;

        PlayingTrackInfo(int trackId, float volume) {
            this.trackId = trackId;
            this.volume = volume;
        }

        @Override
        public String toString() {
            return "PlayingTrackInfo{" +
                    "trackId=" + trackId +
                    ", volume=" + volume +
                    '}';
        }
    }

    /**
     * A new instance runs for each seekTo on the executor thread. It prepares players, loads the
     * effects, seeks every sounding track, and waits on a latch that each track counts down on
     * completion, on error or when it has no player. It then records the timecode and notifies the
     * listener.
     */
    private class SeekHandler {

        private MultiBenchmark benchmark;

        List<PlayingTrackInfo> tracks;
        CountDownLatch latch;

        public void start(int timecode) {
            benchmark = new MultiBenchmark("seek");
            performSeek(timecode);
        }

        private void notifySeekComplete(int timecode) {
            // The only write to currentTimecode, so scheduling in startPlaying is measured from
            // the last seek.
            currentTimecode = timecode;
            benchmark.mark("notifyListener");
            if (seekCompleteListener != null) {
                // Posted to the UI thread and not awaited, so the executor moves on at once.
                AndroidUtil.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        seekCompleteListener.onSeekComplete();
                    }
                });
            }
            new StringBuilder().append("took: ").append(benchmark.markEnd().toString());
        }

        private void performSeek(final int timecode) {
            benchmark.mark("loadMediaPlayers");
            // Upcoming starts are prepared first, then the tracks sounding at timecode. New
            // players from both calls are already positioned, and every sounding player is seeked
            // again below.
            prepareUpcomingTracks(timecode);
            synchronized (MultiChannelAudioPlayer.this) {
                prepareMediaPlayers(timecode);
            }

            benchmark.mark("loadSoundEffects");
            soundEffectsPlayer.loadEffects();

            tracks = getPlayingTracksAt(timecode);
            // One count per sounding track; with no tracks the count is zero and await returns at
            // once.
            latch = new CountDownLatch(tracks.size());
            if (tracks.size() > 0) {
                for (PlayingTrackInfo playingTrack : tracks) {
                    final GlScriptAudioTrackObject trackObject = audioData.getTrack(playingTrack.trackId);
                    final int sourceOffset = trackObject.toSourceOffset(timecode);
                    final FadeOutMediaPlayer player = trackPlayers.get(playingTrack.trackId);
                    if (player == null) {
                        Log.logWarning(TAG, "can't seek track : " + trackObject.getId() + " to: " + sourceOffset + " media player not prepared.");
                        latch.countDown();
                    } else {
                        // On completion the default error callback is put back and this track's
                        // count is released.
                        player.setCompletionListener(new Runnable() {

                            @Override
                            public void run() {
                                player.setCallback(errorCallback);
                                new StringBuilder().append("player seek complete for track: ").append(trackObject.getId())
                                        .append(" post seek position:").append(player.getPosition());
                                latch.countDown();
                            }
                        });
                        // On a seek error the player is removed from trackPlayers, so startPlaying
                        // finds no player for that track and skips it.
                        player.setCallback(new Callback<String>() {

                            @Override
                            public void onResult(String error) {
                                unloadMediaPlayer(trackObject.getId());
                                player.setCallback(errorCallback);

                                String msg =
                                        "player seek error for track: " + trackObject.getId() + " error: " + error
                                                + " removing from prepared players list.";
                                Log.logTrace(TAG, msg);
                                HandledExceptionLoggerFactory.getLogger().logMessage(msg + " trackInfo: " + trackObject.toString());
                                //this is called when a player cannot seek and must unload
                                latch.countDown();
                            }
                        });
                        new StringBuilder().append("seeking track: ").append(trackObject.getId()).append(" to: ").append(sourceOffset);
                        benchmark.mark("seekTrack" + trackObject.getId());
                        player.seekTo(sourceOffset);
                    }

                }

            }
            try {
                //wait for all the seeks to complete
                if (!latch.await(2000, TimeUnit.MILLISECONDS)) {
                    HandledExceptionLoggerFactory.getLogger().logException(new IllegalStateException("seek wait timeout."));
                }

            } catch (InterruptedException e) {
                Log.logError(TAG, "Unexpected interrupt", e);
            }
            benchmark.mark("finishSeek");

            notifySeekComplete(timecode);
        }
    }

    /**
     * Runs on a timer thread 500 ms before a track start and prepares every track sounding at its
     * timecode, not just trackId, which only appears in the log. It is the only task type that is
     * dropped when it runs late.
     */
    private class AudioTrackPrepareTask implements Runnable {

        private final int timecode;
        private int trackId;

        AudioTrackPrepareTask(int timecode, int trackId) {
            this.timecode = timecode;
            this.trackId = trackId;
        }

        @Override
        public void run() {
            synchronized (MultiChannelAudioPlayer.this) {
                // trackPlayers is null after resetState, so a prepare that fires after unloading
                // does nothing.
                if (trackPlayers != null) {
                    prepareMediaPlayers(timecode);
                } else {
                    new StringBuilder().append("Not loading [").append(trackId)
                            .append("] because we already finished playing");
                }
            }
        }
    }
}
