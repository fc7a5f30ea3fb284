/*
 * Adds trailer-style layers only when the hardware-encoding preference is on. Installs first made
 * after a fixed timestamp get a semi-transparent background image. Movies longer than 2500 ms also
 * get a logo that slides into place over their last 2500 ms. Shorter movies get only the
 * background, for their full length.
 */
package com.ixneren.slideshow.moviestyle;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlAnimatedMovieScriptUtil;
import com.ixneren.common.android.video.GlScriptBitmapObject;
import com.ixneren.slideshow.Prefs;
import com.ixneren.slideshow.lib.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class TrailerDecorator extends MovieDecorator {
    private static final Interpolator interpolator = new DecelerateInterpolator();

    /**
     * A millisecond timestamp computed once, when the class loads, in the static block; it is
     * compared with the app's first install time.
     */
    private static final long releaseDate;

    static {
        Calendar releaseDateCal = new GregorianCalendar(2017, 8, 30);
        releaseDate = releaseDateCal.getTime().getTime();
    }

    @Override
    public void decorate(GlAnimatedMovieScript script, DirectorContext context) {
        int movieDuration = script.getDuration();

        // Nothing is added unless the watermark switch is on, which only a paid user can turn off.
        if(!Prefs.getInstance(context.getContext()).isUseHardwareEncoding()) return;

        float scale = context.getScale();

        // The border width is an eighth of the scale; half of it is added to 1 to get the logo's
        // start y.
        float borderWidth = 1f/8f * scale;
        int trailerDurationMs = 2500;
        int trailerBackgroundTimeMs = movieDuration;
        // For example, 10000 ms gives a 7500 ms background and a logo over the last 2500 ms, while
        // 2000 ms keeps a 2000 ms background and sets the logo duration to 0.
        if (movieDuration > trailerDurationMs) {
            trailerBackgroundTimeMs = movieDuration - trailerDurationMs;
        } else {
            trailerDurationMs = 0;
        }

        if (AndroidUtil.getFirstInstallTime(context.getContext()) > releaseDate) {
            //animated trailer background, cut off where the ending part starts
            GlScriptBitmapObject trailerPortrait = script.addResourceBitmap(R.drawable.trailer_background, 0, trailerBackgroundTimeMs);
            // The resting y comes from computeScaleFactor, using the bitmap's aspect ratio and the
            // scale.
            float movieBorderWidth = GlAnimatedMovieScriptUtil.computeScaleFactor(1f, 1f, trailerPortrait.getAspectRatio(context.getContext()), scale);
            trailerPortrait.setScaleX(1f);
            trailerPortrait.setPosition(0f, movieBorderWidth);
            trailerPortrait.setAlpha(0.8f);
            // Backgrounds longer than 2000 ms fade in from 0 to 0.8 over the first 800 ms; shorter
            // ones stay at 0.8 throughout.
            if (trailerBackgroundTimeMs > 2000) {
                trailerPortrait.addAlphaKeyframe(0, 0f);
                trailerPortrait.addAlphaKeyframe(800, 0.8f);
            }
        }

        if (trailerDurationMs > 0) {
            //trailer in the end

            GlScriptBitmapObject trailerLogo = script.addResourceBitmap(R.drawable.trailer_logo, movieDuration - trailerDurationMs, trailerDurationMs);

            float movieY = GlAnimatedMovieScriptUtil.toClipCoordinateScaled((1f+borderWidth/2f), scale);
            float movieBorderWidth = GlAnimatedMovieScriptUtil.computeScaleFactor(1f, 1f, trailerLogo.getAspectRatio(context.getContext()), scale);
            trailerLogo.setScaleX(1f);
            trailerLogo.setPositionRange(0, movieY, 0f, movieBorderWidth);
            // The keyframe at movieDuration - 1500 lies 1000 ms into the logo's 2500 ms span, so
            // the logo decelerates into its resting y by then.
            trailerLogo.addPositionKeyframeWithInterpolator(movieDuration - 2500 + 1000, 0, movieBorderWidth, interpolator);
        }
    }
}
