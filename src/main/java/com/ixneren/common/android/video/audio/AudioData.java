package com.ixneren.common.android.video.audio;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlScriptAudioEffectObject;
import com.ixneren.common.android.video.GlScriptAudioTrackObject;
import com.ixneren.common.android.video.GlScriptObject;
import com.ixneren.common.android.video.GlScriptVideoObject;
import com.ixneren.common.android.video.GlVideoProvider;
import com.ixneren.common.android.video.VideoAttributesCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Data for an audio track in a video.
 *
 * The input is a GlAnimatedMovieScript (which has all of the information from the timeline), while
 * the output is a mapping between timecodes and the audio changes that need to be applied.
 */
public class AudioData {

  private final static String TAG = "AudioData";

  /**
   * Keeps audio tracks playing in the timeline.
   */
  private List<GlScriptAudioTrackObject> tracks = new ArrayList<>();

  /**
   * Sound effects played on the timeline.
   */
  private List<GlScriptAudioEffectObject> effects = new ArrayList<>();

  /**
   * Number of effects through the code, by effect name Hash.
   */
  private SparseIntArray effectCounts = new SparseIntArray();

  /**
   * Changes on the timeline, keyed by timecode in ms.
   */
  private TreeMap<Integer, List<AudioChange>> timeline = new TreeMap<>();

  /**
   * Every effect gets a per-name counter suffix, so two plays of "boom" become "boom_1" and
   * "boom_2". The counter is keyed by the original name hash, and SparseIntArray returns 0 for an
   * unseen key, so the first play counts as 1.
   */
  private static void addEffect(AudioData audioData, GlScriptAudioEffectObject effect) {
    // We have a set of effects. When adding them we will make them unique in case the
    // same effect is played more than once.
    int effectCount = audioData.effectCounts.get(effect.nameHash())+1;
    audioData.effectCounts.put(effect.nameHash(), effectCount);

    if (effectCount >= 1) {
      String effectName = effect.getName() + "_" + (effectCount / 1);
      effect = new GlScriptAudioEffectObject(effectName, effect.getStartFrame(), effect.getDuration(), effect.getFilePath(), effect.getVolume());
    }

    if (!audioData.effects.contains(effect)) {
      audioData.addEffectObject(effect);
    }

    // The PLAY_EFFECT change carries the renamed effect's nameHash, which is the id moveTail later
    // matches when moving effects to another AudioData.
    audioData.addChange(new AudioChange(effect.getStartFrame(), AudioChange.Type.PLAY_EFFECT, effect.nameHash(), effect.getVolume()));

  }

  private void addEffectObject(GlScriptAudioEffectObject effect) {
    effects.add(effect);
  }

  /**
   * Applies ducking to each background music track and adds a fade-out at the end of the video
   * (if the script's audio fade behaviour asks for it).
   *
   * @param movieScript - The movie script that is being converted.
   * @param backgroundTracks - A sorted map of start frame -> background track object.
   * @param audioData - The audio data where the changes are to be recorded.
   * @param backgroundRegularVolume - The non-ducked volume level.
   */
  private static void applyBackgroundFades(GlAnimatedMovieScript movieScript,
                                           SparseArray<GlScriptAudioTrackObject> backgroundTracks,
                                           AudioData audioData, float backgroundRegularVolume) {

    // Example: a 10000 ms movie with FADE_OUT_BACKGROUND_MUSIC ducks through 7000 and fades the
    // last background track from 7000. A 5000 ms movie is below the 6000 ms minimum, so ducking
    // runs through 5000 and no fade is added.
    int fadeMs = 3000;

    int movieDuration = movieScript.getDuration();
    // Only fade out if the video is long enough.
    int fadeoutMinDuration = fadeMs * 2;

    boolean videoHasFadeOutCrossFade = movieScript.getAudioFadeBehaviour() ==
        GlAnimatedMovieScript.AudioFadeBehaviour.FADE_OUT_BACKGROUND_MUSIC &&
        movieDuration > fadeoutMinDuration;

    // End of the range in which ducking changes are applied.
    int videoFadeOutStart = videoHasFadeOutCrossFade ? movieDuration - fadeMs : movieDuration;

    // Apply foreground ducking to each background music track.
    for (int i = 0 ; i < backgroundTracks.size() ; i++) {
      GlScriptAudioTrackObject track = backgroundTracks.valueAt(i);
      applyVolumeDucking(track, audioData, videoFadeOutStart, backgroundRegularVolume);
    }

    if (videoHasFadeOutCrossFade) {
      // SparseArray is ordered by start frame, so this is the background track that starts last;
      // the array must not be empty here.
      GlScriptAudioTrackObject lastBgTrack = backgroundTracks.valueAt(backgroundTracks.size() - 1);
      int fadeStart = movieDuration - fadeMs;
      // The fade length in ms is carried as the change parameter.
      AudioChange fadeOut = new AudioChange(fadeStart, AudioChange.Type.FADE_OUT, lastBgTrack.getId(), fadeMs);
      audioData.addChange(fadeOut);
    }
  }

  /**
   * Applies volume reduction (ducking) while it is needed, while when it is not needed the background
   * music tracks volume is kept at the regular level.
   * @param bgTrack - The background track that is being processed.
   * @param audioData  - The audio data where the changes are to be recorded.
   * @param endTime - Defines where changes last until.
   * @param backgroundRegularVolume - The non-ducked volume level.
   */
  private static void applyVolumeDucking(GlScriptAudioTrackObject bgTrack,
                                         AudioData audioData, int endTime, float backgroundRegularVolume) {

    // The volume the track should have when it starts, found by replaying the foreground starts
    // and stops that come before it.
    float currentVolume = backgroundRegularVolume;
    int currentForegroundId = -1;

    // Apply changes until the background track starts playing.
    boolean reachedBgTrack = false;
    // Pass one walks the timeline up to and including the timecode holding the background track's
    // first change. Foreground changes at that same timecode still count before the loop breaks.
    Iterator<List<AudioChange>> timelineIterator = audioData.getTimeline().values().iterator();
    while (timelineIterator.hasNext()) {
      List<AudioChange> changes = timelineIterator.next();
      int limit = changes.size();
      AudioChange foregroundStart = null;
      AudioChange foregroundStop = null;

      for (int j = 0 ; j < limit ; j++) {
        AudioChange audioChange = changes.get(j);
        if (audioChange.getTrackId() == bgTrack.getId()) {
          reachedBgTrack = true;
        } else if (audioChange.getChangeType() == AudioChange.Type.STOP_PLAYING ||
                   audioChange.getChangeType() == AudioChange.Type.START_PLAYING) {
          // Every START_PLAYING or STOP_PLAYING id must be a known track, since getTrack returns
          // null for an unknown id.
          GlScriptAudioTrackObject innerTrack = audioData.getTrack(audioChange.getTrackId());
          if (innerTrack.getTrackType() == GlScriptAudioTrackObject.TrackType.FOREGROUND_MUSIC) {
            if (audioChange.getChangeType() == AudioChange.Type.STOP_PLAYING) {
              Log.mustBeTrueWithMessage(foregroundStop == null,
                  "Can't have two foreground stops at the same time - is it due to background video?");
              foregroundStop = audioChange;
            }
            if (audioChange.getChangeType() == AudioChange.Type.START_PLAYING) {
              Log.mustBeTrueWithMessage(foregroundStart == null,
                  "Can't have two foreground start at the same time - is it due to background video?");
              foregroundStart = audioChange;
            }

          }
        }
      }
      // A start wins over a stop at the same timecode. Example: regular volume 0.8 and a
      // foreground start with param 0.4 give 0.8 * 0.6 = 0.48.
      if (foregroundStart != null) {
        float overallVoiceOverVolume = Math.min(1f, 1f - foregroundStart.getParam());
        //doesn't increase volume over 1.
        currentVolume = backgroundRegularVolume * overallVoiceOverVolume;
        currentForegroundId = foregroundStart.getTrackId();
      } else if (foregroundStop != null && foregroundStop.getTrackId() == currentForegroundId) {
        currentVolume = backgroundRegularVolume;
        currentForegroundId = -1;
      }
      if (reachedBgTrack) {
        break;
      }
    }
    // START_PLAYING already carries the regular volume, so a CHANGE_VOLUME at the start frame is
    // added only when ducking is already in effect.
    if (currentVolume != backgroundRegularVolume) {
      audioData.addChange(new AudioChange(bgTrack.getStartFrame(), AudioChange.Type.CHANGE_VOLUME, bgTrack.getId(), currentVolume));
    }

    // Apply the volume changes due to foreground tracks starting/stopping
    // while the background track is playing.
    for (Map.Entry<Integer, List<AudioChange>> entry : audioData.getTimeline().entrySet()) {
      // Pass two covers timecodes from the track's start frame to endTime inclusive. Each visited
      // timecode is already a key, so addChange only appends to its list and never adds a map key,
      // which keeps this entrySet iteration valid.
      Integer timecode = entry.getKey();
      if (timecode > endTime) {
        //out of range
        break;
      } else if (timecode < bgTrack.getStartFrame()) {
        //not yet in range
        continue;
      }
      List<AudioChange> changes = entry.getValue();
      int limit = changes.size();
      AudioChange foregroundStart = null;
      AudioChange foregroundStop = null;

      for (int j = 0 ; j < limit ; j++) {
        AudioChange audioChange = changes.get(j);
        // The track's own STOP_PLAYING ends the scan at once, skipping any later changes in the
        // same list.
        if (audioChange.getTrackId() == bgTrack.getId() &&
            audioChange.getChangeType() == AudioChange.Type.STOP_PLAYING) {
          //the track has ended playing.
          return;
        } else if (audioChange.getChangeType() == AudioChange.Type.STOP_PLAYING ||
            audioChange.getChangeType() == AudioChange.Type.START_PLAYING) {
          GlScriptAudioTrackObject innerTrack = audioData.getTrack(audioChange.getTrackId());
          if (innerTrack.getTrackType() == GlScriptAudioTrackObject.TrackType.FOREGROUND_MUSIC) {
            if (audioChange.getChangeType() == AudioChange.Type.STOP_PLAYING) {
              Log.mustBeTrueWithMessage(foregroundStop == null,
                  "Can't have two foreground stops at the same time - is it due to background video?");
              foregroundStop = audioChange;
            }
            if (audioChange.getChangeType() == AudioChange.Type.START_PLAYING) {
              Log.mustBeTrueWithMessage(foregroundStart == null,
                  "Can't have two foreground start at the same time - is it due to background video?");
              foregroundStart = audioChange;
            }
          }
        }
      }
      float nextVolume = currentVolume;
      if (foregroundStart != null) {
        float overallVoiceOverVolume = Math.min(1f, 1f - foregroundStart.getParam());
        //doesn't increase volume over 1.
        nextVolume = backgroundRegularVolume * overallVoiceOverVolume;
        currentForegroundId = foregroundStart.getTrackId();
      } else if (foregroundStop != null) {
        if (foregroundStop.getTrackId() == currentForegroundId) {
          nextVolume = backgroundRegularVolume;
          currentForegroundId = -1;
        } else {
          //leave the current volume as is.
          nextVolume = currentVolume;
        }
      }
      // Only real transitions produce a change, so a start that keeps the same volume adds
      // nothing.
      if (nextVolume != currentVolume) {
        currentVolume = nextVolume;
        audioData.addChange(new AudioChange(timecode, AudioChange.Type.CHANGE_VOLUME, bgTrack.getId(), currentVolume));
      }

    }
  }

  /**
   * Builds the audio data for the given movie script.
   * @param movieScript - The movie script that is being converted.
   * @return The audio data of the movie script.
   */
  public static AudioData fromMovieScript(GlAnimatedMovieScript movieScript) {
    // Background music uses volume fading when additional music tracks are added.
    SparseArray<GlScriptAudioTrackObject> backgroundTracks = new SparseArray<>(5);

    // Voice over
    SparseArray<GlScriptAudioTrackObject> voiceOverTracks = new SparseArray<>(5);

    // Voice-over volumes are used only to pick the background level, and the loudest one sets it.
    float maxVoiceVolume = 0;
    for (GlScriptObject obj : movieScript.getObjects()) {
      if (obj instanceof GlScriptAudioTrackObject) {
        GlScriptAudioTrackObject track = (GlScriptAudioTrackObject) obj;
        if (track.getTrackType() == GlScriptAudioTrackObject.TrackType.BACKGROUND_MUSIC) {
          // Keyed by start frame: two tracks of one type starting on the same frame keep only the
          // later one, and valueAt walks them in start order.
          backgroundTracks.put(track.getStartFrame(), track);
        } else if (track.getTrackType() == GlScriptAudioTrackObject.TrackType.VOICE_OVER) {
          voiceOverTracks.put(track.getStartFrame(), track);
          maxVoiceVolume = Math.max(maxVoiceVolume, track.getVolume());
        }
      }
    }

    // The louder the voice over, the lower the background music, so that the voice
    // stands on top of the background music. Never above 1.
    float backgroundRegularVolume = Math.min(1f, 1.05f - maxVoiceVolume);
    // Example: a loudest voice over of 0.7 gives 0.35. With no voice over, 1.05 is capped to 1,
    // and a voice over at 1 leaves 0.05.
    AudioData audioData = new AudioData();

    for (int i = 0 ; i < backgroundTracks.size() ; i++) {
      GlScriptAudioTrackObject backgroundTrack = backgroundTracks.valueAt(i);
      audioData.addTrack(backgroundTrack);
      audioData.addChange(new AudioChange(backgroundTrack.getStartFrame(), AudioChange.Type.START_PLAYING, backgroundTrack.getId(), backgroundRegularVolume));
    }

    for (int i = 0 ; i < voiceOverTracks.size() ; i++) {
      GlScriptAudioTrackObject voiceOver = voiceOverTracks.valueAt(i);
      audioData.addTrack(voiceOver);
      audioData.addChange(new AudioChange(voiceOver.getStartFrame(), AudioChange.Type.START_PLAYING, voiceOver.getId(), voiceOver.getVolume()));
    }

    // Range in ms on the timeline where one provider's audio is used.
    class TimeSlice {

      int start, end;

    }

    // Keyed by provider, so a provider placed several times becomes one audio track from its
    // earliest start to its latest end, including any gap between placements.
    Map<GlVideoProvider, TimeSlice> videoAudioSlices  = new HashMap<>();
    for (GlScriptObject obj : movieScript.getObjects()) {

      if (obj instanceof GlScriptAudioEffectObject) {
        addEffect(audioData, (GlScriptAudioEffectObject) obj);
      }

      if (obj instanceof GlScriptVideoObject) {
        GlScriptVideoObject video = (GlScriptVideoObject) obj;
        GlVideoProvider videoProvider = video.getProvider();


        // Add audio from the videos, but only for those object that are not manipulated.
        // Speed-changed, muted or trimmed videos are left without audio.
        boolean ignoreAudio = videoProvider.getSpeedFactor() != 1f || videoProvider.getVolume() == 0 || video.hasTrimRanges();

        if (!ignoreAudio) {

          boolean hasAudio = false;
          // An IOException leaves hasAudio false, so the video gets no audio; the error is logged.
          try {
            hasAudio = VideoAttributesCache.getInstance().hasAudio(videoProvider.getPath());
          } catch (IOException e) {
            HandledExceptionLoggerFactory.getLogger().logException(e);
          }
          if (hasAudio) {
            TimeSlice timeSlice;
            if (videoAudioSlices.containsKey(videoProvider)) {
              //extend the range where this video is used.
              timeSlice = videoAudioSlices.get(videoProvider);
              if (video.getEndFrame() > timeSlice.end) {
                timeSlice.end = video.getEndFrame();
              }
              if (video.getStartFrame() < timeSlice.start) {
                timeSlice.start = video.getStartFrame();
              }
            } else {
              timeSlice = new TimeSlice();
              timeSlice.start = video.getStartFrame();
              timeSlice.end = video.getEndFrame();
              videoAudioSlices.put(videoProvider, timeSlice);
            }
          } else {
            StringBuilder log = new StringBuilder();
            log.append("Not adding audio for [").append(videoProvider.getPath()).append("] ");
            log.append("because it has no audio");
          }
        }
      }
    }

    for (Map.Entry<GlVideoProvider, TimeSlice> videoAudio : videoAudioSlices.entrySet()) {
      GlVideoProvider videoProvider = videoAudio.getKey();
      TimeSlice timeSlice = videoAudio.getValue();

      // The provider's hash is used as the track id.
      int trackId = Math.abs(videoProvider.hashCode());
      // The id above is negative only for a hash of Integer.MIN_VALUE, which Math.abs leaves
      // unchanged. The audio is cut to the shorter of the slice and the file: a 0..12000 slice
      // over an 8000 ms file plays 8000 ms and stops at 8000.
      int videoDuration = timeSlice.end - timeSlice.start;
      int originalDuration = videoDuration;
      try {
        originalDuration = (int) VideoAttributesCache.getInstance().getDuration(videoProvider.getPath());
        videoDuration = Math.min(videoDuration, originalDuration);
      } catch (IOException e) {
        Log.logError(TAG, "error getting video duration: ", e);
      }

      // Resampling is needed when the start offset is nonzero or the audio was cut. If the file duration
      // could not be read, only the start offset decides.
      boolean shouldResample = videoProvider.getStartOffsetMs() != 0 || videoDuration != originalDuration;
      // The provider's volume is the track volume, matching the zero check that drops muted videos.
      float volume = videoProvider.getVolume();
      GlScriptAudioTrackObject videoAudioTrack = new GlScriptAudioTrackObject(trackId, videoProvider.getPath(), shouldResample, timeSlice.start, videoProvider.getStartOffsetMs(), videoDuration, volume, GlScriptAudioTrackObject.TrackType.FOREGROUND_MUSIC);
      audioData.addTrack(videoAudioTrack);
      audioData.addChange(new AudioChange(timeSlice.start, AudioChange.Type.START_PLAYING, trackId, volume));
      audioData.addChange(new AudioChange(Math.min(timeSlice.start + videoDuration, timeSlice.end), AudioChange.Type.STOP_PLAYING, trackId, 0));
    }

    // Add the end for background music tracks (if a BG track doesn't stop by itself).
    if (backgroundTracks.size() > 0) {
      // Stops must be on the timeline before applyBackgroundFades runs, since the ducking pass
      // ends at each track's own STOP_PLAYING. Video tracks were added above so that their starts
      // and stops drive the ducking.
      for (int i = 0 ; i < backgroundTracks.size() ; i++) {
        GlScriptAudioTrackObject backgroundTrack = backgroundTracks.valueAt(i);
        // Example: a 20000 ms track starting at 5000 in a 15000 ms movie stops at 15000.
        int stopTimecode = backgroundTrack.getStartFrame() + backgroundTrack.getDuration();
        audioData.addChange(new AudioChange(Math.min(movieScript.getDuration(), stopTimecode), AudioChange.Type.STOP_PLAYING, backgroundTrack.getId(), 0));
      }
      applyBackgroundFades(movieScript, backgroundTracks, audioData, backgroundRegularVolume);
    }

    // Voice-over stops are added after ducking, and voice overs never change the background
    // volume.
    for (int i = 0 ; i < voiceOverTracks.size() ; i++) {
      GlScriptAudioTrackObject voiceOver = voiceOverTracks.valueAt(i);
      int stopTimecode = voiceOver.getStartFrame() + voiceOver.getDuration();
      audioData.addChange(new AudioChange(Math.min(movieScript.getDuration(), stopTimecode), AudioChange.Type.STOP_PLAYING, voiceOver.getId(), 0));
    }

    new StringBuilder().append("Audio data from movie script: ").append(audioData);

    return audioData;
  }

  private enum SourceType {
    TRACKS,
    EFFECTS
  }

  /**
   * Removes the last numObjects entries of the chosen list, last first, so the target receives
   * them in reverse order. Every timeline change whose id matches moves with them. numObjects must
   * not exceed the list size; zero or less does nothing.
   */
  private void moveTail(AudioData audioData, SourceType sourceType, int numObjects) {
    if (numObjects > 0) {

      Set<Integer> trackIds = new HashSet<>();

      List<? extends GlScriptObject> sourceArray;
      if (sourceType == SourceType.TRACKS) {
        sourceArray = tracks;
      } else {
        sourceArray = effects;
      }

      int lastIndex = sourceArray.size()-1;
      for (int i = lastIndex ; i > lastIndex-numObjects ; i--) {
        GlScriptObject object = sourceArray.get(i);
        if (object instanceof GlScriptAudioTrackObject) {
          GlScriptAudioTrackObject track = (GlScriptAudioTrackObject) object;
          audioData.addTrack(track);
          trackIds.add(track.getId());
        } else {
          GlScriptAudioEffectObject effect = (GlScriptAudioEffectObject) object;
          audioData.addEffectObject(effect);
          trackIds.add(effect.nameHash());
        }
        // remove(int) removes by index; i counts down, so the indexes still to visit stay valid.
        sourceArray.remove(i);
      }

      // Copy the relevant changes to the target data, while removing them from the original data.
      for (Map.Entry<Integer, List<AudioChange>> entry : timeline.entrySet()) {
        // Changes keep their timecode and move in ascending timecode order. Removal goes through
        // the iterator, so the list can shrink during the walk.
        Iterator<AudioChange> iterator = entry.getValue().iterator();
        while (iterator.hasNext()) {
          AudioChange change = iterator.next();
          if (trackIds.contains(change.getTrackId())) {
            iterator.remove();
            audioData.addChange(change);
          }
        }
      }
      //remove empty entries from the timeline.
      Iterator<Map.Entry<Integer, List<AudioChange>>> iterator = timeline.entrySet().iterator();
      // No empty lists are left, so every timeline key holds at least one change.
      while (iterator.hasNext()) {
        Map.Entry<Integer, List<AudioChange>> potentiallyEmptyEntry = iterator.next();
        if (potentiallyEmptyEntry.getValue().isEmpty()) {
          iterator.remove();
        }
      }
    }
  }

  private static String timelineToString(TreeMap<Integer, List<AudioChange>> timeline) {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<Integer, List<AudioChange>> entry : timeline.entrySet()) {
      sb.append("Key: ").append(entry.getKey()).append(". ");
      sb.append("Value: ").append(Arrays.toString(entry.getValue().toArray())).append(" ");
    }
    return sb.toString();
  }

  /**
   * Changes at one timecode keep insertion order, which decides the first match found by the scans
   * below.
   */
  public void addChange(AudioChange audioChange) {
    // Copy the given audio change to the appropriate location on the timeline.
    int startTimecode = audioChange.getTimecode();
    List<AudioChange> changes = timeline.get(startTimecode);
    if (changes == null) {
      changes = new ArrayList<>();
      changes.add(audioChange);
      timeline.put(startTimecode, changes);
    } else {
      changes.add(audioChange);
    }
  }

  public void addTrack(GlScriptAudioTrackObject track) {
    tracks.add(track);
  }

  /**
   * Returns the earliest STOP_PLAYING for the track, or null when it has none.
   */
  public Integer getStopTimecode(int trackId) {
    for (List<AudioChange> changes : getTimeline().values()) {
      int limit = changes.size();
      for (int j = 0 ; j < limit ; j++) {
        AudioChange audioChange = changes.get(j);
        if (audioChange.getChangeType() == AudioChange.Type.STOP_PLAYING &&
            audioChange.getTrackId() == trackId) {
          return audioChange.getTimecode();
        }
      }
    }
    return null;
  }

  /**
   * Returns the earliest FADE_OUT for the track, or null. fromMovieScript adds at most one, on the
   * last background track.
   */
  public AudioChange findFadeOut(int backgroundTrackId) {
    for (List<AudioChange> changes : getTimeline().values()) {
      for (AudioChange change : changes) {
        if (change.getChangeType() == AudioChange.Type.FADE_OUT &&
            change.getTrackId() == backgroundTrackId) {
          return change;
        }
      }
    }
    return null;
  }

  public List<GlScriptAudioEffectObject> getEffects() {
    return Collections.unmodifiableList(effects);
  }

  public int getObjectCount() {
    return tracks.size() + effects.size();
  }

  /**
   * Returns the live map, so changes made through it alter this AudioData.
   */
  public TreeMap<Integer, List<AudioChange>> getTimeline() {
    return timeline;
  }

  /**
   * Logs and returns null for an unknown id, so callers that dereference the result need the id to
   * be present.
   */
  public GlScriptAudioTrackObject getTrack(int trackId) {
    String seen = "";
    for (GlScriptAudioTrackObject obj : tracks) {
      int id = obj.getId();
      seen+=(id + " ");
      if (id == trackId) {
        return obj;
      }
    }
    Exception e = new IllegalStateException("Couldn't find ["+trackId+"] in ["+seen+"]");
    HandledExceptionLoggerFactory.getLogger().logException(e);
    // Log the missing track and return null rather than crash.
    return null;
  }

  public List<GlScriptAudioTrackObject> getTracks() {
    return Collections.unmodifiableList(tracks);
  }

  public boolean hasContent() {
    return getObjectCount() > 0;
  }

  // Splits this audio data, moving numObjects objects to the new AudioData.
  public AudioData split(int numObjects) {
    // Tracks are taken before effects. Example: with 3 tracks and 4 effects, split(5) moves all 3
    // tracks and the last 2 effects. numObjects must not exceed the total object count.
    int numTracks = Math.min(tracks.size(), numObjects);
    // Remove numTrack tracks from the end of the list of tracks, and numObjects - numTracks objects from the end of the list.
    AudioData newData = new AudioData();
    moveTail(newData, SourceType.TRACKS, numTracks);
    moveTail(newData, SourceType.EFFECTS, numObjects - numTracks);
    return newData;
  }

  // Moves every object of a split back into this audio data, as before the split.
  public void merge(AudioData splitData) {
    splitData.moveTail(this, SourceType.TRACKS, splitData.tracks.size());
    splitData.moveTail(this, SourceType.EFFECTS, splitData.effects.size());
  }

  @Override
  public String toString() {
    return "AudioData{" +
        "tracks=" + Arrays.toString(tracks.toArray(new GlScriptAudioTrackObject[0])) +
        ", timeline=" + timelineToString(timeline) +
        '}';
  }

}
