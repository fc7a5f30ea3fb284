/*
 * Turns a GlAnimatedMovieScript into a silent video file. render sets up an EGL display, an 8-bit
 * RGBA ES2 config and a pbuffer of the profile's size, makes them current on the calling thread,
 * and drives a GlMoviePlayer on a simulated clock, so each frame is drawn at its exact time rather
 * than in real time. Each frame is read back into a raw RGBA file. After every FRAME_RATE frames,
 * and after the last frame, ffmpeg encodes that file into a numbered mp4 part, and a concat list
 * then joins the parts into the job's track file. The finally block releases the player, deletes
 * the raw file, the parts and the list, and tears down EGL.
 */
package com.ixneren.video.rendering;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

import com.ixneren.common.Clocks;
import com.ixneren.common.FileUtil;
import com.ixneren.common.android.media.MediaLoadFailureReason;
import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlContextFields;
import com.ixneren.common.android.video.GlMoviePlayer;
import com.ixneren.common.concurrent.CancelRequestor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Renders a GlAnimatedMovieScript to the job's video track: the project's GlMoviePlayer draws each
 * frame offscreen (an EGL pbuffer of the profile's size) on a simulated clock, the frames are read
 * back and ffmpeg encodes them, one second of raw frames at a time, then joins the pieces. The
 * track has no audio; VideoRenderingService has the job's muxer add it.
 */
public class GlScriptVideoRenderer implements VideoRenderer {
  /**
   * Frames per second, and also the number of frames in each encoded part.
   */
  static final int FRAME_RATE = 30;

  /**
   * Keeps the simulated clock away from 0, which GlMoviePlayer reads as "time is running".
   */
  private static final long CLOCK_BASE_MS = 1000;

  private Context context;
  private GlAnimatedMovieScript script;
  private VideoProfile profile;
  /**
   * Set by the player's error listener and checked after each frame; volatile, so a write from
   * another thread is seen here.
   */
  private volatile Exception glError;

  public GlScriptVideoRenderer(Context context, GlAnimatedMovieScript script, VideoProfile profile) {
    this.context = context.getApplicationContext();
    this.script = script;
    this.profile = profile;
  }

  @Override
  public boolean isAvailable() {
    return false;
  }

  @Override
  public int render(VideoRenderingJob job, OnProgressListener onProgressListener,
                    CancelRequestor cancelRequestor) throws VideoRenderingException {
    int width = profile.getWidth();
    int height = profile.getHeight();
    int durationMs = script.getDuration();
    // Rounds up so a final partial interval still gets a frame: 2500 ms gives 75 frames, 2510 ms
    // gives ceil(75.3) = 76, and 0 ms still gives 1.
    int frameCount = Math.max(1, (int) Math.ceil(durationMs * FRAME_RATE / 1000.0));
    String output = job.getOutputVideoTrackTempFile();
    String rawFile = output + ".rgba";
    List<String> segments = new ArrayList<>();

    EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
    EGL14.eglInitialize(display, new int[2], 0, new int[2], 1);
    EGLConfig[] configs = new EGLConfig[1];
    EGL14.eglChooseConfig(display, new int[] {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8,
        EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE,
        EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE},
        0, configs, 0, 1, new int[1], 0);
    EGLContext eglContext = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
        new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
    EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0],
        new int[] {EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE}, 0);
    // The player's GL calls and glReadPixels target this pbuffer only while it is current on this
    // thread, so the whole of render must run on one thread.
    EGL14.eglMakeCurrent(display, surface, surface, eglContext);

    Clocks.SimulatedClock clock = Clocks.createSimulatedClock();
    // The clock is set to the base before the player reads it.
    clock.setCurrentTime(CLOCK_BASE_MS);
    GlMoviePlayer player = new GlMoviePlayer(context, clock, false);
    try {
      player.setGlContextFields(new GlContextFields(eglContext, display, configs[0]));
      player.setOnGlErrorListener(new GlMoviePlayer.OnGlErrorListener() {
        @Override
        public void onGlError(Exception e) {
          glError = e;
        }
      });
      // Called directly because no GLSurfaceView drives the player; the size passed matches the
      // pbuffer, so the drawing fills the area that is read back.
      player.onSurfaceCreated(null, null);
      player.onSurfaceChanged(null, width, height);
      player.setScript(script);
      player.resume();

      // Four bytes per pixel. For 1280x720 that is 3,686,400 bytes, held once in the direct buffer
      // for glReadPixels and once in the array for the stream write.
      ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4);
      byte[] frame = new byte[width * height * 4];
      OutputStream raw = null;
      try {
        for (int i = 0; i < frameCount; i++) {
          if (cancelRequestor.isCancelRequested()) {
            // -2 reports a cancel; the finally blocks still close the raw stream, delete the parts
            // and release EGL.
            return -2;
          }
          // Integer milliseconds of frame i: frame 31 gives 31*1000/30 = 1033, so the clock reads
          // 2033.
          int frameMs = i * 1000 / FRAME_RATE;
          clock.setCurrentTime(CLOCK_BASE_MS + frameMs);
          // Takes the cancel requestor, so a cancel can end this wait.
          player.waitForVideoFrames(frameMs, cancelRequestor);
          player.onDrawFrame(null);
          // Checked after each draw, so a GL error or a media failure stops the render at the
          // first bad frame.
          checkFrame(player);

          // clear() resets the position; without it, the second get(frame) would find no bytes
          // left.
          pixels.clear();
          GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
          pixels.get(frame);
          // Opened at the start of each one-second chunk, and FileOutputStream truncates the file,
          // so each part encodes only its own frames.
          if (raw == null) {
            raw = new FileOutputStream(rawFile);
          }
          raw.write(frame);

          // Closes a chunk after frames 29, 59 and so on, and after the last frame: 75 frames give
          // parts of 30, 30 and 15.
          if ((i + 1) % FRAME_RATE == 0 || i == frameCount - 1) {
            raw.close();
            raw = null;
            String segment = output + ".part" + segments.size() + ".mp4";
            segments.add(segment);
            // vflip is needed because glReadPixels returns rows bottom-up; yuv420p is the output
            // pixel format.
            runFfmpeg(new String[] {"-hide_banner", "-y", "-f", "rawvideo", "-pix_fmt", "rgba",
                "-s", width + "x" + height, "-r", String.valueOf(FRAME_RATE), "-i", rawFile,
                "-vf", "vflip", "-c:v", "mpeg4", "-b:v", String.valueOf(profile.getBitrate()),
                "-pix_fmt", "yuv420p", "-f", "mp4", segment});
          }
          // Percentage after each frame; it reaches 100 only after the last frame.
          onProgressListener.onProgress((i + 1) * 100 / frameCount);
        }
      } finally {
        if (raw != null) {
          raw.close();
        }
      }

      StringBuilder list = new StringBuilder();
      for (String segment : segments) {
        // Absolute paths, which the concat step accepts because of -safe 0.
        list.append("file '").append(new File(segment).getAbsolutePath()).append("'\n");
      }
      String listFile = output + ".parts.txt";
      FileUtil.writeStringToFile(listFile, list.toString());
      // Added to segments so the finally block deletes the list too.
      segments.add(listFile);
      // Stream copy: the parts are joined without being encoded again.
      runFfmpeg(new String[] {"-hide_banner", "-y", "-f", "concat", "-safe", "0", "-i", listFile,
          "-c", "copy", "-f", "mp4", output});
      return 0;
    } catch (IOException e) {
      throw new VideoRenderingException(e, VideoRenderingException.Reason.OTHER);
    } catch (OutOfMemoryError e) {
      throw new VideoRenderingException(e, VideoRenderingException.Reason.OUT_OF_MEMORY);
    } finally {
      player.release();
      new File(rawFile).delete();
      for (String segment : segments) {
        new File(segment).delete();
      }
      // Unbinds the context before destroying the surface and context.
      EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
      EGL14.eglDestroySurface(display, surface);
      EGL14.eglDestroyContext(display, eglContext);
      EGL14.eglTerminate(display);
    }
  }

  /**
   * A GL error is checked first. A FILE_NOT_FOUND failure is split into video and photo by the
   * player's file type, OUT_OF_MEMORY gets its own reason, and any other load failure lets the
   * frame pass.
   */
  private void checkFrame(GlMoviePlayer player) throws VideoRenderingException {
    if (glError != null) {
      throw new VideoRenderingException(glError, VideoRenderingException.Reason.ENCODING);
    }
    MediaLoadFailureReason failure = player.getLoadFailureReason();
    if (failure == MediaLoadFailureReason.FILE_NOT_FOUND) {
      throw new VideoRenderingException("Missing media in the movie",
          player.getFileType() == GlMoviePlayer.FileType.VIDEO
              ? VideoRenderingException.Reason.FILE_NOT_FOUND_VIDEO
              : VideoRenderingException.Reason.FILE_NOT_FOUND_PHOTO);
    } else if (failure == MediaLoadFailureReason.OUT_OF_MEMORY) {
      throw new VideoRenderingException("Out of memory loading media",
          VideoRenderingException.Reason.OUT_OF_MEMORY);
    }
  }

  /**
   * Any non-zero exit code becomes an ENCODING failure that carries ffmpeg's last output.
   */
  private void runFfmpeg(String[] args) throws VideoRenderingException {
    int ret = FfmpegInvoker.execute(context, args);
    if (ret != 0) {
      throw new VideoRenderingException(String.format(Locale.ENGLISH, "ffmpeg failed (%d): %s",
          ret, FfmpegInvoker.getLastCommandOutput()), VideoRenderingException.Reason.ENCODING);
    }
  }

  @Override
  public String toString() {
    return GlScriptVideoRenderer.class.getSimpleName() + ":" + profile;
  }
}
