/*
 * The app's settings screen. Each switch, and the row around it, is bound to a preference and
 * saved asynchronously. The watermark and HEVC switches are refused while the bound
 * VideoRenderingClient reports a render in progress. The watermark switch is also gated on paid
 * status, shown via PayWall's restriction dialog. The billing callbacks inherited from
 * InAppPurchaseAppCompatActivity restore or complete the ads purchase and update the UI. The
 * rendering client is bound in onStart and unbound in onStop, and the banner follows pause, resume
 * and destroy.
 */
package com.ixneren.slideshow;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.ixneren.ads.lib.BannerManager;
import com.ixneren.common.AdsSettings;
import com.ixneren.common.android.AnalyticsFactory;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.billing.IapKeysProvider;
import com.ixneren.common.android.billing.IapKeysProviderFactory;
import com.ixneren.common.android.billing.gplaylib.Billing;
import com.ixneren.common.android.billing.gplaylib.InAppPurchaseAppCompatActivity;
import com.ixneren.common.android.photoshoot.PhotoshootPrefs;
import com.ixneren.common.android.video.VideoSupportVerifier;
import com.ixneren.content.packs.ContentPacksPrefs;
import com.ixneren.slideshow.lib.R;
import com.ixneren.slideshow.paywall.PayWall;
import com.ixneren.slideshow.paywall.RestrictionDialog;
import com.ixneren.video.rendering.DeviceVideoCapabilitiesTester;
import com.ixneren.video.rendering.VideoRenderingClient;

public class SettingsActivity extends InAppPurchaseAppCompatActivity {
  private static final String TAG = SettingsActivity.class.getSimpleName();
  private ContentPacksPrefs contentPacksPrefs;
  private PhotoshootPrefs photoshootPrefs;
  private BannerManager bannerManager;

  private View progressView;
  private LinearLayout purchaseLayout;

  private VideoRenderingClient videoRenderingClient;
  private final IapKeysProvider iapKeysProvider;
  /**
   * Set from the OPEN_IAP extra only on a fresh create. While true, the progress view is shown in
   * onStart and a purchase is launched once inventory loads.
   */
  private boolean openIapOnStart;

  public SettingsActivity() {
    iapKeysProvider = IapKeysProviderFactory.getInstance();
    openIapOnStart = false;
    videoRenderingClient = new VideoRenderingClient();
  }

  private void hideProgress() {
    progressView.setVisibility(View.GONE);
  }

  /**
   * Reports false when the rendering service isn't bound, such as before onStart or after onStop.
   */
  private boolean isRenderingInProgress() {
    if (videoRenderingClient.getService() != null) {
      return videoRenderingClient.getService().isRendering();
    } else {
      return false;
    }
  }

  private void startPurchase() {
    launchPurchase(iapKeysProvider.getKey());
  }

  /**
   * Restores only when billing answered OK, the inventory holds the ads key and hasRun is still
   * false. removeAds then sets hasRun, so a second call returns false.
   */
  private boolean restorePurchaseIfOwned(final Context context, BillingResult billingResult, Billing.Purchases purchases) {
    Prefs prefs = Prefs.getInstance(context);
    boolean alreadyHasRemovedAds = (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null && purchases.contains(iapKeysProvider.getKey()));
    if (alreadyHasRemovedAds && !prefs.hasRun()) {
      AnalyticsFactory.getAnalytics().trackUserEventWithParams("iap_ads", "restored");
      removeAds(context);
      return true;
    }
    return false;
  }

  private void removeAds(Context context) {
    AnalyticsFactory.getAnalytics().trackUserEventWithParams("iap_ads", "removed");
    Prefs prefs = Prefs.getInstance(context);
    prefs.markHasRunOnSetup();
    prefs.save();
    // Besides disabling ads, this unticks the watermark switch through the activity's own view.
    // That fires the switch's listener.
    AdsSettings.disableAllAds();
    ((CompoundButton) findViewById(R.id.watermark_switch)).setChecked(false);
  }

  private void onAdsRemovedUi() {
    bannerManager.remove(this);
    purchaseLayout.setVisibility(View.GONE);
    Toast.makeText(this, R.string.ads_removed_message, Toast.LENGTH_LONG).show();
  }

  private void showBusyToast() {
    Toast.makeText(this, R.string.rendering_in_progress_message, Toast.LENGTH_LONG).show();
  }

  private void showProgress() {
    progressView.setVisibility(View.VISIBLE);
  }

  @Override
  public void onPurchaseCompleted(Purchase purchase) {
    Log.noOpWithMessage(purchase.getOriginalJson());
    AnalyticsFactory.getAnalytics().trackUserEventWithParams("iap_ads", "confirmed");
    // Asserts that the purchase's first SKU is the ads key before granting removal.
    Log.mustBeTrue(((String) purchase.getSkus().get(0)).equals(iapKeysProvider.getKey()));
    removeAds(this);
    onAdsRemovedUi();

    // When the screen was opened only to buy, it closes once the purchase succeeds.
    if (openIapOnStart) {
      finish();
    }
  }

  @Override
  public void onPurchaseFailed(BillingResult billingResult) {
    Log.logTrace(TAG, "onProductPurchaseFailed: " + Billing.describe(billingResult));
    Toast.makeText(this, "Purchase failed: " + billingResult.getDebugMessage(), Toast.LENGTH_LONG).show();
  }

  @Override
  public void onInventoryLoaded(BillingResult result, Billing.Purchases inventory) {
    Log.noOpWithMessage(Billing.describe(result) + "with purchases: " + inventory.describe());

    hideProgress();

    // A restored purchase wins over an automatic launch. Clearing openIapOnStart afterwards means
    // at most one purchase flow starts per open.
    if (restorePurchaseIfOwned(this, result, inventory)) {
      onAdsRemovedUi();
    } else if (openIapOnStart) {
      startPurchase();
    }
    openIapOnStart = false;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The layout and progressView are set up before super.onCreate, so the progress view exists
    // for anything the superclass's onCreate triggers.
    setContentView(R.layout.activity_settings);
    progressView = findViewById(R.id.progress);
    super.onCreate(savedInstanceState);
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setTitle(R.string.settings_title);

    final Prefs prefs = Prefs.getInstance(this);

    View accountLayout = findViewById(R.id.account);
    if (PayWall.isSubscriptionEnabled()) {
      accountLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          startActivity(new Intent(SettingsActivity.this, AccountDetailsActivity.class));
        }
      });
    } else {
      accountLayout.setVisibility(View.GONE);
    }

    final View useDirectMediaPlayerContainer = findViewById(R.id.use_direct_media_player_row);
    final CompoundButton useDirectMediaPlayerSwitch = findViewById(R.id.use_direct_media_player_switch);
    // Tapping the row flips the pref and the switch. The switch's own listener also stores and
    // saves the same value.
    useDirectMediaPlayerContainer.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        boolean useDirectMediaPlayer = !prefs.isUseDirectMediaPlayer();
        useDirectMediaPlayerSwitch.setChecked(useDirectMediaPlayer);
        prefs.setUseDirectMediaPlayer(useDirectMediaPlayer);
        prefs.saveAsync();
      }
    });
    useDirectMediaPlayerSwitch.setChecked(prefs.isUseDirectMediaPlayer());
    useDirectMediaPlayerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        prefs.setUseDirectMediaPlayer(isChecked);
        prefs.saveAsync();
      }
    });


    contentPacksPrefs = ContentPacksPrefs.getInstance(this);
    final CompoundButton showNotificationsSwitch = findViewById(R.id.content_notifications_switch);

    showNotificationsSwitch.setChecked(contentPacksPrefs.isShowNotifications());
    showNotificationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        contentPacksPrefs.setShowNotifications(isChecked);
        contentPacksPrefs.saveAsync(SettingsActivity.this);

      }
    });
    // Row taps flip the stored value directly and mirror it on the switch.
    findViewById(R.id.content_notifications_row).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        boolean newValue = !contentPacksPrefs.isShowNotifications();
        contentPacksPrefs.setShowNotifications(newValue);
        showNotificationsSwitch.setChecked(newValue);
        contentPacksPrefs.saveAsync(SettingsActivity.this);
      }
    });

    photoshootPrefs = PhotoshootPrefs.getInstance(this);
    final CompoundButton spnSwitch = findViewById(R.id.photoshoot_spn_switch);

    spnSwitch.setChecked(photoshootPrefs.isSpnEnabled());
    spnSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        photoshootPrefs.setSpnEnabled(isChecked);
        photoshootPrefs.saveAsync(SettingsActivity.this);

      }
    });
    // Flipping the switch here relies on its listener to store and save the change.
    findViewById(R.id.photoshoot_spn_row).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        boolean newValue = !photoshootPrefs.isSpnEnabled();
        spnSwitch.setChecked(newValue);
      }
    });

    final PhotoshootPrefs exifPrefs = PhotoshootPrefs.getInstance(this);
    final CompoundButton exifSwitch = findViewById(R.id.photoshoot_exif_switch);

    exifSwitch.setChecked(exifPrefs.isExifEnabled());
    exifSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        exifPrefs.setExifEnabled(isChecked);
        exifPrefs.saveAsync(SettingsActivity.this);

      }
    });
    // As with the SPN row, persistence is left to the switch listener.
    findViewById(R.id.photoshoot_exif_row).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        boolean newValue = !exifPrefs.isExifEnabled();
        exifSwitch.setChecked(newValue);
      }
    });

    final CompoundButton useWatermarkSwitch = findViewById(R.id.watermark_switch);

    // Unpaid, the watermark is forced on and saved before the watermark switch reads it.
    if (!prefs.shouldShowAds() && !prefs.isUseHardwareEncoding()) {
      prefs.setUseHardwareEncoding(true);
      prefs.saveAsync();
    }

    // The switch reflects the hardware-encoding pref, which the check above may just have turned
    // on.
    useWatermarkSwitch.setChecked(prefs.isUseHardwareEncoding());
    useWatermarkSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Paid, the choice is stored unless a render is running, in which case it is reverted
        // with a toast. Unpaid, the switch is held on and the restriction dialog shown. A
        // setChecked made inside this listener is not broadcast again by CompoundButton.
        if (prefs.shouldShowAds()) {
          if (isRenderingInProgress()) {
            buttonView.setChecked(!isChecked);
            showBusyToast();
          } else {
            prefs.setUseHardwareEncoding(isChecked);
            prefs.saveAsync();
          }
        } else {
          buttonView.setChecked(true);
          PayWall.getInstance().showRestrictionDialog(SettingsActivity.this, RestrictionDialog.Restriction.REMOVE_WATERMARK_AND_TRAILER);
        }
      }
    });

    findViewById(R.id.watermark_row).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // During a render the row only shows the toast. Otherwise flipping the switch runs the
        // listener's paid and unpaid rules.
        if (isRenderingInProgress()) {
          showBusyToast();
        } else {
          boolean isChecked = prefs.isUseHardwareEncoding();
          useWatermarkSwitch.setChecked(!isChecked);
        }
      }
    });

    purchaseLayout = findViewById(R.id.purchase_layout);

    if (PayWall.isSubscriptionEnabled()) {
      purchaseLayout.setVisibility(View.GONE);
    } else {
      boolean notYetRun = !Prefs.getInstance(this).hasRun();
      // The in-app purchase row is always hidden.
      boolean showPurchase = false;
      purchaseLayout.setVisibility(showPurchase ? View.VISIBLE : View.GONE);

      if (showPurchase) {
        purchaseLayout.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            startPurchase();
          }
        });
        if (savedInstanceState == null) {
          openIapOnStart = getIntent().getBooleanExtra("OPEN_IAP", false);
        }
      }
    }

    View hevcSettingRow = findViewById(R.id.hevc_row);

    boolean showHevcOption = VideoSupportVerifier.getInstance().isH265Supported();
    if (showHevcOption) {
      final CompoundButton hevcSettingSwitch = findViewById(R.id.hevc_switch);
      // Read once for the initial state. The row handler reads the current pref on each tap.
      final boolean hevcEnabled = Prefs.getInstance(this).getUseHevc();

      hevcSettingRow.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          hevcSettingSwitch.setChecked(!prefs.getUseHevc());
        }
      });

      hevcSettingSwitch.setChecked(hevcEnabled);
      hevcSettingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton v, boolean isChecked) {
          if (isRenderingInProgress()) {
            v.setChecked(!isChecked);
            showBusyToast();
          } else {
            // The device capability test runs before the new HEVC choice is stored.
            DeviceVideoCapabilitiesTester tester = new DeviceVideoCapabilitiesTester(SettingsActivity.this);
            tester.testCapabilities(SettingsActivity.this);
            prefs.setUseHevc(isChecked);
            prefs.saveAsync();
          }
        }
      });
    } else {
      hevcSettingRow.setVisibility(View.GONE);
    }

    // The banner manager is created last. The lifecycle methods below rely on it being non-null.
    bannerManager = AdsHelper.getBannerManager(this);
  }

  @Override
  public void onDestroy() {
    bannerManager.destroy();
    super.onDestroy();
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

    // Shown only unpaid and with subscriptions enabled. Evaluated on each resume so it
    // reflects a purchase made elsewhere.
    boolean showWatermarkBlock = !Prefs.getInstance(this).shouldShowAds() && PayWall.isSubscriptionEnabled();

    View watermarkBlock = findViewById(R.id.watermark_block);
    watermarkBlock.setVisibility(showWatermarkBlock ? View.VISIBLE : View.GONE);
  }

  @Override
  public void onStart() {
    super.onStart();
    AnalyticsFactory.getAnalytics().startSession(this);

    if (openIapOnStart) {
      // The progress view stays up until onInventoryLoaded hides it and starts the purchase.
      showProgress();
    }

    // Binds with no listener, only so isRenderingInProgress can query the service.
    videoRenderingClient.bindWithListener(this, null);
  }

  @Override
  public void onStop() {
    super.onStop();
    AnalyticsFactory.getAnalytics().endSession(this);
    videoRenderingClient.unbind(this);
  }
}
