package com.ixneren.slideshow.paywall;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.ixneren.common.Callbacks;
import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.RemoteConfigProvider;
import com.ixneren.common.android.RemoteConfigProviderFactory;
import com.ixneren.common.android.billing.gplaylib.Billing;
import com.ixneren.common.android.billing.gplaylib.BillingException;
import com.ixneren.photosuite.Sku;
import com.ixneren.slideshow.Prefs;
import com.ixneren.slideshow.lib.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The paywall: the plans the store sells, the plan the user owns, and the dialogs that stop a free
 * user at a premium feature. Everything it knows comes from the store's answers (Play Billing).
 */
public class PayWall {
  private static final String KEY_ENABLED = "smPayWallEnabled";

  /**
   * The plans PurchasePlanActivity offers; loadPlans fails unless the store prices all of them.
   */
  private static final Sku[] OFFERED_PLANS = {Sku.SUBSCRIPTION_ANNUAL_BILLING, Sku.SUBSCRIPTION_MONTHLY_BILLING,
      Sku.SUBSCRIPTION_MONTHLY_BILLING_SALE_END_2017, Sku._30_DAYS_PERIOD};

  /**
   * The plans that make the user premium while owned, in the order they are looked for.
   */
  private static final Sku[] PREMIUM_PLANS = {Sku.SUBSCRIPTION_ANNUAL_BILLING, Sku.SUBSCRIPTION_MONTHLY_BILLING,
      Sku.SUBSCRIPTION_MONTHLY_BILLING_SALE_END_2017, Sku.SUBSCRIPTION_ANNUAL_BILLING_OLD, Sku._30_DAYS_PERIOD};

  private static final long THIRTY_DAYS_MS = TimeUnit.DAYS.toMillis(30);

  private static PayWall instance;

  /**
   * The outcome of a purchase flow, on the UI thread.
   */
  public interface OnResultListener {
    void onPurchaseCompleted(Purchase purchase);

    void onPurchaseFailed(BillingResult billingResult);
  }

  /**
   * Receives paywall events; callers may pass null.
   */
  public interface PayWallListener {
  }

  private Context appContext;
  private CountDownLatch setupDone;
  private volatile Billing billing;
  private volatile Billing.Purchases purchases = new Billing.Purchases();
  private volatile Map<Sku, Plan> plans = new EnumMap<Sku, Plan>(Sku.class);

  public static synchronized PayWall getInstance() {
    if (instance == null) {
      instance = new PayWall();
    }
    return instance;
  }

  /**
   * On unless remote config turns it off or exempts the device's country.
   */
  public static boolean isEnabled() {
    RemoteConfigProvider config = RemoteConfigProviderFactory.getProvider();
    return config != null && config.getBoolean(KEY_ENABLED) && !PayWallCountryExempt.isExempt(config);
  }

  /**
   * Plans are sold only where the paywall is on and set up.
   */
  public static boolean isSubscriptionEnabled() {
    return isEnabled() && isInitialized();
  }

  public static synchronized boolean isInitialized() {
    return instance != null && instance.appContext != null;
  }

  /**
   * Remote-config key/value defaults of the paywall.
   */
  public static String[] getPayWallDefaults() {
    return new String[] {KEY_ENABLED, "true", TrialPeriodManager.KEY_TRIAL_DAYS, TrialPeriodManager.DEFAULT_TRIAL_DAYS,
        PromoCodes.KEY_PROMO_CODES, ""};
  }

  public static void showPurchaseError(Activity activity, BillingResult billingResult, DialogInterface.OnDismissListener onDismiss) {
    new AlertDialog.Builder(activity)
        .setTitle(R.string.paywall_purchase_error_title)
        .setMessage(activity.getString(R.string.paywall_purchase_error_message, billingResult.getDebugMessage()))
        .setPositiveButton(android.R.string.ok, null)
        .setOnDismissListener(onDismiss)
        .show();
  }

  /**
   * Connects to the store. The purchases are read as soon as it answers, and the plans are loaded
   * in the background after that.
   */
  public void initialize(Context context, PayWallListener listener) {
    synchronized (PayWall.class) {
      appContext = context.getApplicationContext();
    }
    final CountDownLatch done = new CountDownLatch(1);
    setupDone = done;
    Billing.setup(appContext, new Billing.SetupListener() {
      @Override
      public void onSetupFinished(Billing connected, BillingResult result) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
          billing = connected;
          try {
            purchases = connected.queryPurchases();
          } catch (BillingException e) {
            // stays with the last known purchases; refresh() asks again
          }
          AndroidUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
              loadPlans();
            }
          });
        }
        done.countDown();
      }
    });
  }

  /**
   * Blocks until the store connection is set up; null when it failed.
   */
  private Billing awaitBilling() {
    CountDownLatch done = setupDone;
    if (done == null) {
      return null;
    }
    try {
      done.await(30, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      return null;
    }
    return billing;
  }

  /**
   * Blocking: asks the store for every product's details and keeps the answers as plans. True
   * when the store answered and priced every plan PurchasePlanActivity offers.
   */
  public boolean loadPlans() {
    Billing connected = awaitBilling();
    if (connected == null) {
      return false;
    }
    List<String> inAppSkus = new ArrayList<String>();
    List<String> subscriptionSkus = new ArrayList<String>();
    for (Sku sku : Sku.values()) {
      (sku.isRecurring() ? subscriptionSkus : inAppSkus).add(sku.getSkuId());
    }
    Map<Sku, Plan> loaded = new EnumMap<Sku, Plan>(Sku.class);
    try {
      Billing.Inventory inventory = connected.queryInventory(inAppSkus, subscriptionSkus);
      for (Sku sku : Sku.values()) {
        SkuDetails details = inventory.getSkuDetails(sku.getSkuId());
        if (details != null) {
          loaded.put(sku, new Plan(sku, details));
        }
      }
    } catch (BillingException e) {
      return false;
    }
    plans = loaded;
    for (Sku sku : OFFERED_PLANS) {
      Plan plan = loaded.get(sku);
      if (plan == null || plan.getCurrencyCode().isEmpty()) {
        return false;
      }
    }
    return true;
  }

  /**
   * Blocking: asks the store again for the user's purchases and the products' details. True when
   * the store answered both.
   */
  public boolean refresh() {
    Billing connected = awaitBilling();
    if (connected == null) {
      return false;
    }
    try {
      purchases = connected.queryPurchases();
    } catch (BillingException e) {
      return false;
    }
    loadPlans();
    return !plans.isEmpty();
  }

  public Map<Sku, Plan> getPlans() {
    return plans;
  }

  /**
   * Null for a product the store did not describe.
   */
  public Plan getPlanBySku(String skuId) {
    return plans.get(Sku.fromSkuId(skuId));
  }

  /**
   * The 30-day plan is a one-time purchase that counts for 30 days from its purchase time.
   */
  private Sku getActiveSku() {
    Billing.Purchases owned = purchases;
    for (Sku sku : PREMIUM_PLANS) {
      Purchase purchase = owned.getPurchase(sku.getSkuId());
      if (purchase != null && (sku.isRecurring() || System.currentTimeMillis() < purchase.getPurchaseTime() + THIRTY_DAYS_MS)) {
        return sku;
      }
    }
    return null;
  }

  /**
   * The owned plan, or null for a free user.
   */
  public Plan getActivePlan() {
    Sku sku = getActiveSku();
    return sku == null ? null : plans.get(sku);
  }

  public boolean hasSubscription() {
    return getActiveSku() != null;
  }

  public boolean hasRemoveAdsPurchase() {
    return purchases.contains(Sku.OLD_REMOVE_ADS.getSkuId()) || purchases.contains(Sku.PCM_REMOVE_ADS.getSkuId());
  }

  /**
   * The end of the active plan's current period (epoch ms), or 0 without one. A subscription
   * renews each month or year from its purchase time.
   */
  public long getSubscriptionRenewalTime() {
    Sku sku = getActiveSku();
    if (sku == null) {
      return 0L;
    }
    long purchaseTime = purchases.getPurchase(sku.getSkuId()).getPurchaseTime();
    if (!sku.isRecurring()) {
      return purchaseTime + THIRTY_DAYS_MS;
    }
    boolean annual = sku == Sku.SUBSCRIPTION_ANNUAL_BILLING || sku == Sku.SUBSCRIPTION_ANNUAL_BILLING_OLD;
    Calendar renewal = Calendar.getInstance();
    renewal.setTimeInMillis(purchaseTime);
    while (renewal.getTimeInMillis() <= System.currentTimeMillis()) {
      renewal.add(annual ? Calendar.YEAR : Calendar.MONTH, 1);
    }
    return renewal.getTimeInMillis();
  }

  /**
   * Premium while a plan is owned, a promo code was used, the trial runs or a rewarded video's
   * period runs.
   */
  private boolean isPremium(Context context) {
    return hasSubscription() || Prefs.getInstance(context).hasPurchasedCredit()
        || TrialPeriodManager.isInTrialPeriod(context) || PaywallRewards.isRewarded(context);
  }

  /**
   * Throws when the store is not connected or did not describe the product; the outcome goes to
   * the listener. The purchase updates the owned purchases before the listener hears of it.
   */
  public void launchPurchaseFlow(Activity activity, int requestCode, String skuId, final OnResultListener listener)
      throws BillingException {
    Billing connected = billing;
    Plan plan = plans.get(Sku.fromSkuId(skuId));
    if (connected == null || plan == null) {
      throw new BillingException("Product not available: " + skuId);
    }
    final Billing flowBilling = connected;
    connected.launchPurchaseFlow(activity, plan.getSkuDetails(), new PurchasesUpdatedListener() {
      @Override
      public void onPurchasesUpdated(final BillingResult result, final List<Purchase> list) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null && !list.isEmpty()) {
          try {
            purchases = flowBilling.queryPurchases();
          } catch (BillingException e) {
            // the next refresh asks again
          }
        }
        AndroidUtil.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null && !list.isEmpty()) {
              listener.onPurchaseCompleted(list.get(0));
            } else {
              listener.onPurchaseFailed(result);
            }
          }
        });
      }
    });
  }

  /**
   * Opens the store's subscription management page.
   */
  public void showManageSubscriptions(Activity activity, int requestCode) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
        "https://play.google.com/store/account/subscriptions?package=" + activity.getPackageName()));
    activity.startActivityForResult(intent, requestCode);
  }

  public void showRestrictionDialog(Activity activity, RestrictionDialog.Restriction restriction) {
    showRestrictionDialogWithCallback(activity, restriction, null);
  }

  /**
   * For a premium user nothing is restricted: the callback runs at once. Otherwise the dialog
   * shows, and the callback runs when it is closed without choosing a way to unlock.
   */
  public void showRestrictionDialogWithCallback(Activity activity, RestrictionDialog.Restriction restriction,
      Callbacks.Callback<Void> callback) {
    if (isPremium(activity)) {
      if (callback != null) {
        callback.onResult(null);
      }
      return;
    }
    RestrictionDialog.show(activity, restriction, callback);
  }
}
