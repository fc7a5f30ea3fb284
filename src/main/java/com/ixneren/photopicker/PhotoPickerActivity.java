/*
 * Runs a picker screen where the user collects images, and optionally videos, from a row of source
 * tabs, the camera and external gallery apps, then copies or downloads them under a local base
 * path and returns their paths in the "images" extra. A caller fills an Intent through
 * IntentBuilder, and onCreate reads it once into Configuration before building the tab list, the
 * pager and the selected-images strip. Fragments report picks through onImageSelected, and
 * external picks return through onActivityResult into addExternalImages. Both paths append to
 * selectedImages in the same order as the strip, so a strip index is also a list index.
 * finishSelection checks the count, downloads every URI, drops any file that does not decode and
 * sets the result. An optional face detector caches face areas on a single-thread executor that
 * onDestroy drains and shuts down.
 */
package com.ixneren.photopicker;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.viewpager.widget.ViewPager;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.ixneren.ads.lib.BannerManager;
import com.ixneren.common.FileUtil;
import com.ixneren.common.android.AnalyticsFactory;
import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.BitmapHelper;
import com.ixneren.common.android.Fab;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.ImageAspectRatioCache;
import com.ixneren.common.android.ImageFaceInfoCache;
import com.ixneren.common.android.ImageUriUtil;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.MediaUtil;
import com.ixneren.common.android.MultipleUrlsDownloader;
import com.ixneren.common.android.SessionRecorderFactory;
import com.ixneren.common.android.ShrinkingHeaderLayout;
import com.ixneren.common.android.SlidingTabBar;
import com.ixneren.common.android.image.ImageViewDownloader;
import com.ixneren.common.android.image.MediaInfo;
import com.ixneren.common.android.instagram.InstagramClientAppConfig;
import com.ixneren.common.android.media.model.ImageAreaOfInterest2;
import com.ixneren.facebook.FacebookClientAppConfig;
import com.ixneren.facedetection.FaceDatabase;
import com.ixneren.facedetection.FaceRectsDetector;
import com.ixneren.facedetection.FaceRectsDetectorFactory;
import com.ixneren.photopicker.PhotoPickerActivity.IntentBuilder.TabName;
import com.ixneren.photopicker.lib.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;

/**
 * Acts as its own listener for removals from the strip, toolbar menu clicks, tab bar taps and
 * pager swipes, so the tab bar and the pager are kept in step from either side.
 */
public class PhotoPickerActivity extends FragmentActivity implements SelectedImagesView.OnRemoveListener, Toolbar.OnMenuItemClickListener, SlidingTabBar.OnTabSelectedListener, ViewPager.OnPageChangeListener {
  private static final String TAG = "PhotoPickerActivity";

  /**
   * Request codes passed to startActivityForResult and matched in onActivityResult; they must stay
   * distinct from each other and from any code the Facebook CallbackManager handles, because every
   * result is forwarded there too.
   */
  private static final int EXTERNAL_GALLERY_RESULT = 9;
  private static final int TAKE_PICTURE_RESULT = 10;
  private static final int GOOGLE_PHOTOS_RESULT = 11;
  private static final int TAKE_VIDEO_RESULT = 12;
  private static final int NUM_IMAGES_EXCEEDED_RESULT = 13;

  /**
   * Each setter writes one or more extras that the Configuration constructor reads back under the
   * same key. build returns the same Intent instance each time, so setters called after build
   * still change an intent already handed out.
   */
  public static class IntentBuilder {
    private Intent intent;

    public IntentBuilder(Context context) {
      intent = new Intent(context, PhotoPickerActivity.class);
    }

    public Intent build() {
      return intent;

    }

    public void setCustomImagesBaseUrl(String customImagesBaseUrl) {
      intent.putExtra("com.ixneren.photopicker.ecibu", customImagesBaseUrl);
    }

    public void setCustomImagesId(String customImagesId) {
      intent.putExtra("com.ixneren.photopicker.eciid", customImagesId);
    }

    public void setCustomTabName(String customTabName) {
      intent.putExtra("com.ixneren.photopicker.ecitn", customTabName);
    }

    public void setFaceDetectionEnabled(boolean enabled) {
      intent.putExtra("com.ixneren.photopicker.dfa", enabled);
    }

    /**
     * Writes false to the extra that Configuration reads as instagramAlwaysAvailable, so the
     * Instagram tab appears only when isInstagramEnabled finds the app installed.
     */
    public void setInstagramOnlyIfInstalled() {
      intent.putExtra("com.ixneren.photopicker.esfiianins", false);
    }

    /**
     * The permission array reaches FacebookImagesFragment as its "permissions" argument; without
     * this call that argument is null.
     */
    public void setFacebookConfig(FacebookClientAppConfig config) {
      intent.putExtra("com.ixneren.photopicker.efbp", config.getPermissions());
    }

    /**
     * A request to enable the tab is turned into false when FaceDatabase has no data. If this
     * setter is never called, Configuration defaults the flag to true.
     */
    public void setFacesTabEnabled(boolean enable) {
      if (enable) {
        enable = FaceDatabase.getInstance().hasData();
      }
      intent.putExtra("com.ixneren.photopicker.fdbp", enable);
    }

    /**
     * Stores the ordinal, and Configuration indexes TabName.values() with it, so reordering or
     * inserting enum constants changes which tab an intent built earlier opens.
     */
    public void setInitialTab(TabName tabName) {
      intent.putExtra("com.ixneren.photopicker.eist", tabName.ordinal());
    }

    public void setInstagramConfig(InstagramClientAppConfig config) {
      intent.putExtra("com.ixneren.photopicker.eie0", true);
      intent.putExtra("com.ixneren.photopicker.eicid1", config.getClientId());
      intent.putExtra("com.ixneren.photopicker.eisi2", config.getSecretId());
      intent.putExtra("com.ixneren.photopicker.eicu3", config.getCallbackUrl());
    }

    public void setLocalBasePath(String localBasePath) {
      intent.putExtra("com.ixneren.photopicker.elbpfsi", localBasePath);
    }

    /**
     * Configuration uses Integer.MAX_VALUE when this extra is absent, which leaves the count
     * unlimited.
     */
    public void setMaxImages(int max) {
      intent.putExtra("com.ixneren.photopicker.exni", max);
    }

    /**
     * The bundle is expected to hold a parcelable Intent under the key "intent". showLimitReached
     * launches that Intent in place of the built-in dialog, and a RESULT_OK from it removes the
     * limit.
     */
    public void setMaxExceededDialogData(Bundle limitDialog) {
      intent.putExtra("com.ixneren.photopicker.exnidd", limitDialog);
    }

    public void setMinImages(int min) {
      intent.putExtra("com.ixneren.photopicker.emni", min);
    }

    public void setPreviouslySelectedImages(ArrayList<String> previousSelectedImages) {
      intent.putStringArrayListExtra("com.ixneren.photopicker.epsi", previousSelectedImages);
    }

    public void enableSearch() {
      intent.putExtra("com.ixneren.photopicker.isa", true);
    }

    /**
     * Sets min and max to the same value as setMinImages and setMaxImages. onCreate switches to
     * single selection only when both are exactly 1.
     */
    public void setSingleSelection() {
      intent.putExtra("com.ixneren.photopicker.emni", 1);
      intent.putExtra("com.ixneren.photopicker.exni", 1);
    }

    public void setTitle(String title) {
      intent.putExtra("com.ixneren.photopicker.et", title);
    }

    public void enableVideos() {
      intent.putExtra("com.ixneren.photopicker.ve", true);
    }

    public void showVideoTab() {
      intent.putExtra("com.ixneren.photopicker.svt", true);
    }

    /**
     * Constants travel as ordinals, so their order is part of the intent format. NOT_SET has
     * ordinal 0, which is the default, and it matches no tab.
     */
    public enum TabName {
      NOT_SET, GALLERY, FACEBOOK, SEARCH, INSTAGRAM, FACES, VIDEOS, CUSTOM
    }
  }

  private ImageView animatedImageView;
  /**
   * Shared by every instance; it only maps animation progress and holds no per-screen state.
   */
  private static Interpolator interpolator = new FastOutSlowInInterpolator();
  /**
   * Scratch buffer for getLocationInWindow, reused by animateImageToTarget; each call overwrites
   * it.
   */
  private int[] location = new int[2];

  /**
   * Selections in the order they were added. The strip holds the same items at the same indices,
   * which onItemRemoved relies on.
   */
  private List<PhotoPickerMediaInfo> selectedImages = new ArrayList<>();
  private TabsPagerAdapter tabsAdapter;
  /**
   * Pager positions and tab bar indices both index this list; setupTabs fills it once, and the
   * adapter caches each fragment in its entry.
   */
  private List<TabInfo> tabs = new ArrayList<>();
  private View loadingView;
  private ZoomInHelper zoomInHelper;
  private ShrinkingHeaderLayout headerLayout;
  private Handler handler = new Handler();
  /**
   * Output file for the camera capture in progress. It is set just before the capture intent
   * starts and cleared in onCameraResult, whatever the result code.
   */
  private File cameraFile;
  private SlidingTabBar tabBar;
  private ViewPager viewPager;
  /**
   * True only when minImages and maxImages are both 1. The strip is then hidden and the first pick
   * finishes the screen.
   */
  private boolean singleSelect = false;
  private SelectedImagesView selectedImagesView;
  private Fab fab;
  private BannerManager bannerManager;
  private Toolbar toolbar;
  private ImageViewDownloader imageDownloader;

  private CallbackManager callbackManager;

  /**
   * Non-null only when face detection was requested and the detector supports FACE_RECTS_ONLY.
   * onDestroy sets it back to null before the release is queued.
   */
  private FaceRectsDetector faceDetector = null;

  /**
   * A single worker thread, so face detections run one at a time and the detector release queued
   * in onDestroy runs only after detections already queued.
   */
  private Executor executor = Executors.newFixedThreadPool(1);

  /**
   * Pager position last reported to onPageSelected, used there to tell the previous tab's fragment
   * it is hidden.
   */
  private int shownPage = 0;

  /**
   * Pairs a tab's kind and header with its fragment, which stays null until the pager adapter
   * first asks for that position.
   */
  private static class TabInfo {
    private TabName tabName;
    private String tabHeader;
    private ImagesFragment fragment;

    TabInfo(TabName tabName, String tabHeader) {
      this.tabName = tabName;
      this.tabHeader = tabHeader;
    }
  }

  /**
   * Creates each tab's fragment on first request and caches it in its TabInfo. Later getItem calls
   * for the same position, including those FragmentStatePagerAdapter makes after dropping a page,
   * return the same instance.
   */
  public class TabsPagerAdapter extends FragmentStatePagerAdapter {
    TabsPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public int getCount() {
      return tabs.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
      return tabs.get(position).tabHeader;
    }

    @Override
    public Fragment getItem(int position) {
      TabInfo tabInfo = tabs.get(position);
      if (tabInfo.fragment == null){
        // NOT_SET, and any kind with no case here, leaves the fragment null, and null is returned
        // to the pager.
        switch (tabInfo.tabName) {
          case FACEBOOK:
            tabInfo.fragment = new FacebookImagesFragment();
            Bundle args = new Bundle(1);
            // Passes the permissions from setFacebookConfig, or null if the caller never set them.
            args.putStringArray("permissions", configuration.facebookPermissions);
            tabInfo.fragment.setArguments(args);
            break;
          case INSTAGRAM:
            tabInfo.fragment = new InstagramImagesFragment();
            break;
          case GALLERY:
            tabInfo.fragment = GalleryImagesFragment.newGalleryInstance(configuration.videosEnabled, configuration.additionalInfo);
            break;
          case FACES:
            tabInfo.fragment = GalleryImagesFragment.newFacesInstance(configuration.facesPath, configuration.additionalInfo);
            break;
          case VIDEOS:
            tabInfo.fragment = GalleryImagesFragment.newVideosInstance(configuration.additionalInfo);
            break;
          case SEARCH:
            tabInfo.fragment = new SearchImagesFragment();
            break;
          case CUSTOM:
            tabInfo.fragment = CustomImagesFragment.newInstance(configuration.customImagesBaseUrl, configuration.customImagesId);
            break;
          default:
            break; // not supported
        }
      }
      return tabInfo.fragment;
    }
  }

  /**
   * Snapshot of the launch extras, built once in onCreate. Only maxImages changes later, when the
   * limit-exceeded activity returns RESULT_OK.
   */
  static class Configuration {
    String facesPath; // not set from the intent; passed to the faces tab
    String title;
    int minImages; // minimum number of selected images
    int maxImages; // maximum number of selected images. Integer.MAX_VALUE for infinity
    private Bundle maxExceededDialogData; // dialog to display on too many images
    boolean facebookAlwaysAvailable; // show the facebook tab even without the facebook app
    boolean searchEnabled; // show the search tab
    boolean instagramEnabled;
    String instagramClientId;
    String instagramSecretId;
    String instagramCallbackUrl;
    boolean instagramAlwaysAvailable; // instagram available even without the instagram app
    TabName initialTab; // initial tab to open
    ArrayList<String> previouslySelectedImages; // previous selected images (when retaking a
    // selection)
    String localBasePath; // base path for selected images
    String[] facebookPermissions;
    boolean facesTabEnabled; // show the faces tab
    boolean faceDetectionEnabled; // direct face detection
    boolean videoTabEnabled; // show video tab
    boolean videosEnabled; // enable videos
    String customImagesId;
    String customImagesBaseUrl;
    String customTabName;
    String[] additionalInfo;
    boolean padForNavigationBar; // add room for a soft navigation bar

    /**
     * With a null intent every field keeps its Java default: maxImages 0, initialTab null and each
     * flag false.
     */
    public Configuration(Intent intent) {
      if (intent == null)
        return;
      title = intent.getStringExtra("com.ixneren.photopicker.et");
      minImages = intent.getIntExtra("com.ixneren.photopicker.emni", 0);
      maxImages = intent.getIntExtra("com.ixneren.photopicker.exni", Integer.MAX_VALUE);
      maxExceededDialogData = intent.getBundleExtra("com.ixneren.photopicker.exnidd");

      facebookAlwaysAvailable = intent.getBooleanExtra("com.ixneren.photopicker.esfiianifb", true);
      searchEnabled = intent.getBooleanExtra("com.ixneren.photopicker.isa", false);
      instagramEnabled = intent.getBooleanExtra("com.ixneren.photopicker.eie0", false);
      instagramAlwaysAvailable = intent.getBooleanExtra("com.ixneren.photopicker.esfiianins", false);
      instagramClientId = intent.getStringExtra("com.ixneren.photopicker.eicid1");
      instagramSecretId = intent.getStringExtra("com.ixneren.photopicker.eisi2");
      instagramCallbackUrl = intent.getStringExtra("com.ixneren.photopicker.eicu3");
      // An ordinal outside the enum range throws ArrayIndexOutOfBoundsException here. The default
      // 0 maps to NOT_SET, so selectInitialTab falls back to the first tab.
      initialTab = TabName.values()[intent.getIntExtra("com.ixneren.photopicker.eist", 0)];

      previouslySelectedImages = intent.getStringArrayListExtra("com.ixneren.photopicker.epsi");

      localBasePath = intent.getStringExtra("com.ixneren.photopicker.elbpfsi");
      // Reports a missing base path at construction time; finishSelection still carries a fallback
      // to the cache directory for a null path.
      Log.mustBeTrueWithMessage(localBasePath != null, "Must supply path to download external files to");

      facebookPermissions = intent.getStringArrayExtra("com.ixneren.photopicker.efbp");

      facesTabEnabled = intent.getBooleanExtra("com.ixneren.photopicker.fdbp", true);
      faceDetectionEnabled = intent.getBooleanExtra("com.ixneren.photopicker.dfa", false);
      videoTabEnabled = intent.getBooleanExtra("com.ixneren.photopicker.svt", false);
      videosEnabled = intent.getBooleanExtra("com.ixneren.photopicker.ve", false);

      customImagesId = intent.getStringExtra("com.ixneren.photopicker.eciid");
      // The custom tab exists only when an id was supplied; its base URL and header are read only
      // in that case.
      if (customImagesId != null) {
        customTabEnabled = true;
        customImagesBaseUrl = intent.getStringExtra("com.ixneren.photopicker.ecibu");
        customTabName = intent.getStringExtra("com.ixneren.photopicker.ecitn");
      }
      additionalInfo = intent.getStringArrayExtra("com.ixneren.photopicker.aif");

      padForNavigationBar = intent.getBooleanExtra("com.ixneren.photopicker.emrfnab", false);
    }

    /**
     * Field initializers run before the constructor body, so this default is set first and the
     * constructor can still switch it to true, even though the field is declared below.
     */
    boolean customTabEnabled = false;
  }

  private Configuration configuration;

  /**
   * Rebuilds the banner on every call. An ad shows only in portrait, when the smaller display side
   * is at least 640 px and the initial tab is not SEARCH. On a 720x1280 display, for example, the
   * smaller side is 720, so portrait shows the ad and landscape removes it.
   */
  private void layoutForOrientation(boolean portrait) {
    Display display = getWindowManager().getDefaultDisplay();
    int width = display.getWidth();
    int height = display.getHeight();
    int displayMetricsMinSize = Math.min(width, height);
    boolean isScreenEnoughForAds = displayMetricsMinSize >= 640;
    boolean showAd = isScreenEnoughForAds;
    if (isScreenEnoughForAds && configuration.initialTab == TabName.SEARCH) {
      showAd = false;
    }

    boolean portraitAd = portrait ? showAd : false;
    if (bannerManager != null) {
      bannerManager.destroy();
    }
    bannerManager = BannerManager.create(this);
    if (!portraitAd) {
      bannerManager.remove(this);
    }

    // The FAB is hidden first and repositioned against the strip 250 ms later, after the new
    // layout has run. It is shown again only when the zoom view is closed and updateFab finds
    // selections.
    hideFab();
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        fab.setPosition(selectedImagesView, Fab.GravityX.INNER_RIGHT, -1000, Fab.GravityY.CENTER_ON_TOP, 0);
        if (!zoomInHelper.isOpen()) {
          updateFab();
        }
      }
    }, 250);

    toolbar.setTitleTextAppearance(this, R.style.a);

  }

  /**
   * Adds space under the content for an on-screen navigation bar, only when the caller asked for
   * it and the device lacks a hardware back key or a home key. A missing platform dimen, or a
   * height of 0, leaves the padding view untouched.
   */
  private void applyNavigationBarPadding() {
    if (!configuration.padForNavigationBar) {
      return;
    }
    boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
    boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
    boolean shouldApplyPadding = !(hasBackKey && hasHomeKey);
    if (!shouldApplyPadding) {
      return;
    }
    int navigationBarId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
    int navbarHeight = 0;
    if (navigationBarId > 0) {
      navbarHeight = getResources().getDimensionPixelSize(navigationBarId);
    }
    if (navbarHeight > 0) {
      View paddingView = findViewById(R.id.j);
      paddingView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, navbarHeight));
      paddingView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Restores a previous selection. onCreate calls this, so each bitmap loads on the UI thread. A
   * path whose bitmap comes back null is left out of both the list and the strip, which keeps them
   * index-aligned.
   */
  private void loadInitialImages() {
    ArrayList<String> previousSelectedImages = configuration.previouslySelectedImages;
    if (previousSelectedImages != null && previousSelectedImages.size() > 0) {
      for (String url : previousSelectedImages) {
        Bitmap b = BitmapHelper.loadBitmapWithRetries(url, 8, 3);
        if (b != null) {
          selectedImages.add(new PhotoPickerMediaInfo(PhotoPickerSource.UNKNOWN, url, url));

          selectedImagesView.addBitmap(b, "", BitmapHelper.getExifRotation(url), MediaUtil.isVideo(url));
        }
      }
    }
  }

  private void onDoneClick() {
    finishSelection();
  }

  /**
   * Tries ACTION_GET_CONTENT first and falls back to ACTION_PICK when no activity handles it. If
   * PICK fails too, that exception is not caught here.
   */
  private void launchExternalGallery() {
    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
    setGalleryIntentType(intent);

    try {
      startActivityForResult(intent, EXTERNAL_GALLERY_RESULT);
    } catch (ActivityNotFoundException e) {
      HandledExceptionLoggerFactory.getLogger().logMessage("Can't satisfy GET_CONTENT, tyring PICK");
      Intent pickIntent = new Intent(Intent.ACTION_PICK);
      setGalleryIntentType(pickIntent);
      startActivityForResult(pickIntent, EXTERNAL_GALLERY_RESULT);
    }
  }

  /**
   * Limits the request to the Google Photos package and asks for multiple items when selection is
   * not single. If no activity resolves, it shows a toast and launches nothing.
   */
  private void launchGooglePhotos() {
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_GET_CONTENT);
    intent.setType(configuration.videosEnabled ? "*/*" : "image/*");

    intent.setPackage("com.google.android.apps.photos");
    if (!isSingleSelect() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
    }
    if (intent.resolveActivity(getPackageManager()) != null) {
      if (intent.resolveActivity(getPackageManager()) != null) {
        startActivityForResult(intent, GOOGLE_PHOTOS_RESULT);
        return;
      }
    }

    Toast.makeText(this, R.string.b, Toast.LENGTH_LONG).show();
  }

  /**
   * Names the output file after the current time with the pattern yyMMdd_HHmmss; Locale.US keeps
   * the digits ASCII. The FileProvider authority, package name plus ".provider", must match a
   * provider declared in the manifest, or getUriForFile throws.
   */
  private void captureVideo() {
    Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
    if (!AndroidUtil.canHandleIntent(this, intent)) {
      Toast.makeText(this, R.string.a, Toast.LENGTH_LONG).show();
      return;
    }

    SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd_HHmmss", Locale.US);
    String targetName = getExternalFilesDir(null) + "/camera_" + sdf.format(new Date()) + ".mp4";
    cameraFile = new File(targetName);
    Uri capturedFileUri = FileProvider.getUriForFile(this, AndroidUtil.getPackageName(this) + ".provider", cameraFile);
    intent.putExtra(MediaStore.EXTRA_OUTPUT, capturedFileUri);
    // A value of 1 asks the camera app for high quality; 0 would ask for low.
    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    startActivityForResult(intent, TAKE_VIDEO_RESULT);
  }

  /**
   * Same flow as captureVideo, for a still image in a .jpg file, with no quality extra.
   */
  private void captureImage() {
    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    if (!AndroidUtil.canHandleIntent(this, intent)) {
      Toast.makeText(this, R.string.a, Toast.LENGTH_LONG).show();
      return;
    }

    SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd_HHmmss", Locale.US);
    String targetName = getExternalFilesDir(null) + "/camera_" + sdf.format(new Date()) + ".jpg";
    cameraFile = new File(targetName);
    Uri capturedFileUri = FileProvider.getUriForFile(this, AndroidUtil.getPackageName(this) + ".provider", cameraFile);
    intent.putExtra(MediaStore.EXTRA_OUTPUT, capturedFileUri);
    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    startActivityForResult(intent, TAKE_PICTURE_RESULT);
  }

  private void setGalleryIntentType(Intent intent) {
    String type = "image/*";
    if (configuration.videosEnabled) {
      type = "*/*";
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*", "video/*"});
      }
    }

    intent.setType(type);
    if (!isSingleSelect() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
    }
  }

  /**
   * Chooses a sample size before decoding. With a detector it starts from the detector's preferred
   * size, rounds down to a power of two and doubles until both sides fit its maximum. If preferred
   * were 512 and max 1024, a 4000x3000 image gives ratios 7.8 and 5.9, so round(7.8)=8; that is
   * already a power of two, and 500x375 fits, so the size is 8. Without a detector only the width
   * counts: 4000/256=15.6 rounds to 16.
   */
  private Bitmap decodeSampledBitmap(String bitmapPath) {
    int maxSize = 256;
    Point size = ImageAspectRatioCache.getImageSize(bitmapPath);

    int sampleSize;
    if (faceDetector != null) {
      sampleSize = Math.max(1, Math.round(Math.max((float) size.x / faceDetector.getPreferredImageSize(), (float) size.y / faceDetector.getPreferredImageSize())));
      sampleSize = Integer.highestOneBit(sampleSize);

      while (size.x / sampleSize > faceDetector.getMaxImageSize() || size.y / sampleSize > faceDetector.getMaxImageSize()) {
        sampleSize *= 2;
      }
    } else {
      sampleSize = Math.max(1, Math.round(size.x / (float) maxSize));
    }

    return BitmapHelper.loadBitmap(bitmapPath, sampleSize);

  }

  /**
   * Falls back to index 0 when no tab matches the configured kind. The pager moves at once, but
   * the tab bar highlight and onTabShown are posted 100 ms later, and onTabShown is skipped if the
   * fragment has not been created by then.
   */
  private void selectInitialTab() {
    TabName initialTabName = configuration.initialTab;
    int initialTabIndex = 0;
    for (int i = 0; i < tabs.size(); ++i) {
      if (tabs.get(i).tabName == initialTabName) {
        initialTabIndex = i;
        break;
      }
    }

    final int initialTabIndex2 = initialTabIndex;
    tabBar.postDelayed(new Runnable() {
      @Override
      public void run() {
        tabBar.setActiveTab(initialTabIndex2);
        if (tabs.get(initialTabIndex2).fragment != null) {
          tabs.get(initialTabIndex2).fragment.onTabShown();
        }

      }
    }, 100);

    viewPager.setCurrentItem(initialTabIndex, true);
  }

  private void setLoadingVisible(boolean visible) {
    loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  /**
   * afterAdd does not change what this method does. Without caller dialog data, the built-in
   * dialog is formatted with the limit; otherwise the caller's Intent is launched and its result
   * is handled under NUM_IMAGES_EXCEEDED_RESULT.
   */
  private void showLimitReached(int num, boolean afterAdd) {
    Bundle data = configuration.maxExceededDialogData;
    if (data == null) {
      String message = String.format(getString(R.string.l), num);
      AndroidUtil.showMessageDialog(this, getString(R.string.b), message);
    } else {
      startActivityForResult((Intent) data.getParcelable("intent"), NUM_IMAGES_EXCEEDED_RESULT);
    }
  }

  /**
   * A null URI is logged and reported with a toast instead of being passed on as a single-element
   * list.
   */
  private void addExternalImage(Uri capturedFileUri) {
    if (capturedFileUri != null) {
      addExternalImages(Arrays.asList(new Uri[] {capturedFileUri}));
    } else {
      HandledExceptionLoggerFactory.getLogger().logException(new IllegalStateException("Shouldn't add null uri"));
      AndroidUtil.showToast(this, R.string.d);
    }
  }

  /**
   * Decodes thumbnails off the UI thread, with the loading view shown until onPostExecute. A URI
   * that resolves badly, fails to decode or throws is logged and skipped, so infos and the
   * returned bitmaps stay index-aligned.
   */
  private void addExternalImages(final Collection<Uri> capturedFileUris) {
    if (capturedFileUris == null || capturedFileUris.isEmpty()) {
      Log.logWarning(TAG, "addExternallySelectedImage got no uris");
      return;
    }

    setLoadingVisible(true);

    new AsyncTask<Void, Void, List<Bitmap>>() {
      // Filled in doInBackground and read in onPostExecute; AsyncTask makes writes from the
      // background step visible to the post-execute step.
      List<PhotoPickerMediaInfo> infos = new ArrayList<>(capturedFileUris.size());

      @Override
      protected List<Bitmap> doInBackground(Void... values) {
        List<Bitmap> bs = new ArrayList<Bitmap>(capturedFileUris.size());
        for (Uri capturedFileUri : capturedFileUris) {
          try {
            String url = ImageUriUtil.resolveLocalPath(PhotoPickerActivity.this, configuration.localBasePath, capturedFileUri);

            Bitmap b;
            boolean isVideo = MediaUtil.isVideo(url);
            if (isVideo) {
              b = ThumbnailUtils.createVideoThumbnail(url, MediaStore.Video.Thumbnails.MINI_KIND);
            } else {
              // Images go through decodeSampledBitmap, so this thumbnail already fits the face
              // detector when one is active, and cacheFaceInfo can run on it right here on the
              // background thread.
              b = decodeSampledBitmap(url);
            }

            if (b != null) {
              if (!isVideo) {
                cacheFaceInfo(url, b);
              }
              PhotoPickerMediaInfo info = new PhotoPickerMediaInfo(PhotoPickerSource.UNKNOWN, url, url, isVideo ? MediaInfo.MediaType.VIDEO : MediaInfo.MediaType.IMAGE);
              info.setOrientation(BitmapHelper.getExifRotation(url));
              infos.add(info);
              bs.add(b);
            }
          } catch (Throwable t) {
            HandledExceptionLoggerFactory.getLogger().logException(t);
            Log.logError(TAG, "error getting external image: " + (capturedFileUri != null ? capturedFileUri.toString() : "null"), t);
          }
        }

        return bs;
      }

      @Override
      protected void onPostExecute(List<Bitmap> bitmaps) {
        // All infos are added to the selection at once, before the per-bitmap loop, and whether or
        // not the activity is finishing.
        selectedImages.addAll(infos);
        for (int i = 0; i < bitmaps.size(); i++) {
          Bitmap bitmap = bitmaps.get(i);
          // Once the activity is finishing, the loop skips further strip updates and repeat
          // finishSelection calls.
          if (isFinishing()) {
            continue;
          }
          if (singleSelect) {
            finishSelection();
          } else {
            PhotoPickerMediaInfo info = infos.get(i);
            selectedImagesView.addBitmapWithLocation(bitmap, "", info.getOrientation(), info.isVideo(), 0);
          }
        }

        updateFab();

        setLoadingVisible(false);

        // A toast is shown when no URI produced a bitmap, for example when every decode failed.
        if (bitmaps.size() == 0) {
          AndroidUtil.showToast(PhotoPickerActivity.this, R.string.d);
        }
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * When Google Photos is missing, or videos are disabled, hides one menu entry and shows its
   * alternative; onMenuItemClick routes each pair to the same action.
   */
  private void updateMenuItems() {
    Menu menu = toolbar.getMenu();
    boolean hasGooglePhotos = AndroidUtil.isPackageInstalled(this, "com.google.android.apps.photos");
    if (!hasGooglePhotos) {
      menu.findItem(R.id.o).setVisible(false);
      menu.findItem(R.id.n).setVisible(true);
    }
    if (!configuration.videosEnabled) {
      menu.findItem(R.id.l).setVisible(false);
      menu.findItem(R.id.s).setVisible(true);
    }
  }

  /**
   * The parent's window position is saved before location is overwritten with the overlay's own
   * position. The translation then runs from the parent to the new thumbnail's slot, relative to
   * the overlay. With the parent at (100,400), the overlay at (0,0) and the slot at (20,1200), the
   * image moves from (100,400) to (20,1200) over 300 ms.
   */
  private void animateImageToTarget(final Bitmap originalBitmap, final PhotoPickerMediaInfo mediaInfo, final View parentView) {
    parentView.getLocationInWindow(location);

    float x = location[0];
    float y = location[1];

    animatedImageView.getLocationInWindow(location);

    // The same 300 is passed to the strip as to the animation's duration below, keeping the
    // strip's update on the same timing as the flying image.
    SelectedImagesView.BitmapLocation bitmapLocation = selectedImagesView.addBitmapWithLocation(originalBitmap, "", mediaInfo.getOrientation(), mediaInfo.isVideo(), 300);
    animatedImageView.setImageBitmap(bitmapLocation.thumbnail);
    // Create a new Animation

    TranslateAnimation anim = new TranslateAnimation(x - location[0], bitmapLocation.left - location[0], y - location[1], bitmapLocation.top - location[1]);
    anim.setDuration(300);
    anim.setInterpolator(interpolator);

    anim.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
        animatedImageView.setVisibility(View.VISIBLE);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
        // Empty
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        animatedImageView.setVisibility(View.INVISIBLE);

      }
    });
    animatedImageView.startAnimation(anim);
  }

  /**
   * Requires the Instagram config flag and then either the always-available flag or the installed
   * app.
   */
  private boolean isInstagramEnabled() {
    return configuration.instagramEnabled && (configuration.instagramAlwaysAvailable || AndroidUtil.isPackageInstalled(this, "com.instagram.android"));
  }

  /**
   * Tab order is fixed: gallery, then faces, videos, custom, search, Facebook and Instagram, each
   * added only when its condition holds. The gallery is always added, so the list is never empty.
   * With one tab, the tab bar is hidden and the header stops shrinking.
   */
  private void setupTabs() {
    tabs.clear();
    TabInfo info = new TabInfo(TabName.GALLERY, getString(R.string.i));
    tabs.add(info);

    if (configuration.facesTabEnabled) {
      info = new TabInfo(TabName.FACES, getString(R.string.h));
      tabs.add(info);
    }

    if (configuration.videoTabEnabled) {
      info = new TabInfo(TabName.VIDEOS, getString(R.string.t));
      tabs.add(info);
    }

    if (configuration.customTabEnabled) {
      info = new TabInfo(TabName.CUSTOM, configuration.customTabName);
      tabs.add(info);
    }

    if (configuration.searchEnabled) {
      info = new TabInfo(TabName.SEARCH, getString(R.string.r));
      tabs.add(info);
    }

    // Facebook needs the SDK initialized in every case; the installed-app check matters only when
    // facebookAlwaysAvailable is false.
    if ((configuration.facebookAlwaysAvailable || AndroidUtil.isPackageInstalled(this, "com.facebook.katana")) && FacebookSdk.isInitialized()) {
      info = new TabInfo(TabName.FACEBOOK, getString(R.string.g));
      tabs.add(info);
    }

    if (configuration.instagramEnabled && isInstagramEnabled()) {
      info = new TabInfo(TabName.INSTAGRAM, getString(R.string.k));
      tabs.add(info);
    }

    List<String> tabHeaders = new ArrayList<String>();
    for (TabInfo tabInfo : tabs) {
      tabHeaders.add(tabInfo.tabHeader);
    }

    tabBar.setOptions(tabHeaders);
    if (tabs.size() <= 1) {
      tabBar.setVisibility(View.GONE);
      headerLayout.setEnabled(false);
    }
  }

  /**
   * Tells the fragment under the pager's current position that it is hidden, before onTabSelected
   * moves the pager.
   */
  private void pauseCurrentTab() {
    int currentItem = viewPager.getCurrentItem();

    ImagesFragment fragment = tabs.get(currentItem).fragment;
    if (fragment != null) {
      fragment.onTabHidden();
    }
  }

  /**
   * Skips work when there is no detector or the URL already has a cached area. With no bitmap, it
   * decodes and detects on the single-thread executor. With a bitmap, detection runs on the
   * calling thread, which in addExternalImages is the background task.
   */
  private void cacheFaceInfo(String url, final Bitmap bitmap) {
    if (faceDetector == null) {
      return;
    }

    if (ImageFaceInfoCache.hasInterest(url)) {
      return;
    }

    if (bitmap == null) {
      new AsyncTask<Void, Float, Void>() {

        @Override
        protected Void doInBackground(Void... args) {
          Bitmap bitmap = decodeSampledBitmap(url);
          // faceDetector is checked again because onDestroy may set it to null after this task was
          // queued.
          if (bitmap != null && faceDetector != null) {
            storeFaceInfo(url, bitmap);
          }
          return null;
        }
      }.executeOnExecutor(executor);

    } else {
      storeFaceInfo(url, bitmap);
    }
  }

  /**
   * Converts the detected rectangles with the decoded bitmap's width and height, so the cached
   * area does not depend on the sample size used. Any detection failure is logged and nothing is
   * cached.
   */
  private void storeFaceInfo(String url, Bitmap bitmap) {
    try {
      ImageFaceInfoCache.putFirstInterest(url, ImageAreaOfInterest2.toRelative(faceDetector.detectFaces(bitmap, 1, FaceRectsDetector.Mode.FACE_RECTS_ONLY), bitmap.getWidth(), bitmap.getHeight()));
    } catch (Throwable t) {
      HandledExceptionLoggerFactory.getLogger().logException(t);
    }
  }

  /**
   * Reads the tab bar's index, not the pager's. Tab bar updates are posted 100 ms late, so right
   * after a swipe this can still name the previous tab.
   */
  private TabInfo getActiveTabInfo() {
    int activeTabIndex = tabBar.getActiveTab();
    return tabs.get(activeTabIndex);
  }

  /**
   * Every result goes to the Facebook CallbackManager before the request code is matched. A
   * RESULT_OK from the limit-exceeded activity lifts the maximum to Integer.MAX_VALUE for the rest
   * of this activity's life.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    callbackManager.onActivityResult(requestCode, resultCode, intent);
    switch (requestCode) {
      case TAKE_PICTURE_RESULT:
        onCameraResult(resultCode, "camera");
        break;
      case EXTERNAL_GALLERY_RESULT:
        onGalleryResult(resultCode, intent, "device_gallery");
        break;
      case GOOGLE_PHOTOS_RESULT:
        onGalleryResult(resultCode, intent, "google_photos");
        break;
      case TAKE_VIDEO_RESULT:
        onCameraResult(resultCode, "video_camera");
        break;
      case NUM_IMAGES_EXCEEDED_RESULT:
        if (resultCode == RESULT_OK) {
          configuration.maxImages = Integer.MAX_VALUE;
        }
    }
  }

  /**
   * cameraFile is cleared on every path, so a later result cannot reuse a stale target. The file
   * is added only if the camera app really wrote it, through a file-scheme URI since it lives in
   * this app's own storage.
   */
  private void onCameraResult(int resultCode, String source) {
    if (resultCode == RESULT_OK && cameraFile != null) {
      AnalyticsFactory.getAnalytics().trackUserEventWithParams("photopicker_selectedImageFromSource", source);
      if (cameraFile.exists()) {
        Uri capturedFileUri = Uri.fromFile(cameraFile);
        addExternalImage(capturedFileUri);
      }
    }
    cameraFile = null;
  }

  /**
   * Single-select mode, and platforms before JELLY_BEAN_MR2, read only getData. Otherwise ClipData
   * holds the multiple picks, and getData serves when ClipData is absent or reading it throws.
   */
  protected void onGalleryResult(int resultCode, Intent intent, String source) {
    if (resultCode == RESULT_OK && intent != null) {
      AnalyticsFactory.getAnalytics().trackUserEventWithParams("photopicker_selectedImageFromSource", source);

      if (isSingleSelect() || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
        addExternalImage(intent.getData());
      } else {
        try {
          ClipData clipData = intent.getClipData();
          if (clipData != null) {
            Uri[] uris = new Uri[clipData.getItemCount()];
            for (int i = 0; i < uris.length; ++i) {
              uris[i] = clipData.getItemAt(i).getUri();
            }
            addExternalImages(Arrays.asList(uris));
          } else {
            addExternalImage(intent.getData());
          }
        } catch (Throwable t) {
          HandledExceptionLoggerFactory.getLogger().logException(t);
          if (intent.getData() != null) {
            addExternalImage(intent.getData());
          } else {
            Log.logError(TAG, "Couldn't get image from gallery ", t);
          }
        }
      }
    }
  }

  /**
   * An open zoom view closes first; only a second back press leaves the picker.
   */
  @Override
  public void onBackPressed() {
    if (zoomInHelper.isOpen()) {
      zoomInHelper.closeZoom();
    } else {
      super.onBackPressed();
    }
  }

  /**
   * The platform calls this only for changes the manifest declares as handled here; the layout is
   * then rebuilt for the new orientation without recreating the activity.
   */
  @Override
  public void onConfigurationChanged(android.content.res.Configuration config) {
    super.onConfigurationChanged(config);
    layoutForOrientation(config.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT);
  }

  /**
   * The order matters: Configuration comes before anything that reads it, the content view before
   * any findViewById, the strip before loadInitialImages, tabBar and headerLayout before
   * setupTabs, and fab before layoutForOrientation, which positions it.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    configuration = new Configuration(getIntent());

    callbackManager = CallbackManager.Factory.create();

    setContentView(R.layout.a);
    if (configuration.videosEnabled) {
      setTitle(R.string.s);
    }
    applyNavigationBarPadding();
    headerLayout = (ShrinkingHeaderLayout) findViewById(R.id.e);
    tabBar = (SlidingTabBar) findViewById(R.id.B);
    headerLayout.setMinimalHeaderHeight(tabBar);

    toolbar = (Toolbar) findViewById(R.id.C);

    toolbar.setNavigationIcon(R.drawable.a);

    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });

    CharSequence title = configuration.title == null ? getTitle() : configuration.title;
    toolbar.setTitle(title);

    toolbar.inflateMenu(R.menu.a);
    updateMenuItems();

    toolbar.setOnMenuItemClickListener(PhotoPickerActivity.this);

    loadingView = findViewById(R.id.x);
    loadingView.setVisibility(View.GONE);

    selectedImagesView = (SelectedImagesView) findViewById(R.id.v);
    animatedImageView = (ImageView) findViewById(R.id.u);

    selectedImagesView.setOnRemoveListener(this);

    loadInitialImages();
    setupTabs();
    if (tabs.size() == 0) {
      finish();
      return;
    }

    viewPager = (ViewPager) findViewById(R.id.k);
    tabsAdapter = new TabsPagerAdapter(getSupportFragmentManager());
    viewPager.setAdapter(tabsAdapter);

    tabBar.setOnTabSelectedListener(this);

    viewPager.setOnPageChangeListener(this);

    // Sizes the thumbnail cache to ten screens of thumbnails. For a 1080x1920 screen and 120 px
    // thumbnails that is 10*9*16 = 1440 entries.
    int thumbSize = (int) getResources().getDimension(R.dimen.a);
    Display display = getWindowManager().getDefaultDisplay();
    int screenWidth = display.getWidth();
    int screenHeight = display.getHeight();
    // 10 times image area
    int cacheSize = 10 * Math.round(screenWidth / (float) thumbSize) * Math.round(screenHeight / (float) thumbSize);
    imageDownloader = new ImageViewDownloader(this, "pp", cacheSize);
    // The result stays RESULT_CANCELED unless finishSelection later sets RESULT_OK, so back, the
    // navigation icon and an empty selection all report cancellation.
    setResult(RESULT_CANCELED);

    // Hiding the strip also makes updateFab return early, so in single-select mode the FAB never
    // appears.
    if (configuration.minImages == 1 && configuration.maxImages == 1) {
      singleSelect = true;
      selectedImagesView.setVisibility(View.GONE);
    }

    zoomInHelper = new ZoomInHelper(this);

    FaceRectsDetector faceRectsDetector = FaceRectsDetectorFactory.getInstance(this);
    // The detector is kept only if face detection was requested and the factory returned one that
    // supports FACE_RECTS_ONLY.
    if (configuration.faceDetectionEnabled && faceRectsDetector != null && faceRectsDetector.isModeOperational(FaceRectsDetector.Mode.FACE_RECTS_ONLY)) {
      faceDetector = faceRectsDetector;
    }

    fab = new Fab(this);
    fab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onDoneClick();
      }
    });

    fab.setIcon(R.drawable.c);

    // The orientation is taken from the display size because no Configuration object is delivered
    // at creation.
    boolean portrait = display.getHeight() >= display.getWidth();
    layoutForOrientation(portrait);
    selectInitialTab();
  }

  @Override
  protected void onDestroy() {
    bannerManager.destroy();
    // Setting the field to null before queuing the release makes tasks still queued skip
    // detection. The release runs on the same single thread after them, and shutdown still lets
    // already-submitted tasks finish.
    if (faceDetector != null) {
      final FaceRectsDetector detector = faceDetector;
      faceDetector = null;
      executor.execute(new Runnable() {
        @Override
        public void run() {
          detector.release();
        }
      });
    }
    ((ExecutorService) executor).shutdown();
    super.onDestroy();
  }

  /**
   * Paired ids from updateMenuItems lead to the same action. Unknown ids fall through to the
   * superclass.
   */
  @Override
  public boolean onMenuItemClick(MenuItem item) {
    int itemId = item.getItemId();
    if (itemId == R.id.m || itemId == R.id.n) {
      AnalyticsFactory.getAnalytics().trackUserEventWithParams("photopicker_menuClicked", "externalGallery");
      launchExternalGallery();
      return true;
    } else if (itemId == R.id.p) {
      AnalyticsFactory.getAnalytics().trackUserEvent("photopicker_google_photos_button_clicked");
      launchGooglePhotos();
      return true;
    } else if (itemId == R.id.r || itemId == R.id.s) {
      AnalyticsFactory.getAnalytics().trackUserEventWithParams("photopicker_menuClicked", "takePhoto");
      captureImage();
      return true;
    } else if (itemId == R.id.q) {
      captureVideo();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPageScrolled(int i, float v, int i1) {
  }

  /**
   * The previous tab is told it is hidden only when the position really changed. The tab bar
   * highlight is posted 100 ms later, and onTabShown is skipped for a tab whose fragment does not
   * exist yet.
   */
  @Override
  public void onPageSelected(final int position) {
    ImagesFragment previous = tabs.get(shownPage).fragment;
    if (shownPage != position && previous != null) {
      previous.onTabHidden();
    }
    shownPage = position;
    tabBar.postDelayed(new Runnable() {
      @Override
      public void run() {
        tabBar.setActiveTab(position);
      }
    }, 100);
    if (tabs.get(position).fragment != null) {
      tabs.get(position).fragment.onTabShown();
    }
  }

  @Override
  public void onPageScrollStateChanged(int scrollState) {
  }

  @Override
  protected void onPause() {
    super.onPause();
    bannerManager.pause();
    SessionRecorderFactory.getRecorder().stop();
  }

  /**
   * The activity finishes when required permissions are missing, for example after they were
   * revoked while it was in the background.
   */
  @Override
  protected void onResume() {
    super.onResume();
    bannerManager.resume();
    // we have no permission, just cancel
    if (!AndroidUtil.hasRequiredPermissions(this)) {
      AndroidUtil.showToast(this, R.string.c);
      finish();
    }

    SessionRecorderFactory.getRecorder().start();
  }

  /**
   * Starts the analytics session; onStop ends it, so the two calls pair up across visibility
   * changes.
   */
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
   * index comes from the strip and also indexes selectedImages, since both hold the same items in
   * the same order. The visible grid is updated so the item's selection mark goes away.
   */
  @Override
  public void onItemRemoved(int index) {
    selectedImages.remove(index);
    if (selectedImages.size() == 0) {
      hideFab();
    }
    refreshCurrentTab();
  }

  /**
   * pos indexes the active tab's own image list, not selectedImages. Returns null when that tab
   * has no fragment yet or pos is out of range.
   */
  PhotoPickerMediaInfo getSelectedImage(int pos) {
    TabInfo tabInfo = getActiveTabInfo();
    if (tabInfo == null || tabInfo.fragment == null) {
      return null;
    }

    List<PhotoPickerMediaInfo> infos = getActiveTabInfo().fragment.getImages();
    if (pos >= infos.size() || pos < 0) {
      return null;
    }
    return infos.get(pos);
  }

  /**
   * Posts to the UI thread, so the downloader callback and other background code can call it.
   */
  void showToast(final int textResourceId) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(PhotoPickerActivity.this, textResourceId, Toast.LENGTH_LONG).show();
      }
    });
  }

  /**
   * Only the active tab's grid is updated; other tabs keep their state until they are shown again.
   */
  void refreshCurrentTab() {
    TabInfo activeTabInfo = getActiveTabInfo();
    if (activeTabInfo != null && activeTabInfo.fragment != null) {
      getActiveTabInfo().fragment.updateGrid();
    }
  }

  /**
   * Only shows the FAB, never hides it, and only when the strip is visible and holds at least one
   * item.
   */
  void updateFab() {
    if (selectedImagesView.getVisibility() != View.VISIBLE) {
      return;
    }

    if (selectedImages.size() == 0) {
      return;
    }

    fab.show();
  }

  void hideFab() {
    fab.hide();
  }

  Configuration getConfiguration() {
    return configuration;
  }

  List<PhotoPickerMediaInfo> getSelectedImages() {
    return selectedImages;
  }

  SelectedImagesView getSelectedImagesView() {
    return selectedImagesView;
  }

  ImageViewDownloader getImageDownloader() {
    return imageDownloader;
  }

  ZoomInHelper getZoomInHelper() {
    return zoomInHelper;
  }

  /**
   * Face areas are cached for gallery images that are not videos and for every faces-tab item.
   * Single-select adds the item and finishes at once. Otherwise the limit is checked first: with a
   * maximum of 3 and 3 already selected, the limit dialog shows and nothing is added. The
   * analytics event is sent in every case with a non-null bitmap.
   */
  void onImageSelected(final Bitmap bitmap, final PhotoPickerMediaInfo mediaInfo, final View view) {
    if (bitmap == null) {
      return;
    }
    if (faceDetector != null && ((!mediaInfo.isVideo() && mediaInfo.getSource() == PhotoPickerSource.GALLERY) || mediaInfo.getSource() == PhotoPickerSource.FACES)) {
      cacheFaceInfo(mediaInfo.getFullMediaUri(), null);
    }

    if (singleSelect) {
      selectedImages.add(mediaInfo);
      finishSelection();
    } else {
      int maxCount = configuration.maxImages;
      if (selectedImages.size() >= maxCount) {
        showLimitReached(maxCount, false);
      } else {
        // On Lollipop and later, the add and its animation run 120 ms after the tap, so
        // selectedImages grows only when the runnable runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              animateImageToTarget(bitmap, mediaInfo, view);
              selectedImages.add(mediaInfo);
              refreshCurrentTab();
              updateFab();
            }

          }, 120);
        } else {
          animateImageToTarget(bitmap, mediaInfo, view);
          selectedImages.add(mediaInfo);
          refreshCurrentTab();
          updateFab();
        }
      }
    }

    AnalyticsFactory.getAnalytics().trackUserEventWithParams("photopicker_selectedImageFromSource", mediaInfo.getSource().name());
  }

  /**
   * Tapping a tab hides the current fragment and moves the pager, which may also call
   * onPageSelected, so onTabShown can run from both places for one tap.
   */
  @Override
  public void onTabSelected(SlidingTabBar slidingTabBar, int tabIndex) {
    pauseCurrentTab();
    viewPager.setCurrentItem(tabIndex);
    TabInfo tabInfo = tabs.get(tabIndex);
    if (tabInfo.fragment != null) {
      AnalyticsFactory.getAnalytics().trackUserEventWithParams("photopicker_tabClicked", tabInfo.tabName.name());
      tabInfo.fragment.onTabShown();
    }
  }

  boolean isSingleSelect() {
    return singleSelect;
  }

  /**
   * Outside single-select mode, the count must lie within min and max: with min 2 and 1 selected,
   * the min dialog shows and nothing is returned. With nothing selected, the activity finishes
   * with the RESULT_CANCELED set in onCreate. Otherwise every URI is downloaded or copied under
   * the base path, and the result is set in the callback.
   */
  void finishSelection() {
    if (!singleSelect) {
      int min = configuration.minImages;
      int max = configuration.maxImages;
      if (selectedImages.size() > max) {
        showLimitReached(max, true);
        return;
      }
      if (selectedImages.size() < min) {
        String info = String.format(getString(R.string.m), min);
        AndroidUtil.showMessageDialog(PhotoPickerActivity.this, getString(R.string.b), info);
        return;
      }
    }

    final int selectedImagesSize = selectedImages.size();
    if (selectedImagesSize == 0) {
      finish();
      return;
    }

    String base = configuration.localBasePath;
    // Falls back to the app cache directory when no base path was given; if that fails, the picker
    // finishes as cancelled.
    if (base == null) {
      Log.logWarning(TAG, "WARNING: Calling without setting local base path will save downloaded files to cache dir, which may be deleted by the OS in a later time.");
      try {
        base = AndroidUtil.getCacheDirectory(this).getAbsolutePath();
      } catch (IOException e) {
        showToast(R.string.c);
        setResult(RESULT_CANCELED);
        finish();

        return;
      }
    }
    List<String> urls = new ArrayList<>(selectedImagesSize);
    for (PhotoPickerMediaInfo info : selectedImages) {
      urls.add(info.getFullMediaUri());
    }
    fab.hide();
    setLoadingVisible(true);
    MultipleUrlsDownloader multipleUrlsDownloader = new MultipleUrlsDownloader(getExternalCacheDir());
    // The callback checks each completed file before building the result. A video needs a
    // thumbnail, a downloaded image must decode, and a local image needs a known size.
    multipleUrlsDownloader.downloadAll(getApplicationContext(), urls, base, 3, 30000L, new MultipleUrlsDownloader.Callback() {
      @Override
      public void onDownloadsFinished(boolean allSucceed, List<MultipleUrlsDownloader.CompletedDownload> succeeded, List<String> failed) {
        Iterator<MultipleUrlsDownloader.CompletedDownload> iterator = succeeded.iterator();
        while (iterator.hasNext()) {
          boolean legal = true;
          MultipleUrlsDownloader.CompletedDownload download = iterator.next();
          String downloadedPath = download.getLocalPath();
          // Only HTTP downloads are deleted when they fail to decode, so a file that was already
          // on the device is never removed.
          boolean downloaded = download.isHttp();
          boolean isVideo = MediaUtil.isVideo(downloadedPath);
          if (isVideo) {
            Bitmap b = ThumbnailUtils.createVideoThumbnail(downloadedPath, MediaStore.Video.Thumbnails.MICRO_KIND);
            if (b == null) {
              legal = false;

            }

          } else if (downloaded) {
            Bitmap b = BitmapHelper.loadBitmapWithRetries(downloadedPath, 16, 1);
            if (b == null) {
              legal = false;
              FileUtil.deleteFile(downloadedPath);
            }
          } else {
            if (BitmapHelper.getImageSize(downloadedPath).equals(BitmapHelper.unknownSize)) {
              legal = false;

            }
          }
          if (!legal) {
            HandledExceptionLoggerFactory.getLogger().logException(new IllegalStateException("Downloaded URL is not a legal " + (isVideo ? "video" : "image") + " file: " + downloadedPath));
            // Rejected files move from succeeded to failed through the iterator, and allSucceed is
            // cleared, so the partial-success toast below reflects them.
            iterator.remove();
            failed.add(downloadedPath);
            allSucceed = false;
          }
        }

        // With no valid file left, a toast is shown and the result stays cancelled. Otherwise the
        // surviving local paths are returned under "images", with a toast when some failed.
        if (succeeded.isEmpty()) {
          showToast(R.string.d);
          setResult(RESULT_CANCELED);
        } else {
          Intent intent = new Intent();
          ArrayList<String> filesList = new ArrayList<String>(succeeded.size());
          for (MultipleUrlsDownloader.CompletedDownload download : succeeded) {
            filesList.add(download.getLocalPath());
          }

          intent.putStringArrayListExtra("images", filesList);
          if (!allSucceed) {
            showToast(R.string.u);
          }
          setResult(RESULT_OK, intent);
        }

        // The screen finishes once the callback has set the result, whatever the download outcome.
        finish();

      }
    });

  }
}
