/*
 * Shows the user's saved slideshows as a grid of thumbnails, mixed with cards for photoshoots,
 * tips, photo sources, sales, extension packs, rating, ad removal and ads. updateDocumentLists
 * reads the slideshow paths from disk, and rebuildRows turns those lists and the Prefs flags into
 * an ordered list of RowData that it hands to the ContentGridView. A rebuild is triggered by the
 * grid's first layout, onResume, a new-slideshow broadcast, refresh, the ad helper's load callback
 * and clearSelection. Most cards are created once and cached in fields, so later rebuilds reuse
 * the same row objects. Tapped or long-pressed paths collect in selectedPaths, which drives the
 * MainActivity action mode and survives rebuilds. As a PromoDocCreator it lets DocListAdsHelper
 * put promo items into document cells.
 */
package com.ixneren.slideshow;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixneren.common.AdsSettings;
import com.ixneren.common.android.AnalyticsFactory;
import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.KpiAnalyticsFactory;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.RemoteConfigProviderFactory;
import com.ixneren.common.android.IxnerenAppInfo;
import com.ixneren.common.android.UnitsHelper;
import com.ixneren.common.android.gallerygrid.ContentGridView;
import com.ixneren.common.android.gallerygrid.EmptyRowData;
import com.ixneren.common.android.gallerygrid.GalleryFeedbackDialogFragment;
import com.ixneren.common.android.gallerygrid.GalleryRateAppDialogFragment;
import com.ixneren.common.android.gallerygrid.GenericLayoutRowData;
import com.ixneren.common.android.gallerygrid.HeaderRowData;
import com.ixneren.common.android.gallerygrid.ItemsRowData;
import com.ixneren.common.android.gallerygrid.RateRowData;
import com.ixneren.common.android.gallerygrid.RemoveAdsPromotionRowData;
import com.ixneren.common.android.gallerygrid.RowData;
import com.ixneren.common.android.image.ImageViewDownloader;
import com.ixneren.content.catalog.Catalog;
import com.ixneren.content.catalog.CatalogReader;
import com.ixneren.content.catalog.ContentPack;
import com.ixneren.content.packs.ContentPacksInstaller;
import com.ixneren.content.packs.ContentPacksManager;
import com.ixneren.content.packs.ContentPacksUnlocker;
import com.ixneren.facebook.NativeAdsGalleryHelper;
import com.ixneren.photopicker.PhotoPickerActivity;
import com.ixneren.photosuite.PhotosuiteFlags;
import com.ixneren.photosuite.Sku;
import com.ixneren.photosuite.ads.DocListAdsHelper;
import com.ixneren.photosuite.editor.PhotoPickerImageSource;
import com.ixneren.slideshow.lib.R;
import com.ixneren.slideshow.model.Slideshow;
import com.ixneren.slideshow.paywall.PayWall;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

/**
 * This is a fragment that contains the gallery of slideshows and components.
 */
public class GalleryFragment extends Fragment implements DocListAdsHelper.PromoDocCreator {
	private static final String TAG = GalleryFragment.class.getSimpleName();

	/**
	 * Holds the grid view; setupGridView removes its children and adds a newly inflated grid.
	 */
	private FrameLayout container;
	
	private ContentGridView gridView;
	/**
	 * Cached card rows, created lazily the first time rebuildRows needs them and reused on every
	 * later rebuild.
	 */
	private GenericLayoutRowData whatsNewRow;
	private RowData emptyStateRow;
	private RowData promoRow;
	private RowData removeAdsRow = null;
	private RowData salePromoRow = null;
	private HeaderRowData photoPickerHeaderRow;
	private ItemsRowData photoPickerRow;
	private RowData bottomSpacerRow;

	/**
	 * Created in rebuildRows only once photoshootPaths is non-empty; its bind listener fills in
	 * the cover image and badge on each bind.
	 */
	private GenericLayoutRowData photoshootRow  = null;
  /**
   * Copied from Prefs by updateDocumentLists; a change in this value alone is enough to trigger a
   * rebuild because the card's badge shows it.
   */
  private int photoshootCount = 0;
  
	/**
	 * User slideshow paths; null until onCreateView first calls updateDocumentLists, which
	 * hasDocuments guards against.
	 */
	private List<String> documentPaths;
	private List<String> photoshootPaths;

	private ImageViewDownloader imageDownloader;

	private int thumbnailSize;
	private int rowPadding;
	private int spacing;

	private BroadcastReceiver broadcastReceiver;

	private NativeAdsGalleryHelper nativeAdsHelper;
  private DocListAdsHelper docListAdsHelper;
	
	private CollageMaker collageMaker;

	/**
	 * Paths of the selected cells, which can include the tagged paths of promo cells; a non-empty
	 * set means selection mode, where a click toggles a cell instead of opening it.
	 */
	private Set<String> selectedPaths = new HashSet<>();
	
	private boolean faceEditorInstalled;
	private boolean faceChangerInstalled;

  /**
   * Used to delay opening a document or picker by 150 ms on Lollipop and later.
   */
  Handler handler = new Handler();

  /**
   * Keeps the shuffled order of extension packs across rebuilds; onResume replaces it with an
   * empty list so the next rebuild reshuffles.
   */
  private List<ContentPack> extensionPacks = new ArrayList<>();
	
  /**
   * Flips the selection of one cell and keeps the action mode in step: removing the last path ends
   * it, and any other change (re)starts it and sets the title to the new count. For example,
   * selecting a third document sets the title with a count of 3.
   */
  private void toggleSelection(final String documentPath, ItemsRowData.SelectableImage selectableImage) {
    if (selectedPaths.contains(documentPath)) {
      selectableImage.setSelected(false);
      selectedPaths.remove(documentPath);

      if (selectedPaths.isEmpty()) {
        getMainActivity().finishActionMode();
      } else {
        getMainActivity().startActionMode();
        getMainActivity().updateActionModeTitle(getString(R.string.gallery_selected_count, selectedPaths.size()));
      }
    } else {
      selectableImage.setSelected(true);
      selectedPaths.add(documentPath);
      getMainActivity().startActionMode();
      getMainActivity().updateActionModeTitle(getString(R.string.gallery_selected_count, selectedPaths.size()));
    }
  }

  /**
   * With a selection active, a click only toggles the cell; otherwise it logs the click and opens
   * the document, passing its thumbnail view along to openDocument.
   */
  private void onDocumentClick(View view, final String documentPath, final ItemsRowData.SelectableImage selectableImage) {
    if (!selectedPaths.isEmpty()) {
      // On an action bar pick/unpick the paths

      toggleSelection(documentPath, selectableImage);
    } else {
      // On a normal open NOT on an action bar, just open
      final ImageView thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
      AnalyticsFactory.getAnalytics().trackUserEvent("existingDocumentClick");

      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        getMainActivity().openDocument(documentPath, thumbnail);
      } else {
        // The delayed runnable checks the activity again, because it may have finished or been
        // destroyed during the 150 ms wait.
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            MainActivity act = getMainActivity();
            if (!AndroidUtil.isFinishingOrDestroyed(act)) {
              act.openDocument(documentPath, thumbnail);
            }
          }
        }, 150);
      }
    }
  }

  /**
   * A long press always toggles selection, so it both starts selection mode and adds to an
   * existing selection.
   */
  private void onDocumentLongClick(View view, final String documentPath, final ItemsRowData.SelectableImage selectableImage) {
    if (selectedPaths.isEmpty()) {
      // Tip
      Prefs prefs = Prefs.getInstance(getActivity());
      // When nothing is selected and Prefs still reports tip 'd', the tip is recorded and saved in
      // the background; rebuildRows uses the same hasTip('d') check to decide whether to show the
      // tip card.
      if (prefs.hasTip('d')) {
        prefs.recordTip('d');
        prefs.saveAsync();
      }
    }

    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    toggleSelection(documentPath, selectableImage);
  }

	final void openPhotoPicker(PhotoPickerActivity.IntentBuilder.TabName tabName) {
    // Returns early when the activity has gone away, which matters because a delayed runnable can
    // call this after the activity has finished.
    if (AndroidUtil.isFinishingOrDestroyed(getMainActivity())) {
      return;
    }
		
	 getMainActivity().openPhotoPickerForNewDocument(null, tabName);
	}

  // Rebuilds all rows of the gallery grid
  private void rebuildRows() {
    // Builds rows in a fixed order: the photoshoot card when there are documents and a count, the
    // documents header and cells, the empty state and what's-new rows, the tip card, the
    // photoshoot card, photo sources, sale, the photoshoot card again, extension packs, the rate
    // card, native ads, remove-ads and a bottom spacer. The photoshoot card is added at most once.
    MainActivity act = getMainActivity();
    // Before the first layout the grid has no size, and column counts derive from its width;
    // setupGridView's layout listener calls back once the grid is measured.
    if (gridView.getWidth() == 0 || gridView.getHeight() == 0 || AndroidUtil.isFinishingOrDestroyed(act)) {
      return;
    }

    if (act.isRestrictedMode()) {
      return;
    }

    // The ad helper is refreshed before any cells are placed, because placeAdRow and
    // getDocumentPath below read its state.
    docListAdsHelper.refresh(getActivity());

    // hasPhotoshoot means the photoshoot card still needs a place; each spot that adds the card
    // clears it so later spots skip it.
    boolean hasPhotoshoot = !photoshootPaths.isEmpty();
    if (hasPhotoshoot && photoshootRow == null) {
      photoshootRow = new GenericLayoutRowData(R.layout.gallery_photoshoot_card);
      photoshootRow.setMargin(rowPadding);
      final MainActivity activity = act;
      photoshootRow.setOnBindListener(new RowData.OnBindListener() {
        @Override
        public void onBind(View v) {
          bindPhotoshootCard(v);
        }
      });
      photoshootRow.setClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          AnalyticsFactory.getAnalytics().trackUserEventWithParams("galleryItemClicked", "photoshoot_gallery_card");
          Intent intent = new Intent(activity, AutoGeneratedGalleryActivity.class);
          intent.putExtra("kfpnotif", "gallery_card");
          activity.startActivity(intent);
        }
      });
    }

    // The rows for this pass are collected here and handed to the grid in one setRows call at the
    // end.
    List<RowData> rowData = new ArrayList<RowData>();
    
    if (!documentPaths.isEmpty()) {
      boolean addedPhotoshootRow = false;
      // With documents and a non-zero count, the photoshoot card goes above the documents header.
      if (hasPhotoshoot && photoshootCount > 0) {
        rowData.add(photoshootRow);
        addedPhotoshootRow = true;
        hasPhotoshoot = false;
      }

      rowData.add(new HeaderRowData(getResources().getString(R.string.gallery_my_slideshows), false));

      // Ad cells among documents need more than two documents, hasRun false, native ads enabled
      // and the remote flag "native_ad_in_doc_list".
      boolean shouldAddNativeAds = (documentPaths.size() > 2) && !Prefs.getInstance(getMainActivity()).hasRun() && AdsSettings.isAdEnabled(AdsSettings.AdType.NATIVE)
              && RemoteConfigProviderFactory.getProvider().getBoolean("native_ad_in_doc_list");

      // documentIndex counts only documents placed, while columnCount counts every cell already
      // laid out, ads included, and serves as the feed index.
      int documentIndex = 0;
      int columnCount = 0;


      // The loop ends only once every document is placed, so cells taken by ads push the remaining
      // documents into later rows.
      while (documentIndex < documentPaths.size()) {
        // Example: a width of 1080 px with 300 px thumbnails gives round(3.6) = 4 columns, so the
        // first row has 3 and the rows after it have 4; with only 2 columns no column is dropped.
        int columnsThisRow = calculateColumnCount(thumbnailSize, 2);
        // The first row has one column fewer
        if ((columnsThisRow > 2) && (columnCount == 0)) {
          columnsThisRow--;
        }
        final ItemsRowData row = new ItemsRowData(columnsThisRow);
        row.setSpacing(spacing);
        // The first document row sits flush under the header; the rows after it are spaced from
        // the row above.
        row.setMargin(columnCount == 0 ? 0 : spacing);

        for (int i = 0; i < columnsThisRow && documentIndex < documentPaths.size(); i++) {
          // place native ad
          int documentWithAdSections = rowData.size();
          if (addedPhotoshootRow) {
            documentWithAdSections--;
          }
          // When placeAdRow fills cell i, documentIndex is not advanced, so that document moves to
          // the next cell.
          if (shouldAddNativeAds &&
                  docListAdsHelper.placeAdRow(getActivity(), documentWithAdSections, documentPaths.size(),
                          row, columnsThisRow, i, columnCount + i)) {
            // We placed an AD
          } else {
            // The feed index counts ad cells, so getDocumentPath subtracts the promo cells before
            // it to find the document.
            final String documentPath = getDocumentPath(columnCount + i);
            final String imagePath = Files.getThumbPath(getActivity(), documentPath);
            // Selection is keyed by path, so selected cells stay selected across rebuilds.
            boolean selected = selectedPaths.contains(documentPath);
            // documentPath is the unique id of the image here, so we use that.
            final ItemsRowData.SelectableImage selectableImage = new ItemsRowData.SelectableImage(imageDownloader, imagePath, selected);
            selectableImage.setBadgeResource(R.drawable.gallery_item_overlay);
            selectableImage.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                onDocumentClick(v, documentPath, selectableImage);
              }
            });

            selectableImage.setOnLongClickListener(new View.OnLongClickListener() {
              @Override
              public boolean onLongClick(View v) {
                onDocumentLongClick(v, documentPath, selectableImage);
                return true;
              }
            });
            row.setItem(i, selectableImage);
            documentIndex++;
         }
        }

        rowData.add(row);
        // Advances by the full row width even when the last row is only partly filled; no later
        // row uses it.
        columnCount += columnsThisRow;
      }
    }

    // With no documents, the empty-state card replaces the documents section and what's-new
    // follows when WhatsNewActivity allows it.
    if (documentPaths.size() == 0) {
      ensureWhatsNewRows();
      rowData.add(emptyStateRow);

      if (WhatsNewActivity.shouldShowWhatsNew(getMainActivity())) {
        rowData.add(whatsNewRow);
      }
    }

    Prefs prefs = Prefs.getInstance(getMainActivity());
    // The sale card needs a running sale and shouldShowAds false; when it is shown, the remove-ads
    // card further down is skipped.
    boolean addSaleRow = PurchasePlanActivity.isSaleRunning() && !prefs.shouldShowAds();
    
    // The tip card shows only with documents present and while Prefs still reports tip 'd'.
    if (documentPaths.size() > 0 && Prefs.getInstance(getActivity()).hasTip('d')) {
      ensurePromoRow();
      rowData.add(promoRow);
    }

    //if we didn't do it already
    if (hasPhotoshoot && photoshootCount > 0) {
      rowData.add(photoshootRow);
      hasPhotoshoot = false;
    }

    addPhotoPickerSources(rowData);

    if (addSaleRow) {
      addSalePromotion(rowData);
    }

    // Still pending only when photoshootCount is 0, so a card with no badge goes below the photo
    // sources and sale rows.
    if (hasPhotoshoot) {
      rowData.add(photoshootRow);
    }
    
    if (documentPaths.size() > 0) {
      addExtensionPacks(rowData);
    }
    
    if (documentPaths.size() >= 1) {
      addRateCard(rowData);
    }

    // The native ads helper receives the complete list assembled so far, only while hasRun is
    // false and the helper exists.
    if (documentPaths.size() >= 1 && !Prefs.getInstance(getMainActivity()).hasRun() && nativeAdsHelper != null) {
      nativeAdsHelper.updateRows(rowData);
    }

    if (documentPaths.size() > 0 && !addSaleRow) {
      addRemoveAdsPromotion(rowData);
    }

    // A fixed 128 dp empty row, converted to pixels once and reused.
    if(bottomSpacerRow == null){
      int heightDp = 128;
      bottomSpacerRow = new EmptyRowData((int) UnitsHelper.dpToPx(getActivity(), heightDp));
    }
    rowData.add(bottomSpacerRow);
    
    gridView.setRows(rowData);

    // The banner manager is started only when no native or promo ad is loaded and documents exist.
    if (!isAdLoaded() && documentPaths.size() > 0) {
      act.initBannerManager();
    }
  }

  /**
   * @return if there are changes
   */
	private boolean updateDocumentLists() {
    // Compares with equals, so a reordered list counts as a change; on the first call
    // documentPaths is null, so the result is always true.
    List<String> newDocumentsPaths = Files.listSlideshows(getActivity(), Files.SlideshowType.USER_GENERATED);
    List<String> newPhotoshootPaths = Files.listSlideshows(getActivity(), Files.SlideshowType.PHOTOHOOT);
    int newPhotoshootCount = Prefs.getInstance(getMainActivity()).getPhotoshootCount();
    boolean isChanged = (newPhotoshootCount != photoshootCount)
        || !newDocumentsPaths.equals(documentPaths)
        || !newPhotoshootPaths.equals(photoshootPaths);

    // Fields are overwritten even when nothing changed, so callers always see the latest lists.
    photoshootCount = newPhotoshootCount;

    documentPaths = newDocumentsPaths;
    photoshootPaths = newPhotoshootPaths;
    return isChanged;
  }
	
	/**
	 * Built once; a click logs the event and opens PurchasePlanActivity with the sale SKU id in
	 * the "epp" extra.
	 */
	private void addSalePromotion(List<RowData> rowData) {
		if (salePromoRow == null) {
			GenericLayoutRowData theSalePromoRow = new GenericLayoutRowData(R.layout.gallery_sale_promotion);
			
			theSalePromoRow.setMargin(rowPadding);
			theSalePromoRow.setClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AnalyticsFactory.getAnalytics().trackUserEventWithParams("galleryItemClicked", "Sale2017Promotion");
					
					Intent intent = new Intent(getMainActivity(), PurchasePlanActivity.class);
					intent.putExtra("epp", Sku.SUBSCRIPTION_MONTHLY_BILLING_SALE_END_2017.getSkuId());
					startActivity(intent);					
				}
			});

			salePromoRow = theSalePromoRow;
		}
		
		rowData.add(salePromoRow);
	}

  /**
   * Offers up to one row of extension packs that are unlocked but not yet installed, with a header
   * that links to the full list when more packs are available than fit.
   */
  private void addExtensionPacks(List<RowData> rowData){
    final MainActivity activity = getMainActivity();

    Catalog catalog;
    // A NullPointerException from the catalog reader means no catalog, and the whole section is
    // left out.
    try {
      catalog = CatalogReader.getInstance(activity)
              .getCatalog();
    } catch (NullPointerException e){
      // No catalog available
      return;
    }
    ContentPacksUnlocker cpu = ContentPacksManager.getInstance().getUnlocker();
    ContentPacksInstaller cpi = ContentPacksManager.getInstance().getInstaller();

    List<ContentPack> filteredExtensionPacks = new ArrayList<>();
    for(ContentPack pack : catalog.getAllContentPacks()){
      String packId = pack.getId();
      // Keeps only packs that are unlocked, not auto-installed, not tagged "music", not hidden,
      // not pre-installed and not installed yet.
      if(!pack.isInstallAutomatically() &&
              cpu.isUnlocked(pack) &&
              !pack.hasTag("music") &&
              !pack.isHidden() &&
              !pack.isPreInstalled() &&
              !cpi.isPackInstalled(packId)){
        filteredExtensionPacks.add(pack);
      }
    }

    int availableExtensionsCount = filteredExtensionPacks.size();
    if(availableExtensionsCount == 0){
      return;
    }

    // Reshuffles only when the number of packs changes, so the shown packs keep their order across
    // rebuilds; the empty list set by onResume always differs and forces a new shuffle.
    if(availableExtensionsCount != extensionPacks.size()){
      Collections.shuffle(filteredExtensionPacks, new Random());
      extensionPacks.clear();
      extensionPacks.addAll(filteredExtensionPacks);
    }

    int columns = calculateColumnCount(thumbnailSize, 2);
    // Example: 5 packs and 3 columns set the header's more flag and link it to the extensions
    // screen; only the first 3 packs with icons are shown.
    boolean hasMoreExtensions = availableExtensionsCount > columns;

    HeaderRowData headerRow = new HeaderRowData(getResources().getString(R.string.gallery_extensions), hasMoreExtensions);
    headerRow.setMargin(rowPadding);
    if(hasMoreExtensions){
      headerRow.setClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          AnalyticsFactory.getAnalytics().trackUserEventWithParams("galleryItemClicked", "open_extensions_header");
          activity.openExtensions();
        }
      });

    }

    ItemsRowData row = new ItemsRowData(columns);
    row.setSpacing(spacing);
    int badgeWidth = ItemsRowData.computeItemWidth(gridView.getContext(), gridView.getWidth(), columns, spacing);
    // Each cell is as tall as it is wide plus 48 dp for the label under the icon.
    int badgeHeight = badgeWidth + (int)UnitsHelper.dpToPx(gridView.getContext(), 48);
    row.setItemHeight(badgeHeight);
    
    int addedColumns = 0;
    // Packs without an icon URI are passed over and the next pack fills the cell, so up to
    // `columns` cells are filled.
    for(int i = 0; i < availableExtensionsCount && addedColumns < columns; i++) {
      final ContentPack pack = extensionPacks.get(i);
      String packName = pack.getDescription(activity);
      if(pack.getIconUri() != null){

        Log.mustBeTrueWithMessage(pack.getIconUri().isFromResources(), "we no longer support catalog remote updates");
        ItemsRowData.ImageWithText button = new ItemsRowData.ImageWithText(pack.getIconUri().getResourceId(activity), packName);
        row.setItem(addedColumns, button);
        addedColumns++;
        button.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            AnalyticsFactory.getAnalytics().trackUserEventWithParams("galleryItemClicked", "extension_" + pack.getId());
            activity.openDownloadPacks(pack.getId());
          }
        });
      }
    }

    // The header is added only together with a row holding at least one pack.
    if(addedColumns > 0) {
      rowData.add(headerRow);
      rowData.add(row);
    }
  }

  /**
   * Rate card shown until the upgrade-prompt flag is set; onDone sets that flag when a dialog
   * finishes, so the card disappears on a later rebuild.
   */
  private void addRateCard(List<RowData> rowData) {
    final MainActivity activity = getMainActivity();

    if (Prefs.getInstance(activity).isUpgradePromptShown()) {
      return;
    }

    RateRowData rateRow = new RateRowData();
    rateRow.setMargin(rowPadding);
    rowData.add(rateRow);

    rateRow.setListener(new RateRowData.OnActionClickListener() {
      @Override
      public void onAction(Rating rating) {
        AnalyticsFactory.getAnalytics().trackUserEventWithParams("galleryItemClicked", "rate", rating.name());

        Runnable onDone = new Runnable() {
          @Override
          public void run() {
            Prefs.getInstance(activity).setUpgradePromptShown(true).saveAsync();
          }
        };

        // The rating is logged by its enum ordinal, with "card" as its source.
        KpiAnalyticsFactory.getProvider().logRating(getMainActivity(), rating.ordinal(), "card");

        // BAD and NEUTRAL open the feedback dialog and GOOD opens the rate-app dialog; both share
        // the same onDone.
        switch(rating) {
          case BAD:
          case NEUTRAL:
            GalleryFeedbackDialogFragment feedbackFragment = new GalleryFeedbackDialogFragment();
            feedbackFragment.setOnDone(onDone);
            feedbackFragment.show(activity.getSupportFragmentManager(), null);
            break;
          case GOOD:
            GalleryRateAppDialogFragment rateAppFragment = new GalleryRateAppDialogFragment();
            rateAppFragment.setOnDone(onDone);
            rateAppFragment.show(activity.getSupportFragmentManager(), null);
            break;
        }
      }
    });
  }
	
	/**
	 * Added only while hasRun is false and the paywall is off; the row is built once and a click
	 * opens settings with true.
	 */
	private void addRemoveAdsPromotion(List<RowData> rowData) {
		final MainActivity activity = getMainActivity();
		Prefs prefs = Prefs.getInstance(activity);
		if (!prefs.hasRun() && !PayWall.isEnabled()) {
			if (removeAdsRow == null) {
				RemoveAdsPromotionRowData theRemoveAdsRow = new RemoveAdsPromotionRowData();
	    	theRemoveAdsRow.setMargin(rowPadding);
				theRemoveAdsRow.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						AnalyticsFactory.getAnalytics().trackUserEventWithParams("galleryItemClicked", "IapPromotion");
						activity.openSettings(true);
					}
				});
				
				removeAdsRow = theRemoveAdsRow;
			}
			
			rowData.add(removeAdsRow);
		}
	}

  /**
   * Fills the photoshoot card: the cover is the thumbnail of the first photoshoot path and the
   * badge shows photoshootCount, hidden when it is 0.
   */
  private void bindPhotoshootCard(View v) {
    if (photoshootPaths.isEmpty()) {
      return;
    }

    String latestPhotoshoot = photoshootPaths.get(0);

    TextView badgeTextView = (TextView) v.findViewById(R.id.badge_count);
    if (photoshootCount == 0) {
      badgeTextView.setVisibility(View.GONE);
    } else {
      badgeTextView.setVisibility(View.VISIBLE);
      // Formats with the default locale so the digits match the user's locale.
      badgeTextView.setText(String.format(Locale.getDefault(), "%d", photoshootCount));
    }

    ImageView coverImageView = (ImageView) v.findViewById(R.id.thumbnail);
    String imagePath = Files.getThumbPath(getMainActivity(), latestPhotoshoot);
    imageDownloader.loadFile(imagePath, coverImageView);
  }

  /**
   * Replaces any previous grid with a new one and waits for its first layout, when it has a width,
   * before building rows.
   */
  private void setupGridView() {
    container.removeAllViews();

    LayoutInflater inflater = getActivity().getLayoutInflater();
    ContentGridView theGridView = (ContentGridView) inflater.inflate(R.layout.gallery_grid, null);
    gridView = theGridView;
    container.addView(theGridView);

    ViewTreeObserver vto = gridView.getViewTreeObserver();
    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @SuppressWarnings("deprecation")
      @Override
      public void onGlobalLayout() {
        // The listener removes itself first so that later layout passes do not rebuild again; the
        // deprecated method is the one available on older API levels.
        gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

        rebuildRows();
      }
    });
  }

  // lazy load
  private void ensurePromoRow() {
    if (promoRow == null) {
      GenericLayoutRowData newPromoRow = new GenericLayoutRowData(R.layout.gallery_tip_card);
      newPromoRow.setMargin(rowPadding);
      promoRow = newPromoRow;
    }
  }

  // lazy load
  private void ensureWhatsNewRows() {
    // The empty-state card uses the small spacing margin instead of rowPadding.
    if (emptyStateRow == null) {
      GenericLayoutRowData newEmptyStateCard = new GenericLayoutRowData(R.layout.gallery_empty_state);
      newEmptyStateCard.setMargin(spacing);
      emptyStateRow = newEmptyStateCard;
    }

    if (whatsNewRow == null) {
      GenericLayoutRowData newWhatsNewCard = new GenericLayoutRowData(R.layout.gallery_whats_new);
      newWhatsNewCard.setClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          WhatsNewActivity.launch(getMainActivity());
        }
      });
      whatsNewRow = newWhatsNewCard;
    }
  }

  /**
   * @param documentFeedIndex 0-based index in the list of documents + ad in the map of documents + ad
   * @return path of the gallery document with the document feed index
   */
  private String getDocumentPath(final int documentFeedIndex) {
    // Example: feed index 5 with one promo cell before it returns documentPaths.get(4).
    final int numOfPromoSections = docListAdsHelper.findInsertIndex(documentFeedIndex);
    return documentPaths.get(documentFeedIndex - numOfPromoSections);
  }

  private int calculateColumnCount(int thumbnailSize, int minColumns){
    // Rounds the width over the thumbnail size but never goes below minColumns; for example 500 /
    // 300 rounds to 2.
    return Math.max(minColumns, Math.round((float) gridView.getWidth() / thumbnailSize));
  }

  boolean hasDocuments() {
		return documentPaths != null && documentPaths.size() > 0;
  }

  public boolean isAdLoaded() {
    // True when the native ads helper has loaded or the document-list helper holds promo rows;
    // rebuildRows uses it to decide whether to start the banner manager.
    return ((nativeAdsHelper != null && nativeAdsHelper.isLoaded())
            || (docListAdsHelper != null && docListAdsHelper.hasPromoRows()));
  }

  /*
   * When invalidate is true, clear image cache. When force is true
   * apply the update. When force is false we try to apply update only if
   * we find a change. (When we actually have to do this work)
   */
  void refresh(boolean invalidate, boolean force) {
		// updateDocumentLists comes first in the condition, so the lists are reloaded even when
		// invalidate or force already forces the rebuild.
		if (invalidate) {
			imageDownloader.invalidateCache();
		}
		
		if (updateDocumentLists() || invalidate || force) {
	    rebuildRows();
		} 
	}

  /**
   * Returns null once hasRun is true; the three known promo packages each need their own Prefs
   * flag, other packages always qualify, and one of the qualifying packages is picked at random
   * with equal odds.
   */
  @Override
  public String choosePromoApp(List<String> availablePackages) {
    Prefs prefs = Prefs.getInstance(getMainActivity());
    if (prefs.hasRun()) {
      return null;
    }

    List<String> filteredPackages = new ArrayList<String>();
    for (int i = 0; i < availablePackages.size(); i++) {
      String aPackage = availablePackages.get(i);
      if (aPackage.equals(IxnerenAppInfo.COLLAGE_MAKER.getPackageName())) {
        if (prefs.canShowMovieAds()) {
          filteredPackages.add(aPackage);
        }
      } else if (aPackage.equals(IxnerenAppInfo.FACE_CHANGER2.getPackageName())) {
        if (prefs.canShowFullscreenAdsToPay()) {
          filteredPackages.add(aPackage);
        }
      } else if (aPackage.equals(IxnerenAppInfo.FACE_EDITOR.getPackageName())) {
        if (prefs.canShowFullscreenEarlyAds()) {
          filteredPackages.add(aPackage);
        }
      } else {
        filteredPackages.add(aPackage);
      }
    }

    // No qualifying package gives null instead of calling nextInt(0), which would throw.
    if (filteredPackages.isEmpty()) {
      return null;
    }

    int id = new Random().nextInt(filteredPackages.size());
    return filteredPackages.get(id);
  }

  @Override
  public boolean isPromoAllowed(final String promoAppPackageName, ItemsRowData row, int itemIndex) {
    boolean isCollage = promoAppPackageName.equals(IxnerenAppInfo.COLLAGE_MAKER.getPackageName());
    boolean isFaceEditor = promoAppPackageName.equals(IxnerenAppInfo.FACE_EDITOR.getPackageName());
    boolean isFaceChanger = promoAppPackageName.equals(IxnerenAppInfo.FACE_CHANGER2.getPackageName());

    // Create a documentPath that is unique from current paths, but consistent for an app
    final String promoDocPath = (isCollage || isFaceChanger || isFaceEditor) ?
        // These apps are tied to the first document's path
            DocListAdsHelper.promoTagForPackage(promoAppPackageName) + documentPaths.get(0) :
            // Other apps are tied to their package name
            DocListAdsHelper.promoTagForPackage(promoAppPackageName) + promoAppPackageName;

    boolean selected = selectedPaths.contains(promoDocPath);
    ItemsRowData.SelectableImage selectableImage;
    if (isCollage) {
      // The collage is drawn from the first slideshow at thumbnail size; a slideshow that fails to
      // load means no promo.
      Slideshow slideshow = Files.loadSlideshow(getMainActivity(), documentPaths.get(0));

      if (slideshow == null) {
        return false;
      }

      Bitmap collage = collageMaker.buildCollage(getMainActivity(), slideshow, thumbnailSize);
      selectableImage = new ItemsRowData.SelectableImage(collage, selected);
    } else if (isFaceChanger) {
      selectableImage = new ItemsRowData.SelectableImage(R.drawable.face_changer_promo, selected);
    } else if (isFaceEditor) {
      String imagePath = Files.getThumbPath(getMainActivity(), documentPaths.get(0));
      if (imagePath == null) {
        return false;
      }
      selectableImage = new ItemsRowData.SelectableImage(imageDownloader, imagePath, selected);
    } else {
      selectableImage = DocListAdsHelper.findOfferImage(imageDownloader, promoAppPackageName, selected);
      if (selectableImage == null) {
        return false;
      }
    }
    // Only the face editor promo gets its own overlay; every other promo is set to 0 instead of
    // the document overlay.
    if (isFaceEditor) {
      // We change the look of a face editor icon on the document
      selectableImage.setBadgeResource(R.drawable.face_editor_overlay);
    } else {
      selectableImage.setBadgeResource(0);
    }
    final ItemsRowData.SelectableImage promoImage = selectableImage;
    // Promo cells go through the same click and long-click handlers as documents, passing the
    // tagged path.
    selectableImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onDocumentClick(v, promoDocPath, promoImage);
      }
    });

    selectableImage.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        onDocumentLongClick(v, promoDocPath, promoImage);
        return true;
      }
    });
    row.setItem(itemIndex, selectableImage);

    return true;
  }

  /**
   * Builds the photo-source header and buttons once and adds both on every call, so the set of
   * sources stays as first found for this fragment instance.
   */
  public void addPhotoPickerSources(List<RowData> rowData) {
    if (photoPickerRow == null) {
      photoPickerHeaderRow = new HeaderRowData(getResources().getString(R.string.gallery_photo_sources), false);
      photoPickerHeaderRow.setMargin(rowPadding);

      final MainActivity activity = getMainActivity();

      // Add a row with buttons which open different photo pickers.
      List<PhotoPickerImageSource> sources = new ArrayList<PhotoPickerImageSource>();

      // Gallery and search are always offered; Facebook only when its app is installed, and
      // Instagram only when ads are enabled and its app is installed, giving 2 to 4 buttons.
      sources.add(
              new PhotoPickerImageSource(PhotoPickerActivity.IntentBuilder.TabName.GALLERY,
                      0xFF0054A6, R.drawable.ic_photo_source_gallery, R.string.photo_source_gallery));

      if (AndroidUtil.isPackageInstalled(activity, "com.facebook.katana")) {
        sources.add(
                new PhotoPickerImageSource(PhotoPickerActivity.IntentBuilder.TabName.FACEBOOK,
                        0xFF3B5998, R.drawable.ic_photo_source_facebook, R.string.photo_source_facebook));
      }

      if (PhotosuiteFlags.isAdsEnabled() && AndroidUtil.isPackageInstalled(activity, "com.instagram.android")) {
        sources.add(
                new PhotoPickerImageSource(PhotoPickerActivity.IntentBuilder.TabName.INSTAGRAM,
                        0xFF517FA4, R.drawable.ic_photo_source_instagram, R.string.photo_source_instagram));
      }

      sources.add(
              new PhotoPickerImageSource(PhotoPickerActivity.IntentBuilder.TabName.SEARCH,
                      0xFF55ADED, R.drawable.ic_photo_source_search, R.string.photo_source_search));

      // One column per source, so the buttons always fill exactly one row.
      ItemsRowData buttonsRow = new ItemsRowData(sources.size());
      buttonsRow.setSpacing(spacing);
      buttonsRow.setItemHeight((int)UnitsHelper.dpToPx(activity, 72));

      for (int i = 0; i < sources.size(); i++) {
        final int index = i;
        final PhotoPickerImageSource source = sources.get(i);
        String text = getResources().getString(source.getTextResId());
        ItemsRowData.Button button = new ItemsRowData.Button(source.getIconResId(), text);
        button.setBackgroundColor(source.getColor());
        buttonsRow.setItem(i, button);

        button.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            // Both events carry the button's position, so the logged value depends on which
            // optional sources are present.
            String logPrefix = "morePhotoSources_" + index;
            AnalyticsFactory.getAnalytics().trackUserEventWithParams("galleryItemClicked", logPrefix);

            AnalyticsFactory.getAnalytics().trackUserEventWithParams("newDocumentClicked", logPrefix);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
              openPhotoPicker(source.getTabName());
            } else {
              handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                  openPhotoPicker(source.getTabName());
                }
              }, 150);
            }
          }
        });
      }

      photoPickerRow = buttonsRow;
    }

    rowData.add(photoPickerHeaderRow);
    rowData.add(photoPickerRow);
  }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Sets up sizes, the image cache and the document lists before the grid is created, so the
		// first rebuild finds non-null lists.
		View v = inflater.inflate(R.layout.fragment_gallery, container, false);
		thumbnailSize = (int)getResources().getDimension(R.dimen.gallery_thumbnail_size);
    spacing = (int)UnitsHelper.dpToPx(container.getContext(), 2);
    rowPadding = (int)UnitsHelper.dpToPx(container.getContext(), 16);

		this.container = (FrameLayout) v.findViewById(R.id.grid_container);
		int[] xy = AndroidUtil.getGridSize(getActivity(), thumbnailSize);
		// Example: a 4 by 6 grid gives (4+3) * (6+2) = 56 cached images.
		int cacheBufferSize = (xy[0]+3) * (xy[1]+2);
		imageDownloader = new ImageViewDownloader(getActivity(), "smgallery", cacheBufferSize);
		
		updateDocumentLists();

    // The native ads helper exists only while hasRun is false; rebuildRows and isAdLoaded allow
    // for it being null.
    if (!Prefs.getInstance(getMainActivity()).hasRun()) {
      nativeAdsHelper = new NativeAdsGalleryHelper(getMainActivity(), "YOUR_FACEBOOK_PLACEMENT_ID", 0,
              new NativeAdsGalleryHelper.GalleryCallback() {
      });
    }

		collageMaker = new CollageMaker();

		setupGridView();


		// Reloads the lists when a new slideshow is announced and rebuilds only if they changed.
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (updateDocumentLists()) {
          rebuildRows();
				}
			}
		};
    IntentFilter newSlideshowIntentFilter = new IntentFilter(SlideshowMakerPhotoshootListener.NEW_SLIDESHOW_ACTION);
		getActivity().registerReceiver(broadcastReceiver, newSlideshowIntentFilter);

    // Created after setupGridView, but the layout callback that first calls rebuildRows runs only
    // after this method returns, so the helper is set by then.
    docListAdsHelper = new DocListAdsHelper(getActivity(), 1, 4, R.drawable.promo_item_overlay,
            new DocListAdsHelper.OnLoadedCallback() {
              @Override
              public void onLoaded() {
                rebuildRows();
              }
            }, this);


		return v;
	}

  @Override
  public void onDestroy() {
    // onDestroyView normally unregisters first and clears the field; the null check keeps the
    // receiver from being unregistered twice, which would throw.
    if (broadcastReceiver != null) {
      getActivity().unregisterReceiver(broadcastReceiver);
    }
    broadcastReceiver = null;
    super.onDestroy();
  }

  @Override
  public void onDestroyView() {
    if (broadcastReceiver != null) {
      getActivity().unregisterReceiver(broadcastReceiver);
      broadcastReceiver = null;
    }
    super.onDestroyView();
  }


  /**
   * Apps found installed turn off their matching Prefs promo flags, so choosePromoApp no longer
   * offers them.
   */
  @Override
	public void onResume() {
		super.onResume();
		Prefs prefs = Prefs.getInstance(getMainActivity());
		faceEditorInstalled = AndroidUtil.isPackageInstalled(getMainActivity(), Application.FACE_EDITOR_PACKAGE);
    faceChangerInstalled = AndroidUtil.isPackageInstalled(getMainActivity(), Application.FACE_CHANGER_PACKAGE);
		
		if (faceChangerInstalled && prefs.canShowFullscreenAdsToPay()) {
			prefs.setFullscreenAdsToPay(false);
		}

		if (faceEditorInstalled && prefs.canShowFullscreenEarlyAds()) {
			prefs.setFullscreenEarlyAds(false);
		}

		prefs.setShowMoviePlayAds(false);
		
		// An empty list forces addExtensionPacks to reshuffle on the next rebuild.
		extensionPacks = new ArrayList<>();
		// Rebuilds only on a change; the list reset above does not trigger a rebuild by itself.
		if (updateDocumentLists()) {
      rebuildRows();
		}
	}
	
	/**
	 * Rebuilds first so the cells are redrawn unselected, then ends the action mode; does nothing
	 * when nothing is selected.
	 */
	void clearSelection() {
		if (!selectedPaths.isEmpty()) {
			selectedPaths.clear();
      rebuildRows();
			getMainActivity().finishActionMode();
		}
	}

	/**
	 * Clears the promo cells; the grid keeps showing them until the next rebuild.
	 */
	void refreshAds() {
    docListAdsHelper.clearPromo();
	}

  MainActivity getMainActivity() {
    // Returns null when the fragment is not attached, which the callers that check
    // isFinishingOrDestroyed rely on.
    return (MainActivity) getActivity();
  }

	int getSelectedCount() {
		return selectedPaths.size();
	}

	List<String> getSelectedPaths() {
		// Returns a copy so callers cannot change the selection; order follows the HashSet and is
		// not defined.
		List<String> rv = new ArrayList<>();
		rv.addAll(selectedPaths);
		return rv;
	}
}
