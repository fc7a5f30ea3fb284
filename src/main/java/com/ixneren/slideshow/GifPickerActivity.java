/*
 * Lets the user browse trending GIFs or search for them in a grid, and returns the picked one as a
 * sticker id. onCreate sets up the search field and grid and opens a disk cache, then loads
 * trending results 100 ms later. Searches and paging go through fetchGifs, which runs the request
 * on a background task and fills the shared gifs list that the adapter reads. Each cell downloads
 * its preview into the cache unless a fresh copy is there, and binding near the end asks for the
 * next page. A tap reuses an installed sticker or downloads and converts the GIF, then finishes
 * with the id.
 */
package com.ixneren.slideshow;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView.ViewHolder;

import com.ixneren.common.FileUtil;
import com.ixneren.common.android.AnalyticsFactory;
import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.DiskCache;
import com.ixneren.common.android.DownloadCallback;
import com.ixneren.common.android.Downloader;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.UnitsHelper;
import com.ixneren.common.android.media.model.AssetUri;
import com.ixneren.common.android.media.model.Sticker;
import com.ixneren.content.catalog.ContentItem;
import com.ixneren.content.packs.InstalledContentItems;
import com.ixneren.slideshow.GifHelper.ConversionResult;
import com.ixneren.slideshow.GifHelper.GifObject;
import com.ixneren.slideshow.GifHelper.GifSearchResult;
import com.ixneren.slideshow.GifHelper.PaginationObject;
import com.ixneren.slideshow.lib.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GifPickerActivity extends AppCompatActivity implements TextWatcher, TextView.OnEditorActionListener {

  static final String TAG = GifPickerActivity.class.getSimpleName();

  /**
   * Items the grid shows, in display order; the adapter reads this list directly for its count and
   * for binding.
   */
  private List<GifObject> gifs = new ArrayList<>();
  /**
   * Latest response, written on the background thread in fetchGifs; loadMoreIfNeeded reads its
   * pagination and mode to request the following page.
   */
  private GifSearchResult searchResult = null;
  private EditText searchInput;
  private RecyclerView gifList;
  private View clearButton;
  /**
   * Search text used by SEARCH fetches; only search and resetSearchField set it, not typing.
   */
  private String query;
  /**
   * True while a fetchGifs request is running, so paging never starts a second one.
   */
  private boolean loading = false;
  /**
   * Set when no more pages should be requested: always for trending, once the total is reached, or
   * after a failed request.
   */
  private boolean endReached;
  private TextView statusText;
  private View progressView;
  private DiskCache cache;
  private GifGridAdapter adapter;
  /**
   * Set once a response with offset 0 arrives; paging waits for it because searchResult is null
   * until then.
   */
  private boolean firstPageLoaded = false;


  /**
   * Places up to 24 installed gif stickers whose previews are still in the disk cache,
   * taken from the end of the installed list, at the start of the gifs list.
   */
  private void prependCachedStickers() {
    InstalledContentItems installedItems = InstalledContentItems.getInstance(this);
    Map gifItemsMap = installedItems.getStickersByPack(ContentItem.Type.ANIMATED_STICKER);
    // This is null when the pack has no stickers, which skips the whole step.
    List<Sticker> gifItems = (List) gifItemsMap.get("gif_virtual_pack_id");
    if (gifItems != null && !gifItems.isEmpty()) {
      List<GifObject> cachedObjects = new ArrayList<>();
      for (int i = 0; i < gifItems.size() && cachedObjects.size() < 24; i++) {
        // Walks the list backwards and keeps going past entries whose preview is gone. With 30
        // installed items, indices 29 downward are checked until 24 cached ones are found.
        Sticker sticker = gifItems.get(gifItems.size() - 1 - i);
        String id = sticker.getId();
        String filename = previewFileName(id);
        if (cache.exists(filename)) {
          // Only the id is set, because onBindViewHolder looks up the preview in the cache by that
          // id.
          GifObject gif = new GifObject();
          gif.id = id;
          cachedObjects.add(gif);
        }
      }
      // Inserted at index 0 so these come before the fetched results.
      gifs.addAll(0, cachedObjects);
    }
  }

  /**
   * Fits as many 160 dp tiles as the content width allows, at least one. For example, a 1080 px
   * width at 3 px per dp gives 480 px tiles and 2 columns. A width of 0 before layout also gives
   * 1.
   */
  private int computeColumnCount() {
    View contentView = findViewById(android.R.id.content);
    int width = contentView.getWidth();

    int tileSize = (int) UnitsHelper.dpToPx(this, 160);

    return Math.max((int)((float)width / tileSize), 1);
  }

  private void resetSearchField() {
    query = "";
    searchInput.setText("");
    // When the text watcher is attached, setText("") above hides the clear button through
    // afterTextChanged; this line hides it also when the watcher is not attached yet.
    clearButton.setVisibility(View.INVISIBLE);
  }

  @Override
  protected void onStart() {
    // Analytics session spans start to stop, matching endSession in onStop.
    AnalyticsFactory.getAnalytics().startSession(this);
    super.onStart();

    // reset the loading flag
    loading = false;
  }

  @Override
  protected void onStop() {
    AnalyticsFactory.getAnalytics().endSession(this);
    // Drops cached previews older than 7,200,000 ms each time the screen stops; onBindViewHolder
    // applies the same age limit to each file.
    cache.clearOlderThan(2 * 3600 * 1000); // 2 hours
    hideKeyboard(this);
    super.onStop();
  }

  @Override
  public void afterTextChanged(Editable s) {
    // Uses the trimmed text, so input made only of spaces also hides the button.
    String query = getQuery();
    // if text is empty, we hide the clear button
    int visibility = query.length() == 0 ? View.INVISIBLE : View.VISIBLE;
    clearButton.setVisibility(visibility);
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    // not interested
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    // not interested
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_gif_picker);
    progressView = findViewById(R.id.progress);
    clearButton = findViewById(R.id.clear_button);
    // Keeps the soft keyboard closed when the screen opens.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    clearButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        resetSearchField();
        showKeyboard(GifPickerActivity.this);
      }
    });

    searchInput = (EditText) findViewById(R.id.search_input);
    // Runs before the text watcher is attached, so the explicit hide in resetSearchField sets the
    // button's first state.
    resetSearchField();

    searchInput.setOnEditorActionListener(this);
    searchInput.addTextChangedListener(this);

    statusText = (TextView)findViewById(R.id.status_text);
    gifList = (RecyclerView) findViewById(R.id.gif_grid);
    gifList.setHasFixedSize(true);
    adapter = new GifGridAdapter();
    gifList.setAdapter(adapter);
    // The column count needs the measured width, so the layout manager is set only after the first
    // layout pass. The listener removes itself so this happens once.
    gifList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        gifList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        int columnCount = computeColumnCount();
        gifList.setLayoutManager(new GridLayoutManager(GifPickerActivity.this, columnCount));
      }
    });

    // If the cache cannot be created, the error is logged and the activity finishes.
    try {
      cache = new DiskCache(this, "gif_cache");
    } catch (IOException e) {
      Log.logTrace(TAG, "Can't init disk cache: " + e.getLocalizedMessage());
      HandledExceptionLoggerFactory.getLogger().logException(e);
      finish();
    }

    // The handler is bound to the main thread, so trending loads there 100 ms after onCreate
    // returns.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        loadTrending();
      }
    }, 100);

  }

  /**
   * Searches on the search or done action, or on an Enter key-down event. Anything else returns
   * false so default handling applies.
   */
  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    if (actionId == EditorInfo.IME_ACTION_SEARCH ||
        actionId == EditorInfo.IME_ACTION_DONE) {
      hideKeyboard(this);
      String query = getQuery();
      search(query);
      return true;
    }

    if (event != null) {
      if (event.getAction() == KeyEvent.ACTION_DOWN) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
          hideKeyboard(this);
          String query = getQuery();
          search(query);
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Trending is a single page: endReached is set first so the grid never asks for more, and
   * fetchGifs ignores the offset in this mode.
   */
  private void loadTrending() {
    showProgress();

    gifs.clear();
    String status = getString(R.string.trending_gifs_title) + " / " + getString(R.string.trending_gifs_subtitle);
    statusText.setText(status);
    endReached = true; // no adding to trending
    fetchGifs(0, GifHelper.QueryMode.TRENDING);
  }

  /**
   * Blank or whitespace-only queries are ignored. Otherwise the grid is emptied at once and the
   * new query replaces the old one before offset 0 is fetched.
   */
  private void search(String query) {
    if (query.trim().length() > 0) {
      showProgress();

      gifs.clear();
      adapter.notifyDataSetChanged();
      statusText.setText("");
      this.query = query;
      endReached = false;

      fetchGifs(0, GifHelper.QueryMode.SEARCH);
    }
  }

  private String getQuery() {
    return searchInput.getText().toString().trim();
  }

  private void showKeyboard(Context context) {
    InputMethodManager inputMgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    inputMgr.showSoftInput(searchInput, InputMethodManager.SHOW_FORCED);

    final InputMethodManager finalInputMgr = inputMgr;
    // The same request is repeated 100 ms later from the field's message queue.
    searchInput.postDelayed(new Runnable() {
      @Override
      public void run() {
        finalInputMgr.showSoftInput(searchInput, InputMethodManager.SHOW_FORCED);
      }
    }, 100);
  }

  private void hideKeyboard(Context context) {
    InputMethodManager inputMgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    inputMgr.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
  }

  /**
   * Guards run in this order: no request in flight, more pages exist, a first page has arrived,
   * and the list holds at most 200 items.
   */
  private void loadMoreIfNeeded() {
    // check if a request is already in progress
    if (loading) {
      return;
    }

    // Check to see if we have reached the end
    if (endReached) {
      return;
    }

    if (!firstPageLoaded) {
      return;
    }

    if (gifs.size() > 200) {
      return;
    }

    PaginationObject pagination = searchResult.pagination;
    // The next offset is the previous offset plus the returned count; offset 24 with count 24
    // requests 48.
    fetchGifs(Math.max(0, pagination.offset + pagination.count), searchResult.queryMode);
  }

  /**
   * Fetches 24 items per page on a background thread, stores the response in searchResult, and
   * applies it to the list in onPostExecute on the main thread.
   */
  private void fetchGifs(final int offset, final GifHelper.QueryMode queryMode) {
    loading = true;
    // execute search
    new AsyncTask<Void, Void, Boolean>() {
      @Override
      protected Boolean doInBackground(Void... params) {
        if (queryMode == GifHelper.QueryMode.SEARCH) {
          searchResult = GifHelper.searchStickers(GifPickerActivity.this, query, offset, 24);
        } else {
          // Trending takes no offset and fetches the first 24 items each time.
          searchResult = GifHelper.getTrendingStickers(GifPickerActivity.this, 24);
        }
        if (searchResult == null) {
          Log.logTrace(TAG, "Failed to get search gif result.");
          return Boolean.FALSE;
        }
        return Boolean.TRUE;
      }

      @Override
      protected void onPostExecute(Boolean success) {
        hideProgress();
        loading = false;

        if (success) {
          PaginationObject pagination = searchResult.pagination;

          // first page
          if (pagination.offset == 0) {
            // Earlier results are dropped so a new search or a trending load replaces the list
            // instead of appending to it.
            gifs.clear();
            firstPageLoaded = true;
          }

          gifs.addAll(searchResult.gifs);

          if (queryMode == GifHelper.QueryMode.TRENDING) {
            // Runs after addAll, so cached stickers end up ahead of the trending results.
            prependCachedStickers();
          }

          adapter.notifyDataSetChanged();

          // Stops paging once offset plus count covers the total; total 50, offset 48 and count 24
          // give 72, which ends it.
          if (pagination.totalCount <= pagination.count + pagination.offset) {
            endReached = true;
          }
        } else {
          // The failure message appears only when nothing is listed, but paging stops in every
          // failure case.
          if (gifs.size() == 0) {
            statusText.setText(R.string.gif_search_failed);
          }
          endReached = true;
        }
      }
    }.execute();
  }

  private void showProgress() {
    // runOnUiThread lets this be called from any thread.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        progressView.setVisibility(View.VISIBLE);
      }
    });
  }

  private void hideProgress() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        progressView.setVisibility(View.GONE);
      }
    });
  }

  @Override
  protected void onPause() {
    super.onPause();

    // hide the keyboard
    hideKeyboard(this);
  }


  /**
   * pendingPath is the cache path this holder's current download writes to. Callbacks act only
   * while it still matches, so a recycled holder bound to another gif ignores a stale download.
   */
  static class RecyclerViewHolder extends ViewHolder {
    GifImageView gifImage;
    String pendingPath;

    void showImage(String path) {
      gifImage.setSource(path);
    }

    private RecyclerViewHolder(View itemView) {
      super(itemView);
      gifImage = (GifImageView) itemView.findViewById(R.id.gif_image);
    }
  }

  /**
   * If a sticker with this id is already installed (its .png exists), the id is returned at once.
   * Otherwise the fixed-height GIF is downloaded to a temp file and converted.
   */
  private void onGifClicked(int pos) {
    showProgress();

    final String gifId = gifs.get(pos).id;

    // инстолирован ли уже такой стикер?
    String stickerPath = com.ixneren.common.android.Files.getAssetPath(this, AssetUri.fromExternal(gifId));
    if (FileUtil.fileExists(stickerPath + ".png")) {
      AnalyticsFactory.getAnalytics().trackUserEventWithParams("selectedGifSticker", "reused");

      Intent intent = new Intent();
      intent.putExtra(RESULT_PARAM, gifId);
      setResult(RESULT_OK, intent);
      finish();
      return;
    }

    String url = gifs.get(pos).fixedHeightUrl;

    final String tempPath = com.ixneren.common.android.Files.createTempFile(this);
    Downloader downloader =
        new Downloader(url, tempPath, null, false, new DownloadCallback<String>() {
          @Override
          public void onError(Throwable e) {
            // Called off the main thread, so the UI work is posted. The screen closes without
            // setting a result.
            Log.logError(TAG, "Failed to download gif.", e);
            AndroidUtil.postOnUiThread(new Runnable() {
              @Override
              public void run() {
                hideProgress();
                Toast.makeText(GifPickerActivity.this, R.string.gif_sticker_creation_failed, Toast.LENGTH_SHORT).show();
                finish();
              }
            });
          }

          @Override
          public void onProgress(int progress) {
          }

          @Override
          public void onStateChanged(int state) {
          }

          @Override
          public void onSuccess(String result) {
            // Hands the downloaded file and the id to createStickerFromGif.
            createStickerFromGif(tempPath, gifId);
          }
        });
    AndroidUtil.runInBackground(downloader);
  }

  /**
   * Converts in a background task, counting an already existing sticker as success. The activity
   * finishes either way, returning the id under RESULT_PARAM only on success.
   */
  private void createStickerFromGif(String srcGifPath, final String stickerId) {
    new AsyncTask<String, Void, Boolean>() {
      // Shadows the parameter; filled from params in doInBackground and read in onPostExecute.
      private String stickerId;

      @Override
      protected Boolean doInBackground(String... params) {
        String srcGifPath = params[0];
        stickerId = params[1];

        ConversionResult result = GifHelper.convertGifToSticker(GifPickerActivity.this, stickerId, srcGifPath);
        if (result == ConversionResult.SUCCESS || result == ConversionResult.STICKER_ALREADY_EXISTS_ERROR) {
          return true;
        }

        return false;
      }

      @Override
      protected void onPostExecute(Boolean success) {
        if (success) {
          AnalyticsFactory.getAnalytics().trackUserEventWithParams("selectedGifSticker", "new");
          Intent intent = new Intent();
          intent.putExtra(RESULT_PARAM, stickerId);
          setResult(RESULT_OK, intent);
        } else {
          IOException e = new IOException("Failed to create animated sticker from gif: " + stickerId);
          Log.logError(TAG, "Gif validation error for: ", e);
          HandledExceptionLoggerFactory.getLogger().logException(e);
          Toast.makeText(GifPickerActivity.this, R.string.gif_sticker_creation_failed, Toast.LENGTH_SHORT).show();
        }
        finish();
      }
    }.execute(srcGifPath, stickerId);
  }

  /**
   * Extra key under which the chosen sticker id is returned.
   */
  static final String RESULT_PARAM = "sticker_id_out";

  public static String getStickerIdResult(Intent data) {
    // Returns null when the result carries no id.
    return data.getStringExtra(RESULT_PARAM);
  }

  /**
   * Cache file name for a preview, e.g. id abc gives preview_abc.gif; prependCachedStickers uses
   * the same name to find cached items.
   */
  private static String previewFileName(String id) {
    return "preview_" + id + ".gif";
  }

  class GifGridAdapter extends RecyclerView.Adapter {
    private GifGridAdapter() {
    }

    @Override
    public int getItemCount() {
      return gifs.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
      final RecyclerViewHolder gifHolder = (RecyclerViewHolder) holder;

      String id = gifs.get(position).id;
      String cacheName = previewFileName(id);

      String filePath = cache.getPath(cacheName);
      final File f = new File(filePath);
      // Previews older than two hours are removed from the cache before use.
      if (f.exists() && f.lastModified() + (2 * 3600 * 1000) < System.currentTimeMillis()) { // 2 hours
        cache.remove(cacheName);
      }

      if (f.exists()) {
        gifHolder.showImage(filePath);
        // A cache hit clears pendingPath, so callbacks from an earlier download for this holder
        // are ignored.
        gifHolder.pendingPath = null;
      } else {
        // Blanks the cell while its preview downloads into the cache path.
        gifHolder.showImage(null);

        String url = gifs.get(position).fixedWidthUrl;
        DownloadCallback<String> callback = new DownloadCallback<String>() {
          @Override
          public void onError(Throwable e) {
            // Only the download the holder still waits for is handled; its file is deleted.
            if (filePath.equals(gifHolder.pendingPath)) {
              gifHolder.pendingPath = null;
              Log.logError(TAG, "download Error: ", e);
              HandledExceptionLoggerFactory.getLogger().logException(e);
              FileUtil.deleteFile(filePath);
            }
          }

          @Override
          public void onProgress(int progress) {
          }

          @Override
          public void onStateChanged(int state) {
          }

          @Override
          public void onSuccess(String result) {
            if (filePath.equals(gifHolder.pendingPath)) {
              gifHolder.pendingPath = null;
              // Validated on the callback thread. A valid file is shown on the UI thread, and an
              // invalid one is deleted so a later bind downloads it again.
              boolean valid = GifHelper.isValidGif(filePath);
              if (valid) {
                AndroidUtil.postOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    gifHolder.showImage(filePath);

                  }
                });
              } else {
                IOException e = new IOException("Failed to validate gif: " + filePath);
                Log.logError(TAG, "Gif validation error for: ", e);
                HandledExceptionLoggerFactory.getLogger().logException(e);
                FileUtil.deleteFile(filePath);
              }
            }
          }
        };
        Downloader downloader = new Downloader(url, filePath, null, true, callback);
        // Set before the download starts so the callbacks can match it.
        gifHolder.pendingPath = filePath;
        AndroidUtil.runInBackground(downloader);
      }

      // load the next page when nearing the end of the list
      if (position >= gifs.size() - 2) {
        // With 24 items, binding position 22 or later triggers the check.
        loadMoreIfNeeded();
      }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = getLayoutInflater().inflate(R.layout.gif_picker_item, parent, false);
      final RecyclerViewHolder holder = new RecyclerViewHolder(view);
      holder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Uses the holder's current position rather than the position captured at bind time.
          onGifClicked(holder.getAdapterPosition());
        }
      });
      return holder;
    }
  }
}
