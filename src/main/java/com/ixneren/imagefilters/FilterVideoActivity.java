/*
 * Lets the user preview a video under one of a fixed list of color filters, then returns the
 * chosen filter's name to the caller. The video path, timing, speed, crop and starting filter come
 * from intent extras that IntentBuilder writes. When crop info is missing, the code falls back to
 * a cached aspect ratio, no crop and a centered focus. Each icon tap updates filterName, rebuilds
 * the movie script and hands it to the player controller; the first script is built only after the
 * player view's first layout. The floating button returns the name under the "fo" extra with
 * RESULT_OK, while every other exit leaves RESULT_CANCELED.
 */
package com.ixneren.imagefilters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.appcompat.app.AppCompatActivity;

import com.ixneren.ads.lib.BannerManager;
import com.ixneren.common.android.AnalyticsFactory;
import com.ixneren.common.android.Fab;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.HorizontalIconListView;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.media.MultiChannelAudioPlayer;
import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlAnimatedMovieScriptUtil;
import com.ixneren.common.android.video.GlMoviePlayerController;
import com.ixneren.common.android.video.GlMoviePlayerView;
import com.ixneren.common.android.video.VideoAttributesCache;
import com.ixneren.common.android.video.VideoFilterFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FilterVideoActivity extends AppCompatActivity implements GlMoviePlayerController.OnPlayerActionListener {

    private static final String TAG = FilterVideoActivity.class.getSimpleName();

    /**
     * A filter's position in this list is also its icon index in the horizontal list, because
     * onCreate builds the icons in the same order.
     */
    private static List<VideoFilterInfo> videoFilters;

    static {
        // Each entry reuses the icon and label ids of an image FilterName constant. For example,
        // GOLD shares those of CHAMPAIGN and GREENISH those of GRINNISH.
        videoFilters = new ArrayList<>();
        videoFilters.add(new VideoFilterInfo(VideoFilterFactory.VideoFilter.NONE, R.drawable.o, R.string.imagefilters_o));
        videoFilters.add(new VideoFilterInfo(VideoFilterFactory.VideoFilter.B_W, R.drawable.c, R.string.e));
        videoFilters.add(new VideoFilterInfo(VideoFilterFactory.VideoFilter.COOL, R.drawable.h, R.string.imagefilters_g));
        videoFilters.add(new VideoFilterInfo(VideoFilterFactory.VideoFilter.LOFI, R.drawable.l, R.string.imagefilters_l));
        videoFilters.add(new VideoFilterInfo(VideoFilterFactory.VideoFilter.GOLD, R.drawable.g, R.string.imagefilters_f));
        videoFilters.add(new VideoFilterInfo(VideoFilterFactory.VideoFilter.BLUISH, R.drawable.e, R.string.imagefilters_d));
        videoFilters.add(new VideoFilterInfo(VideoFilterFactory.VideoFilter.GREENISH, R.drawable.k, R.string.imagefilters_k));
        videoFilters.add(new VideoFilterInfo(VideoFilterFactory.VideoFilter.REDDISH, R.drawable.r, R.string.imagefilters_r));
        videoFilters.add(new VideoFilterInfo(VideoFilterFactory.VideoFilter.NEGATIVE, R.drawable.n, R.string.imagefilters_n));
    }

    private BannerManager bannerManager;
    private HorizontalIconListView iconList;
    private GlMoviePlayerView moviePlayerView;
    private GlMoviePlayerController playerController;

    private String videoPath;
    private int durationMs;
    private int offsetMs;
    private float speed;
    private float aspectRatio;
    private float cropLeft;
    private float cropRight;
    private float focusX;
    private float focusY;
    private String filterName;

    private void renderScript() {
        try {
            GlAnimatedMovieScript script = createMovieScript();
            playerController.setScript(script);
        } catch (IOException e) {
            Log.logError(TAG, "failed generating script: ", e);
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void selectCurrentFilterIcon() {
        if (filterName != null) {
            // Compares each constant's enum name with the stored string. If nothing matches, or
            // the name is null, the current selection stays as it was.
            for (int i = 0; i < videoFilters.size(); i++) {
                if (videoFilters.get(i).filter.name().equals(filterName)) {
                    iconList.setSelectedIndex(i);
                    break;
                }
            }
        }
    }

    private GlAnimatedMovieScript createMovieScript() throws IOException {

        // The script is rebuilt from the current fields on each call, so changing filters only
        // needs filterName updated before renderScript runs.
        return GlAnimatedMovieScriptUtil.createVideoScript(aspectRatio, videoPath, offsetMs, durationMs, focusX, focusY, cropLeft, cropRight, speed, 1f, filterName);
    }

    /**
     * Reads the key that returnResult writes, so the caller can pull the chosen filter out of the
     * result intent.
     */
    public static String getFilterNameFromIntent(Intent intent) {
        return intent.getStringExtra("fo");
    }

    private void pausePlayback() {
        // Checking isPlaying first makes a call that matches the current state do nothing.
        if (playerController.isPlaying()) {
            playerController.pause();
        }
    }

    private void resumePlayback() {
        if (!playerController.isPlaying()) {
            playerController.play();
        }
    }

    @Override
    public void onPlayPaused(GlMoviePlayerController moviePlayerController) {
        pausePlayback();
    }

    @Override
    public void onShareClicked(GlMoviePlayerController moviePlayerController) {
    }

    @Override
    public void onPlayStarted(GlMoviePlayerController moviePlayerController) {
        resumePlayback();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.b);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        iconList = (HorizontalIconListView) findViewById(R.id.a);

        final List<HorizontalIconListView.IconProvider> icons = new ArrayList<>(videoFilters.size());
        for (VideoFilterInfo filterInfo : videoFilters) {
            icons.add(filterInfo.iconProvider);
        }
        iconList.setIcons(icons);

        final Bundle extras = getIntent().getExtras();

        videoPath = extras.getString("ksvp");
        // Reads 0 when the extra is absent, because no default is given.
        durationMs = extras.getInt("kdmi");
        offsetMs = extras.getInt("komi", 0);
        speed = extras.getFloat("ksfi", 1);
        float[] cropInfo = extras.getFloatArray("kcinf");
        // The array must hold at least five floats, in the order setCropInfo writes them: aspect
        // ratio, left crop, right crop, focus x and focus y.
        if (cropInfo != null) {
            aspectRatio = cropInfo[0];
            cropLeft = cropInfo[1];
            cropRight = cropInfo[2];
            focusX = cropInfo[3];
            focusY = cropInfo[4];
        } else {
            // Without crop extras the code uses the cached aspect ratio (16:9 if none is cached),
            // the full width from 0 to 1, and a focus at the center.
            aspectRatio = VideoAttributesCache.getInstance().getAspectRatioOrDefault(videoPath, 16f / 9f);
            cropLeft = 0f;
            cropRight = 1f;
            focusX = 0.5f;
            focusY = 0.5f;
        }
        // When the extra is absent, the starting filter is NONE.
        filterName = extras.getString("kfi", VideoFilterFactory.VideoFilter.NONE.name());

        iconList.setOnIconClickListener(new HorizontalIconListView.OnIconClickListener() {
            @Override
            public void onIconClick(int index) {
                AnalyticsFactory.getAnalytics().trackUserEventWithParams("videoFilterClick", String.valueOf(index));
                filterName = videoFilters.get(index).filter.name();
                // Selecting by the new name, rather than by the tapped index, keeps the highlight
                // tied to whatever filterName now holds.
                selectCurrentFilterIcon();
                HandledExceptionLoggerFactory.getLogger().logMessage("applyVideoFilter:" + filterName);
                // Pausing first means the new script is handed to the player while it is stopped.
                pausePlayback();
                renderScript();
            }
        });

        selectCurrentFilterIcon();

        // Set up front so that leaving by back, by up, or through a script failure reports
        // cancellation to the caller.
        setResult(RESULT_CANCELED);
        final Fab fab = new Fab(this);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fab.hide();
                returnResult();
            }
        });
        fab.setIcon(R.drawable.F);

        fab.setPosition(iconList, Fab.GravityX.INNER_RIGHT, -1000, Fab.GravityY.OUTER_TOP, -1000);
        fab.show();

        moviePlayerView = (GlMoviePlayerView) findViewById(R.id.d);
        moviePlayerView.setShowTimeLine(GlMoviePlayerView.TimeLineMode.SLIDER_ON_PAUSE);
        moviePlayerView.setMovieScaleType(GlMoviePlayerView.ScaleType.FIT_CENTER);
        moviePlayerView.setMovieAspectRatio(aspectRatio);
        moviePlayerView.setShowPlayButton(true);
        moviePlayerView.setShowShareButton(false);

        MultiChannelAudioPlayer audioPlayer = new MultiChannelAudioPlayer(this);
        playerController = new GlMoviePlayerController(moviePlayerView, audioPlayer);
        playerController.setPlayerActionListener(this);
        // Delays building the first script until the player view's first layout pass. The listener
        // removes itself, so later layouts do not rebuild the script.
        moviePlayerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                moviePlayerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                renderScript();
            }
        });

        bannerManager = BannerManager.create(this);
    }

    private void returnResult() {
        Intent data = new Intent();
        // Uses the same "fo" key that getFilterNameFromIntent reads.
        data.putExtra("fo", filterName);

        AnalyticsFactory.getAnalytics().trackUserEventWithParams("videoFilterUsed", filterName);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onDestroy() {
        bannerManager.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        bannerManager.pause();
        // Pauses without the isPlaying check, and onResume does not restart playback.
        playerController.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        bannerManager.resume();
    }

    @Override
    public void onStart() {
        super.onStart();
        AnalyticsFactory.getAnalytics().startSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsFactory.getAnalytics().endSession(this);
    }

    /**
     * Pairs a video filter constant with the icon provider shown for it in the list.
     */
    private static class VideoFilterInfo {

        private VideoFilterFactory.VideoFilter filter;
        private HorizontalIconListView.IconProvider iconProvider;

        VideoFilterInfo(VideoFilterFactory.VideoFilter filter, int iconResId, int labelResId) {
            this.filter = filter;
            iconProvider = new HorizontalIconListView.IconProvider(iconResId, labelResId);
        }
    }

    public static class IntentBuilder {
        private Intent intent;

        public IntentBuilder(Context applicationContext) {
            intent = new Intent(applicationContext, FilterVideoActivity.class);
        }

        public Intent build() {
            return intent;
        }

        /**
         * Packs the five values in the index order that onCreate unpacks them.
         */
        public IntentBuilder setCropInfo(float aspectRatio, float leftCrop, float rightCrop, float focusX, float focusY) {
            intent.putExtra("kcinf", new float[]{aspectRatio, leftCrop, rightCrop, focusX, focusY});
            return this;
        }

        /**
         * Unlike setCropInfo, this setter and the ones after it return the Intent rather than the
         * builder.
         */
        public Intent setDurationMs(int durationMs) {
            intent.putExtra("kdmi", durationMs);
            return intent;
        }

        public Intent setFilterName(String filterName) {
            intent.putExtra("kfi", filterName);
            return intent;
        }

        public Intent setOffsetMs(int offsetMs) {
            intent.putExtra("komi", offsetMs);
            return intent;
        }

        public Intent setVideoPath(String videoPath) {
            intent.putExtra("ksvp", videoPath);
            return intent;
        }

        public Intent setSpeed(float speed) {
            intent.putExtra("ksfi", speed);
            return intent;
        }
    }
}
