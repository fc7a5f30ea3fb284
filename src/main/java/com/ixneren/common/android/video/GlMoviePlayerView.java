package com.ixneren.common.android.video;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.ixneren.common.android.UnitsHelper;
import com.ixneren.common.math.Range2F;

/**
 * An UI component to display GL animated movies.
 * This component is not designed to create a complete player with all required UI components.
 * Instead, it supplies some optional components (Time line, progress bar, controls) and let the rest to be implemented by the user.
 * The rest of the UI should be controlled by observing this view's events.
 */
@TargetApi(18)
public class GlMoviePlayerView extends FrameLayout implements GlMoviePlayerSeekBarView.OnSeekBarChangeListener,
        GlMoviePlayerRenderView.OnDrawFrameListener, GlMoviePlayerRenderView.OnPlayEndListener,
        GlMoviePlayerRenderView.OnPlayErrorListener {

    /**
     * Notified with onMovieStarted only from play(), when playback really starts. onMovieStopped
     * fires on pause, on play end and on play error.
     */
    public interface OnMovieStateChangeListener {
        void onMovieStarted(GlMoviePlayerView movieView);
        void onMovieStopped(GlMoviePlayerView movieView);
    }

    public interface OnPlayEndListener {
        void onPlayEnd();
    }

    public interface OnPlayErrorListener {
        void onPlayError();
    }

    /**
     * NONE makes the seek bar INVISIBLE, so it still takes space. The other modes show it, and
     * SLIDER_ON_PAUSE also turns on its slider while paused.
     */
    public enum TimeLineMode {
        NONE,
        THIN_LINE,
        SLIDER_ON_PAUSE
    }

    /**
     * Applied by resizing movieFrame in updateLayoutSize; the render view always fills movieFrame.
     */
    public enum ScaleType {
        FIT_CENTER,
        CENTER_CROP
    }
    
    public interface OnPlayerActionListener {
        void onPlayClicked(GlMoviePlayerView movieView);
        void onShareClicked(GlMoviePlayerView movieView);

        void onTouched(GlMoviePlayerView movieView);
    }

    public interface OnSeekListener {
        void onSeek();
    }

    private float movieAspectRatio = 1f;
    private int movieGravity = Gravity.CENTER;
    private ScaleType scaleType = ScaleType.FIT_CENTER;


    /**
     * Shared by the margin animations in setVisibleBottomForActionControls.
     */
    public final static Interpolator controlsInterpolator = new FastOutSlowInInterpolator();

    private FrameLayout movieFrame;
    private GlMoviePlayerRenderView renderView;
    private GlMoviePlayerSeekBarView seekBar;
    private LinearLayout controlsLayout;
    private GlMoviePlayerActionButtonView playButton;
    private GlMoviePlayerActionButtonView shareButton;

    private boolean showControlsOnMovieEnd = true;
    private boolean pauseOnTouch = true;
    private OnMovieStateChangeListener movieStateChangeListener;
    private OnPlayEndListener playEndListener;
    private OnPlayErrorListener playErrorListener;
    private OnPlayerActionListener playerActionListener;
    private OnSeekListener seekListener;


    public GlMoviePlayerView(Context context,  AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    /**
     * Sizes movieFrame for the scale type and sizes the controls to match. Before the first layout
     * the view size is zero, so it returns and waits for onSizeChanged. FIT_CENTER example: a
     * 1080x1920 view at ratio 1.777 gives height 607, which fits, so the frame is 1080x607. A
     * 1080x500 view cannot fit 607, so the frame becomes 888x500.
     */
    private void updateLayoutSize() {
        int frameWidth = getWidth();
        int frameHeight = getHeight();

        if (frameWidth == 0 || frameHeight == 0) {
            return;
        }
        FrameLayout.LayoutParams lp = getMovieFrameLayoutParams();
        if (scaleType == ScaleType.CENTER_CROP) {
            lp.width = frameWidth;
            lp.height = frameHeight;
        } else {
            int finalWidth = frameWidth;
            int finalHeight = (int) (frameWidth / movieAspectRatio);
            if (frameHeight >= finalHeight) {
                lp.width = finalWidth;
                lp.height = finalHeight;
            } else {
                finalHeight = frameHeight;
                finalWidth = (int) (frameHeight * movieAspectRatio);

                lp.height = finalHeight;
                lp.width = finalWidth;
            }
        }

        // request the layout on a later message loop pass
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                movieFrame.requestLayout();
            }
        });

        // Controls take half the frame height, capped at 96dp; a 120px frame gives 60px controls.
        // controlsLayout is a child of movieFrame, so the posted layout of movieFrame applies this
        // height too.
        int maxPx = (int) UnitsHelper.dpToPx(getContext(), 96);
        int controlsHeight = Math.min(lp.height / 2, maxPx);

        LayoutParams llp = (LayoutParams) controlsLayout.getLayoutParams();
        llp.height = controlsHeight;
    }

    private FrameLayout.LayoutParams getMovieFrameLayoutParams() {
        return (FrameLayout.LayoutParams) movieFrame.getLayoutParams();
    }

    /**
     * Fades the controls in only when at least one button is VISIBLE. The seek bar is switched to
     * PAUSED either way.
     */
    private void showControls() {
        if (areControlsVisible()) {
            controlsLayout.setVisibility(View.VISIBLE);
            AlphaAnimation a = new AlphaAnimation(0f, 1f);
            a.setDuration(200);
            controlsLayout.startAnimation(a);
        }
        seekBar.setMovieState(GlMoviePlayerSeekBarView.MovieState.PAUSED);
    }

    private void onMovieStopped() {
        setKeepScreenOn(false);

        if (movieStateChangeListener != null) {
            movieStateChangeListener.onMovieStopped(this);
        }
    }

    /**
     * True when a button is meant to be shown, whatever controlsLayout's own visibility is.
     */
    private boolean areControlsVisible() {
        return playButton.getVisibility() == View.VISIBLE || shareButton.getVisibility() == View.VISIBLE;
    }

    private void init(Context context) {
        createViews();
    }

    private void onPlayButtonClicked() {
        if (playerActionListener != null){
            playerActionListener.onPlayClicked(this);
        }
    }

    private void onShareButtonClicked() {
        if (playerActionListener != null){
            playerActionListener.onShareClicked(this);
        }
    }

    /**
     * Set a video script
     * @param script an animated movie script
     * @param hideControls true to keep the controls hidden
     */
    void setScript(GlAnimatedMovieScript script, boolean hideControls) {
        // The progress goes back to 0 for any new script, including null. The controls end up
        // INVISIBLE when there is no script, no visible button, or hideControls is set.
        renderView.setScript(script);
        seekBar.setProgress(0);
        if (script != null && areControlsVisible() && !hideControls) {
            showControls();
        } else {
            controlsLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Start playing the movie
     */
    public void play() {
        // Does nothing unless the movie is paused and ready. A repeated call therefore neither
        // restarts playback nor notifies the listener twice.
        if (renderView.isPaused() && renderView.isMovieReady()) {
            seekBar.setMovieState(GlMoviePlayerSeekBarView.MovieState.PLAYING);
            renderView.play();
            setKeepScreenOn(true);
            // Fades out only when the controls are actually on screen. The visibility is set right
            // after the animation starts, so the fade still plays.
            if (areControlsVisible() && controlsLayout.getVisibility() == View.VISIBLE) {
                AlphaAnimation a = new AlphaAnimation(1f, 0f);
                a.setDuration(200);
                controlsLayout.startAnimation(a);
                controlsLayout.setVisibility(View.INVISIBLE);
            }

            if (movieStateChangeListener != null) {
                movieStateChangeListener.onMovieStarted(this);
            }

        }
    }

    /**
     * Pause the movie playback
     */
    protected void pause() {
        // If already paused, the controls are hidden completely (GONE) when showControlsOnMovieEnd
        // is off. When actually pausing, they are shown only for a ready movie and only with that
        // flag on.
        if (! renderView.isPaused()) {
            renderView.pause();
            if (isMovieReady() && showControlsOnMovieEnd) {
                showControls();
            }

            onMovieStopped();
        }else {
            if (!showControlsOnMovieEnd) {
                controlsLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * callback called when the movie has reached its end
     */
    @Override
    public void onPlayEnd() {
        // Controls are shown first, then keep-screen-on is cleared and the state listener runs;
        // the end listener is called last.
        if (showControlsOnMovieEnd) {
            showControls();
        }
        onMovieStopped();
        if (playEndListener != null) {
            playEndListener.onPlayEnd();
        }
    }

    /**
     * Callback called when the user releases the seek bar
     */
    @Override
    public void onStopTrackingTouch() {
        // Brings the controls back after a seek drag, but only for a ready movie with a visible
        // button.
        if (isMovieReady() && areControlsVisible()) {
            controlsLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Callback called when the user starts touch the seek bar
     */
    @Override
    public void onStartTrackingTouch() {
        controlsLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Callback called when a GL frame is drawn
     */
    @Override
    public void onDrawFrame() {
        // Progress follows frames only while playing. While paused, a drag or seekTo is not
        // overwritten by redraws.
        if (! renderView.isPaused()) {
            seekBar.setProgress(renderView.getCurrentTimeFactor());
        }

    }

    /**
     * callback called when a play error occurred
     */
    @Override
    public void onPlayError() {
        if (showControlsOnMovieEnd) {
            showControls();
        }
        onMovieStopped();

        if (playErrorListener != null){
            playErrorListener.onPlayError();
        }
    }

    /**
     * callback called when the progress (seek bar location) has changed
     * @param progress the progress normalized to 1.0
     */
    @Override
    public void onProgressChanged(float progress) {
        // Each seek bar change seeks the renderer and notifies seekListener, so a drag calls
        // onSeek many times.
        renderView.seekTo(progress);
        if (seekListener != null) {
            seekListener.onSeek();
        }
    }

    /**
     * @return The current time in the movie
     */
    public int getCurrentTime() {
        return renderView.getCurrentTime();
    }

    /**
     * @return The current progress of time in the movie, normalized to 1.0
     */
    public float getCurrentTimeFactor() {
        return renderView.getCurrentTimeFactor();
    }


    /**
     * @return the bottom coordinate of this frame, in the window coordinate system
     */
    public int getFrameBottomInWindow() {
        int[] loc = new int[2];
        renderView.getLocationInWindow(loc);

        // The window y of the render view's top plus its height.
        return loc[1] + renderView.getHeight();
    }


    /**
     * @return the width of the frame in which the GL frame is rendered.
     * This width might be different than the view width when the view aspect ratio is different than the movie aspect ratio
     * @see #setMovieScaleType
     */
    public int getFrameWidth() {
        return renderView.getWidth();
    }

    /**
     * @return the progress of the time line  bar, normalized to 1.0
     */
    public float getProgress() {
        return seekBar.getProgress();
    }

    /**
     * Must run exactly once; a second call throws. The children are added as renderView, seekBar,
     * controlsLayout, so the later ones are drawn over the movie.
     */
    void createViews() {
        if (movieFrame != null) {
            throw new IllegalStateException("Inner views already created");
        }

        Context context = getContext();

        // create movieFrame
        movieFrame = new FrameLayout(context);
        FrameLayout.LayoutParams mflp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mflp.gravity = movieGravity;
        addView(movieFrame, mflp);

        // create render view
        renderView = new GlMoviePlayerRenderView(context);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        movieFrame.addView(renderView, lp);

        // attach event listeners
        renderView.setOnDrawFrameListener(this);
        renderView.setOnPlayEndListener(this);
        renderView.setOnPlayErrorListener(this);


        // create seekbar
        seekBar = new GlMoviePlayerSeekBarView(getContext());
        // The seek bar starts as PLAYING; setStartInPlayMode can change this before playback.
        seekBar.setMovieState(GlMoviePlayerSeekBarView.MovieState.PLAYING);

        LayoutParams slp = new LayoutParams(LayoutParams.MATCH_PARENT, (int)UnitsHelper.dpToPx(context, 48));
        slp.gravity = Gravity.BOTTOM;
        movieFrame.addView(seekBar, slp);

        seekBar.setOnSeekBarChangeListener(this);

        controlsLayout = new LinearLayout(getContext());
        // The controls stay GONE until setScript or a button setter makes them visible.
        controlsLayout.setVisibility(View.GONE);
        controlsLayout.setOrientation(LinearLayout.HORIZONTAL);
        // An initial 96dp; updateLayoutSize later sets the smaller of half the frame height and
        // 96dp.
        int height = (int) UnitsHelper.dpToPx(context, 96);

        slp = new LayoutParams(LayoutParams.WRAP_CONTENT, height);
        slp.gravity = Gravity.CENTER;
        movieFrame.addView(controlsLayout, slp);

        playButton = new GlMoviePlayerActionButtonView(context, GlMoviePlayerActionButtonView.Type.PLAY);
        controlsLayout.addView(playButton);
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onPlayButtonClicked();
            }
        });

        shareButton = new GlMoviePlayerActionButtonView(context, GlMoviePlayerActionButtonView.Type.SHARE);
        controlsLayout.addView(shareButton);
        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onShareButtonClicked();
            }
        });
    }

    boolean isMovieReady() {
        return renderView.isMovieReady();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // only lay out once the inner views exist
        if (movieFrame != null) {
            updateLayoutSize();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN pauses and notifies; moves and ups are passed to the superclass
        // untouched.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (pauseOnTouch) {
                pausePlayback();
            }

            if (playerActionListener != null) {
                playerActionListener.onTouched(this);
            }
        }
        return super.onTouchEvent(event);
    }


    protected boolean isPlaying() {
        // True only while a ready movie is playing, not paused.
        return renderView.isMovieReady() && !renderView.isPaused();
    }

    /**
     * Is the view ready
     */
    protected boolean isReady() {
        return renderView.isReady();
    }

    /**
     * Sets the aspect ratio of the movie to display.
     *
     * @param value the ratio between the movie's width and height
     */
    public void setMovieAspectRatio(float value) {
        // Same ratio means no relayout. The comparison is an exact float compare.
        if (value == movieAspectRatio) {
            return;
        }

        movieAspectRatio = value;
        if (renderView != null) {
            // Bottom margins from setVisibleBottomForActionControls were computed for the old
            // frame height, so they are reset before resizing.
            LayoutParams lp = (LayoutParams) seekBar.getLayoutParams();
            lp.bottomMargin = 0;

            lp = (LayoutParams) controlsLayout.getLayoutParams();
            lp.bottomMargin = 0;

            updateLayoutSize();
        }
    }

    /**
     * Sets where to position the movie within this view in case the movie aspect ratio is different
     * @param gravity See {@link android.view.Gravity}
     * @see #setMovieAspectRatio
     */
    public void setMovieGravity(int gravity) {
        // Stored even before the inner views exist, so that createViews can pick it up.
        movieGravity = gravity;
        if (movieFrame != null) {
            FrameLayout.LayoutParams lp = getMovieFrameLayoutParams();
            lp.gravity = gravity;
            movieFrame.requestLayout();
        }
    }

    /**
     * Sets the scale type for rendering the movie as texture.
     *
     * In {@link ScaleType#FIT_CENTER} we make sure tha the entire movie is visible without cropping.
     * In that case there may be blank areas.
     *
     * {@link ScaleType#CENTER_CROP} means the movie will fill the entire region. It may crop the movie if the view aspect ratio is
     * different than the movie aspect ratio.
     *
     * @param value the requested scale type
     */
    public void setMovieScaleType(ScaleType value) {
        if (value == scaleType) {
            return;
        }

        scaleType = value;
        if (renderView != null) {
            updateLayoutSize();
        }
    }

    /**
     * Sets a listener that is triggered for movie state changes
     * @param listener
     */
    protected void setOnMovieStateChangeListener(OnMovieStateChangeListener listener) {
        movieStateChangeListener = listener;
    }

    /**
     * Sets a listener that is triggered when the movie reaches its end
     * @param listener
     */
    protected void setOnPlayEndListener(OnPlayEndListener listener) {
        playEndListener = listener;
    }

    /**
     * Sets a listener that is triggered for each video error
     * @param listener
     */
    protected void setOnPlayErrorListener(OnPlayErrorListener listener) {
        playErrorListener = listener;
    }

    /**
     * Sets a listener that is triggered by the play and share buttons and when the view is touched
     * @param listener
     */
    protected void setOnPlayerActionListener(OnPlayerActionListener listener) {
        playerActionListener = listener;
    }

    /**
     * Sets a listener that is triggered when playback pointer is dragged.
     * @param listener
     */
    public void setOnSeekListener(OnSeekListener listener) {
        seekListener = listener;
    }

    /**
     * Sets whether playback should be paused once the view is touched
     */
    public void setPauseOnTouch(boolean pauseOnTouch) {
        this.pauseOnTouch = pauseOnTouch;
    }

    /**
     * Should the control bar be displayed on movie end
     *
     * @param showControlsOnMovieEnd
     */
    public void setShowControlsOnMovieEnd(boolean showControlsOnMovieEnd) {
        this.showControlsOnMovieEnd = showControlsOnMovieEnd;
    }

    public void setShowPlayButton(boolean show) {
        playButton.setVisibility(show ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE unless the movie is ready and some button is VISIBLE.
        int visibility = isMovieReady() && areControlsVisible() ? View.VISIBLE : View.INVISIBLE;
        controlsLayout.setVisibility(visibility);
    }

    public void setShowShareButton(boolean show) {
        shareButton.setVisibility(show ? View.VISIBLE : View.GONE);
        int visibility = isMovieReady() && areControlsVisible() ? View.VISIBLE : View.INVISIBLE;
        controlsLayout.setVisibility(visibility);
    }

    /**
     * Sets the way to show the movie time line
     * @param mode
     */
    public void setShowTimeLine(TimeLineMode mode) {
        if (mode == TimeLineMode.NONE) {
            seekBar.setVisibility(View.INVISIBLE);
        } else {
            seekBar.setVisibility(View.VISIBLE);
            seekBar.setShowSliderOnPause(mode == TimeLineMode.SLIDER_ON_PAUSE);
        }
    }

    /**
     * Should playback begin automatically or should the movie be shown paused
     * @param start True to start play automatically
     */
    public void setStartInPlayMode(boolean start) {
        if (start) {
            seekBar.setMovieState(GlMoviePlayerSeekBarView.MovieState.PLAYING);
        } else {

            seekBar.setMovieState(GlMoviePlayerSeekBarView.MovieState.PAUSED);
        }
    }

    /**
     * Sets the bottom boundary of the last part of the screen that is visible.
     * This allows to leave a gap under the view, so we won't cover action buttons
     *
     * @param visibleBottom The y coordinate of the last visible pixel of the screen, in the window coordinate system
     */
    public void setVisibleBottomForActionControls(int visibleBottom) {

        // Skipped before the first layout or while this view is not VISIBLE, because the sizes and
        // locations would not be meaningful.
        if ((getWidth() == 0) || (getVisibility() != View.VISIBLE)) {
            return;
        }

        final FrameLayout.LayoutParams seekBarLp = (FrameLayout.LayoutParams) seekBar.getLayoutParams();
        final FrameLayout.LayoutParams controlsLayoutLp = (FrameLayout.LayoutParams) controlsLayout.getLayoutParams();

        final int seekBarMarginBottomStart = seekBarLp.bottomMargin;
        final int controlsLayoutMarginBottomStart = controlsLayoutLp.bottomMargin;

        int[] loc = new int[2];

        int newSeekBarMargin;
        int newControlsLayoutMargin;

        // -1 means no limit: both margins go back to 0 and the render view's visible height is
        // left as it is.
        if (visibleBottom == -1) {
            newSeekBarMargin = 0;
            newControlsLayoutMargin = 0;
        } else {

            movieFrame.getLocationInWindow(loc);
            // How far the frame's bottom extends below visibleBottom. With frame top 200, height
            // 1000 and visibleBottom 1000, the margin is 200. The centered controls move by half
            // of it, which keeps them centered in the visible part.
            int margin = loc[1] + movieFrame.getHeight() - visibleBottom;
            newSeekBarMargin = margin;
            newControlsLayoutMargin = margin / 2;
        }

        // The clamp keeps the seek bar inside the frame and the controls within half the free
        // vertical space; a negative overlap becomes 0.
        newSeekBarMargin = Range2F.clampInt(newSeekBarMargin, 0, movieFrame.getHeight() - seekBar.getHeight());
        newControlsLayoutMargin = Range2F.clampInt(newControlsLayoutMargin, 0 , (movieFrame.getHeight() - controlsLayout.getHeight()) / 2);

        // The deltas are taken from the current margins, so calling again with the same value
        // animates nothing.
        final int seekBarMarginDelta = newSeekBarMargin - seekBarLp.bottomMargin;
        final int controlsLayoutMarginDelta = newControlsLayoutMargin - controlsLayoutLp.bottomMargin;

        if (seekBarMarginDelta != 0) {
            if (seekBar.getVisibility() == View.VISIBLE) {
                // Each animation step adds a fraction of the delta to the start margin captured
                // above. This way the steps do not accumulate. Hidden views jump straight to the
                // new margin.
                Animation a = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        seekBarLp.bottomMargin = seekBarMarginBottomStart + (int) (seekBarMarginDelta * interpolatedTime);
                        seekBar.setLayoutParams(seekBarLp);

                    }
                };

                a.setDuration(250);
                a.setInterpolator(controlsInterpolator);
                seekBar.startAnimation(a);
            } else {
                seekBarLp.bottomMargin = seekBarMarginBottomStart + seekBarMarginDelta;
                seekBar.setLayoutParams(seekBarLp);
            }
        }

        if (controlsLayoutMarginDelta != 0) {
            if (controlsLayout.getVisibility() == View.VISIBLE) {
                Animation a = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        controlsLayoutLp.bottomMargin = controlsLayoutMarginBottomStart + (int) (controlsLayoutMarginDelta * interpolatedTime);
                        controlsLayout.setLayoutParams(controlsLayoutLp);

                    }
                };

                a.setDuration(250);
                a.setInterpolator(controlsInterpolator);
                controlsLayout.startAnimation(a);
            } else {
                controlsLayoutLp.bottomMargin = controlsLayoutMarginBottomStart + controlsLayoutMarginDelta;
                controlsLayout.setLayoutParams(controlsLayoutLp);
            }
        }

        final int renderFrameHeight = renderView.getHeight();
        if (visibleBottom != -1) {
            renderView.getLocationInWindow(loc);
            // The visible height is capped at the render view's own height. With top 200, height
            // 1000 and visibleBottom 900, it is 700.
            int frameHeight = Math.min(renderFrameHeight, visibleBottom - loc[1]);
            renderView.setVisibleHeight(frameHeight);
        }
    }

    protected void releaseRenderer() {
        renderView.release();
    }

    protected void pauseRenderer() {
        renderView.onPause();
    }

    protected void resumeRenderer() {
        renderView.onResume();
    }

    /**
     * Unlike pause(), this always shows the controls, ignoring showControlsOnMovieEnd and
     * readiness. It does nothing when already paused.
     */
    protected void pausePlayback() {
        if (!renderView.isPaused()) {
            renderView.pause();
            showControls();
            onMovieStopped();
        }
    }

    protected void seekTo(float progress) {
        // Sets both the renderer and the seek bar, so the bar shows the new position even while
        // paused.
        renderView.seekTo(progress);
        seekBar.setProgress(progress);
    }
}
