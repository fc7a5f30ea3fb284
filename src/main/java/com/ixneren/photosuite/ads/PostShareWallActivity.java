/*
 * Shows a card wall after sharing: an optional message, a native ad, a remove-ads card, a row of
 * unlocked content packs that are not yet installed, and one promoted app offer, followed by blank
 * space. Callers build the start intent with IntentBuilder, which stores the message resource and
 * the intents to launch for extension and remove-ads clicks. loadNativeAds has to run before the
 * grid is built, so that the static ads helper exists. The grid is filled after its first layout
 * gives it a size, and the activity finishes as soon as it is paused.
 */
package com.ixneren.photosuite.ads;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.ixneren.ads.NativeAdsIds;
import com.ixneren.ads.lib.AdsService;
import com.ixneren.ads.lib.Offer;
import com.ixneren.ads.lib.IxnerenAds;
import com.ixneren.common.android.AnalyticsFactory;
import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.CommonAnalyticsConstants;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.UnitsHelper;
import com.ixneren.common.android.gallerygrid.ContentGridView;
import com.ixneren.common.android.gallerygrid.EmptyRowData;
import com.ixneren.common.android.gallerygrid.GenericLayoutRowData;
import com.ixneren.common.android.gallerygrid.HeaderRowData;
import com.ixneren.common.android.gallerygrid.ItemsRowData;
import com.ixneren.common.android.gallerygrid.NativeAdRowData;
import com.ixneren.common.android.gallerygrid.PromotedAppRowData;
import com.ixneren.common.android.gallerygrid.RemoveAdsPromotionRowData;
import com.ixneren.common.android.gallerygrid.RowData;
import com.ixneren.common.android.image.ImageViewDownloader;
import com.ixneren.content.catalog.Catalog;
import com.ixneren.content.catalog.CatalogReader;
import com.ixneren.content.catalog.ContentPack;
import com.ixneren.content.packs.ContentPacksInstaller;
import com.ixneren.content.packs.ContentPacksManager;
import com.ixneren.content.packs.ContentPacksUnlocker;
import com.ixneren.facebook.FbNativeAdsHelper;
import com.ixneren.photosuite.lib.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class PostShareWallActivity extends AppCompatActivity{

  private static final String TAG = PostShareWallActivity.class.getSimpleName();


  /**
   * Each with* method adds extras to the same intent and returns it; the keys are the ones read
   * back in onCreate.
   */
  public static class IntentBuilder {
    private Intent intent;

    public IntentBuilder(Context context) {
      intent = new Intent(context, PostShareWallActivity.class);
    }

    public Intent build() {
      return intent;
    }

    /**
     * A resource id of 0 makes the wall hide its message text.
     */
    public Intent withPromoMessage(int id) {
      final String extra = "kmri";
      intent.putExtra(extra, id);

      return intent;
    }

    /**
     * Sets the intent and request code started when an extension is clicked.
     */
    public Intent withExtensionsIntent(Intent i, Integer requestCode) {
      final String intentExtra = "koei";
      final String requestCodeExtra = "koeid";
      intent.putExtra(intentExtra, i);
      intent.putExtra(requestCodeExtra, requestCode);

      return intent;
    }

    /**
     * Sets the intent and request code started when remove ads is clicked.
     */
    public Intent withRemoveAdsIntent(Intent i, Integer requestCode) {
      final String intentExtra = "korai";
      final String requestCodeExtra = "koraid";
      intent.putExtra(intentExtra, i);
      intent.putExtra(requestCodeExtra, requestCode);

      return intent;
    }

  }

  private Toolbar toolbar;
  private FrameLayout gridContainer;
  private ContentGridView contentGrid;

  /**
   * Static, so ads started by loadNativeAds before this activity opens are ready for it; every
   * instance shares the same helper.
   */
  private static FbNativeAdsHelper nativeAdsHelper;
  private HeaderRowData nativeAdHeaderRow;
  private NativeAdRowData nativeAdRow;
  private HeaderRowData extensionsHeaderRow;
  private ItemsRowData extensionsRow;  
  private GenericLayoutRowData promoLayoutRow;
  private EmptyRowData emptyRow;
  private RemoveAdsPromotionRowData removeAdsRow;
  private Intent extensionsIntent;
  private int extensionsRequestCode;
  private Intent removeAdsIntent;
  private int removeAdsRequestCode;
  private int itemSpacing;
  private int columnWidth;
  private int edgePadding;
  private int promoMessageRes;

  public void backToEditorClicked(View v) {
    finish();
  }


  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_post_share_wall);

    toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);

    // The dp values are converted to pixels for the current screen density.
    columnWidth = (int) getResources().getDimension(R.dimen.column_width);
    itemSpacing = (int) UnitsHelper.dpToPx(this, 2);
    edgePadding = (int) UnitsHelper.dpToPx(this, 16);
    int spacing = (int) UnitsHelper.dpToPx(this, 24);
    gridContainer = (FrameLayout) findViewById(R.id.grid_container);

    ImageViewDownloader imageViewDownloader = new ImageViewDownloader(this, "postsharewall", 1);
    // When these extras are missing, the intents are null and the request codes and message
    // resource are 0.
    extensionsIntent = getIntent().getParcelableExtra("koei");
    extensionsRequestCode = getIntent().getIntExtra("koeid", 0);
    removeAdsIntent = getIntent().getParcelableExtra("korai");
    removeAdsRequestCode = getIntent().getIntExtra("koraid", 0);
    promoMessageRes = getIntent().getIntExtra("kmri", 0);

    setupGrid();
  }

  /**
   * The toolbar's up arrow closes the wall, the same as backToEditorClicked.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        break;
    }

    return super.onOptionsItemSelected(item);
  }
  
  /**
   * Because the wall finishes on pause, leaving it even briefly closes it.
   */
  @Override
  protected void onPause() {
    super.onPause();
    finish();
  }
  
  @Override
  protected void onStart() {
    super.onStart();
    AnalyticsFactory.getAnalytics().startSession(this);
  }
  
  @Override
  protected void onStop() {
    super.onStop();
    AnalyticsFactory.getAnalytics().endSession(this);
  }

  /**
   * The new grid has no size until it is laid out, so the rows are built in a layout listener that
   * removes itself first and then fires only once.
   */
  private void setupGrid() {
    gridContainer.removeAllViews();
    contentGrid = (ContentGridView) getLayoutInflater().inflate(R.layout.content_grid, null);
    gridContainer.addView(contentGrid);

    contentGrid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        contentGrid.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        refreshRows();
      }
    });
  }

  /**
   * Rounds the grid width divided by the preferred width, then applies the minimum. A 1080 px grid
   * with 320 px columns gives round(3.375) = 3; a 400 px grid gives 1, raised to 2.
   */
  private int computeColumns(int preferredColumnWidth, int minimumColumnCount) {
    int columns = Math.round((float)contentGrid.getWidth() / (float)preferredColumnWidth);
    return Math.max(minimumColumnCount, columns);
  }

  /**
   * Does nothing while the grid has no size. The row order is fixed: message card, native ad,
   * remove ads, extensions, promoted app, then a 128 dp blank row. Most rows are created once and
   * kept in fields, so later calls reuse them.
   */
  void refreshRows() {
    if (contentGrid.getWidth() == 0 || contentGrid.getHeight() == 0) {
      return;
    }

    List<RowData> rows = new ArrayList<>();

    addPromoLayoutRow(rows);
    addNativeAdRow(rows);
    addRemoveAdsRow(rows);
    addExtensionsRow(rows);
    addAppPromotionRow(rows);

    if (emptyRow == null) {
      int emptyHeight = (int) UnitsHelper.dpToPx(this, 128);
      emptyRow = new EmptyRowData(emptyHeight);
    }

    rows.add(emptyRow);

    contentGrid.setRows(rows);
  }

  /**
   * A promoMessageRes of 0 means no message was passed, so the text view is hidden instead of
   * loading resource 0.
   */
  private void addPromoLayoutRow(List<RowData> rows) {
    if (promoLayoutRow == null) {

      ViewGroup promoView = (ViewGroup) getLayoutInflater().inflate(R.layout.post_share_wall_top, null);

      TextView messageTextView = (TextView) promoView.findViewById(R.id.message);
      if (promoMessageRes == 0) {
        messageTextView.setVisibility(View.GONE);
      } else {
        messageTextView.setVisibility(View.VISIBLE);
        messageTextView.setText(getResources().getString(promoMessageRes));
      }

      promoLayoutRow = new GenericLayoutRowData(promoView);
      promoLayoutRow.setMargin(edgePadding);
    }

    rows.add(promoLayoutRow);
  }

  private void addRemoveAdsRow(List<RowData> rows) {
    if (removeAdsRow == null) {
      removeAdsRow = new RemoveAdsPromotionRowData();
      removeAdsRow.setMargin(edgePadding);

      removeAdsRow.setOnClickListener(new View.OnClickListener() {
		@Override
    public void onClick(View v) {
	      AnalyticsFactory.getAnalytics().trackUserEventWithParams("postShareWallClick", "remove_ads");
	      startActivityForResult(removeAdsIntent, removeAdsRequestCode);
      }
      });
    }
    rows.add(removeAdsRow);
  }

  /**
   * Relies on nativeAdsHelper having been set by loadNativeAds. When the helper has no ad, the ad
   * row is left out, and because nativeAdRow stays null the next call tries again.
   */
  private void addNativeAdRow(List<RowData> rows) {
    if (nativeAdHeaderRow == null) {
      nativeAdHeaderRow = new HeaderRowData(getResources().getString(R.string.native_ad_header), false);
      nativeAdHeaderRow.setMargin(edgePadding);

      rows.add(nativeAdHeaderRow);
    }

    if (nativeAdRow == null) {
      NativeAd nativeAd = nativeAdsHelper.nextNativeAd();
      if (nativeAd == null) {
        Log.logWarning(TAG, "null nativeAd returned");
        return;
      }

      nativeAdRow = new NativeAdRowData(null);
      nativeAdRow.setMargin(edgePadding);

      nativeAdRow.setAd(nativeAd);
    }

    rows.add(nativeAdRow);
  }

  /**
   * Built once. It keeps catalog packs that are unlocked, not installed, and not automatic,
   * music-tagged, hidden or pre-installed. It then shuffles them and fills up to one row with the
   * packs that have icons.
   */
  private void addExtensionsRow(List<RowData> rows) {
    if (extensionsRow == null) {
      Catalog catalog;
      try {
        // A NullPointerException from the catalog reader counts as no catalog, and the extensions
        // rows are left out.
        catalog = CatalogReader.getInstance(this).getCatalog();
      } catch (NullPointerException e) {
        return;
      }

      ContentPacksUnlocker unlocker = ContentPacksManager.getInstance().getUnlocker();
      ContentPacksInstaller installer = ContentPacksManager.getInstance().getInstaller();

      // find packs that interest us
      List<ContentPack> packs = new ArrayList<>();
      for(ContentPack contentPack : catalog.getAllContentPacks()) {
        String id = contentPack.getId();
        if (contentPack.isInstallAutomatically()) {
          continue;
        }

        if (!unlocker.isUnlocked(contentPack)) {
          continue;
        }

        if (contentPack.hasTag("music")) {
          continue;
        }

        if (contentPack.isHidden()) {
          continue;
        }

        if (contentPack.isPreInstalled()) {
          continue;
        }

        if (installer.isPackInstalled(id)) {
          continue;
        }

        packs.add(contentPack);
      }

      int packCount = packs.size();
      if (packCount == 0) {
        return;
      }

      // pick some packs to show
      Collections.shuffle(packs, new Random());

      int columns = computeColumns(columnWidth, 2);

      // do we want to show the "more" button?
      String headerText = getResources().getString(R.string.extensions_header, getResources().getString(R.string.extensions_name));
      // The header opens the full extensions screen only when more packs qualify than fit in the
      // row, e.g. 5 packs for 3 columns.
      boolean showMoreClickable = packCount > columns;

      extensionsHeaderRow = new HeaderRowData(headerText, false);
      extensionsHeaderRow.setMargin(edgePadding);
      if (showMoreClickable) {
        extensionsHeaderRow.setClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            AnalyticsFactory.getAnalytics().trackUserEventWithParams("postShareWallClick", "open_extensions_header");
            startActivityForResult(extensionsIntent, extensionsRequestCode);
          }
        });
      }

      extensionsRow = new ItemsRowData(columns);
      extensionsRow.setSpacing(itemSpacing);

      int gridWidth = contentGrid.getWidth();
      // Row height is the computed cell width plus 48 dp: on a 3x-density screen, a 300 px cell
      // gives 300 + 144 = 444 px.
      extensionsRow.setItemHeight(ItemsRowData.computeItemWidth(contentGrid.getContext(), gridWidth, columns, itemSpacing) + (int)UnitsHelper.dpToPx(contentGrid.getContext(), 48));

      // figure out each item and populate our row
      int shownIndex = 0;
      // shownIndex advances only for packs that have an icon, so packs without one leave no gap,
      // and the loop stops once every column is filled.
      for (int i=0; i<packCount && shownIndex < columns; i++) {
        final ContentPack pack = packs.get(i);
        String name = pack.getDescription(this);
        if (pack.getIconUri() != null) {
          Log.mustBeTrueWithMessage(pack.getIconUri().isFromResources(), "we no longer support remote catalog updates");

          ItemsRowData.ImageWithText item = new ItemsRowData.ImageWithText(
                  pack.getIconUri().getResourceId(this), name);
          extensionsRow.setItem(shownIndex, item);
          shownIndex++;

          item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              AnalyticsFactory.getAnalytics().trackUserEventWithParams("postShareWallClick", "extension_" + pack.getId());
              startActivityForResult(extensionsIntent, extensionsRequestCode);
            }
          });
        }
      }

      if (shownIndex == 0) {
        return;
      }
    }

    rows.add(extensionsHeaderRow);
    rows.add(extensionsRow);
  }

  /**
   * Built again on every call: picks one of the first four offers at random, decodes its image
   * from the file path, and adds a card that opens the offer's click URL with a referrer query
   * added. With no offers, or an image that can't be decoded, there is no card.
   */
  private void addAppPromotionRow(List<RowData> rows) {
    List<Offer> offersList = IxnerenAds.get().getOffers();
    if (offersList == null || offersList.size() == 0) {
      return;
    }

    int maxPromotedApps = 4;
    // With 7 offers only indices 0 to 3 can be picked; with 2 offers, 0 or 1.
    offersList = offersList.subList(0, Math.min(maxPromotedApps, offersList.size()));
    int selectedPromotionIndex = new Random().nextInt(offersList.size());

    final Offer offer = offersList.get(selectedPromotionIndex);
    String imagePath = offer.getImageUrl();
    Bitmap b;
    try {
      b = BitmapFactory.decodeFile(imagePath);
    } catch (Exception e) {
      Log.logError(TAG, "Could not load bitmap for offer: " + offer.getId(), e);
      return;
    }
    if (b == null) {
      Log.logTrace(TAG, "Could not load bitmap for offer: " + offer.getId());
      return;
    }

    PromotedAppRowData promotedAppRowData = new PromotedAppRowData(b, offer.getTitle(), offer.getDescription());
    promotedAppRowData.setMargin(edgePadding);
    promotedAppRowData.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AnalyticsFactory.getAnalytics().trackUserEventWithParams("postShareWallClick", "AppPromotion");
        String referrerQuery = AdsService.buildReferrerQuery(CommonAnalyticsConstants.ReferrerSource.POST_SHARE_WALL_CARD,
                AndroidUtil.getPackageName(PostShareWallActivity.this), null);
        String url = offer.getClickUrl() + referrerQuery;
        Intent promotedApp = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(promotedApp);
      }
    });


    rows.add(promotedAppRowData);
  }



  public static boolean hasNativeAd() {
    if (nativeAdsHelper != null) {
      return nativeAdsHelper.isAdsLoaded();
    }
    return false;
  }

  /**
   * Replaces any earlier helper and starts loading ads for the post-share wall slot; hasNativeAd
   * turns true only once this helper reports its ads loaded.
   */
  public static void loadNativeAds(Context context) {
    nativeAdsHelper = new FbNativeAdsHelper(context, NativeAdsIds.getAdId(NativeAdsIds.Slot.FB_POST_SHARE_WALL), 1, new NativeAdsManager.Listener() {
      @Override
      public void onAdsLoaded() {
      }

      @Override
      public void onAdError(AdError error) {
        new StringBuilder().append("failed loading ads: ").append(error.getErrorMessage());
      }
    });
    nativeAdsHelper.loadAds();
  }
}
