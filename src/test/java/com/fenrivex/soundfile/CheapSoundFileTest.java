/*
 * Generates audio files with an ffmpeg binary on the host, then checks what CheapSoundFile reads
 * from them. The first test checks the sample rate, the duration (frames times samples per frame),
 * and per-frame gains that are zero in the silent first second and positive during the tone. The
 * second checks that MP3 frame offsets fall on frame sync words and end at the file's length, and
 * that WAV gives -1.
 */
package com.fenrivex.soundfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// The parts run without the app's own Application, which starts jobs they don't need.
@Config(application = android.app.Application.class)
public class CheapSoundFileTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Two seconds at 44.1 kHz: a silent second, then a second of a 440 Hz tone.
   */
  private String makeAudio(String name) throws Exception {
    File file = new File(folder.getRoot(), name);
    // Two seconds of tone whose first second the volume filter mutes; ffmpeg picks the container
    // from the file extension.
    Process p = new ProcessBuilder("/usr/bin/ffmpeg", "-v", "error", "-y", "-f", "lavfi",
        "-i", "sine=f=440:d=2:sample_rate=44100", "-af", "volume=enable='lt(t,1)':volume=0",
        file.getPath()).inheritIO().start();
    // Fails the test at once if ffmpeg is missing or reports an error.
    assertEquals(0, p.waitFor());
    return file.getPath();
  }

  @Test
  public void readsFramesAndGainsOfEachFormat() throws Exception {
    for (String name : new String[] {"a.wav", "a.mp3", "a.m4a"}) {
      CheapSoundFile soundFile = CheapSoundFile.create(makeAudio(name), null);
      assertEquals(44100, soundFile.getSampleRate());
      // Frames times samples per frame over the sample rate; allows 0.15 s either way from 2.0.
      double seconds = (double) soundFile.getNumFrames() * soundFile.getSamplesPerFrame() / 44100;
      assertEquals(name, 2.0, seconds, 0.15);
      int[] gains = soundFile.getFrameGains();
      int frames = soundFile.getNumFrames();
      // frames/4 falls near 0.5 s, inside the silent second; frames*3/4 falls near 1.5 s, inside
      // the tone.
      assertEquals(name, 0, gains[frames / 4]);
      assertTrue(name, gains[frames * 3 / 4] > 0);
    }
    // An .ogg file is expected to give null.
    assertNull(CheapSoundFile.create(makeAudio("a.ogg"), null));
  }

  @Test
  public void onlyMp3FramesHaveByteOffsets() throws Exception {
    String path = makeAudio("b.mp3");
    CheapSoundFile soundFile = CheapSoundFile.create(path, null);
    int offset = soundFile.getByteOffsetForFrame(10);
    assertTrue(offset > 0);
    // Each offset is the start of a frame: its 11 sync bits are set.
    byte[] bytes = java.nio.file.Files.readAllBytes(new File(path).toPath());
    // The frame header starts with 0xff, and the top three bits of the next byte are set.
    assertEquals(0xff, bytes[offset] & 0xff);
    assertEquals(0xe0, bytes[offset + 1] & 0xe0);
    // The offset of the frame one past the last is the file's length.
    assertEquals(bytes.length, soundFile.getByteOffsetForFrame(soundFile.getNumFrames()));
    assertEquals(-1, CheapSoundFile.create(makeAudio("b.wav"), null).getByteOffsetForFrame(10));
  }
}
