package com.ixneren.common.android.video;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Surface;

import com.ixneren.android.opengl.OpenGLUtil;
import com.ixneren.common.Clocks;
import com.ixneren.common.android.media.MediaLoadFailureReason;
import com.ixneren.common.android.media.model.Crop;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Draws the video of one GlVideoProvider: a SurfaceVideoPlayer decodes into a SurfaceTexture on
 * an external OES texture, whose latest frame is drawn as a quad like the bitmap objects.
 * Times given to and read from this renderer are positions in the video file, in ms.
 */
class GlMoviePlayerVideoRenderer {
  private static final String FRAGMENT_SHADER =
      "#extension GL_OES_EGL_image_external : require\n" +
      "precision mediump float;\n" +
      "uniform samplerExternalOES sTexture;\n" +
      "uniform mat4 uSTMatrix;\n" +
      "#define SAMPLE(tc) texture2D(sTexture, (uSTMatrix * vec4(tc, 0.0, 1.0)).xy)\n" +
      GlMoviePlayerBitmapRenderer.FRAGMENT_SHADER_BODY;

  private MediaLoadFailureReason failureReason;
  private GlVideoProvider provider;
  private Map<Integer, Integer> programsByTextureTarget;
  private SurfaceVideoPlayer player;
  private SurfaceTexture surfaceTexture;
  private Surface surface;
  private int textureId;
  private AtomicBoolean frameAvailable = new AtomicBoolean(false);
  private volatile boolean frameReady = false;
  private boolean playing = false;
  private int surfaceWidth = 1;
  private int surfaceHeight = 1;
  private FloatBuffer vertices;
  private FloatBuffer textureCoords = GlMoviePlayerBitmapRenderer.allocate(8);
  private float[] stMatrix = new float[16];
  private float[] projection = new float[16];
  private float[] model = new float[16];
  private float[] mvp = new float[16];
  private float[] colorMatrix = new float[16];
  private float[] colorOffset = new float[4];

  GlMoviePlayerVideoRenderer() {
  }

  /**
   * Runs on a thread whose GL context shares objects with the player's: makes the texture and
   * starts the decoder at the provider's start offset.
   */
  GlMoviePlayerVideoRenderer(Clocks.Clock clock, GlVideoProvider provider,
                             Map<Integer, Integer> programsByTextureTarget, int surfaceWidth, int surfaceHeight) throws IOException {
    this.provider = provider;
    this.programsByTextureTarget = programsByTextureTarget;
    setSurfaceSize(surfaceWidth, surfaceHeight);

    int[] ids = new int[1];
    GLES20.glGenTextures(1, ids, 0);
    textureId = ids[0];
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    Matrix.setIdentityM(stMatrix, 0);

    surfaceTexture = new SurfaceTexture(textureId);
    surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
      @Override
      public void onFrameAvailable(SurfaceTexture st) {
        frameAvailable.set(true);
      }
    });
    surface = new Surface(surfaceTexture);

    player = new SurfaceVideoPlayer(clock);
    try {
      player.setDataSource(provider.getPath());
      player.setSpeedFactor(provider.getSpeedFactor());
      player.setSurface(surface);
      player.prepare();
    } catch (IOException | RuntimeException e) {
      release(true, true);
      throw e;
    }
    seekTo(provider.getStartOffsetMs());
  }

  protected void setFailureReason(MediaLoadFailureReason failureReason) {
    this.failureReason = failureReason;
  }

  MediaLoadFailureReason getLoadFailureReason() {
    return failureReason;
  }

  void setSurfaceSize(int width, int height) {
    surfaceWidth = width;
    surfaceHeight = height;
  }

  /**
   * Latches the newest decoded frame into the texture; true if there was one. GL thread only.
   */
  boolean updateFrame() {
    if (!frameAvailable.getAndSet(false)) {
      return false;
    }
    surfaceTexture.updateTexImage();
    surfaceTexture.getTransformMatrix(stMatrix);
    frameReady = true;
    return true;
  }

  /**
   * True once a frame decoded since the last seek has been latched.
   */
  boolean isFrameReady() {
    return frameReady;
  }

  boolean isPlaying() {
    return playing;
  }

  void setPlaying(boolean playing) {
    if (playing && !this.playing) {
      player.start();
    } else if (!playing && this.playing) {
      player.pause();
    }
    this.playing = playing;
  }

  void pause() {
    setPlaying(false);
  }

  void seekTo(int ms) {
    frameReady = false;
    player.seekToMillis((int) (ms / provider.getSpeedFactor()));
  }

  long getCurrentPositionMillis() {
    return (long) (player.getCurrentPositionUs() / 1000 * provider.getSpeedFactor());
  }

  /**
   * Stops the decoder and frees the surface; the texture is deleted only with releaseRenderer,
   * which callers pass on the GL thread.
   */
  void release(boolean releaseRenderer, boolean releaseDecoder) {
    player.stop();
    surface.release();
    surfaceTexture.release();
    if (releaseRenderer) {
      GLES20.glDeleteTextures(1, new int[] {textureId}, 0);
    }
  }

  void draw(GlScriptVideoObject object, GlMoviePlayer.ObjectRenderingInfo objectInfo, int timeMs) {
    // One program per player, kept in the map the player shares among its video renderers.
    Integer program = programsByTextureTarget.get(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
    if (program == null) {
      program = OpenGLUtil.createProgram(GlMoviePlayerBitmapRenderer.VERTEX_SHADER, FRAGMENT_SHADER);
      programsByTextureTarget.put(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, program);
    }
    if (program == 0 || !frameReady) {
      return;
    }
    if (vertices == null) {
      vertices = GlMoviePlayerBitmapRenderer.createQuad(object.getAspectRatio(null));
    }
    fillTextureCoords(object.getAspectRatio(null));

    object.applyTransform(model, colorMatrix, colorOffset, 0, timeMs);
    GlMoviePlayerBitmapRenderer.setProjection(projection, surfaceWidth, surfaceHeight);
    Matrix.multiplyMM(mvp, 0, projection, 0, model, 0);

    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
    GLES20.glUseProgram(program);
    GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uSTMatrix"), 1, false, stMatrix, 0);
    GlMoviePlayerBitmapRenderer.drawQuad(program, vertices, textureCoords, mvp, colorMatrix, colorOffset,
        object, objectInfo, timeMs);
  }

  /**
   * Maps the quad's corners (top-right, top-left, bottom-right, bottom-left of the frame) into the
   * video through the crop: its centre is where the video's centre lies in the frame, its scale
   * is frame width / video width and its rotation turns the video. SurfaceTexture coordinates
   * start at the bottom, so v is flipped.
   */
  private void fillTextureCoords(float frameAspect) {
    Crop crop = provider.getCrop();
    float[] corners = {1, 0, 0, 0, 1, 1, 0, 1};
    if (crop != null) {
      float videoAspect = provider.getAspectRatio();
      double angle = Math.toRadians(-crop.getImageRotate());
      float cos = (float) Math.cos(angle);
      float sin = (float) Math.sin(angle);
      for (int i = 0; i < 8; i += 2) {
        float dx = corners[i] - crop.getImageCenterX();
        float dy = (corners[i + 1] - crop.getImageCenterY()) / frameAspect;
        float rx = dx * cos - dy * sin;
        float ry = dx * sin + dy * cos;
        corners[i] = 0.5f + rx * crop.getImageScale();
        corners[i + 1] = 0.5f + ry * crop.getImageScale() * videoAspect;
      }
    }
    for (int i = 1; i < 8; i += 2) {
      corners[i] = 1 - corners[i];
    }
    textureCoords.position(0);
    textureCoords.put(corners);
  }
}
