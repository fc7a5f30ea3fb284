/*
 * Renders a two-slide script with music, a voice-over and a sound effect through
 * VideoRenderingService, then checks the resulting MP4 with ffprobe. The ffmpeg helper creates
 * input files with the external binary, probe reads stream and format fields back in compact form,
 * and makeImage writes a solid-colour PNG. The test builds a VideoRenderingJob from a GL renderer,
 * an ffmpeg muxer and the script's audio, and waits up to 120 s for it. It then checks the
 * listener, the notification, the probed streams and the removal of the temporary track file.
 */
package com.ixneren.video.rendering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.ixneren.common.android.video.FileBitmapProvider;
import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlScriptAudioTrackObject;
import com.ixneren.common.android.video.audio.AudioData;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoRenderingServiceTest {

  /**
   * Runs "ffmpeg -y -loglevel error <args> <dir/name>" and fails the test unless the exit code is
   * 0. -y lets a rerun overwrite the file, and inheritIO shows ffmpeg's errors in the test output.
   * Returns the output's absolute path.
   */
  static String ffmpeg(File dir, String name, String... args) throws Exception {
    File out = new File(dir, name);
    List<String> cmd = new ArrayList<>();
    cmd.add("ffmpeg");
    cmd.add("-y");
    cmd.add("-loglevel");
    cmd.add("error");
    for (String a : args) {
      cmd.add(a);
    }
    cmd.add(out.getAbsolutePath());
    assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
    return out.getAbsolutePath();
  }

  /**
   * -count_frames makes ffprobe decode every stream so that nb_read_frames is filled in. The "\\A"
   * delimiter makes the Scanner return all of stdout as one token, and stdout is read before
   * waitFor so a full pipe cannot block the process.
   */
  static String probe(String file) throws Exception {
    Process p = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-show_entries",
        "format=duration:stream=codec_type,codec_name,width,height,nb_read_frames",
        "-of", "compact", file).start();
    String out = new Scanner(p.getInputStream()).useDelimiter("\\A").next();
    p.waitFor();
    return out;
  }

  private String makeImage(File dir, String name, int color) throws Exception {
    // A 320 x 240 image in one colour, saved as PNG; PNG is lossless, so the quality value of 100
    // has no effect.
    Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(color);
    File file = new File(dir, name);
    FileOutputStream out = new FileOutputStream(file);
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    out.close();
    return file.getAbsolutePath();
  }

  @Test
  public void rendersScriptToMp4WithMixedAudio() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    File dir = context.getFilesDir();
    // The lavfi sine sources give tones of 5 s, 2 s and 0.3 s at different pitches. The .m4a and
    // .wav extensions decide the container ffmpeg writes.
    String music = ffmpeg(dir, "music.m4a", "-f", "lavfi", "-i", "sine=frequency=440:duration=5");
    String voice = ffmpeg(dir, "voice.m4a", "-f", "lavfi", "-i", "sine=frequency=660:duration=2");
    String pop = ffmpeg(dir, "pop.wav", "-f", "lavfi", "-i", "sine=frequency=880:duration=0.3");

    GlAnimatedMovieScript script = new GlAnimatedMovieScript(9f / 16f);
    // The two slides end at 3000 ms, which is the 3 s the duration check expects. The 90 frames
    // checked below over that time give 30 frames per second.
    script.addBitmap(new FileBitmapProvider(makeImage(dir, "a.png", Color.RED)), 0, 1500);
    script.addBitmap(new FileBitmapProvider(makeImage(dir, "b.png", Color.BLUE)), 1500, 1500);
    // The 5 s music is cut to the slides' 3 s, as SlideshowRenderer adds it.
    script.addAudioTrack(music, 0, 0, 3000, 1f, GlScriptAudioTrackObject.TrackType.BACKGROUND_MUSIC);
    script.addAudioTrack(voice, 500, 0, 2000, 0.8f, GlScriptAudioTrackObject.TrackType.VOICE_OVER);
    script.addAudioEffect("pop", 1000, 300, pop, 1f);

    VideoRenderingService service = Robolectric.buildService(VideoRenderingService.class).create().get();
    // Called before the job runs, so there is a notification for the check further down.
    service.showForegroundNotification(context, "title", android.R.drawable.ic_media_play, null, null, null);
    final List<String> finished = new ArrayList<>();
    // Only onFinished records anything. After an error or a cancel the list stays empty, and
    // finished.get(0) then throws.
    service.addListener(new VideoRenderingService.VideoRenderingListener() {
      @Override public void onCancelled(String jobId) {}
      @Override public void onFinished(String jobId) { finished.add(jobId); }
      @Override public void onError(String jobId, Throwable arg) {}
      @Override public void onProgress(String jobId, int percent, long elapsedTimeMs) {}
    });

    String output = new File(dir, "rendered.mp4").getAbsolutePath();
    // track.tmp holds the rendered video track before muxing, and the last assertion requires it
    // to be deleted afterwards.
    VideoRenderingJob job = new VideoRenderingJob("doc1",
        new GlScriptVideoRenderer(context, script, VideoProfile.V360x640_2Mbps),
        new FfmpegVideoAudioMuxer(), AudioData.fromMovieScript(script),
        new File(dir, "track.tmp").getAbsolutePath(), output, (long) script.getDuration());
    // get blocks for up to 120 s and must return 0; a timeout throws and fails the test.
    assertEquals(0, (int) service.submitJob(context, job).get(120, TimeUnit.SECONDS));
    // Listener callbacks posted to the main looper run here, before finished is read.
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals("doc1", finished.get(0));
    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    assertTrue(shadowOf(nm).getAllNotifications().size() > 0);
    String info = probe(output);
    System.out.println("ffprobe " + output + ":\n" + info);
    // width=360|height=640 relies on ffprobe's compact separator between adjacent fields.
    // nb_read_frames=90 is 3 s at 30 frames per second.
    assertTrue(info, info.contains("codec_type=video") && info.contains("width=360|height=640")
        && info.contains("nb_read_frames=90"));
    assertTrue(info, info.contains("codec_type=audio"));
    // A plain substring check, so a format duration such as 3.000000 or 3.013000 passes, while
    // 2.99 or 3.1 fails.
    assertTrue(info, info.contains("duration=3.0"));
    // The temporary video track must be gone once the job has finished.
    assertTrue(!new File(job.getOutputVideoTrackTempFile()).exists());
  }
}
