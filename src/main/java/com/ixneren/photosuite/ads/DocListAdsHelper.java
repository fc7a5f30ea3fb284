/*
 * Decides where native ad slots and an optional promotion for another app go in a document grid.
 * The constructor, and later refresh, picks one promo app that is not installed, then rolls
 * whether to show it and in which of two slots. While rows are built, placeAdRow fills the slot at
 * firstRowPosition or secondRowPosition with an ad unless the promo creator accepts the promo
 * there, and records the insert index of that row. findInsertIndex then reports how many recorded
 * rows come before a position.
 */
package com.ixneren.photosuite.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ixneren.ads.lib.Offer;
import com.ixneren.ads.lib.IxnerenAds;
import com.ixneren.common.StringUtil;
import com.ixneren.common.android.AnalyticsFactory;
import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.CommonAnalyticsConstants;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.RemoteConfigProviderFactory;
import com.ixneren.common.android.IxnerenAppInfo;
import com.ixneren.common.android.gallerygrid.FbNativeAdRowItem;
import com.ixneren.common.android.gallerygrid.ItemsRowData;
import com.ixneren.common.android.image.ImageViewDownloader;
import com.ixneren.photosuite.drawer.GenericPromoActivity;

import java.util.ArrayList;
import java.util.List;

public class DocListAdsHelper {  
  public interface OnLoadedCallback {   
    void onLoaded();
  }
  
  /**
   * Supplied by the caller to pick the app to promote and to allow or refuse a promo at a row
   * position; a null creator is replaced by one that picks nothing and allows nothing.
   */
  public interface PromoDocCreator {
    boolean isPromoAllowed(String promoId, ItemsRowData rowData, int pos);
    String choosePromoApp(List<String> promoApps);
  }
  
  private FbNativeAdRowItem firstAdRow;
  private FbNativeAdRowItem secondAdRow;
  private int firstRowPosition;
  private int secondRowPosition;
  /**
   * Insert indices of the rows that got a slot, in placement order; null until placeAdRow places
   * one and again after refresh.
   */
  private int[] promoRowIndices = null;

  private String selectedPromoId = null;
  private int promoVariant = 0; //0 = first row, 1= second row
  private PromoDocCreator promoDocCreator;
  


  public DocListAdsHelper(final Activity activity, int firstRowPosition, int secondRowPosition, int itemsPerRow, OnLoadedCallback onLoadedCallback, PromoDocCreator promoDocCreator) {
    // onLoadedCallback is currently ignored.
    
    this.firstRowPosition = firstRowPosition;
    this.secondRowPosition = secondRowPosition;
    this.promoDocCreator = promoDocCreator;
    
    if (this.promoDocCreator == null) {
      this.promoDocCreator = new PromoDocCreator() {
        @Override
        public boolean isPromoAllowed(String promoId, ItemsRowData rowData, int pos) {
          return false;
        }
        
        @Override
        public String choosePromoApp(List<String> promoApps) {
          return null;
        }
      };
    }
    
    selectPromo(activity);
  }
  
  /**
   * Entries written as ".shortName" become package names when IxnerenAppInfo knows the short name;
   * unknown ones stay as written, dot included. Installed apps and this app itself are then
   * dropped.
   */
  private List<String> getEligiblePromoPackages(Context context) {
    String promoApps = RemoteConfigProviderFactory.getProvider().getString("doclist_promo_apps");
    String[] allPromoApps = promoApps.split(",");
    
    for (int i=0; i<allPromoApps.length; i++) {
      String promoApp = allPromoApps[i];
      if (promoApp.trim().startsWith(".")) {
        IxnerenAppInfo appInfo = IxnerenAppInfo.valueOfShortName(promoApp.trim().substring(1));
        if (appInfo != IxnerenAppInfo.UNKNOWN) {
          allPromoApps[i] = appInfo.getPackageName();
        }
      }
    }
    
    List<String> packages = new ArrayList<String>(allPromoApps.length);
    
    for (String app : allPromoApps) {
      if (AndroidUtil.isPackageInstalled(context, app)) {
        continue;
      }
      
      if (app.equals(context.getPackageName())) {
        continue;
      }
      
      packages.add(app);
    }
    
    return packages;
  }
  
  /**
   * Offer ids starting with "." get "com.ixneren" prefixed before comparison, so ".foo" matches
   * "com.ixneren.foo". Returns null when no offer matches or the matching offer has no image URL.
   */
  public static ItemsRowData.SelectableImage findOfferImage(ImageViewDownloader idv, String pkg, boolean isSelected) {
    // A matching offer without an image URL is skipped and the scan goes on, so the first matching
    // offer that has an image wins.
    List<Offer> offers = IxnerenAds.get().getOffers();
    if (offers != null) {
      for (Offer offer : offers) {
        String offerId = offer.getId();
        
        if (offerId.startsWith(".")) {
          offerId = "com.ixneren" + offerId;
        }
        
        if (offerId.equals(pkg)) {
          String imageUrl = offer.getImageUrl();
          if (!StringUtil.isEmpty(imageUrl)) {
            return new ItemsRowData.SelectableImage(idv, imageUrl, isSelected);
          }
        }        
      }
    }
    
    return null;
  }
  
  /**
   * Only the four listed packages get their own tag; every other package gets the generic tag.
   */
  public static String promoTagForPackage(String pkgName) {
    if (pkgName.equals(IxnerenAppInfo.COLLAGE_MAKER.getPackageName())) {
      return "_PCM-PRO_";
    } else if (pkgName.equals(IxnerenAppInfo.FACE_CHANGER2.getPackageName())) {
      return "_FC2-PRO_";
    } else if (pkgName.equals(IxnerenAppInfo.FACE_EDITOR.getPackageName())) {
      return "_FE-PRO_";
    } else if (pkgName.equals(IxnerenAppInfo.SLIDESHOW_MAKER.getPackageName())) {
      return "_SM-PRO_";
    }

    return "_OTHER-PRO_";
  }

  /**
   * Alternating key/value pairs: the default promo app list and the promo chance, 0.5, as a
   * string.
   */
  public static String[] getRemoteConfigDefaults() {
    return new String[] {"doclist_promo_apps", ".pcm,.sm,.fc2,.vcm,.fe,.tf", "doclist_promo_apps_chance", "0.5"};
  }

  /**
   * selectedPromoId ends up null when no app is eligible, when the creator picks none, or when the
   * chance roll fails. With chance 0.5, about half of the picks are kept; of those, 75% go to slot
   * 0 and 25% to slot 1.
   */
  private void selectPromo(Context context) {
    List<String> promoEligibleApps = getEligiblePromoPackages(context);
    
    if (promoEligibleApps.size() == 0) {
      HandledExceptionLoggerFactory.getLogger().logMessage("No ixneren app eligible for doc list promotion");
      selectedPromoId = null;
      return;
    }

    selectedPromoId = promoDocCreator.choosePromoApp(promoEligibleApps);

    if (selectedPromoId != null) {
      // decide if we even want to show the doc or should we leave the native ad.
      float promoChance = RemoteConfigProviderFactory.getProvider().getFloat("doclist_promo_apps_chance");
      if (Math.random() < promoChance) {
        float preferFirstRow = 0.75f;
        if (Math.random() < preferFirstRow) {
          promoVariant = 0;
        } else {
          promoVariant = 1;
        }

      } else {
        selectedPromoId = null;
      }
    }
  }
  
  public static void openOtherPromotion(Context context, String promotedAppPackage) {
    Intent intent = new Intent(context, GenericPromoActivity.class);
    intent.putExtra("source", CommonAnalyticsConstants.ReferrerSource.DOC_LIST.getFullName());
    intent.putExtra("etpn", promotedAppPackage);
    context.startActivity(intent);
    AnalyticsFactory.getAnalytics().trackUserEvent("openOtherPromotionGallery");
  }
  
  public void clearPromo(){
    selectedPromoId = null;
  }
  
  
  /**
   * Counts the recorded rows whose index is below insertPosition, scanning from the last one and
   * assuming ascending order. With indices {3, 9}, position 10 gives 2, position 5 gives 1, and
   * position 3 gives 0.
   */
  public int findInsertIndex(int insertPosition) {
    int index = 0;
    
    if (promoRowIndices != null) {
      int i = promoRowIndices.length;
      while (index == 0) {
        if (i == 0) {
          break;
        }

        if (insertPosition > promoRowIndices[i-1]) {
          index = i;
          break;
        }
        
        i--;
      }
    }

    return index;
  }
  
  public boolean hasPromoRows() {
    return promoRowIndices != null;
  }
  
  /**
   * The first slot matches the row at firstRowPosition when the item is that row's last or the row
   * goes at the end (insertIndex == totalRows). The second slot matches item 0 of the row at
   * secondRowPosition. The ad item is set unless the promo is selected for that slot's variant and
   * the creator allows it. In both cases the index is recorded and true is returned.
   */
  public boolean placeAdRow(Activity activity, int rowPosition, int totalRows, ItemsRowData row, int itemsInRow, int itemIndex, int insertIndex) {
    boolean placedAd = false;
    
    if (rowPosition == firstRowPosition && (itemIndex == itemsInRow-1 || insertIndex == totalRows)) {
      if (selectedPromoId == null || promoVariant != 0 || !promoDocCreator.isPromoAllowed(selectedPromoId, row, itemIndex)){
        new StringBuilder().append("setting row best post to: ").append(itemIndex);
        row.setItem(itemIndex, firstAdRow);
      }

      // Placing the first slot starts a new list, dropping any earlier entries.
      this.promoRowIndices = new int[1];
      this.promoRowIndices[0] = insertIndex;

      placedAd = true;
    }
    else if (rowPosition == secondRowPosition && itemIndex == 0) {
      if (selectedPromoId == null || promoVariant != 1 || !promoDocCreator.isPromoAllowed(selectedPromoId, row, itemIndex)) {
        new StringBuilder().append("setting row 2nd post to: ").append(itemIndex);
        row.setItem(itemIndex, secondAdRow);
      }
      
      // Appends to the first slot's index when there is one, so at most two entries are kept, in
      // placement order.
      if (promoRowIndices != null) {
        int oldInsertIndex = promoRowIndices[0];
        promoRowIndices = new int[2];
        promoRowIndices[0] = oldInsertIndex;
        promoRowIndices[1] = insertIndex;
      } else {
        promoRowIndices = new int[1];
        promoRowIndices[0] = insertIndex;
      }
      
      placedAd = true;
    }
    
    return placedAd;
  }
  
  /**
   * Forgets the recorded rows and rolls a new promo choice before the grid is rebuilt.
   */
  public void refresh(Context context) {
    promoRowIndices = null;

    selectPromo(context);
  }
}
