package com.ixneren.common.android.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.ixneren.android.opengl.OpenGLUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws bitmap objects of a GlAnimatedMovieScript as textured quads, with their colour matrix,
 * source rect, ripple effects, tiles and dynamic mask. Runs on the GL thread of GlMoviePlayer.
 *
 * Script coordinates: x spans -1..1 across the surface width and y spans -h/w..h/w; positions are
 * stored with x negated (see GlScriptObject.applyTransform), so the projection mirrors x back.
 */
class GlMoviePlayerBitmapRenderer {
  static final String VERTEX_SHADER =
      "uniform mat4 uMVPMatrix;\n" +
      "attribute vec4 aPosition;\n" +
      "attribute vec2 aTextureCoord;\n" +
      "attribute vec2 aMaskCoord;\n" +
      "varying vec2 vTextureCoord;\n" +
      "varying vec2 vMaskCoord;\n" +
      "void main() {\n" +
      "  gl_Position = uMVPMatrix * aPosition;\n" +
      "  vTextureCoord = aTextureCoord;\n" +
      "  vMaskCoord = aMaskCoord;\n" +
      "}\n";

  /**
   * The colour matrix comes row-major, so the row vector is multiplied from the left.
   * Effect 1 is RIPPLE (circular), 2 is LINEAR_RIPPLE.
   */
  static final String FRAGMENT_SHADER_BODY =
      "uniform sampler2D sMask;\n" +
      "uniform mat4 uColorMatrix;\n" +
      "uniform vec4 uColorOffset;\n" +
      "uniform int uUseMask;\n" +
      "uniform int uEffect;\n" +
      "uniform float uStrength;\n" +
      "varying vec2 vTextureCoord;\n" +
      "varying vec2 vMaskCoord;\n" +
      "void main() {\n" +
      "  vec2 tc = vTextureCoord;\n" +
      "  if (uEffect == 1) {\n" +
      "    vec2 d = tc - vec2(0.5);\n" +
      "    float r = length(d);\n" +
      "    tc += d / max(r, 0.001) * sin(r * 60.0 - uStrength * 20.0) * 0.01 * uStrength;\n" +
      "  } else if (uEffect == 2) {\n" +
      "    tc.x += sin(tc.y * 60.0 + uStrength * 20.0) * 0.01 * uStrength;\n" +
      "  }\n" +
      "  vec4 c = SAMPLE(tc) * uColorMatrix + uColorOffset;\n" +
      "  if (uUseMask == 1) {\n" +
      "    c.a *= texture2D(sMask, vMaskCoord).a;\n" +
      "  }\n" +
      "  gl_FragColor = c;\n" +
      "}\n";

  private static final String FRAGMENT_SHADER =
      "precision mediump float;\n" +
      "uniform sampler2D sTexture;\n" +
      "#define SAMPLE(tc) texture2D(sTexture, tc)\n" +
      FRAGMENT_SHADER_BODY;

  private static final float[] FULL_TEXTURE = {1, 0, 0, 0, 1, 1, 0, 1};

  private Context context;
  private int program;
  private float[] projection = new float[16];
  private float[] model = new float[16];
  private float[] mvp = new float[16];
  private float[] colorMatrix = new float[16];
  private float[] colorOffset = new float[4];
  private FloatBuffer textureBuffer = allocate(8);
  private int surfaceWidth = 1;
  private int surfaceHeight = 1;

  GlMoviePlayerBitmapRenderer(Context context) {
    this.context = context.getApplicationContext();
  }

  static FloatBuffer allocate(int floats) {
    return ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
  }

  /**
   * A quad of width 2 and the given width / height ratio, in triangle-strip order matching
   * the texture coordinates: top-right, top-left, bottom-right, bottom-left on screen.
   */
  static FloatBuffer createQuad(float aspectRatio) {
    float h = aspectRatio > 0 ? 1f / aspectRatio : 1f;
    FloatBuffer quad = allocate(12);
    quad.put(new float[] {-1, h, 0, 1, h, 0, -1, -h, 0, 1, -h, 0}).position(0);
    return quad;
  }

  /**
   * Fills the projection for the surface; the x axis is mirrored as GlScriptObject stores it.
   */
  static void setProjection(float[] projection, int width, int height) {
    Matrix.setIdentityM(projection, 0);
    Matrix.scaleM(projection, 0, -1, width / (float) height, 0.01f);
  }

  /**
   * Loads the provider's bitmap into a new texture of the calling thread's context (the GL thread,
   * or a prefetch thread whose context shares objects with it).
   */
  static void loadTexture(Context context, GlMoviePlayer.BitmapProviderRenderingInfo info,
                          BitmapProvider provider, int width, int height) {
    Bitmap bitmap = provider.loadBitmap(context, Math.max(1, width), Math.max(1, height));
    if (bitmap == null) {
      return;
    }
    int[] ids = new int[1];
    GLES20.glGenTextures(1, ids, 0);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
    OpenGLUtil.checkGlError("texImage2D");
    // Finished before handing the id over, as another context will draw with it.
    GLES20.glFinish();
    info.setTextureId(ids[0]);
  }

  void init() {
    program = OpenGLUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
  }

  void setSurfaceSize(int width, int height) {
    surfaceWidth = width;
    surfaceHeight = height;
  }

  void releaseTexture(GlMoviePlayer.BitmapProviderRenderingInfo info) {
    if (info.hasTexture()) {
      GLES20.glDeleteTextures(1, new int[] {info.getTextureId()}, 0);
      info.setTextureId(0);
    }
  }

  void draw(GlScriptBitmapObject object, GlMoviePlayer.BitmapProviderRenderingInfo bitmapInfo,
            GlMoviePlayer.BitmapProviderRenderingInfo maskInfo,
            GlMoviePlayer.ObjectRenderingInfo objectInfo, int timeMs, float bitmapScale) {
    BitmapProvider provider = object.getProvider();
    if (!bitmapInfo.hasTexture()) {
      // Same bounds as GlBitmapPrefetcher: the scale is capped at 2 and each side at 2048.
      float scale = Math.min(2, bitmapScale);
      loadTexture(context, bitmapInfo, provider, Math.min(2048, (int) (surfaceWidth * scale)),
          Math.min(2048, (int) (surfaceHeight * scale)));
    }
    if (program == 0 || !bitmapInfo.hasTexture()) {
      return;
    }

    RectF sourceRect = object.getClipRect();
    if (bitmapInfo.getVertexBuffer() == null) {
      float aspectRatio = object.getAspectRatio(context);
      if (sourceRect != null) {
        aspectRatio = aspectRatio * sourceRect.width() / sourceRect.height();
      }
      bitmapInfo.setVertexBuffer(createQuad(aspectRatio));
    }

    FloatBuffer texture;
    if (object instanceof GlScriptAnimatedBitmapObject) {
      texture = ((TilesBitmapProvider) provider).getTileBuffer(
          ((GlScriptAnimatedBitmapObject) object).getTileIndex(timeMs));
    } else if (sourceRect != null) {
      textureBuffer.position(0);
      textureBuffer.put(new float[] {sourceRect.right, sourceRect.top, sourceRect.left, sourceRect.top,
          sourceRect.right, sourceRect.bottom, sourceRect.left, sourceRect.bottom});
      texture = textureBuffer;
    } else {
      textureBuffer.position(0);
      textureBuffer.put(FULL_TEXTURE);
      texture = textureBuffer;
    }

    object.applyTransform(model, colorMatrix, colorOffset, 0, timeMs);
    setProjection(projection, surfaceWidth, surfaceHeight);
    Matrix.multiplyMM(mvp, 0, projection, 0, model, 0);

    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bitmapInfo.getTextureId());
    drawQuad(program, bitmapInfo.getVertexBuffer(), texture, mvp, colorMatrix, colorOffset, object,
        objectInfo, timeMs);
  }

  /**
   * Sets the uniforms and attributes shared by the bitmap and video programs and draws the quad;
   * the source texture must already be bound to unit 0.
   */
  static void drawQuad(int program, FloatBuffer vertices, FloatBuffer texture, float[] mvp,
                       float[] colorMatrix, float[] colorOffset, GlScriptObject object,
                       GlMoviePlayer.ObjectRenderingInfo objectInfo, int timeMs) {
    GLES20.glUseProgram(program);
    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), 0);
    GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMVPMatrix"), 1, false, mvp, 0);
    GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uColorMatrix"), 1, false, colorMatrix, 0);
    GLES20.glUniform4fv(GLES20.glGetUniformLocation(program, "uColorOffset"), 1, colorOffset, 0);

    GlScriptObject.Effect effect = object.getEffectAt(timeMs);
    GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uEffect"), effect == null ? 0 : effect.getValue());
    GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uStrength"), object.getStrength(timeMs));

    int position = GLES20.glGetAttribLocation(program, "aPosition");
    int textureCoord = GLES20.glGetAttribLocation(program, "aTextureCoord");
    int maskCoord = GLES20.glGetAttribLocation(program, "aMaskCoord");
    vertices.position(0);
    GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 12, vertices);
    GLES20.glEnableVertexAttribArray(position);
    texture.position(0);
    GLES20.glVertexAttribPointer(textureCoord, 2, GLES20.GL_FLOAT, false, 8, texture);
    GLES20.glEnableVertexAttribArray(textureCoord);

    GlScriptObject.DynamicMaskInfo dynamicMask = object.getDynamicMaskAt(timeMs);
    // GlMoviePlayer.applyDynamicMask has put the mask's texture into objectInfo for this frame.
    boolean masked = objectInfo.getMaskTextureId() != 0 && dynamicMask != null;
    GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uUseMask"), masked ? 1 : 0);
    if (masked) {
      DynamicMask.DynamicMaskRenderingInfo maskRenderingInfo = dynamicMask.getMask().createRenderingInfo();
      dynamicMask.getMask().updateRenderingInfo(maskRenderingInfo, timeMs - dynamicMask.getStartFrame());
      FloatBuffer maskBuffer = maskRenderingInfo.getBuffer();
      maskBuffer.position(0);
      GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, objectInfo.getMaskTextureId());
      GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sMask"), 1);
      GLES20.glVertexAttribPointer(maskCoord, 2, GLES20.GL_FLOAT, false, 8, maskBuffer);
    } else {
      GLES20.glVertexAttribPointer(maskCoord, 2, GLES20.GL_FLOAT, false, 8, texture);
    }
    GLES20.glEnableVertexAttribArray(maskCoord);

    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    OpenGLUtil.checkGlError("glDrawArrays");
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
  }
}
