/*
 * Screen that previews image filters on a photo and writes the chosen result to a file. The source
 * path, output path and an optional starting filter name arrive as intent extras. A horizontal
 * icon list picks entries from a fixed static filter list, and FilterImageView shows a preview
 * made by drawing its scaled source into its filtered bitmap and filtering that. Confirming with
 * the floating button either returns at once for position 0, no filter, or reloads the image in
 * ApplyFilterTask, filters it, saves it as JPEG and returns the output path and filter name.
 */
package com.ixneren.imagefilters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ixneren.ads.lib.BannerManager;
import com.ixneren.common.android.AnalyticsFactory;
import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.BitmapHelper;
import com.ixneren.common.android.Fab;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.HorizontalIconListView;
import com.ixneren.common.android.Log;
import com.ixneren.imagefilters.ImageFilterFactory.FilterName;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FilterImageActivity extends AppCompatActivity {

    /**
     * Fills one Intent for this screen; each with-method puts an extra and returns that Intent
     * rather than the builder, so only one with-call can follow the constructor in a chain.
     */
    public static class IntentBuilder {
        private Intent intent;

        public IntentBuilder(Context ctx) {
            intent = new Intent(ctx, FilterImageActivity.class);
        }

        public Intent build() {
            return intent;
        }
        
        public Intent withFilterName(String currentFilterName) {
            intent.putExtra(EXTRA_CURRENT_FILTER_NAME, currentFilterName);
            return intent;
        }
        
        public Intent withResultPath(String path) {
        	intent.putExtra(EXTRA_FILTERED_PATH, path);
        	return intent;
        }
        
        public Intent withSourcePath(String path) {
        	intent.putExtra(EXTRA_BG_PATH, path);
        	return intent;
        }
        
        public Intent withOutputPath(String path) {
            intent.putExtra(EXTRA_OUTPUT_PATH, path);
            return intent;
        }
    }

    private static final String TAG = "FilterImageActivity";

    /**
     * Built once in the static block and shared by all instances; list index equals icon position,
     * and index 0 must stay NONE because position 0 is treated as unfiltered everywhere.
     */
    private static List<FilterInfo> filters;

    private String sourcePath;
    private String outputPath;
    /**
     * Index into filters of the chosen filter; 0 means no filter.
     */
    private int selectedPosition;

    private FilterImageView imageView;
    private View progressView;
    private HorizontalIconListView iconList;

    private BannerManager bannerManager;

    static {
        filters = new ArrayList<FilterInfo>();
        // The order of this array is the order of the icons and of the positions used everywhere
        // else.
        for (FilterName filterName : new FilterName[]{FilterName.NONE,
                FilterName.REDDISH, FilterName.B_W, FilterName.SHADOW,
                FilterName.YOLK, FilterName.WORN, FilterName.BLUISH,
                FilterName.PINHOLE, FilterName.COOL, FilterName.LOFI,
                FilterName.SEPIA,
                FilterName.DARKY, FilterName.TV_PRO, FilterName.GRINNISH, FilterName.VINTAGE,
                FilterName.LOMO,
                FilterName.B_W_1,
                FilterName.BINARY, FilterName.NEGATIVE, FilterName.BLOOM, FilterName.FRESH,
                FilterName.CHAMPAIGN,
        }) {
            filters.add(new FilterInfo(filterName));
        }
    }

    /**
     * Does the full-size filter and save off the main thread; success and filterInfo are set in
     * doInBackground and read in onPostExecute.
     */
    private class ApplyFilterTask extends AsyncTask<Void, Void, Void> {
        private boolean success = false;
        private FilterInfo filterInfo;

        @Override
        protected Void doInBackground(Void... params) {
            Point imageSize = BitmapHelper.getImageSize(sourcePath);
            // The longer side of the source image.
            int width = Math.max(imageSize.x, imageSize.y);

            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                    .getDefaultDisplay();
            int screenSize = Math.max(display.getWidth(), display.getHeight());
            // The target long side is four times the screen's long side, two before Honeycomb and
            // three before Jelly Bean. The sample size is the rounded ratio, at least 1: a 4000 px
            // photo on a 1920 px screen gives reqSize 7680 and sampleSize 1, while 12000 px gives
            // round(1.56) = 2.
            int reqSize = screenSize * 4;
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                reqSize = screenSize * 2;
            }else if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                reqSize = screenSize * 3;
            }

            final int sampleSize = Math.max(1, Math.round((float) width
                    / (float) reqSize));

            // The bitmap must be mutable because the filter changes it in place before it is
            // compressed.
            Bitmap bmp = BitmapHelper.loadMutableBitmap(new File(sourcePath),
                    sampleSize, 4);
            // If loading fails, success stays false and onPostExecute reports the failure.
            if (bmp != null) {

                // The filter is read from selectedPosition at run time, not captured when the task
                // was created.
                filterInfo = filters.get(selectedPosition);

                try {
                    applyFilter(bmp, filterInfo);
                } catch (ImageFilterException e) {
                    Log.logTrace(TAG, "Error applyting filter " + e);
                    success = false;
                    // On a filter failure the bitmap is freed and the task ends unsuccessful.
                    bmp.recycle();
                    return null;
                }

                try {
                    OutputStream outputStream = new FileOutputStream(outputPath);
                    // JPEG at quality 90; success follows compress's return value.
                    boolean written = bmp.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                    outputStream.close();
                    success = written;
                    bmp.recycle();
                } catch (IOException e) {
                    // An open, write or close failure leaves success false, so the user sees the
                    // failure toast.
                    Log.logTrace(TAG, "Error saving bitmap " + e);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Both branches finish the activity; on failure the result stays RESULT_CANCELED as
            // set in onCreate.
            if (success) {
                Intent data = new Intent();
                data.putExtra(EXTRA_FILTERED_PATH, outputPath);
                data.putExtra(EXTRA_CURRENT_FILTER_NAME, filterInfo.filterName.name());
                AnalyticsFactory.getAnalytics().trackUserEventWithParams("filterUsed",
                        filterInfo.filterName.name());
                setResult(RESULT_OK, data);
            } else {
                Toast.makeText(FilterImageActivity.this,
                        R.string.failed_applying_filter, Toast.LENGTH_LONG)
                        .show();
                AnalyticsFactory.getAnalytics().trackUserEventWithParams("filterUsed", "error");
            }
            finish();
        }

    }

    /**
     * Keeps the icon list and selectedPosition in step, then either shows the unfiltered source
     * for position 0 or redraws the preview; position indexes filters directly, so it must be in
     * range.
     */
    private void applyFilterAt(int position) throws ImageFilterException {
        HandledExceptionLoggerFactory.getLogger().logMessage(
                "applyFilter->position=" + position);
        iconList.setSelectedIndex(position);
        selectedPosition = position;

        if (position == 0) {
            imageView.setShowFiltered(false);
        } else {
            FilterInfo filterInfo = filters.get(position);

            // Throws while the view has not yet allocated its filtered bitmap, which is why
            // onCreate applies the starting filter again from the allocation callback.
            drawFiltered(imageView.getSourceBitmap(),
                    imageView.getFilteredBitmap(), filterInfo);
            imageView.setShowFiltered(true);
        }
    }

    /**
     * Draws the scaled bitmap into the filtered bitmap and applies the filter to it.
     *
     * @throws ImageFilterException
     */
    private void drawFiltered(Bitmap scaledBitmap, Bitmap filteredBitmap,
                              FilterInfo filterInfo) throws ImageFilterException {
        if (filteredBitmap == null) {
            // The callers turn this into an error toast instead of drawing.
            throw new ImageFilterException("filteredBitmap is null");
        }

        // Clearing first keeps output of an earlier filter out of the new preview when the source
        // is null or does not cover the whole bitmap.
        filteredBitmap.eraseColor(Color.TRANSPARENT);

        Canvas canvas = new Canvas(filteredBitmap);
        if (scaledBitmap != null) {
            canvas.drawBitmap(scaledBitmap, 0, 0, null);
        }

        // Each filter starts from a fresh copy of the source, so switching filters never stacks
        // effects.
        applyFilter(filteredBitmap, filterInfo);
    }

    private void applyFilter(Bitmap bmp, FilterInfo filterInfo) throws ImageFilterException {
        // A new filter object is made on each call and it changes bmp in place.
        ImageFilterFactory.createFilter(filterInfo.filterName).apply(this, bmp, null);
    }

    private void saveFilteredImage() {
        // Position 0 writes no file: RESULT_OK comes with an empty Intent, so no filtered path or
        // filter name extra is present.
        if (selectedPosition == 0) {
            setResult(RESULT_OK, new Intent());
            AnalyticsFactory.getAnalytics().trackUserEventWithParams("filterUsed", "none");
            finish();
        } else {
            progressView.setVisibility(View.VISIBLE);
            // The preview bitmaps are freed before the full image is loaded, so the preview cannot
            // be redrawn after this; the activity finishes when the task ends.
            imageView.recycleBitmaps();
            new ApplyFilterTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void showError() {
        AndroidUtil.showToast(this, R.string.error_applying_filter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_image);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        imageView = (FilterImageView) findViewById(R.id.bgImage);
        progressView = findViewById(R.id.progress);

        iconList = (HorizontalIconListView) findViewById(R.id.iconList);
        List<HorizontalIconListView.IconProvider> iconProviders = new ArrayList<HorizontalIconListView.IconProvider>(
                filters.size());
        for (FilterInfo filterInfo : filters) {
            iconProviders.add(filterInfo.icon);
        }
        iconList.setIcons(iconProviders);

        // Starts unfiltered; an incoming filter name may change this below.
        selectedPosition = 0;
        iconList.setOnIconClickListener(new HorizontalIconListView.OnIconClickListener() {
            @Override
            public void onIconClick(int position) {
                AnalyticsFactory.getAnalytics().trackUserEventWithParams("filterClick", String.valueOf(position));
                try {
                    applyFilterAt(position);
                } catch (ImageFilterException e) {
                    showError();
                }
            }
        });

        // Cancelled stays the result for back and up navigation; only saveFilteredImage and the
        // task replace it.
        setResult(RESULT_CANCELED);

        final Fab fab = new Fab(this);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is hidden before the save begins.
                fab.hide();
                saveFilteredImage();
            }
        });
        fab.setIcon(R.drawable.ic_done_white_24_px);
        fab.setPosition(iconList, Fab.GravityX.INNER_RIGHT,
                -1000, Fab.GravityY.OUTER_TOP,
                -1000);

        fab.show();

        // The extras are read without a null check, so the launching intent must carry them.
        Bundle bundle = getIntent().getExtras();
        sourcePath = bundle.getString(EXTRA_BG_PATH);
        outputPath = bundle.getString(EXTRA_OUTPUT_PATH);
        final String filter = bundle.getString(EXTRA_CURRENT_FILTER_NAME);

        imageView.setSourceBitmapPath(sourcePath);
        // The name is matched against enum names; a missing or unknown name leaves position 0.
        if (filter != null) {
            for (int i = 0; i < filters.size(); i++) {
                if (filters.get(i).filterName.name().equals(filter)) {
                    selectedPosition = i;
                    break;
                }
            }
        }
        iconList.setSelectedIndex(selectedPosition);
        // The preview can be drawn only after FilterImageView has allocated its bitmaps, so the
        // starting filter is applied from this callback.
        imageView.setOnBitmapsAllocatedListener(new FilterImageView.OnBitmapsAllocatedListener() {
            @Override
            public void onBitmapsAllocated() {
                try {
                    applyFilterAt(selectedPosition);
                } catch (ImageFilterException e) {
                    showError();
                }
            }
        });

        // Destroyed, paused and resumed from the matching lifecycle methods below.
        bannerManager = BannerManager.create(this);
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
        // The analytics session spans onStart to onStop.
        AnalyticsFactory.getAnalytics().startSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsFactory.getAnalytics().endSession(this);
    }

    /**
     * Pairs a filter name with the icon and label resources shown for it in the list.
     */
    static class FilterInfo {
        private HorizontalIconListView.IconProvider icon;
        private FilterName filterName;

        public FilterInfo(FilterName filterName) {
            icon = new HorizontalIconListView.IconProvider(filterName.getIconResId(),
                    filterName.getLabelResId());
            this.filterName = filterName;
        }
    }

    /**
     * Keys shared by IntentBuilder, onCreate and the result; the filtered path and filter name
     * keys are public because callers read them from the returned Intent.
     */
    private static final String EXTRA_BG_PATH = "a";
    public static final String EXTRA_FILTERED_PATH = "b";
    public static final String EXTRA_CURRENT_FILTER_NAME = "c";
    
    private static final String EXTRA_OUTPUT_PATH = "d";
}
