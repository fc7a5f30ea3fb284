/*
 * Plays a looping animated promo for another app and offers a button that opens its store page.
 * After the player view's first layout, buildMovieScript fills small solid-colour bitmaps and
 * chains seven scene builders onto one AnimatedMovieScript. Each builder takes the running start
 * time in milliseconds and returns its own length, so the next scene starts where the last one
 * ended. The title scene sets frameStart and frameEnd, which onFrameShown checks against each
 * drawn frame to highlight the download button. onResume closes the screen with RESULT_OK once the
 * promoted package is installed, and onPlayCompleted restarts playback to loop it.
 */
package com.ixneren.photosuite.drawer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import com.ixneren.common.android.AnalyticsFactory;
import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.CommonAnalyticsConstants;
import com.ixneren.common.android.SawInterpolator;
import com.ixneren.common.android.IxnerenAppInfo;
import com.ixneren.common.android.video.AnimatedMovieScript;
import com.ixneren.common.android.video.MovieObject;
import com.ixneren.common.android.video.MoviePlayerView;
import com.ixneren.common.android.video.SimpleTextBitmapProvider;
import com.ixneren.photosuite.lib.R;

public class FaceChanger2PromoActivity extends Activity implements
    MoviePlayerView.OnPlayStateChangeListener, MoviePlayerView.OnDrawFrameListener {

  public static final IxnerenAppInfo appInfo = IxnerenAppInfo.FACE_CHANGER2;

  public final static Interpolator accelerateInterpolator = new AccelerateInterpolator();
  public final static Interpolator decelerateInterpolator = new DecelerateInterpolator();

  /**
   * One colour bar per entry; its length sets how many tinted bitmaps are made and how many bars
   * the intro and title scenes animate.
   */
  private final static int[] colors = new int[] { 0xFF5E6DB5,
      0xFF23A1CD, 0xFF9BBE6B, 0xFFFCB91B, 0xFFF07E4C };

  private MoviePlayerView moviePlayerView;
  /**
   * Movie time in milliseconds when the download button highlight starts; set by buildTitleScene
   * and zero until the script is built, which leaves the range [frameStart, frameEnd) empty.
   */
  private int frameStart;
  private int frameEnd;
  /**
   * Last highlight state applied to downloadButton, so the background is swapped only on a change.
   */
  private boolean inFrame = false;
  private View downloadButton;
  private Bitmap baseBitmap;
  /**
   * Stays null until the first buildMovieScript; its null check keeps the bitmaps from being
   * recreated.
   */
  private Bitmap[] tintedBitmaps = null;
  private CommonAnalyticsConstants.ReferrerSource referrerSource;

  /**
   * Zooms the face and its ring in over the first 400 ms and holds them until 2600 ms, while two
   * brush strokes slide out from one lower-left point. With delay 400 and fade 250, the first
   * brush runs from 650 to 2600 ms and the second from 1050 to 2600 ms. Every object ends at
   * startTime + 2600, the value returned. The end positions, scales and the flipped -26 degree
   * brush match what buildZoomScene draws next.
   */
  private int buildFaceScene(AnimatedMovieScript script, int startTime) {
    int delay = 400;
    int fade = 500 / 2;
    int id;

    // first, big
    id = R.drawable.promo_face;
    MovieObject bigFaceObject = script.addBitmap(id, startTime, delay);
    bigFaceObject.setScaleXRange(1.0f, 1.5f);
    bigFaceObject.setPositionRange(0.5f, 0.5f, 0.75f, 0.75f);
    // second, big
    bigFaceObject = script.addBitmap(id, startTime + delay, 2200);
    bigFaceObject.setScaleX(1.0f);
    bigFaceObject.setPosition(0.75f, 0.75f);

    // first, medium
    id = R.drawable.promo_ring5;
    MovieObject mediumFaceObject = script.addBitmap(id, startTime, delay);
    mediumFaceObject.setScaleXRange(0.75f, 1.125f);
    mediumFaceObject.setPositionRange(0.375f, 0.375f, 0.5625f, 0.5625f);
    // second, medium
    mediumFaceObject = script.addBitmap(id, startTime + delay, 2200);
    mediumFaceObject.setScaleX(1.125f);
    mediumFaceObject.setPosition(0.5625f, 0.5625f);

    int start = startTime + delay + fade;
    int duration = 2600 - (delay + fade);
    id = R.drawable.promo_brush;
    MovieObject brushObject = script.addBitmap(id, start, duration);
    brushObject.setScaleXRange(0.15f, 0.2f);
    brushObject.setPositionRangeWithInterpolator(0.3f, 0.9375f,
        0.835f, 0.45f, decelerateInterpolator);

    // second brush stroke
    brushObject = script.addBitmap(id, start + 400, duration - 400);
    brushObject.setScaleXRange(0.15f, 0.2f);
    brushObject.setPositionRangeWithInterpolator(0.3f, 0.9375f,
        0.08f, 0.53f, decelerateInterpolator);
    brushObject.setRotationRange(0f, -26);
    brushObject.setFlipped(true);

    // sparkle
    MovieObject particleObject = script.addBitmap(R.drawable.promo_sparkle, startTime, 2600);
    particleObject.setScaleX(2f);
    particleObject.setPosition(1.0f, 1.25f - 0.3125f);
    // particles for brush
    id = R.drawable.promo_particles;
    particleObject = script.addBitmap(id, startTime + delay, 500);
    particleObject.setScaleXRange(0.07f, 0.24f);
    particleObject.setAlphaRange(0.8f, 0.3f);
    particleObject.setPosition(0.3f, 0.9375f);

    return 2600;
  }

  /**
   * Closing scene, 4000 ms long: the title, subtitle and download icon fade or slide in, the icon
   * bounces, and the colour bars and main bar rise back up to cover the frame at the end. With
   * fadedStart = startTime + 3500, the bars all finish at startTime + 4000.
   */
  private int buildTitleScene(AnimatedMovieScript script, int startTime) {
    int id;
    int durationUnit = 500 * 8;
    int duration = 1200;
    int fade = durationUnit / 8;
    int fadedStart = startTime + durationUnit - fade;

    // title decoration front
    id = R.drawable.promo_title_decoration;
    MovieObject movieObject = script.addBitmap(id, startTime, duration);
    movieObject.setScaleXRange(0.1f, 0.3f);
    movieObject.setAlphaRange(0, 1);
    movieObject.setPosition(0.5f, 0.35f);
    // title decoration back
    movieObject = script.addBitmap(id, startTime + duration, durationUnit - duration);
    movieObject.setScaleX(0.3f);
    movieObject.setPosition(0.5f, 0.35f);

    String text = getResources().getString(R.string.promo_title);
    float textSizePercentage = 1.0f;
    SimpleTextBitmapProvider titleBitmapProvider = new SimpleTextBitmapProvider(text,
        textSizePercentage, 0.12f);
    titleBitmapProvider.setTextSizeRatio(0.07f);
    titleBitmapProvider.setBackgroundColor(Color.TRANSPARENT);

    // title text front
    movieObject = script.addProvidedBitmap(titleBitmapProvider, startTime, duration);
    movieObject.setScaleX(1.0f);
    movieObject.setPosition(0.5f, 0.55f);
    movieObject.setAlphaRange(0, 1);
    // title text back
    movieObject = script.addProvidedBitmap(titleBitmapProvider, startTime + duration, durationUnit - duration);
    movieObject.setScaleX(1.0f);
    movieObject.setPosition(0.5f, 0.55f);

    // subtitle front
    text = getResources().getString(R.string.promo_subtitle);
    titleBitmapProvider = new SimpleTextBitmapProvider(text, 0.4f,
        0.12f);
    titleBitmapProvider.setTextSizeRatio(0.1f);
    titleBitmapProvider.setBackgroundColor(0xFF5E6DB5);
    movieObject = script.addProvidedBitmap(titleBitmapProvider, startTime, duration);
    movieObject.setScaleX(0.4f);
    movieObject.setPositionRangeWithInterpolator(1.5f, 0.7f, 0.5f,
        0.7f, new DecelerateInterpolator());
    // subtitle back
    movieObject = script.addProvidedBitmap(titleBitmapProvider, startTime + duration, durationUnit - duration);
    movieObject.setScaleX(0.4f);
    movieObject.setPosition(0.5f, 0.7f);

    // download - front
    duration = 3500;
    // The compound assignment narrows the float product back to int: 3500 * 0.6f gives 2100 ms.
    duration *= 0.6f;
    id = R.drawable.promo_download;
    movieObject = script.addBitmap(id, startTime, duration);
    movieObject.setScaleX(0.15f);
    movieObject.setPosition(0.7f, 0.88f);
    movieObject.setAlphaRange(0, 1.0f);
    // download - bounce
    movieObject = script.addBitmap(id, startTime + duration, 500);
    movieObject.setScaleX(0.15f);
    SawInterpolator sawInterpolator = new SawInterpolator(3);
    movieObject.setPositionRangeWithInterpolator(0.7f, 0.88f,
        0.74f, 0.92f, sawInterpolator);
    movieObject.setRotationRangeWithInterpolator(0f, 20f, sawInterpolator);

    // the download button is highlighted around the bounce
    frameStart = startTime + duration - 500;
    // With the title scene starting at 23400 - 4000 = 19400, frameStart is 21000 and frameEnd
    // 22000, while the bounce itself runs from 21500 to 22000.
    frameEnd = frameStart + 500 + 500;

    // download - back
    movieObject = script.addBitmap(id, startTime + duration + 500, 4000 - duration - 500);
    movieObject.setScaleX(0.15f);
    movieObject.setPosition(0.7f, 0.88f);

    duration = 1100;
    int delay = 600;
    int thisDelay;

    // the main face
    movieObject = script.addMemoryBitmap(baseBitmap, fadedStart - delay, duration);
    movieObject.setScaleX(1.0f);
    movieObject.setPositionRangeWithInterpolator(0.5f, 1.5f, 0.5f, 0.5f, accelerateInterpolator);

    // delay drops by 100 each pass, so bar i starts 500 - 100i ms before fadedStart and all bars
    // end at fadedStart + 500. For i = 0 the bar moves from 1.6867 up to 0.6667, the reverse of
    // its exit in buildIntroScene.
    for (int i = 0; i < colors.length; i++) {
      thisDelay = delay - 100;
      delay = thisDelay;
      movieObject = script.addMemoryBitmap(tintedBitmaps[i], fadedStart - thisDelay, 500 + thisDelay);
      float bitmapStart = 0.5f + (i + 1) / 6f;
      float bitmapEnd = bitmapStart + (6 - i) / 6f;
      movieObject.setScaleX(1.0f);
      movieObject.setPositionRangeWithInterpolator(0.5f, bitmapEnd + 0.02f, 0.5f, bitmapStart,
          accelerateInterpolator);
    }

    return 4000;
  }

  /**
   * Opening scene, 2400 ms long: the main colour block shows for 2000 ms and then fades over 400
   * ms. The title and subtitle appear at 400 ms, hold for 1400 ms and rise off the top during the
   * last 600 ms. Meanwhile the five colour bars drop away one after another.
   */
  private int buildIntroScene(AnimatedMovieScript script, int startTime) {
    int durationUnit = 300 * 8;
    int duration = 2000;
    int textDuration = 1400;
    int fade = 400;
    int delay;

    // main picture front
    MovieObject movieObject = script.addMemoryBitmap(baseBitmap, startTime, duration);
    movieObject.setScaleX(1.0f);

    // main picture back
    movieObject = script.addMemoryBitmap(baseBitmap, startTime + durationUnit - fade, fade);
    movieObject.setScaleX(1.0f);
    movieObject.setAlphaRange(1.0f, 0.0f);

    // text: head
    String text = getResources().getString(R.string.promo_title);
    float textSizePercentage = 1.0f;
    SimpleTextBitmapProvider titleBitmapProvider = new SimpleTextBitmapProvider(text,
        textSizePercentage, 0.12f);
    titleBitmapProvider.setTextSizeRatio(0.07f);
    titleBitmapProvider.setBackgroundColor(Color.TRANSPARENT);
    // text: head front
    delay = fade;
    movieObject = script.addProvidedBitmap(titleBitmapProvider, startTime + delay, textDuration);
    movieObject.setScaleX(1.0f);
    movieObject.setPosition(0.5f, 0.55f);
    // text: head back
    movieObject = script.addProvidedBitmap(titleBitmapProvider, startTime + delay + textDuration, 600);
    movieObject.setScaleX(1.0f);
    movieObject.setPositionRangeWithInterpolator(0.5f, 0.55f,
        0.5f, -0.3f, accelerateInterpolator);

    // subtitle
    text = getResources().getString(R.string.promo_intro_subtitle);
    textSizePercentage = 0.8f;
    titleBitmapProvider = new SimpleTextBitmapProvider(text, textSizePercentage,
        0.14f);
    titleBitmapProvider.setTextSizeRatio(0.07f);
    titleBitmapProvider.setBackgroundColor(Color.TRANSPARENT);

    // subtitle front
    movieObject = script.addProvidedBitmap(titleBitmapProvider, startTime + delay, textDuration);
    movieObject.setScaleX(1.0f);
    movieObject.setPosition(0.5f, 0.25f);
    // subtitle back
    movieObject = script.addProvidedBitmap(titleBitmapProvider, startTime + delay + textDuration, 600);
    movieObject.setScaleX(1.0f);
    movieObject.setPositionRangeWithInterpolator(0.5f, 0.25f,
        0.5f, -0.55f, accelerateInterpolator);

    // color objects
    for (int i = 0; i < colors.length; i++) {
      int thisDelay = (5 - i) * 100;
      Bitmap bitmap = tintedBitmaps[i];
      movieObject = script.addMemoryBitmap(bitmap, startTime, 160 + thisDelay);
      movieObject.setScaleX(1.0f);
      float bitmapStart = 0.5f + ((i + 1) / 6f);
      movieObject.setPosition(0.5f, bitmapStart);
      movieObject = script.addMemoryBitmap(bitmap, startTime + 160 + thisDelay, 400);
      movieObject.setScaleX(1.0f);
      float bitmapEnd = bitmapStart + ((6 - i) / 6f);
      movieObject.setPositionRangeWithInterpolator(0.5f, bitmapStart, 0.5f, bitmapEnd + 0.02f,
          accelerateInterpolator);
    }

    return 2400;
  }

  /**
   * Keeps the face, ring and both brushes still for 2900 ms while a sparkle sweeps left. A
   * zoomed-in background fades in from 900 ms, zooms out from 2.25 to full size between 2900 and
   * 3400 ms and then holds until 4000 ms. The returned 4000 is therefore longer than durationUnit.
   */
  private int buildZoomScene(AnimatedMovieScript script, int startTime) {
    int id;
    int waitDuration = 400;
    int fade = 500;
    int wait = 2000;
    int durationUnit = waitDuration + fade + wait;
    int endTime = startTime + durationUnit;

    // main face front
    id = R.drawable.promo_face;
    MovieObject faceObject = script.addBitmap(id, startTime, durationUnit);
    faceObject.setScaleX(1.0f);
    faceObject.setPosition(0.75f, 0.75f);

    // ring
    id = R.drawable.promo_ring5;
    faceObject = script.addBitmap(id, startTime, durationUnit);
    faceObject.setScaleX(1.125f);
    faceObject.setPosition(0.5625f, 0.5625f);

    // brushes
    id = R.drawable.promo_brush;
    faceObject = script.addBitmap(id, startTime, durationUnit);
    faceObject.setScaleX(0.2f);
    faceObject.setPosition(0.835f, 0.45f);
    faceObject = script.addBitmap(id, startTime, durationUnit);
    faceObject.setScaleX(0.2f);
    faceObject.setPosition(0.08f, 0.53f);
    faceObject.setRotation(-26.0f);
    faceObject.setFlipped(true);

    // background, zoomed in
    id = R.drawable.promo_background;
    faceObject = script.addBitmap(id, startTime + waitDuration + fade, wait);
    faceObject.setScaleX(2.25f);
    faceObject.setPosition(1.125f, 0.375f);
    faceObject.setAlphaRange(0, 1);
    // background, zooming out
    faceObject = script.addBitmap(id, endTime, fade);
    faceObject.setScaleXRange(2.25f, 1.0f);
    faceObject.setPositionRange(1.125f, 0.375f, 0.5f, 0.5f);
    // background, full
    faceObject = script.addBitmap(id, endTime + fade, 600);
    faceObject.setScaleX(1.0f);
    faceObject.setPosition(0.5f, 0.5f);

    // sparkle
    id = R.drawable.promo_sparkle;
    // front
    faceObject = script.addBitmap(id, startTime, waitDuration);
    faceObject.setScaleX(2.0f);
    faceObject.setPositionRangeWithInterpolator(0.5f + 0.5f, 1.25f - 0.3125f, 0.1f,
        1.25f - 0.3125f, decelerateInterpolator);
    // back
    faceObject = script.addBitmap(id, startTime + waitDuration, 3600);
    faceObject.setScaleX(2.0f);
    faceObject.setPosition(0.1f, 1.25f - 0.3125f);

    // particles
    id = R.drawable.promo_particles;
    faceObject = script.addBitmap(id, startTime + waitDuration, fade);
    faceObject.setScaleXRange(0.07f, 0.24f);
    faceObject.setAlphaRange(0.8f, 0.3f);
    faceObject.setPosition(0.55f, 1.25f - 0.3125f);

    return 4000;
  }

  /**
   * A 3600 ms scene over a still face: eight sheet frames (1 to 4 and back) play from 500 ms, then
   * sheet 1 fades out, then five ring frames build up to ring 5, which holds until the scene ends.
   */
  private int buildSpinnerScene(AnimatedMovieScript script, int startTime) {
    int id;
    MovieObject movieObject;
    int delay;
    int fadeDuration;
    int endTime;

    int durationUnit = 3600;
    delay = 500;
    fadeDuration = 500;
    endTime = startTime + delay;

    // main face front
    id = R.drawable.promo_face;
    movieObject = script.addBitmap(id, startTime, durationUnit);
    movieObject.setScaleX(1.0f);
    movieObject.setPosition(0.5f, 0.5f);

    int[] sheetDrawables = new int[8];
    sheetDrawables[0] = R.drawable.promo_sheet1;
    sheetDrawables[1] = R.drawable.promo_sheet2;
    sheetDrawables[2] = R.drawable.promo_sheet3;
    sheetDrawables[3] = R.drawable.promo_sheet4;
    sheetDrawables[4] = R.drawable.promo_sheet4;
    sheetDrawables[5] = R.drawable.promo_sheet3;
    sheetDrawables[6] = R.drawable.promo_sheet2;
    sheetDrawables[7] = R.drawable.promo_sheet1;

    delay = 180;
    // Each frame starts 180 ms after the previous one, and all but the last stay for 360 ms, so
    // consecutive frames overlap. After eight passes endTime is startTime + 1940.
    for (int i = 0; i < sheetDrawables.length; i++) {
      boolean isLast = (i == sheetDrawables.length - 1);
      id = sheetDrawables[i];
      int thisDuration = isLast ? delay : delay * 2;
      movieObject = script.addBitmap(id, endTime, thisDuration);
      movieObject.setScaleX(0.75f);
      movieObject.setPosition(0.5f * 0.75f, 0.5f * 0.75f);
      movieObject.setAlphaRange(0, isLast ? 1.0f : 2.0f);
      endTime += delay;
    }
    id = R.drawable.promo_sheet1;
    movieObject = script.addBitmap(id, endTime, delay);
    movieObject.setScaleX(0.75f);
    movieObject.setPosition(0.5f * 0.75f, 0.5f * 0.75f);
    movieObject.setAlphaRange(1.0f, 0.0f);

    // The 180 ms sheet fade-out plus a 180 ms gap puts the first ring at startTime + 2300.
    endTime += delay + delay;

    // rings
    sheetDrawables = new int[5];
    sheetDrawables[0] = R.drawable.promo_ring1;
    sheetDrawables[1] = R.drawable.promo_ring2;
    sheetDrawables[2] = R.drawable.promo_ring3;
    sheetDrawables[3] = R.drawable.promo_ring4;
    sheetDrawables[4] = R.drawable.promo_ring5;
    for (int i = 0; i < sheetDrawables.length; i++) {
      boolean isLast = (i == sheetDrawables.length - 1);
      id = sheetDrawables[i];
      int thisDuration = isLast ? delay : delay * 2;
      movieObject = script.addBitmap(id, endTime, thisDuration);
      movieObject.setScaleX(0.75f);
      movieObject.setPosition(0.5f * 0.75f, 0.5f * 0.75f);
      movieObject.setAlphaRange(0, isLast ? 1.0f : 2.0f);
      endTime += delay;
    }
    id = R.drawable.promo_ring5;
    // After five rings endTime is startTime + 3200, so ring 5 holds for 3600 - 3200 = 400 ms. The
    // next line moves endTime to startTime + 3600.
    movieObject = script.addBitmap(id, endTime, durationUnit - (endTime - startTime));
    movieObject.setScaleX(0.75f);
    movieObject.setPosition(0.5f * 0.75f, 0.5f * 0.75f);
    endTime += durationUnit - (endTime - startTime);

    // sparkle
    id = R.drawable.promo_sparkle;
    movieObject = script.addBitmap(id, startTime, endTime - startTime);
    movieObject.setScaleX(2.0f);
    movieObject.setPosition(0.5f + 0.5f, 1.25f - 0.3125f);

    // particles
    id = R.drawable.promo_particles;
    movieObject = script.addBitmap(id, startTime, fadeDuration);
    movieObject.setScaleXRange(0.07f, 0.24f);
    movieObject.setAlphaRange(0.8f, 0.3f);
    movieObject.setPosition(0.1f, 1.25f - 0.3125f);

    return durationUnit;
  }

  /**
   * A 1300 ms scene: the face turns in around the Y axis from 90 to 0 degrees over 800 ms and then
   * holds. A sparkle rises between 500 and 1000 ms and stays put for the last 300 ms.
   */
  private int buildFlashScene(AnimatedMovieScript script, int startTime) {
    int id;
    MovieObject movieObject;
    int durationUnit = 1300;
    int duration = 800;
    int endTime = startTime + durationUnit;
    int delay;

    // main face front
    id = R.drawable.promo_face;
    movieObject = script.addBitmap(id, startTime, duration);
    movieObject.setScaleX(1.0f);
    movieObject.setPosition(0.5f, 0.5f);
    movieObject.setRotationYRange(90, 0);
    // main face back
    movieObject = script.addBitmap(id, startTime + duration, durationUnit - duration);
    movieObject.setScaleX(1.0f);
    movieObject.setPosition(0.5f, 0.5f);

    // sparkle
    delay = 300;
    id = R.drawable.promo_sparkle;
    movieObject = script.addBitmap(id, endTime - 500 - delay, 500);
    movieObject.setScaleX(2.0f);
    movieObject.setPositionRangeWithInterpolator(0.5f + 0.5f, 1.25f - 0.1875f, 0.5f + 0.5f,
        1.25f - 0.3125f, decelerateInterpolator);
    // sparkle back
    movieObject = script.addBitmap(id, endTime - delay, delay);
    movieObject.setScaleX(2.0f);
    movieObject.setPosition(0.5f + 0.5f, 1.25f - 0.3125f);

    return durationUnit;
  }

  /**
   * A 5500 ms scene over the full background. A sparkle sweeps right from the scene start, the
   * download decoration overshoots into place from 900 to 2500 ms, and a small fader bitmap with a
   * rising alpha covers the last 3000 ms.
   */
  private int buildFinalScene(AnimatedMovieScript script, int startTime) {
    int id;
    MovieObject movieObject;
    int durationUnit = 5500;
    int start = startTime;
    int delay = 400;
    // From here startTime is 400 ms after the real scene start, kept in start. For example
    // startTime + 500 + 1600 is start + 2500, and the decoration and fader both end at start +
    // 5500.
    startTime += delay;

    // background
    int duration = durationUnit;
    id = R.drawable.promo_background;
    movieObject = script.addBitmap(id, start, duration);
    movieObject.setScaleX(1.0f);
    movieObject.setPosition(0.5f, 0.5f);

    // download decoration front
    id = R.drawable.promo_download_decoration;
    movieObject = script.addBitmap(id, startTime + 500, 1600);
    movieObject.setScaleXRange(0.02f, 0.26f);
    movieObject.setPositionRangeWithInterpolator(1.2f, 0.5f, 0.51f,
        0.94f, new OvershootInterpolator());
    // download decoration back
    movieObject = script.addBitmap(id, startTime + 500 + 1600, 3000);
    movieObject.setScaleX(0.26f);
    movieObject.setPosition(0.51f, 0.94f);

    // fader
    Bitmap faderBitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.RGB_565);
    movieObject = script.addMemoryBitmap(faderBitmap, startTime + 500 + 1600, 3000);
    movieObject.setScaleX(1.0f);
    movieObject.setAlphaRange(-1.0f, 1.0f);

    // sparkle
    id = R.drawable.promo_sparkle;
    // front
    movieObject = script.addBitmap(id, start, delay);
    movieObject.setScaleX(2.0f);
    movieObject.setPositionRangeWithInterpolator(0.1f, 1.25f - 0.3125f, 0.8f,
        1.25f - 0.3125f, decelerateInterpolator);
    // back
    movieObject = script.addBitmap(id, start + delay, 500);
    movieObject.setScaleX(2.0f);
    movieObject.setPosition(0.8f, 1.25f - 0.3125f);
    // more back
    movieObject = script.addBitmap(id, startTime + 500, 300);
    movieObject.setScaleX(2.0f);
    movieObject.setPositionRange(0.8f, 1.25f - 0.3125f, 0.8f, 1.3f);

    id = R.drawable.promo_particles;
    movieObject = script.addBitmap(id, start + delay, 500);
    movieObject.setScaleXRange(0.07f, 0.24f);
    movieObject.setAlphaRange(0.8f, 0.3f);
    movieObject.setPosition(0.28f, 1.25f - 0.3125f);

    return durationUnit;
  }

  /**
   * The order of the builder calls is the play order of the scenes. Each call adds its return
   * value to now, giving scene starts of 0, 2400, 3700, 7300, 9900, 13900 and 19400 and a total
   * length of 23400 ms. buildTitleScene must run for frameStart and frameEnd to be set.
   */
  private void buildMovieScript() {
    if (tintedBitmaps == null) {
      int base = 0xFFA052AB;
      // The main block and the five tinted blocks are 48x48 bitmaps filled with one colour each,
      // scaled up by the player.
      baseBitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
      baseBitmap.eraseColor(base);
      tintedBitmaps = new Bitmap[colors.length];
      for (int i = 0; i < tintedBitmaps.length; i++) {
        tintedBitmaps[i] = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        int tint = colors[i];
        tintedBitmaps[i].eraseColor(tint);
      }
    }

    int now = 0;

    AnimatedMovieScript ams = new AnimatedMovieScript();
    now += buildIntroScene(ams, now);
    now += buildFlashScene(ams, now);
    now += buildSpinnerScene(ams, now);
    now += buildFaceScene(ams, now);
    now += buildZoomScene(ams, now);
    now += buildFinalScene(ams, now);
    now += buildTitleScene(ams, now);

    // The finished script replaces whatever the view held; the caller restarts playback after
    // this.
    moviePlayerView.setScript(ams);
  }


  @Override
  public void onFrameShown(MoviePlayerView moviePlayerView, int timeInMillis) {
    // The range is half-open, so a frame at exactly frameEnd (22000) is no longer highlighted.
    boolean newState = timeInMillis >= frameStart && timeInMillis < frameEnd;
    if (newState != inFrame) {
      inFrame = newState;
      // The background resource is set only when the state flips, not on every drawn frame.
      downloadButton.setBackgroundResource(inFrame ?  R.drawable.promo_download_button_highlighted : R.drawable.promo_download_button);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_face_changer2_promo);
    findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        finish();
      }
    });

    referrerSource = CommonAnalyticsConstants.ReferrerSource.PHOTOSUITE_DRAWER;
    // Without a "source" extra the referrer stays PHOTOSUITE_DRAWER; with one, fromFullName
    // decides the value, which onStart reports and openDownloadPage passes to the store.
    if (getIntent() != null && getIntent().hasExtra("source")) {
      String source = getIntent().getStringExtra("source");
      referrerSource = CommonAnalyticsConstants.ReferrerSource.fromFullName(source);
    }

    downloadButton = findViewById(R.id.download);
    downloadButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        AnalyticsFactory.getAnalytics().trackUserEvent("FaceChanger2PromoScreen_Download_Click");
        openDownloadPage();
      }
    });

    moviePlayerView = (MoviePlayerView) findViewById(R.id.movie_player);
    moviePlayerView.setBackgroundColor(0);
    moviePlayerView.setOnPlayStateChangeListener(this);
    moviePlayerView.setOnDrawFrameListener(this);
    moviePlayerView.setPauseEnabled(false);
    moviePlayerView.setShowTimeLine(false);
    // Building the script waits for the first layout pass. The listener removes itself first, so
    // the script is built and restarted once per onCreate, not on every later layout.
    moviePlayerView.getViewTreeObserver().addOnGlobalLayoutListener(
        new ViewTreeObserver.OnGlobalLayoutListener() {

          @Override
          public void onGlobalLayout() {
            moviePlayerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            buildMovieScript();
            moviePlayerView.restart();
          }
        });
  }


  @Override
  protected void onPause() {
    super.onPause();
    moviePlayerView.pause();
  }

  @Override
  public void onResume() {
    super.onResume();

    // Once the promoted app is installed, for example after returning from the store, the promo
    // closes and reports RESULT_OK. Otherwise playback is paused and started again from the
    // beginning.
    boolean hasApp = AndroidUtil.isPackageInstalled(this, appInfo.getPackageName());
    if (hasApp) {
      setResult(RESULT_OK);
      finish();
    } else {
      moviePlayerView.pause();
      moviePlayerView.restart();
    }
  }

  private void openDownloadPage() {
    AndroidUtil.openAppInStore(this, referrerSource, appInfo.getPackageName());
  }

  @Override
  public void onPlayStarted(MoviePlayerView moviePlayerView) {
  }

  @Override
  public void onResumed(MoviePlayerView moviePlayerView) {
  }

  @Override
  public void onPlayCompleted(MoviePlayerView moviePlayerView) {
    // Restarting on completion makes the promo loop indefinitely.
    this.moviePlayerView.restart();
  }

  @Override
  public void onSeekCompleted(MoviePlayerView moviePlayerView, int positionInMillis) {
  }

  @Override
  public void onPaused(MoviePlayerView moviePlayerView, int positionInMillis) {
  }

  @Override
  public void onStart() {
    super.onStart();

    // The session started here is ended in onStop, so each visible period forms one session and
    // one source event.
    AnalyticsFactory.getAnalytics().startSession(this);
    AnalyticsFactory.getAnalytics().trackUserEventWithParams("FaceChanger2PromoScreen_Source", referrerSource.getFullName());
  }

  @Override
  protected void onStop() {
    super.onStop();

    AnalyticsFactory.getAnalytics().endSession(this);
  }
}
