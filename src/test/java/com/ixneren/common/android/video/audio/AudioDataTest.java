/*
 * Builds a ten-second script with background music, a voice-over and a sound effect and converts
 * it with AudioData.fromMovieScript. The test then checks the AudioChange events on the timeline
 * for each track. find scans every timecode's list for a change that matches the timecode, type
 * and track id, and returns null when none does. A missing event therefore shows up as a
 * NullPointerException or a failed assertNotNull.
 */
package com.ixneren.common.android.video.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;

import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlScriptAudioTrackObject;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioDataTest {

  private static AudioChange find(AudioData data, int timecode, AudioChange.Type type, int trackId) {
    for (Map.Entry<Integer, List<AudioChange>> e : data.getTimeline().entrySet()) {
      for (AudioChange c : e.getValue()) {
        if (c.getTimecode() == timecode && c.getChangeType() == type && c.getTrackId() == trackId) {
          return c;
        }
      }
    }
    return null;
  }

  @Test
  public void mixesMusicVoiceOverAndEffectOnTheTimeline() {
    GlAnimatedMovieScript script = new GlAnimatedMovieScript(1f);
    // Selects the fade behaviour under which the music is expected to fade out from 7000 ms.
    script.setAudioFadeBehaviour(GlAnimatedMovieScript.AudioFadeBehaviour.FADE_OUT_BACKGROUND_MUSIC);
    script.addMemoryBitmap(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), 0, 10000);
    script.addAudioTrack("/music.m4a", 0, 0, 10000, 1f, GlScriptAudioTrackObject.TrackType.BACKGROUND_MUSIC);
    // Starts at 2000 ms and lasts 3000 ms at volume 0.8, so its STOP_PLAYING is expected at 2000 +
    // 3000 = 5000 ms.
    script.addAudioTrack("/voice.m4a", 2000, 0, 3000, 0.8f, GlScriptAudioTrackObject.TrackType.VOICE_OVER);
    // The effect's 0.5 volume becomes the param of its PLAY_EFFECT change, and that change is
    // keyed by the effect's nameHash instead of a track id.
    script.addAudioEffect("pop", 4000, 300, "/pop.wav", 0.5f);

    AudioData data = AudioData.fromMovieScript(script);
    int music = data.getTracks().get(0).getId();
    int voice = data.getTracks().get(1).getId();

    // The music (cut to the movie's length, as SlideshowRenderer adds it) is lowered under the
    // loudest voice-over (1.05 - 0.8), stopped at the movie's end and faded over its last 3 s.
    assertEquals(0.25f, find(data, 0, AudioChange.Type.START_PLAYING, music).getParam(), 0.001f);
    assertNotNull(find(data, 10000, AudioChange.Type.STOP_PLAYING, music));
    // The fade starts 3000 ms before the 10000 ms end, at 7000, and its param is the fade length
    // in milliseconds.
    assertEquals(3000f, find(data, 7000, AudioChange.Type.FADE_OUT, music).getParam(), 0f);
    assertEquals(0.8f, find(data, 2000, AudioChange.Type.START_PLAYING, voice).getParam(), 0.001f);
    assertNotNull(find(data, 5000, AudioChange.Type.STOP_PLAYING, voice));
    int effect = data.getEffects().get(0).nameHash();
    assertEquals(0.5f, find(data, 4000, AudioChange.Type.PLAY_EFFECT, effect).getParam(), 0.001f);
  }
}
