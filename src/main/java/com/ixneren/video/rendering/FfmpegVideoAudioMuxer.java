/*
 * Mixes a job's audio objects into one audio stream with an ffmpeg filter graph, and muxes that
 * stream with an optional video track or writes it as audio only. muxAudio and muxAudioFile read a
 * per-job fallback level from SharedPreferences and pass it to muxWithFallback. muxWithFallback
 * caps the number of ffmpeg inputs and pre-mixes surplus objects into temporary files, which it
 * adds back as tracks. runFfmpegMux orders the inputs as background tracks, video, foreground and
 * voice-over tracks, then effects, and the filter builders rely on that order to pick input
 * indexes. Failed runs record their exit codes, and an ignorable failure retries at the next,
 * smaller input limit, which is stored for the job once it works.
 */
package com.ixneren.video.rendering;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.ixneren.common.Benchmark;
import com.ixneren.common.FileUtil;
import com.ixneren.common.SerializationUtil;
import com.ixneren.common.StringUtil;
import com.ixneren.common.android.AnalyticsFactory;
import com.ixneren.common.android.HandledExceptionLogger;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.video.GlScriptAudioEffectObject;
import com.ixneren.common.android.video.GlScriptAudioTrackObject;
import com.ixneren.common.android.video.audio.AudioChange;
import com.ixneren.common.android.video.audio.AudioData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class FfmpegVideoAudioMuxer implements VideoAudioMuxer {
  private static final String TAG = FfmpegVideoAudioMuxer.class.getSimpleName();

  // the intention is to cut the number of inputs in half, and so on
  private static final int[] FALLBACK_INPUT_LIMITS = new int[] {20, 10, 5};

  /**
   * Records the error codes of failed muxing runs.
   *
   * Once a later run succeeds, reports the recorded codes and clears them.
   */
  static class RecoverableErrorsDetector {
    /**
     * Preference file and key that hold the recorded exit codes as one string produced by
     * SerializationUtil.serializeSet.
     */
    static final String PREFS_NAME = "error_detector";
    static final String KEY_ERROR_CODES = "ERROR_CODES";

    public static void recordErrorCode(Context context, int errorCode) {
      String errorCodeStr = String.valueOf(errorCode);

      SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      String serializedCodes = prefs.getString(KEY_ERROR_CODES, null);
      // A missing key gives null from getString, and a null result from deserializeSet is treated
      // as an empty set, so the first recorded code starts a fresh set.
      Set<String> errorCodes = SerializationUtil.deserializeSet(serializedCodes);
      if (errorCodes == null) {
        errorCodes = new HashSet<>();
      }

      // The write is skipped when the code is already stored, so repeated failures with the same
      // code keep a single entry.
      if (!errorCodes.contains(errorCodeStr)) {
        errorCodes.add(errorCodeStr);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(KEY_ERROR_CODES, SerializationUtil.serializeSet(errorCodes));
        // apply updates the in-memory preferences at once and persists them in the background.
        edit.apply();
      }
    }

    /**
     * Called after every successful ffmpeg run, including partial pre-mixes. If any codes were
     * stored, it sends them as one analytics event in their serialized form and deletes the key,
     * so each set of failures is reported once.
     */
    static void clearRecoveredErrors(Context context) {
      SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      String serializedCodes = prefs.getString(KEY_ERROR_CODES, null);

      if (!StringUtil.isEmpty(serializedCodes)) {
        AnalyticsFactory.getAnalytics().trackUserEventWithParams("error_mux_recovered_from", serializedCodes);
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove(KEY_ERROR_CODES);
        edit.apply();
      }
    }
  }

  private static class FallbackPrefs {
    /**
     * Maps the stored input limit for this job back to an index into FALLBACK_INPUT_LIMITS; with
     * nothing stored, the default of 20 gives level 0.
     */
    static int getFallbackLevel(Context context, String jobId) {
      int maxInputs = context.getSharedPreferences("fallbackPrefs", Context.MODE_PRIVATE).getInt(
          "maxAllowedInputsPerJobId_" + jobId, FALLBACK_INPUT_LIMITS[0]);

      // return the index of the first limit not above the stored one
      for (int i = 0; i < FALLBACK_INPUT_LIMITS.length; i++) {
        // The limits descend, so this picks the largest limit not above the stored value: 10 gives
        // index 1, 15 gives index 1, and 7 gives index 2 (limit 5).
        if (FALLBACK_INPUT_LIMITS[i] <= maxInputs) {
          return i;
        }
      }
      // Reached only when the stored value is below 5, for example 3, which is clamped to the last
      // level.
      return FALLBACK_INPUT_LIMITS.length - 1;
    }

    /**
     * maxInputs holds a limit value such as 10 or 5, which is the form getFallbackLevel reads
     * back.
     */
    static void setMaxInputs(Context context, String jobId, int maxInputs) {
      SharedPreferences.Editor edit =
          context.getSharedPreferences("fallbackPrefs", Context.MODE_PRIVATE).edit();
      // The key includes the job id, so each job keeps its own limit.
      edit.putInt("maxAllowedInputsPerJobId_" + jobId, maxInputs);
      edit.apply();
    }
  }

  /**
   * Appends one time-gated ffmpeg volume filter with a trailing comma. Start and end are shifted
   * back by delayMs and turned into seconds because the filter runs before adelay, on the track's
   * own clock. Example: start 5000, end 8000, delay 2000 and volume 0.5 give between(t,3.0,6.0)
   * and volume=0.500. The seconds are printed with %s, so they keep Java's float formatting.
   */
  private static void appendVolumeFilter(StringBuilder sb, float startMs, float endMs, float volume,
      int delayMs) {
    sb.append(String.format(Locale.ENGLISH, "volume=enable='between(t,%s,%s)':volume=%.3f,",
        (startMs - delayMs) / 1000f, (endMs - delayMs) / 1000f, volume));
  }

  /**
   * Keeps only BACKGROUND_MUSIC tracks, in getTracks order. runFfmpegMux and buildBackgroundMix
   * both call this, so its order fixes the background inputs as 0, 1, 2 and so on.
   */
  private static List<GlScriptAudioTrackObject> getBackgroundMusicTracks(AudioData audioData) {
    List<GlScriptAudioTrackObject> backgrounds = new ArrayList<>();
    for (GlScriptAudioTrackObject audioTrack : audioData.getTracks()) {
      if (audioTrack.getTrackType() == GlScriptAudioTrackObject.TrackType.BACKGROUND_MUSIC) {
        backgrounds.add(audioTrack);
      }
    }
    return backgrounds;
  }

  /**
   * Builds the chain for one background track read from ffmpeg input inputIndex. When no volume
   * span, delay or fade applies, it returns an empty filter with the bare input label; otherwise
   * it returns the chain labelled [BG<index>] and ended with a semicolon.
   */
  private static TrackNameStringRetVal buildBackgroundTrackFilter(AudioData audioData,
      int inputIndex, GlScriptAudioTrackObject audioTrack) throws AudioMuxingException {
    String inputName = String.format(Locale.ENGLISH, "[%d:a]", inputIndex);
    StringBuilder audioFilter = new StringBuilder(inputName);

    // The track's start on the timeline, used both to shift volume spans onto the track's clock
    // and as the adelay in milliseconds.
    int audioTrackTimeOnTimeline = audioTrack.getStartFrame();

    int startMs = -1;
    int endMs = -1;

    float firstVolume = 1.0f;
    float secondVolume = 1.0f;

    // Volume span state: 0 means no span is open; 1 means a start was found and startMs and
    // firstVolume hold it; 2 means the span is closed at endMs by endAudioDirective.
    int stateNum = 0;
    AudioChange endAudioDirective = null;
    // Timeline entries are walked in the map's iteration order, and only CHANGE_VOLUME changes for
    // this track's id count.
    for (List<AudioChange> audioChanges : audioData.getTimeline().values()) {
      for (AudioChange audioDirective : audioChanges) {
        if (audioDirective.getTrackId() == audioTrack.getId()) {
          if (audioDirective.getChangeType() == AudioChange.Type.CHANGE_VOLUME) {
            if (stateNum == 0) {
              // found start
              startMs = audioDirective.getTimecode();
              firstVolume = audioDirective.getParam();
              stateNum = 1;
            } else if (stateNum == 1) {
              // found stop
              endMs = audioDirective.getTimecode();
              endAudioDirective = audioDirective;
              stateNum = 2;
              // The break leaves the rest of this timeline entry, so each entry closes at most one
              // span before that span is written out below.
              break;
            } else {
              throw new AudioMuxingException(
                  "Invalid audioData. Got weird change volume directive: " + audioData.toString());
            }
          }
        }
      }

      // A closed span is written out once per timeline entry, and the closing change then decides
      // what follows.
      if (stateNum == 2) {
        // apply volume between start and stop
        appendVolumeFilter(audioFilter, startMs, endMs, firstVolume, audioTrackTimeOnTimeline);

        // reset
        float nextVolumeValue = endAudioDirective.getParam();
        // A closing change that sets a volume other than 1 opens the next span at its own timecode
        // with that volume. A return to 1 needs no filter, so the state goes back to 0. Example:
        // changes in separate entries at 5000 to 0.5, 8000 to 0.8 and 9000 to 1 give spans
        // 5000–8000 at 0.5 and 8000–9000 at 0.8.
        if (nextVolumeValue != unitVolume) {
          startMs = endAudioDirective.getTimecode();
          secondVolume = nextVolumeValue;
          endMs = -1;
          stateNum = 1;
          firstVolume = secondVolume;
        } else {
          stateNum = 0;
          endAudioDirective = null;
        }
      }
    }

    // A span still open after the last entry runs to the track's stop timecode taken from
    // AudioData.
    if (stateNum == 1) {
      // going across end of timeline
      appendVolumeFilter(audioFilter, startMs, audioData.getStopTimecode(audioTrack.getId()),
          firstVolume, audioTrackTimeOnTimeline);
    }

    // A track that starts at 0 gets no adelay; otherwise the same delay goes on both channels, for
    // example adelay=2000|2000.
    if (audioTrackTimeOnTimeline != 0) {
      audioFilter.append(String.format(Locale.ENGLISH, "adelay=%d|%d,", audioTrackTimeOnTimeline,
          audioTrackTimeOnTimeline));
    }

    // The fade comes after adelay, so its start timecode is used unshifted, on the output
    // timeline. Both start and length are given in seconds.
    AudioChange fadeOutDirective = audioData.findFadeOut(audioTrack.getId());
    if (fadeOutDirective != null) {
      audioFilter
          .append(String.format(Locale.ENGLISH, "afade=t=out:st=%.3f:d=%.3f,",
              fadeOutDirective.getTimecode() / 1000f, fadeOutDirective.getParam() / 1000f));
    }

    // Nothing was appended, so the raw input label goes straight into the mix and no filter text
    // is added.
    if (audioFilter.toString().equals(inputName)) {
      return new TrackNameStringRetVal("", inputName);
    } else {
      String outputName = String.format(Locale.ENGLISH, "[BG%d]", inputIndex);

      // remove last comma
      audioFilter.deleteCharAt(audioFilter.lastIndexOf(","));
      audioFilter.append(outputName).append(";");
      return new TrackNameStringRetVal(audioFilter.toString(), outputName);
    }
  }

  // returns the filter graph that creates background mix
  // we either have a background music file, or we create silence source
  private static MultipleTrackNamesString buildBackgroundMix(AudioData audioData)
      throws AudioMuxingException {
    // Background tracks come first among the ffmpeg inputs, which is why their input indexes here
    // start at 0.
    List<GlScriptAudioTrackObject> backgroundMusicTracks = getBackgroundMusicTracks(audioData);
    if (backgroundMusicTracks.isEmpty()) {
      // build a silence track
      String filter = "anullsrc=cl=mono[SILENCE];";
      // With no background music, an anullsrc mono silent source stands in, so the mix always has
      // at least one label and mixTracks never gets an empty list.
      return new MultipleTrackNamesString(filter, Arrays.asList("[SILENCE]"));
    } else {
      StringBuilder filter = new StringBuilder();
      List<String> trackNames = new ArrayList<>();
      // Counts up from 0 in step with the input order runFfmpegMux uses for background files.
      int inputIndexForTrack = 0;
      for (GlScriptAudioTrackObject audioTrack : backgroundMusicTracks) {
        TrackNameStringRetVal trackNameRetVal =
            buildBackgroundTrackFilter(audioData, inputIndexForTrack, audioTrack);
        filter.append(trackNameRetVal.filter);
        trackNames.add(trackNameRetVal.outputName);

        inputIndexForTrack++;
      }

      return new MultipleTrackNamesString(filter.toString(), trackNames);
    }
  }

  /**
   * Builds one labelled stream per PLAY_EFFECT occurrence. Each effect file, read from input
   * firstInputIndex plus its position in getEffects, is split with asplit into as many copies as
   * it is played, and each copy is delayed to its timecode.
   */
  private static MultipleTrackNamesString buildEffectFilter(AudioData audioData,
      int firstInputIndex) {
    StringBuilder filter = new StringBuilder();
    Map<Integer, Integer> effectUseCount = new HashMap<>();
    List<String> trackNames = new ArrayList<>();

    for (GlScriptAudioEffectObject effect : audioData.getEffects()) {
      // Effects are matched to timeline changes by nameHash, which must equal the change's track
      // id.
      int effectId = effect.nameHash();
      effectUseCount.put(effectId, 0);

      for (List<AudioChange> changes : audioData.getTimeline().values()) {
        for (AudioChange audioChange : changes) {
          if (audioChange.getTrackId() == effectId
              && audioChange.getChangeType() == AudioChange.Type.PLAY_EFFECT) {

            float volume = audioChange.getParam();
            // The running count numbers each copy, giving labels such as [77_0] and [77_1] for an
            // effect with id 77.
            int num = effectUseCount.get(effectId);
            effectUseCount.put(effectId, num + 1);

            String trackName =
                String.format(Locale.ENGLISH, "[%s_%d_final]", audioChange.getTrackId(), num);
            int delayMs = audioChange.getTimecode();

            // A copy played after time 0 gets adelay, plus a volume filter unless its param is 1,
            // and is relabelled with a _final suffix. Played at 1500 ms with 0.5, it gives
            // [77_1]adelay=1500|1500,volume=0.50[77_1_final];.
            if (audioChange.getTimecode() > 0) {
              filter.append(String.format(Locale.ENGLISH, "[%s_%d]adelay=%d|%d",
                  audioChange.getTrackId(), num, delayMs, delayMs));

              if (volume != 1f) {
                filter.append(String.format(Locale.ENGLISH, ",volume=%.2f", volume));
              }

              filter.append(String.format(Locale.ENGLISH, "%s;", trackName));
            } else {
              // no need to apply delay filter
              trackName = String.format(Locale.ENGLISH, "[%s_%d]", audioChange.getTrackId(), num);
            }

            // A copy at time 0 enters the mix under its asplit label, with no chain of its own.
            trackNames.add(trackName);
          }
        }
      }
    }

    // The map gets an entry for every effect, so this runs whenever there is at least one effect.
    if (!effectUseCount.isEmpty()) {
      StringBuilder splitters = new StringBuilder();

      int trackIndex = 0;
      for (GlScriptAudioEffectObject effect : audioData.getEffects()) {
        int id = effect.nameHash();
        int c = effectUseCount.get(id);
        // Effect inputs follow the foreground inputs in the same getEffects order, so an effect's
        // position in the list gives its input index.
        int inputIdx = firstInputIndex + trackIndex;

        // Example: effect 77 at input 3, played twice, yields [3:a]asplit=2[77_0][77_1];.
        splitters.append(String.format(Locale.ENGLISH, "[%d:a]asplit=%d", inputIdx, c));
        for (int j = 0; j < c; j++) {
          splitters.append(String.format(Locale.ENGLISH, "[%s_%d]", id, j));
        }
        splitters.append(";");

        trackIndex++;
      }
      // Prepended so that each asplit appears before the chains that read its outputs.
      filter.insert(0, splitters);
    }

    return new MultipleTrackNamesString(filter.toString(), trackNames);
  }

  /**
   * Joins the background, foreground and effect chains and ends them with a mix. The labels go
   * into the mix in that same order, and the returned outputName is the final mixed label that
   * runFfmpegMux maps.
   */
  private static TrackNameStringRetVal buildFilterGraph(AudioData audioData,
      int firstForegroundIndex, int firstEffectIndex) throws AudioMuxingException {
    List<String> trackNames = new ArrayList<>();

    // 1. bg: either silence, either start of files
    MultipleTrackNamesString bgTrackNames = buildBackgroundMix(audioData);
    String bgFilter = bgTrackNames.filterGraph;
    trackNames.addAll(bgTrackNames.trackNames);

    // 2. fg: start from desired index
    MultipleTrackNamesString fgTrackNames =
        buildForegroundFilter(audioData, firstForegroundIndex);
    String fgFilter = fgTrackNames.filterGraph;

    // 3. effects: start from desired index
    MultipleTrackNamesString effectNames = buildEffectFilter(audioData, firstEffectIndex);
    String effectsFilter = effectNames.filterGraph;

    // 4. tracks: join
    trackNames.addAll(fgTrackNames.trackNames);
    trackNames.addAll(effectNames.trackNames);

    TrackNameStringRetVal trackMixFilterRetVal = mixTracks(trackNames);
    String mixTracksFilter = trackMixFilterRetVal.filter;
    String outputTrackName = trackMixFilterRetVal.outputName;

    // Each of the first three parts is either empty or ends with a semicolon, so plain
    // concatenation yields a valid chain list followed by the mix.
    String filterGraph = bgFilter + fgFilter + effectsFilter + mixTracksFilter;
    return new TrackNameStringRetVal(filterGraph, outputTrackName);
  }

  /**
   * Handles FOREGROUND_MUSIC and VOICE_OVER tracks in getTracks order. It uses the same test as
   * the input loop in runFfmpegMux, so the input indexes line up.
   */
  private static MultipleTrackNamesString buildForegroundFilter(AudioData audioData,
      int firstForegroundIndex) throws AudioMuxingException {
    StringBuilder filter = new StringBuilder();
    List<String> trackNames = new ArrayList<>();

    int inputIndexForTrack = firstForegroundIndex;
    for (GlScriptAudioTrackObject audioTrack : audioData.getTracks()) {
      if (audioTrack.getTrackType() == GlScriptAudioTrackObject.TrackType.FOREGROUND_MUSIC
          || audioTrack.getTrackType() == GlScriptAudioTrackObject.TrackType.VOICE_OVER) {
        int delayMs = audioTrack.getStartFrame();

        String inputName = String.format(Locale.ENGLISH, "[%d:a]", inputIndexForTrack);
        StringBuilder singleTrackFilter = new StringBuilder(inputName);

        // A trimmed track keeps only the span from its start offset to offset plus duration, in
        // seconds: offset 1500 and duration 4000 give atrim=1.500:5.500. The trim comes before
        // adelay, so the delay shifts the part that was cut.
        if (audioTrack.isTrimmed()) {
          singleTrackFilter.append(String.format(Locale.ENGLISH, "atrim=%.3f:%.3f,",
              audioTrack.getStartOffsetWithinFile() / 1000f,
              ((float) audioTrack.getDuration() + audioTrack.getStartOffsetWithinFile()) / 1000f));
        }

        if (delayMs != 0) {
          singleTrackFilter.append(
              String.format(Locale.ENGLISH, "adelay=%d|%d,", delayMs, delayMs));
        }

        if (audioTrack.getVolume() != 1) {
          singleTrackFilter.append(
              String.format(Locale.ENGLISH, "volume=%.3f,", audioTrack.getVolume()));
        }

        // An untouched track enters the mix by its raw input label; otherwise its chain is
        // labelled [FG<index>] after the trailing comma is removed.
        if (singleTrackFilter.toString().equals(inputName)) {
          trackNames.add(inputName);
        } else {
          // keep track of filters
          String trackName = String.format(Locale.ENGLISH, "[FG%d]", inputIndexForTrack);
          trackNames.add(trackName);

          singleTrackFilter.deleteCharAt(singleTrackFilter.lastIndexOf(","));
          singleTrackFilter.append(trackName).append(";");
          filter.append(singleTrackFilter);
        }

        // The index advances only for tracks that were given an input.
        inputIndexForTrack++;
      }
    }

    return new MultipleTrackNamesString(filter.toString(), trackNames);
  }

  /**
   * Holds a chain text together with the stream labels it leaves for the final mix.
   */
  private static class MultipleTrackNamesString {
    String filterGraph;
    List<String> trackNames;

    MultipleTrackNamesString(String filterGraph, List<String> trackNames) {
      this.filterGraph = filterGraph;
      this.trackNames = trackNames;
    }
  }

  /**
   * Mixes all labels with amix in rounds of at most 22 inputs, labelled MIXED_0, MIXED_1 and so
   * on; with more than one round, a final amix of the partial mixes gives [MIXED]. Example: 30
   * labels give MIXED_0 from 22, MIXED_1 from 8, then [MIXED] from those two.
   */
  private static TrackNameStringRetVal mixTracks(List<String> trackNames) {
    // figure out how many inputs (i.e. tracks) we can take at the same time
    //
    // beyond which, we have to split it into chunks, mix those,
    // then mix the results

    // allow 2 extra inputs beyond the first fallback limit
    final int maxInputs = FALLBACK_INPUT_LIMITS[0] + 2;

    StringBuilder filter = new StringBuilder();

    List<String> partialMixNames = new ArrayList<>();
    int startIndex = 0;
    int roundIndex = 0;

    // Each pass takes the next group of up to 22 labels, and the loop ends once endIndex reaches
    // the list size.
    while (true) {
      int leftTracks = trackNames.size() - startIndex;
      int endIndex = startIndex + Math.min(maxInputs, leftTracks);

      List<String> trackNamesInThisRound = trackNames.subList(startIndex, endIndex);
      String partialMixName = String.format(Locale.ENGLISH, "MIXED_%d", roundIndex);

      TrackNameStringRetVal mixThisRoundRetVal =
          buildAmixFilter(trackNamesInThisRound, partialMixName);
      filter.append(mixThisRoundRetVal.filter);
      partialMixNames.add(mixThisRoundRetVal.outputName);

      roundIndex++;
      // Every round ends with a semicolon so that another chain can follow; with a single round it
      // is stripped below.
      filter.append(";");

      if (trackNames.size() == endIndex) {
        // we're done
        break;
      }

      startIndex = endIndex;
    }

    if (roundIndex > 1) {
      // more than one round: mix the partial mixes
      TrackNameStringRetVal finalMixRetVal = buildAmixFilter(partialMixNames, "MIXED");
      return new TrackNameStringRetVal(filter.toString() + finalMixRetVal.filter, "[MIXED]");
    } else {
      // only one round, no final version needed
      filter.deleteCharAt(filter.lastIndexOf(";"));
      // With a single round, the output label is always [MIXED_0].
      String firstVersionOutputName =
          String.format(Locale.ENGLISH, "[%s]", String.format(Locale.ENGLISH, "MIXED_%d", 0));
      return new TrackNameStringRetVal(filter.toString(), firstVersionOutputName);
    }
  }

  /**
   * Feeds every label into one amix. duration=longest keeps the output as long as the longest
   * input, and the very long dropout_transition keeps amix from quickly renormalizing the volume
   * when an input ends.
   */
  private static TrackNameStringRetVal buildAmixFilter(List<String> trackNames, String outputName) {
    StringBuilder filter = new StringBuilder();
    for (String trackName : trackNames) {
      filter.append(trackName);
    }
    int trackCount = trackNames.size();

    // raise the volume back up by the number of mixed inputs
    filter.append(String
        .format(Locale.ENGLISH,
            "amix=inputs=%d:duration=longest:dropout_transition=1000000,volume=%d[%s]", trackCount,
            trackCount, outputName));

    return new TrackNameStringRetVal(filter.toString(), "[" + outputName + "]");
  }

  /**
   * A chain text plus the label of the stream it outputs; the text is empty when the output is a
   * raw input label.
   */
  private static class TrackNameStringRetVal {
    String filter;
    String outputName;

    TrackNameStringRetVal(String filter, String outputName) {
      this.filter = filter;
      this.outputName = outputName;
    }
  }

  /**
   * Unit volume, compared against volume changes and given to temporary pre-mix tracks; it is
   * static and not final.
   */
  private static float unitVolume = 1;

  public FfmpegVideoAudioMuxer() {
  }

  /**
   * Reads the container's duration metadata, which MediaMetadataRetriever gives as a millisecond
   * string, and releases the retriever even when reading fails.
   */
  private long getDuration(Context context, String filePath) throws IOException {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(context, Uri.parse(filePath));

      String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
      // Missing metadata becomes an IOException, which muxWithFallback wraps as an
      // AudioMuxingException without retrying.
      if (durationStr == null) {
        throw new IOException("Can't get duration for: " + filePath);
      }

      return Long.parseLong(durationStr);
    } finally {
      retriever.release();
    }
  }

  /**
   * Tries to mux with live config.
   *
   * If fails, (re-)tries with decreasing the available inputs to FFMpeg.
   *
   * The input limit is saved for the job.
   */
  private void muxWithFallback(Context context, String videoTrackPath, AudioData audioData,
      String outputFilename, Long durationMs, String jobId, int requestedFallbackLevel)
      throws AudioMuxingException {
    // Timer for this run; it is stopped only on a successful final mux in this call.
    Benchmark benchmark = Benchmark.start("invokeSingleFfmpeg");
    Log.mustBeTrueWithMessage(audioData.hasContent(), "Shouldn't invokeFfmpeg if there is no audio");

    // The level must be 0..2 to index FALLBACK_INPUT_LIMITS, and getFallbackLevel only returns
    // those.
    final int maxNumInputs = FALLBACK_INPUT_LIMITS[requestedFallbackLevel];
    // Paths of the pre-mix files written by this call. All of them are deleted in finally, whether
    // the call succeeds, falls back or fails.
    List<String> tempFiles = new ArrayList<>();
    try {
      int tmpAudioIdx = 0;
      while (true) {
        AudioData partialAudioData = null;
        try {
          // When there are too many objects for one ffmpeg run, a group is mixed into a temporary
          // audio file and added back as one track, and the loop repeats until the count fits.
          if (audioData.getObjectCount() > maxNumInputs) {
            // Sized so that swapping N objects for one track would leave exactly maxNumInputs,
            // with N kept between 2 and the limit. At limit 20, 25 objects give max(2, 6) = 6, and
            // 25 − 6 + 1 = 20. 50 objects give min(31, 20) = 20, which leaves 31, and the next
            // pass takes 12 more.
            int numOfObjectsToPartialMix =
                Math.min(Math.max(2, audioData.getObjectCount() - maxNumInputs + 1), maxNumInputs);

            partialAudioData = audioData.split(numOfObjectsToPartialMix);
            // The name carries the fallback level and a per-call counter, so a retry at the next
            // level never reuses paths that this call will delete later.
            String tmpAudioFile =
                FileUtil.getParentPath(outputFilename) + "/tmpAudio" + requestedFallbackLevel + "_"
                    + tmpAudioIdx + ".mp4";
            tempFiles.add(tmpAudioFile);

            // Audio only: with no video path, runFfmpegMux adds -vn and writes just the pre-mix.
            runFfmpegMux(context, null, partialAudioData, tmpAudioFile, durationMs);

            // The measured length becomes the new track's duration.
            int durationOfPartialAudio = (int) getDuration(context, tmpAudioFile);
            // Entered as FOREGROUND_MUSIC at unit volume, so the next run feeds it in as an
            // ordinary foreground input.
            GlScriptAudioTrackObject partialAudioTrack =
                new GlScriptAudioTrackObject(Math.abs(tmpAudioFile.hashCode()), tmpAudioFile,
                    false, 0, 0, durationOfPartialAudio, unitVolume,
                    GlScriptAudioTrackObject.TrackType.FOREGROUND_MUSIC);

            audioData.addTrack(partialAudioTrack);
            tmpAudioIdx++;
          } else {
            // mux
            runFfmpegMux(context, videoTrackPath, audioData, outputFilename, durationMs);
            benchmark.stop();
            // Only a run that fell back stores its limit, so a later run of the same job starts at
            // that level through getFallbackLevel.
            if (requestedFallbackLevel > 0) {
              // remember the reduced input limit for this job
              FallbackPrefs.setMaxInputs(context, jobId, FALLBACK_INPUT_LIMITS[requestedFallbackLevel]);
            }
            break;
          }
        } catch (AudioMuxingException e) {
          // Non-ignorable errors, and failures at the last level (limit 5), are passed on; any
          // other failure retries at the next level with a smaller limit.
          if (!e.isIgnorable() || requestedFallbackLevel >= FALLBACK_INPUT_LIMITS.length - 1) {
            throw e;
          }
          // fallback to fewer inputs, and log it
          HandledExceptionLoggerFactory.getLogger()
              .logMessage("Mixing fallbacked from level: " + requestedFallbackLevel);
          // The retry reuses this same audioData, which may already hold temp tracks added above,
          // with the objects of a failed partial mix put back. The temp files stay on disk until
          // this call's finally runs, after the retry returns.
          if (partialAudioData != null) {
            // Objects taken out by the failed split are merged back first, so the retry sees them.
            audioData.merge(partialAudioData);
          }
          // The retry's outcome is this call's outcome, so the loop ends once the retry returns,
          // and this call's temp files are then removed by finally.
          muxWithFallback(context, videoTrackPath, audioData, outputFilename, durationMs, jobId,
              requestedFallbackLevel + 1);
          break;
        } catch (IOException e) {
          String errorMessage = "Error mixing down tracks. ";
          Log.logError(TAG, errorMessage, e);
          // An IOException here comes from getDuration.
          throw new AudioMuxingException(errorMessage, e);
        }
      }
    } finally {
      for (String f : tempFiles) {
        new File(f).delete();
      }
    }
  }

  /**
   * Builds the ffmpeg command line that mixes the audio (and copies the video, if given) and runs
   * it.
   */
  private void runFfmpegMux(Context context, String trackFile, AudioData audioData,
      String outputFile, Long durationMs) throws AudioMuxingException {
    // The availability flag chooses between copying the video stream and re-encoding it as mpeg4.
    boolean avcEnabled = FfmpegInvoker.isAvailable();

    ArrayList<String> cmdlineArgs = new ArrayList<>();
    cmdlineArgs.add("-hide_banner");

    // Counts inputs in the order they are added, so each group's first index can be handed to
    // buildFilterGraph.
    int inputIndex = 0;

    // input backgrounds
    List<GlScriptAudioTrackObject> backgroundTracks = getBackgroundMusicTracks(audioData);
    for (GlScriptAudioTrackObject audioTrack : backgroundTracks) {
      cmdlineArgs.add("-i");
      String trackFileName = audioTrack.getFilePath();
      cmdlineArgs.add(trackFileName);
      checkInputExists(trackFileName, false);
      inputIndex++;
    }

    // input video
    if (trackFile != null) {
      // The video comes right after the background files, so its input index equals the number of
      // backgrounds, which the -map below relies on.
      cmdlineArgs.add("-i");
      cmdlineArgs.add(trackFile);
      checkInputExists(trackFile, false);
      inputIndex++;
    }

    // Foreground and voice-over inputs start here, matching the loop test in
    // buildForegroundFilter.
    int firstForegroundTrackInputIndex = inputIndex;
    for (GlScriptAudioTrackObject audioTrack : audioData.getTracks()) {
      if (audioTrack.getTrackType() == GlScriptAudioTrackObject.TrackType.FOREGROUND_MUSIC
          || audioTrack.getTrackType() == GlScriptAudioTrackObject.TrackType.VOICE_OVER) {

        cmdlineArgs.add("-i");
        cmdlineArgs.add(audioTrack.getFilePath());
        checkInputExists(audioTrack.getFilePath(), true);
        inputIndex++;
      }
    }

    // Effects are added last, and buildEffectFilter counts their indexes from here.
    int firstEffectInputIndex = inputIndex;
    for (GlScriptAudioEffectObject effect : audioData.getEffects()) {
      cmdlineArgs.add("-i");
      String effectFileName = effect.getFilePath();
      cmdlineArgs.add(effectFileName);
      checkInputExists(effectFileName, false);
      inputIndex++;
    }

    cmdlineArgs.add("-filter_complex");

    TrackNameStringRetVal filterGraphRetVal =
        buildFilterGraph(audioData, firstForegroundTrackInputIndex, firstEffectInputIndex);
    cmdlineArgs.add(filterGraphRetVal.filter);

    if (trackFile != null) {
      cmdlineArgs.add("-map");
      // Selects the video stream of the video input, for example 2:v after two background files.
      cmdlineArgs.add(String.format(Locale.ENGLISH, "%d:v", backgroundTracks.size()));
    }

    cmdlineArgs.add("-map");
    // Maps the final mixed label, such as [MIXED_0]:a.
    cmdlineArgs.add(filterGraphRetVal.outputName + ":a");

    if (trackFile != null) {
      if (!avcEnabled) {
        cmdlineArgs.add("-vcodec");
        cmdlineArgs.add("mpeg4");
      } else {
        cmdlineArgs.add("-vcodec");
        cmdlineArgs.add("copy");
      }
    } else {
      cmdlineArgs.add("-vn");
    }

    // -y lets ffmpeg overwrite an existing output or temp file.
    cmdlineArgs.add("-y");

    // A duration limits the output with -t, in seconds with two decimals: 12340 ms gives 12.34.
    if (durationMs != null) {
      cmdlineArgs.add("-t");
      cmdlineArgs.add(String.format(Locale.ENGLISH, "%.2f",
          (float) durationMs.longValue() / 1000.0));
    }

    cmdlineArgs.add(outputFile);

    String[] cmdline = cmdlineArgs.toArray(new String[0]);

    // The full command is logged before the run, so it appears alongside any failure log.
    String cmdlineStr = Arrays.toString(cmdline);
    HandledExceptionLogger logger = HandledExceptionLoggerFactory.getLogger();
    logger.logMessage("Mux cmdline: " + cmdlineStr);

    try {
      int ret = FfmpegInvoker.execute(context, cmdline);
      // A nonzero exit code is sent to analytics and stored for later recovery reporting. It is
      // then thrown after the ffmpeg output has been logged.
      if (ret != 0) {
        AnalyticsFactory.getAnalytics().trackUserEventWithParams("error_vrl_mux_failed_reason", String.valueOf(ret));
        RecoverableErrorsDetector.recordErrorCode(context, ret);

        logger.logMessage("Ffmpeg log:\n" + FfmpegInvoker.getLastCommandOutput());

        throw new AudioMuxingException("Muxing audio failed, error: " + ret, String.valueOf(ret),
            null);
      } else {
        // A zero exit, including one from a pre-mix, reports and clears any codes stored earlier.
        RecoverableErrorsDetector.clearRecoveredErrors(context);
      }
    } catch (Error e) {
      // An Error from the invocation is logged with the command and the last output, then rethrown
      // as AudioMuxingException with the Error class name where other failures carry an exit code.
      Log.logError(TAG, "ffmpeg got unix signal: ", e);
      logger.logMessage("Got bad unix signal. cmdline: " + cmdlineStr);
      logger.logException(e);

      String log = FfmpegInvoker.getLastCommandOutput();
      HandledExceptionLoggerFactory.getLogger().logMessage(log);

      throw new AudioMuxingException(e.getMessage(), Error.class.getName(), e.getMessage());
    }
  }

  /**
   * Foreground and voice-over files are checked as user-provided and raise
   * UserVideoMissingForMuxingException; any other missing file raises AudioMuxingException with
   * fileNotFound.
   */
  private void checkInputExists(String trackFileName, boolean isProvidedByUser)
      throws AudioMuxingException {
    if (!new File(trackFileName).exists()) {
      if (isProvidedByUser) {
        throw new UserVideoMissingForMuxingException(trackFileName);
      } else {
        throw new AudioMuxingException("File not found: " + trackFileName, "fileNotFound", null);
      }
    }
  }

  @Override
  public void muxAudio(Context context, VideoRenderingJob job) throws AudioMuxingException {
    // Both entry points read the stored level for the job, so a job that needed a smaller limit
    // starts there the next time.
    String jobId = job.getJobId();
    muxWithFallback(context, // Android context needed by ffmpeg
        job.getOutputVideoTrackTempFile(), // video to mux
        job.getAudioData(), // audio data
        job.getOutputFilename(), // muxed output
        job.getDurationMs(), // output duration limit
        jobId, // the jobId to store the fallback level by
        FallbackPrefs.getFallbackLevel(context, jobId));
  }

  @Override
  public String toString() {
    return FfmpegVideoAudioMuxer.class.getSimpleName();
  }

  @Override
  public void muxAudioFile(Context context, AudioData audioData, String targetExportAudioFile,
      long durationMs, String jobId) throws AudioMuxingException {
    // Audio-only export: with a null video path, no video input or mapping is added. durationMs is
    // a long boxed to Long, so -t is always passed here.
    muxWithFallback(context, null, audioData, targetExportAudioFile, durationMs, jobId,
        FallbackPrefs.getFallbackLevel(context, jobId));
  }
}
