/*
 * Lets the user pick a start offset, play duration, speed and volume for one video file, previews
 * the choice, and returns it in the result intent. Callers build the launch intent with
 * IntentBuilder, and onCreate reads those extras into fields, checks the file, loads the total
 * duration and wires up the range bar and the speed and volume seek bars. Each user change updates
 * the shared fields, refreshes the range bar and labels, and schedules a debounced rebuild of the
 * preview script in the player controller. Thumbnails are decoded on a background task once the
 * strip has been laid out, and are kept in a static cache. Back or the done button hands the
 * current selection to finishWithResult.
 */
package com.ixneren.video.rendering;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixneren.common.FileUtil;
import androidx.collection.LruCache;
import com.ixneren.common.TimeUtil;
import com.ixneren.common.android.AnalyticsFactory;
import com.ixneren.common.android.Fab;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.UnitsHelper;
import com.ixneren.common.android.media.MultiChannelAudioPlayer;
import com.ixneren.common.android.ui.RangeBar;
import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlAnimatedMovieScriptUtil;
import com.ixneren.common.android.video.GlMoviePlayerController;
import com.ixneren.common.android.video.GlMoviePlayerView;
import com.ixneren.common.android.video.VideoAttributesCache;
import com.ixneren.common.math.Range2F;

import java.io.IOException;
import java.util.Locale;

/**
 * Create an {@link Intent} using {@link IntentBuilder}.
 * If the result code is <code>RESULT_OK</code> then:
 * <ul>
 * <li>To fetch result video videoFileOffsetMs, call {@link #getResultVideoOffset(Intent)}</li>
 * <li>To fetch result max playback duration, call {@link #getResultMaxDuration(Intent)}</li>
 * <li>To fetch the videos play speed, call {@link #getResultSpeed(Intent)}</li>
 * <li>To fetch the videos volume, call {@link #getResultVolume(Intent)}</li>
 * </ul>
 * <p/>
 * Calling {@link #getResultVideoOffset(Intent)} or {@link #getResultSpeed(Intent)} otherwise will result
 * in undefined behaviour
 */
public class VideoTrimActivity extends AppCompatActivity implements Toolbar.OnMenuItemClickListener, GlMoviePlayerController.OnPlayerActionListener, GlMoviePlayerController.OnMovieStateChangeListener, GlMoviePlayerController.OnPlayEndListener, GlMoviePlayerController.OnPlayErrorListener{
    private static final String TAG = VideoTrimActivity.class.getSimpleName();
    /**
     * Input keys are written by IntentBuilder and output keys are read by the static result
     * getters; all keys share one extras bundle, so each must stay distinct.
     */
    private static final String MAX_DURATION_MILLIS_IN_KEY = "dmi";
    private static final String VIDEO_OFFSET_MILLIS_IN_KEY = "omi";
    private static final String VIDEO_OFFSET_MILLIS_OUT_KEY = "omo";
    private static final String SPEED_FACTOR_IN_KEY = "sfi";
    private static final String SPEED_FACTOR_OUT_KEY = "sfo";
    private static final String MAX_DURATION_MILLIS_OUT_KEY = "dmo";
    private static final String KEEP_END_OF_PLAY_KEY = "kelop";
    private static final String DURATION_CHANGE_ALLOWED_KEY = "dcbmi";
    private static final String SPEED_CHANGE_ALLOWED_KEY = "sfcbmi";
    private static final String VIDEO_PATH_KEY = "vp";
    private static final String MAX_DURATION_LIMIT_KEY = "maxdmli";
    private static final String MIN_DURATION_LIMIT_KEY = "mindmli";
    private static final String VOLUME_IN_KEY = "kvvi";
    private static final String VOLUME_OUT_KEY = "kvvo";
    private static final String KEEP_CROP_INFO_KEY = "kcinf";
    private static final String KEEP_AUDIO_PLAYING = "kap";
    private static final String KEEP_ACTION_TITLE = "keti";

    /**
     * These alias the output keys so that finishWithResult and the getters read and write the same
     * extras.
     */
    private static final String KEY_RESULT_MAX_DURATION = MAX_DURATION_MILLIS_OUT_KEY;
    private static final String KEY_RESULT_VIDEO_OFFSET = VIDEO_OFFSET_MILLIS_OUT_KEY;

    /**
     * Used only when no crop info was passed and VideoAttributesCache has no ratio for the video.
     */
    private static final float DEFAULT_ASPECT_RATIO = 16f / 9f;

    /**
     * Static, so it outlives a single activity instance; created lazily on the background thread
     * and keyed by path plus thumbnail count. With LruCache's default size of one per entry it
     * holds five thumbnail arrays.
     */
    private static LruCache<String, Bitmap[]> thumbnailCache;

    private TextView durationText;
    private TextView rangeText;
    private String videoPath;
    private GlMoviePlayerView playerView;
    private GlMoviePlayerController playerController;
    /**
     * Play time after the speed is applied, whereas videoOffsetMs and totalDurationMs are
     * source-video time; getPlayDurationMs and getScaledDurationMs convert between the two.
     */
    private int maxDurationMs;
    private int videoOffsetMs;
    /**
     * The speed seek bar sets one of 0.5, 0.75, 1, 1.5 or 2; the intent may pass any value.
     */
    private float speedFactor = 1;
    private float volume = 1f;
    private boolean durationChangeAllowed;
    private boolean speedChangeAllowed;
    private RangeBar rangeBar;
    /**
     * Given in play time, or -1 when the caller supplied none; updateRangeBar multiplies them by
     * speedFactor to get source time.
     */
    private int maxDurationLimitMs;
    private int minDurationLimitMs;

    private Handler handler = new Handler();
    /**
     * Keeps repeated playback errors from stacking up toasts; only the first error shows one.
     */
    private boolean toastShown;
    private boolean keepEndOfPlay;
    private LinearLayout thumbnailStrip;
    private int totalDurationMs;
    private float aspectRatio;
    private float cropOffsetX;
    private float cropScale;
    private float cropCenterX;
    private float cropCenterY;
    private SeekBar speedSeekBar;
    private SeekBar volumeSeekBar;
    private ImageView volumeIcon;

    /**
     * Play time of the selection: the requested maximum, capped by what remains after the offset
     * divided by the speed. Example: total 60000, offset 10000, speed 2 gives 25000; with
     * maxDurationMs 20000 the result is 20000.
     */
    private int getPlayDurationMs() {
        return (int) Math.min(maxDurationMs, (totalDurationMs - videoOffsetMs)/speedFactor);
    }

    /**
     * Each getter returns -1 when its extra is absent; finishWithResult only writes duration and
     * speed when the matching change was allowed.
     */
    public static int getResultMaxDuration(Intent intent) {
        return intent.getIntExtra(KEY_RESULT_MAX_DURATION, -1);
    }

    public static int getResultVideoOffset(Intent intent) {
        return intent.getIntExtra(KEY_RESULT_VIDEO_OFFSET, -1);
    }

    public static float getResultSpeed(Intent intent) {
        return intent.getFloatExtra(SPEED_FACTOR_OUT_KEY, -1);
    }

    public static float getResultVolume(Intent intent) {
        return intent.getFloatExtra(VOLUME_OUT_KEY, -1);
    }

    /**
     * Source-time span of the selection, the counterpart of getPlayDurationMs. Example:
     * maxDurationMs 20000 at speed 1.5 covers 30000 source ms, capped at totalDurationMs minus
     * videoOffsetMs. The float product avoids int overflow when maxDurationMs is
     * Integer.MAX_VALUE.
     */
    private long getScaledDurationMs() {
        return (long) Math.min(maxDurationMs * speedFactor, totalDurationMs - videoOffsetMs);
    }

    private void setupPlayer() {
        playerView = (GlMoviePlayerView) findViewById(R.id.movie_player_view);
        // The activity registers itself for all four controller callbacks, so pause, start, end,
        // error and stop events come back through the methods below.
        playerController = new GlMoviePlayerController(playerView, new MultiChannelAudioPlayer(this));
        playerController.setPlayerActionListener(this);
        playerController.setStateChangeListener(this);
        playerController.setPlayEndListener(this);
        playerController.setPlayErrorListener(this);

        playerView.setShowTimeLine(GlMoviePlayerView.TimeLineMode.SLIDER_ON_PAUSE);

        playerView.setMovieScaleType(GlMoviePlayerView.ScaleType.FIT_CENTER);
        playerView.setMovieAspectRatio(aspectRatio);
        playerView.setShowPlayButton(true);
        playerView.setShowShareButton(false);

        // The first script is not built here; it follows 500 ms later through the debounced
        // reload.
        scheduleScriptReload();
    }

    /**
     * Pausing removes the playback marker and rewrites rangeText, which the progress poller had
     * overwritten with the current time.
     */
    private void pausePlayback() {
        if (playerController.isPlaying()) {
            playerController.pause();
            rangeBar.setCurrentPosition(-1);
            updateTimeLabels();
        }
    }

    private void startPlayback() {
        if (!playerController.isPlaying()) {
            playerController.play();
        }
    }

    // Rebuilds the preview script from the current trim, speed and volume settings.
    private Runnable scriptRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // The script covers only the chosen window: it starts at videoOffsetMs, lasts
                // getPlayDurationMs and carries the crop, speed and volume settings.
                GlAnimatedMovieScript script = GlAnimatedMovieScriptUtil.createVideoScript(aspectRatio, videoPath, videoOffsetMs, getPlayDurationMs(), cropCenterX, cropCenterY, cropOffsetX, cropScale, speedFactor, volume, null);

                playerController.setScript(script);

            } catch (IOException e) {
                // On failure the activity closes, and the RESULT_CANCELED set in onCreate stays as
                // the result.
                Log.logError(TAG, "error creating script: ", e);
                Toast.makeText(VideoTrimActivity.this, R.string.error_playing_video, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    };

    /**
     * Polls every 50 ms and re-posts itself only while the controller is playing, so the loop ends
     * by itself once playback stops.
     */
    private void scheduleProgressUpdate() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (playerController.isPlaying()) {
                    // Converts the played fraction into source ms. Example: a factor of 0.5 with
                    // 10000 ms play time at speed 2 gives 10000, and with an offset of 5000 the
                    // marker sits at 15000.
                    int progress = (int) (playerView.getCurrentTimeFactor()*getPlayDurationMs() * speedFactor);
                    int progressMs = videoOffsetMs + progress;
                    rangeBar.setCurrentPosition(progressMs);
                    String progressTime = TimeUtil.format2(Locale.getDefault(), progressMs, TimeUtil.FormatType.MM_SS);
                    rangeText.setText(progressTime);
                    scheduleProgressUpdate();
                }
            }
        }, 50);

    }

    /**
     * Thumbnail generation
     */
    private void loadThumbnails() {
        // Called after layout so the strip has its real size. Example: a 1000 x 120 px strip gives
        // 1000/120 + 1 = 9 thumbnails, each 111 px wide.
        int h = thumbnailStrip.getHeight();
        int w = thumbnailStrip.getWidth();
        final int count = (w / h) + 1;

        final ImageView[] iconImageViews = new ImageView[count];
        final int thumbW = (int) ((float) w / (float) count);

        for (int i = 0; i < count; i++) {
            final LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(thumbW, h);
            ImageView iconImageView = new ImageView(this);
            iconImageView.setLayoutParams(p);
            iconImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iconImageView.setBackgroundColor(0x60FFFFFF);

            thumbnailStrip.addView(iconImageView);
            iconImageViews[i] = iconImageView;
            // A 1 px wide transparent view goes between neighbouring thumbnails.
            if (i < (count - 1)) {
                View gapView = new View(this);
                gapView.setBackgroundColor(0);
                thumbnailStrip.addView(gapView, 1, h);
            }
        }

        // Frames are decoded off the UI thread; each index is published as soon as it is ready,
        // and onProgressUpdate sets it on the matching view on the UI thread.
        new AsyncTask<String, Integer, Void>() {
            Bitmap[] bitmaps = new Bitmap[count];

            protected Void doInBackground(String... args) {
                String videoPath = args[0];

                // The count is part of the key, so strips of different sizes never share an array.
                final String cacheKey = videoPath + ":" + bitmaps.length;
                if (thumbnailCache == null) {
                    thumbnailCache = new LruCache<String, Bitmap[]>(5);
                }
                // On a cache hit every index is still published, because the image views are new
                // each time.
                if (thumbnailCache.get(cacheKey) != null) {
                    bitmaps = thumbnailCache.get(cacheKey);
                    for (int i = 0; i < count; i++) {
                        publishProgress(i);
                    }
                } else {
                    Uri u = Uri.parse(videoPath);
                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    mmr.setDataSource(VideoTrimActivity.this, u);

                    for (int i = 0; i < count; i++) {
                        // Evenly spaced from time 0. Example: 60000 ms and 9 thumbnails give
                        // 60000000 / 9 = 6666666 µs per step, so index 3 is at 19999998 µs. The
                        // long cast keeps the microsecond value from overflowing an int for long
                        // videos.
                        long timeUs = (long) totalDurationMs * 1000 / count * i;
                        Bitmap thumb = mmr.getFrameAtTime(timeUs);
                        if (thumb != null) {
                            // Scales the frame to thumbW wide and keeps its aspect ratio for the
                            // height.
                            int h = thumb.getHeight() * thumbW / thumb.getWidth();
                            bitmaps[i] = Bitmap.createScaledBitmap(thumb, thumbW, h, false);
                        } else {
                            Log.logTrace(TAG, "Can't get thumbnail # " + i + " at time: " + timeUs + " us.");

                            // A missing frame reuses the previous thumbnail; if the first frame is
                            // missing it stays null and the view shows only its background colour.
                            if (i > 0) {
                                bitmaps[i] = bitmaps[i - 1];
                            }
                        }
                        publishProgress(i);
                    }
                    // The array is cached only after every index has been tried, including any
                    // null entries.
                    thumbnailCache.put(cacheKey, bitmaps);
                }
                return null;
            }

            protected void onProgressUpdate(Integer... indexes) {
                int i = indexes[0];
                Bitmap bitmap = bitmaps[i];
                final ImageView v = iconImageViews[i];
                v.setImageBitmap(bitmap);
            }

        }.execute(videoPath);
    }

    /**
     * Clears the current script and debounces: removing the pending runnable means rapid changes,
     * such as dragging the range bar, cause a single rebuild 500 ms after the last one.
     */
    private void scheduleScriptReload() {
        playerController.setScript(null);
        handler.removeCallbacks(scriptRunnable);
        handler.postDelayed(scriptRunnable, 500);
    }

    /**
     * rangeText shows the start and end in source time, and durationText shows the play time.
     */
    private void updateTimeLabels() {
        String currentDuration = TimeUtil.format2(Locale.getDefault(), videoOffsetMs, TimeUtil.FormatType.MM_SS);
        currentDuration += " - ";
        currentDuration += TimeUtil.format2(Locale.getDefault(), videoOffsetMs + getScaledDurationMs(), TimeUtil.FormatType.MM_SS);
        rangeText.setText(currentDuration);

        String playDuration;
        // Under one second only tenths are shown: 750 ms becomes "0.7".
        if (getPlayDurationMs() < 1000) {
            playDuration = "0." + (getPlayDurationMs() / 100);
        } else {
            playDuration = TimeUtil.format2(Locale.getDefault(), getPlayDurationMs(), TimeUtil.FormatType.MM_SS);
        }
        durationText.setText(playDuration);
    }

    /**
     * Limits are converted from play time to source time. Example: a 3000 ms minimum at speed 2
     * becomes 6000 on the bar. They are applied only when the duration may change.
     */
    private void updateRangeBar() {
        if (durationChangeAllowed) {
            if (maxDurationLimitMs != -1) {
                rangeBar.setMaxProgressRange((int)(maxDurationLimitMs * speedFactor));
            }
            if (minDurationLimitMs != -1) {
                rangeBar.setMinProgressRange((int)(minDurationLimitMs * speedFactor));
            }
        }
        // The bar's end is recomputed from the derived span, so it is capped at the end of the
        // video.
        rangeBar.setRange(totalDurationMs, videoOffsetMs, (int) (videoOffsetMs + getScaledDurationMs()));
    }

    /**
     * A fresh background drawable is set on each call so the volume triangle is redrawn with the
     * new value.
     */
    private void updateVolumeUi() {
        volumeSeekBar.setBackground(new VolumeSeekbarBackgroundDrawable());
        // The icon shows muted when the volume is zero or the speed is not 1, matching the volume
        // listener, which ignores input at other speeds.
        if ((volume == 0) || (speedFactor != 1)) {
            volumeIcon.setImageResource(R.drawable.ic_volume_off);
        } else {
            if (volume <= 0.5f) {
                volumeIcon.setImageResource(R.drawable.ic_volume_low);
            } else {
                volumeIcon.setImageResource(R.drawable.ic_volume_high);
            }
        }

        if (speedFactor == 1) {
            volumeIcon.setColorFilter(Color.GRAY);
        } else {
            volumeIcon.setColorFilter(0xFFaaaaaa);
        }
    }

    @Override
    public void onPlayError(GlMoviePlayerController playerController) {
        if (!toastShown) {
            toastShown = true;
            Toast.makeText(this, R.string.error_playing_video, Toast.LENGTH_SHORT).show();
        }
        onPlayEnd(playerController);
    }

    @Override
    public void onMovieStopped(GlMoviePlayerController playerController) {
        rangeBar.setCurrentPosition(-1);
        updateTimeLabels();
    }

    /**
     * Takes the from handle as the new offset, clamped to 0..totalDurationMs. When the duration
     * may change, the selected source span becomes play time: from 10000 to 40000 at speed 1.5
     * gives maxDurationMs 20000. Otherwise maxDurationMs is kept, so moving the handles shifts a
     * window of fixed length.
     */
    void applyRangeSelection() {
        videoOffsetMs  = rangeBar.getProgressFrom();
        videoOffsetMs = Range2F.clampInt(videoOffsetMs, 0, totalDurationMs);
        if (durationChangeAllowed) {
            maxDurationMs = (int) ((rangeBar.getProgressTo() - rangeBar.getProgressFrom()) / speedFactor);
        }
        // Pushes the derived values back to the bar so it shows the capped span.
        updateRangeBar();
        scheduleScriptReload();
        updateTimeLabels();
    }

    /**
     * The offset and volume are always returned. The duration is returned only if it may change,
     * as getPlayDurationMs, so it is capped by the remaining video rather than being the raw
     * maximum. The speed is returned only if it may change.
     */
    void finishWithResult() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(VIDEO_OFFSET_MILLIS_OUT_KEY, videoOffsetMs);
        if (durationChangeAllowed) {
            resultIntent.putExtra(MAX_DURATION_MILLIS_OUT_KEY, getPlayDurationMs());
        }
        if (speedChangeAllowed) {
            resultIntent.putExtra(SPEED_FACTOR_OUT_KEY, speedFactor);
        }
        resultIntent.putExtra(VOLUME_OUT_KEY, volume);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void onPlayPaused(GlMoviePlayerController playerController) {
        pausePlayback();
    }

    @Override
    public void onPlayStarted(GlMoviePlayerController playerController) {
        startPlayback();
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        return false;
    }

    @Override
    public void onCreate(final Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_video_trim);

        Bundle extras = getIntent().getExtras();
        videoPath = extras.getString(VIDEO_PATH_KEY);

        // Set as the default first, so every early finish below (missing file, unreadable
        // duration, script error) reports a cancel.
        setResult(Activity.RESULT_CANCELED);

        if (!FileUtil.fileExists(videoPath)) {
            Toast.makeText(this, R.string.video_file_not_found, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Without a max duration the whole video after the offset plays; -1 marks a limit the
        // caller did not supply.
        maxDurationMs = extras.getInt(MAX_DURATION_MILLIS_IN_KEY, Integer.MAX_VALUE);
        maxDurationLimitMs = extras.getInt(MAX_DURATION_LIMIT_KEY, -1);
        minDurationLimitMs = extras.getInt(MIN_DURATION_LIMIT_KEY, -1);
        videoOffsetMs = extras.getInt(VIDEO_OFFSET_MILLIS_IN_KEY, 0);
        speedFactor = extras.getFloat(SPEED_FACTOR_IN_KEY, 1);
        volume = extras.getFloat(VOLUME_IN_KEY, 1);
        keepEndOfPlay = extras.getBoolean(KEEP_END_OF_PLAY_KEY);
        extras.getBoolean(KEEP_AUDIO_PLAYING);

        // Zero means no title was given, and the activity keeps its default title.
        int titleId = extras.getInt(KEEP_ACTION_TITLE, 0);
        if (titleId != 0) {
            setTitle(titleId);
        }

        durationChangeAllowed = extras.getBoolean(DURATION_CHANGE_ALLOWED_KEY, false);
        speedChangeAllowed = extras.getBoolean(SPEED_CHANGE_ALLOWED_KEY, false);

        // The array order matches IntentBuilder.withCropInfo: aspect ratio, offset X, scale,
        // centre X, centre Y.
        float[] cropInfo = extras.getFloatArray(KEEP_CROP_INFO_KEY);
        if (cropInfo != null) {
            aspectRatio = cropInfo[0];
            cropOffsetX = cropInfo[1];
            cropScale = cropInfo[2];
            cropCenterX = cropInfo[3];
            cropCenterY = cropInfo[4];
        } else {
            // With no crop info the video's own ratio is used, without scaling or offset, centred.
            aspectRatio = VideoAttributesCache.getInstance().getAspectRatioOrDefault(videoPath, DEFAULT_ASPECT_RATIO);
            cropOffsetX = 0f;
            cropScale = 1f;
            cropCenterX = 0.5f;
            cropCenterY = 0.5f;
        }

        try {
            totalDurationMs = (int) VideoAttributesCache.getInstance().getDuration(videoPath);
        } catch (IOException e) {
            Log.logTrace(TAG, "Failed to get video totalVideoDuration for: " + videoPath);
            finish();
            return;
        }

        // An offset past the end of the video falls back to 0; an offset equal to the total is
        // kept.
        if (videoOffsetMs >  totalDurationMs) {
            videoOffsetMs = 0;
        }

        findViewById(R.id.pause_area).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pausePlayback();
            }
        });

        thumbnailStrip = (LinearLayout) findViewById(R.id.thumbnails_layout);
        // The listener removes itself on its first call, so thumbnails load exactly once, as soon
        // as the strip has its size.
        thumbnailStrip.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                thumbnailStrip.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                loadThumbnails();
            }
        });

        rangeBar = (RangeBar) findViewById(R.id.range_bar);
        rangeBar.setRangeChangeAllowed(durationChangeAllowed);
        // Runs before rangeText and the player exist; updateRangeBar touches only the range bar
        // and the fields.
        updateRangeBar();
        // Starting to drag any handle pauses playback; stopping a drag only logs an analytics
        // event; and changes are applied only when fromUser is true.
        rangeBar.setOnSeekBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onFromTrackingStopped(RangeBar rangeBar) {
                AnalyticsFactory.getAnalytics().trackUserEventWithParams("videoTrimActivity_durationChanged", "from");
            }

            @Override
            public void onFromTrackingStarted(RangeBar rangeBar) {
                pausePlayback();
            }

            @Override
            public void onToTrackingStarted(RangeBar rangeBar) {
                pausePlayback();
            }

            @Override
            public void onRangeTrackingStopped(RangeBar rangeBar) {
                AnalyticsFactory.getAnalytics().trackUserEventWithParams("videoTrimActivity_durationChanged", "range");
            }

            @Override
            public void onRangeTrackingStarted(RangeBar rangeBar) {
                pausePlayback();
            }

            @Override
            public void onRangeChanged(RangeBar rangeBar, int min, int max, boolean fromUser) {
                if (fromUser) {
                    applyRangeSelection();
                }
            }

            @Override
            public void onToTrackingStopped(RangeBar rangeBar) {
                AnalyticsFactory.getAnalytics().trackUserEventWithParams("videoTrimActivity_durationChanged", "to");
            }

            @Override
            public void onFromChanged(RangeBar rangeBar, int progress, boolean fromUser) {
                if (fromUser) {
                    applyRangeSelection();
                }
            }

            @Override
            public void onToChanged(RangeBar rangeBar, int progress, boolean fromUser) {
                if (fromUser) {
                    applyRangeSelection();
                }
            }
        });

        Fab btn = new Fab(this);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });
        btn.setIcon(R.drawable.ic_done);
        btn.setPosition(rangeBar, Fab.GravityX.INNER_RIGHT, -1000, Fab.GravityY.CENTER_ON_TOP, 0);
        btn.show();

        if (speedChangeAllowed) {
            findViewById(R.id.speed_layout).setVisibility(View.VISIBLE);
            speedSeekBar = (SeekBar) findViewById(R.id.speed_seek_bar);
            speedSeekBar.setBackground(new SpeedSeekbarBackgroundDrawable());
            // Maps the incoming speed to the nearest of the five steps: below 0.75 gives 0, below
            // 1 gives 1, above 1.75 gives 4, above 1 gives 3, and exactly 1 gives 2. A speed of
            // 1.25 shows step 3, but speedFactor stays 1.25 until the user moves the bar.
            int progress = 2;
            if (speedFactor < 0.75) {
                progress = 0;
            } else if (speedFactor < 1) {
                progress = 1;
            } else if (speedFactor > 1.75) {
                progress = 4;
            } else if (speedFactor > 1) {
                progress = 3;
            }
            speedSeekBar.setProgress(progress);
            speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        pausePlayback();

                        if (progress == 0) {
                            speedFactor = 0.5f;
                        } else if (progress == 1) {
                            speedFactor = 0.75f;
                        } else if (progress == 2) {
                            speedFactor = 1;
                        } else if (progress == 3) {
                            speedFactor = 1.5f;
                        } else {
                            speedFactor = 2;
                        }
                        // The range bar is updated first because its limits scale with the speed;
                        // the volume UI follows because volume is disabled away from 1x; then the
                        // script reload and the labels.
                        updateRangeBar();
                        updateVolumeUi();
                        scheduleScriptReload();
                        updateTimeLabels();

                        AnalyticsFactory.getAnalytics().trackUserEventWithParams("videoTrimActivity_speedChanged", String.valueOf(speedFactor));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }

        rangeText = (TextView) findViewById(R.id.range_text);
        durationText = (TextView) findViewById(R.id.duration_text);
        toastShown = false;

        volumeSeekBar = (SeekBar) findViewById(R.id.volume_seek_bar);
        // Ten steps, each one tenth of the volume. The thumb is hidden through a mutated copy of
        // its drawable, so the change does not spread to other users of that drawable.
        volumeSeekBar.setMax(10);
        volumeSeekBar.getThumb().mutate().setAlpha(0);
        // Truncates the value: a volume of 0.75 starts at step 7.
        volumeSeekBar.setProgress((int) (10*volume));
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private float volumeOnStart;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                // Volume changes only at speed 1; at other speeds the bar can move, but volume and
                // the drawn triangle stay the same.
                if (fromUser && (speedFactor ==1) ) {
                    float progress = ((float) progressValue) / 10;
                    if (volume != progress) {
                        pausePlayback();
                        volume = progress;
                        updateVolumeUi();
                        AnalyticsFactory.getAnalytics().trackUserEventWithParams("videoTrimActivity_volumeChanged", String.valueOf(volume));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // The starting volume is remembered so that releasing the bar rebuilds the script
                // once, and only if the value actually changed, rather than on every step.
                volumeOnStart = volume;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (volume != volumeOnStart) {
                    scheduleScriptReload();
                }
            }
        });

        volumeIcon = (ImageView) findViewById(R.id.volume_icon);

        updateVolumeUi();
        updateTimeLabels();

        setupPlayer();
    }

    /**
     * Draws a full-width outlined triangle and a filled triangle whose width and height grow with
     * the activity's current volume. Example: with 8 px padding on a 208 px canvas, a volume of
     * 0.5 fills up to x = 104 at half the height.
     */
    private class VolumeSeekbarBackgroundDrawable extends Drawable {
        private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Path path = new Path();

        VolumeSeekbarBackgroundDrawable() {
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(0xffaaaaaa);
            strokePaint.setColor(0xff666666);

            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(UnitsHelper.dpToPx(VideoTrimActivity.this, 1));
        }

        @Override
        public void draw(Canvas canvas) {
            // Both triangles share a base at mid-height and rise to the right, leaving a 2 dp gap
            // from the top.
            int midY = canvas.getHeight() / 2;
            int totalW = canvas.getWidth();
            int padding = (int) UnitsHelper.dpToPx(VideoTrimActivity.this, 4);

            int linePadding = (int) UnitsHelper.dpToPx(VideoTrimActivity.this, 2);
            int h = midY - linePadding;
            final float startX = padding;
            final float endX = totalW - padding;
            final float volumeEndX = startX + (volume * (totalW - (2 * padding)));
            // At zero volume only the outline is drawn.
            if (volume > 0) {
                path.reset();
                path.moveTo(startX, midY);
                path.lineTo(volumeEndX, midY);
                path.lineTo(volumeEndX, midY - (volume * h));
                path.close();
                canvas.drawPath(path, fillPaint);
            }
            path.reset();
            path.moveTo(startX, midY);
            path.lineTo(endX, midY);
            path.lineTo(endX, midY - h);
            path.close();
            canvas.drawPath(path, strokePaint);
        }

        @Override
        public void setAlpha(int i) {
            //Unused
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            //Unused
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // playerController is null when onCreate returned early, for example because the file was
        // missing, so the lifecycle methods check it first.
        if (playerController != null) {
            playerController.releaseRenderer();
            playerController.release();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        if (playerController != null) {
            // Playback is stopped in onPause and the controller is resumed in onResume.
            playerController.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (playerController != null) {
            playerController.resume();
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // The analytics session is opened in onStart and closed in onStop.
        AnalyticsFactory.getAnalytics().startSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsFactory.getAnalytics().endSession(this);
    }

    @Override
    public void onPlayEnd(GlMoviePlayerController playerController) {
        // With keepEndOfPlay set, playback restarts when it ends, so the preview loops; otherwise
        // the marker is cleared.
        if (keepEndOfPlay) {
            startPlayback();
        } else {
            rangeBar.setCurrentPosition(-1);
        }
    }

    @Override
    public void onMovieStarted(GlMoviePlayerController playerController) {
        // Each movie start begins a new progress-polling loop, which runs until playback stops.
        scheduleProgressUpdate();
    }

    @Override
    public void onShareClicked(GlMoviePlayerController playerController) {
        //NO-OP
    }

    /**
     * Draws one vertical tick, 16 dp tall, at the horizontal centre of the speed bar.
     */
    private class SpeedSeekbarBackgroundDrawable extends Drawable {
        private Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int tickHalfLength;

        SpeedSeekbarBackgroundDrawable() {
            tickPaint.setColor(Color.DKGRAY);
            tickPaint.setStyle(Paint.Style.STROKE);
            tickPaint.setStrokeWidth(UnitsHelper.dpToPx(VideoTrimActivity.this, 2));

            tickHalfLength = (int) UnitsHelper.dpToPx(VideoTrimActivity.this, 8);
        }

        @Override
        public void draw(Canvas canvas) {
            int h = canvas.getHeight();
            int midX = canvas.getWidth() / 2;
            int midY = h / 2;
            canvas.drawLine(midX, midY - tickHalfLength, midX, midY + tickHalfLength, tickPaint);
        }

        @Override
        public void setAlpha(int i) {
            //Unused
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            //Unused
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Fluent builder in which each with method stores one extra. Extras left unset fall back in
     * onCreate to offset 0, speed 1, volume 1, an unlimited max duration and limits of -1. A video
     * path that does not point to an existing file closes the activity at once.
     */
    public static class IntentBuilder {
        private Intent intent;

        public IntentBuilder(Context context) {
            intent = new Intent(context, VideoTrimActivity.class);
        }

        public IntentBuilder withVideoPath(String videoPath) {
            intent.putExtra(VIDEO_PATH_KEY, videoPath);
            return this;
        }

        public IntentBuilder withDurationChangeAllowed() {
            intent.putExtra(DURATION_CHANGE_ALLOWED_KEY, true);
            return this;
        }

        public IntentBuilder withSpeedChangeAllowed() {
            intent.putExtra(SPEED_CHANGE_ALLOWED_KEY, true);
            return this;
        }

        public IntentBuilder withMaxDuration(int maxDuration) {
            intent.putExtra(MAX_DURATION_MILLIS_IN_KEY, maxDuration);
            return this;
        }

        public IntentBuilder withMinDurationLimit(int minDurationLimitMs) {
            intent.putExtra(MIN_DURATION_LIMIT_KEY, minDurationLimitMs);
            return this;
        }

        public IntentBuilder withVideoOffset(int videoOffset) {
            intent.putExtra(VIDEO_OFFSET_MILLIS_IN_KEY, videoOffset);
            return this;
        }

        public IntentBuilder withSpeedFactor(float speedFactor) {
            intent.putExtra(SPEED_FACTOR_IN_KEY, speedFactor);
            return this;
        }

        public IntentBuilder withKeepEndOfPlay() {
            intent.putExtra(KEEP_END_OF_PLAY_KEY, true);
            return this;
        }

        public IntentBuilder withKeepAudioPlaying() {
            intent.putExtra(KEEP_AUDIO_PLAYING, true);
            return this;
        }

        /**
         * The array order must match the indexes that onCreate reads.
         */
        public IntentBuilder withCropInfo(float aspectRatio, float cropOffsetX, float cropScale, float cropCenterX, float cropCenterY) {
            intent.putExtra(KEEP_CROP_INFO_KEY, new float[]{aspectRatio, cropOffsetX, cropScale, cropCenterX, cropCenterY});
            return this;
        }

        public IntentBuilder withVolume(float volume) {
            intent.putExtra(VOLUME_IN_KEY, volume);
            return this;
        }

        public IntentBuilder withTitle(int actionTitleId) {
            intent.putExtra(KEEP_ACTION_TITLE, actionTitleId);
            return this;
        }

        /**
         * Returns the builder's own Intent instance, so any with call made after build still
         * changes the returned intent.
         */
        public Intent build() {
            return intent;
        }
    }
}
