/*
 * Presents the subscription and one-off plans, starts a Play Billing purchase for the chosen SKU
 * and hands RESULT_OK or RESULT_CANCELED back to the caller. On each resume, plan data is loaded
 * off the main thread and the price labels are filled in. A click maps a plan view to a SKU id and
 * passes it to PayWall, whose callback records analytics, updates Prefs and may ask the user to
 * sign in. When the launching intent carries the embedded-plan extra, the plan list is hidden and
 * the purchase starts at once. Sign-in for both the post-purchase prompt and trial activation
 * returns through onActivityResult, told apart by request code.
 */
package com.ixneren.slideshow;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.firebase.ui.auth.ErrorCodes;
import com.firebase.ui.auth.IdpResponse;
import com.ixneren.common.android.AnalyticsBase;
import com.ixneren.common.android.AnalyticsBase.EventType;
import com.ixneren.common.android.AnalyticsFactory;
import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.KpiAnalyticsFactory;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.TextHelper;
import com.ixneren.common.android.UnitsHelper;
import com.ixneren.common.android.billing.gplaylib.BillingException;
import com.ixneren.photosuite.Sku;
import com.ixneren.slideshow.lib.R;
import com.ixneren.slideshow.paywall.PayWall;
import com.ixneren.slideshow.paywall.Plan;
import com.ixneren.slideshow.paywall.TrialPeriodManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Activity for purchasing a new plan.
 */
public class PurchasePlanActivity extends AppCompatActivity implements View.OnClickListener {
  /**
   * Intent extra holding a SKU id; if it is present, onCreate switches the screen into noUiMode.
   */
  private static final String EXTRA_EMBEDDED_PLAN = "epp";
  private static final String TAG = PurchasePlanActivity.class.getSimpleName();
  /**
   * Request code for sign-in after a completed purchase; onActivityResult finishes with success
   * when it returns OK.
   */
  private static final int REQUEST_CODE_SIGN_IN = 1007;

  /**
   * Request code for sign-in started from the trial dialog; an OK result activates the trial.
   */
  private static final int REQUEST_CODE_SIGN_IN_AFTER_TRIAL_CLICK = 1010;

  private View loadingView;

  private ImageView annualBadgeView;
  private ImageView monthlyBadgeView;

  /**
   * Set once in onCreate from isSaleRunning; updatePlanPrices and onClick both read it to pick the
   * sale monthly SKU, so the shown price matches the SKU bought.
   */
  private boolean saleActive;

  /**
   * Parsed as yyyy-MM-dd in the default time zone by isSaleRunning; being public and non-final,
   * they can be reassigned by other code before that call.
   */
  public static String SALE_START_DATE = "2017-11-21";
  public static String SALE_END_DATE = "2018-01-15";

  /**
   * True when launched with EXTRA_EMBEDDED_PLAN; a failed or cancelled purchase then finishes the
   * activity, since no plan list is shown to fall back on.
   */
  private boolean noUiMode;

  /**
   * Reached both when an already signed-in user confirms the trial dialog and after a successful
   * trial sign-in.
   */
  private void activateTrialAndFinish() {
    TrialPeriodManager.activateTrial(this);
    showToast(R.string.trial_activated);
    finishWithResult(true);
  }

  /**
   * Renders the badge into a bitmap as wide as the annual plan view and 48 dp high, so it only
   * works after layout, when that width is non-zero; the image view is then narrowed to 80% of
   * that width.
   */
  private void drawBadge(ImageView imageView, String text) {
    int w = findViewById(R.id.annual_plan).getWidth();
    int h = (int) UnitsHelper.dpToPx(this, 48f);

    Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);

    Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    textPaint.setColor(0xffca0202);
    textPaint.setStyle(Paint.Style.FILL);

    // Corner radius and frame inset are 6% of the height; for example, h = 144 px gives r ≈ 8.6 px
    // and a white inner frame about 4.3 px thick.
    float r = (float) h * 0.06f;
    canvas.drawRoundRect(new RectF(1f, 1f, (float) w - 1f, (float) h - 1f), r, r, textPaint);

    textPaint.setColor(Color.WHITE);
    textPaint.setStyle(Paint.Style.STROKE);
    textPaint.setStrokeWidth(0.5f * r);
    canvas.drawRect(r, r, (float) w - r, (float) h - r, textPaint);

    text = text.toUpperCase(Locale.getDefault());

    textPaint.setStyle(Paint.Style.FILL);
    // Text starts at 90% of the height and shrinks in proportion if it is wider than 80% of the
    // badge: with w = 1000, h = 144 and a measured width of 900 px, the size becomes 129.6 × 800 /
    // 900 = 115.2.
    textPaint.setTextSize(h * 0.9f);
    textPaint.setTypeface(Typeface.DEFAULT_BOLD);
    textPaint.setTextScaleX(0.7f);
    float textWidth = TextHelper.measureTextWidth(text, textPaint);
    if (textWidth > w * 0.8f) {
      textPaint.setTextSize(h * 0.9f * (w * 0.8f / textWidth));
    }

    canvas.drawText(text,
        TextHelper.getTextX(0f, (float) w, TextHelper.HAlign.CENTER, textPaint, text),
        TextHelper.getTextY(0f, (float) h, TextHelper.VAlign.CENTER, textPaint), textPaint);

    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
    layoutParams.width = (int) (w * 0.8f);
    imageView.setImageBitmap(bitmap);
  }

  /**
   * Maps the outcome to RESULT_OK or RESULT_CANCELED before finishing; that result is what the
   * launching activity receives.
   */
  private void finishWithResult(boolean success) {
    if (success) {
      setResult(RESULT_OK);
    }
    else {
      setResult(RESULT_CANCELED);
    }

    finish();
  }

  private void hideLoading() {
    loadingView.setVisibility(View.GONE);
  }

  /**
   * True when the current time lies between midnight of SALE_START_DATE and midnight of
   * SALE_END_DATE, both bounds inclusive; a parse failure is logged and counts as no sale.
   */
  public static boolean isSaleRunning() {
    boolean result = false;
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    try {
      Date startDate = dateFormat.parse(SALE_START_DATE);
      Date endDate = dateFormat.parse(SALE_END_DATE);

      long now = System.currentTimeMillis();
      if (now >= startDate.getTime() && now <= endDate.getTime()) {
        result = true;
      }
    } catch (ParseException e) {
      Log.assertFailed(e.getMessage());
    }

    return result;
  }

  private void showLoading() {
    loadingView.setVisibility(View.VISIBLE);
  }

  /**
   * Handles a non-OK sign-in result: a null response means the user backed out, and network and
   * unknown errors each get their own toast. All three finish the activity as cancelled, while any
   * other error code leaves it open.
   */
  private void handleSignInResult(Intent data) {
    IdpResponse response = IdpResponse.fromResultIntent(data);
    if (response == null) {
      showToast(R.string.sign_in_cancelled);
      finishWithResult(false);
      return;
    }

    if (response.getError().getErrorCode() == ErrorCodes.NO_NETWORK) {
      showToast(R.string.sign_in_no_network);
      finishWithResult(false);
      return;
    }

    if (response.getError().getErrorCode() == ErrorCodes.UNKNOWN_ERROR) {
      showToast(R.string.sign_in_unknown_error);
      finishWithResult(false);
    }
  }

  private void showToast(int stringResId) {
    Toast.makeText(PurchasePlanActivity.this, stringResId, Toast.LENGTH_LONG).show();
  }

  /**
   * Starts the Play Billing flow for one SKU id with request code 1008; a BillingException while
   * starting only shows a toast and leaves the screen as it is.
   */
  private void startPurchase(String planId) {
    try {
      Log.noOp();
      PayWall.getInstance().launchPurchaseFlow(PurchasePlanActivity.this, 1008, planId, new PayWall.OnResultListener() {
        @Override
        public void onPurchaseCompleted(final Purchase purchase) {
          Log.noOp();

          final PurchasePlanActivity thisActivity = PurchasePlanActivity.this;

          // Only the first SKU of the purchase is used for the plan lookup and for all tracking.
          String sku = purchase.getSkus().get(0);

          Plan plan = PayWall.getInstance().getPlanBySku(sku);
          final AnalyticsBase analytics = AnalyticsFactory.getAnalytics();
          analytics.trackEventWithParams(EventType.USER_EVENT, "purchaseOfPlan", sku);
          analytics
              .trackEventWithParams(EventType.USER_EVENT, "purchaseNumDaysSinceInstall", String.valueOf(
                  AndroidUtil.getDaysSinceInstall(thisActivity)));
          analytics.trackEventWithParams(EventType.USER_EVENT, "purchaseNumDaysSinceUpgrade",
              String.valueOf(AndroidUtil.getDaysSinceLastUpdate(thisActivity)));
          boolean inTrial = TrialPeriodManager.isInTrialPeriod(PurchasePlanActivity.this);

          analytics.trackEventWithParams(EventType.USER_EVENT, "purchaseWasInTrialPeriod",
              String.valueOf(inTrial));

          analytics.trackEventWithParams(EventType.USER_EVENT, "purchaseNumDocs",
              String.valueOf(Files.countSlideshows(thisActivity, null)));
          if (inTrial) {
            analytics.trackEventWithParams(EventType.USER_EVENT,
                "purchaseNumDaysSinceTrialActivation", String.valueOf(
                    TrialPeriodManager.getDaysSinceTrialActivation(PurchasePlanActivity.this)));
          }
          analytics.trackEventWithParams(EventType.USER_EVENT, "purchaseWithNoUI",
              String.valueOf(noUiMode));

          KpiAnalyticsFactory.getProvider().logPurchase(thisActivity, sku, plan.getType().getName(),
              plan.getPrice(), plan.getCurrencyCode());

          // These Prefs changes are saved before the sign-in prompt appears, whatever the user
          // then chooses.
          final Prefs prefs = Prefs.getInstance(PurchasePlanActivity.this);
          prefs.markHasRunOnSetup();
          prefs.setUseHardwareEncoding(false);
          prefs.saveAsync();

          // An unsigned user gets a dialog that back or an outside touch cannot dismiss, so one of
          // its two buttons decides the flow. Sign-in continues in onActivityResult with
          // REQUEST_CODE_SIGN_IN; declining finishes with success, because the purchase has
          // already gone through.
          if (!Authentication.isSignedIn()) {
            new AlertDialog.Builder(thisActivity).setMessage(R.string.post_purchase_sign_in_message).setPositiveButton(
                android.R.string.ok, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {

                    analytics.trackSimpleEvent(
                        EventType.USER_EVENT, "startedPostPurchaseSignInFlow");
                    Authentication.startSignIn(thisActivity, REQUEST_CODE_SIGN_IN);
                  }
                }).setNegativeButton(R.string.post_purchase_sign_in_decline, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                analytics.trackSimpleEvent(EventType.USER_EVENT, "declinedPostSignInRequest");
                finishWithResult(true);
              }
            }).setCancelable(false).show();
          }
          else {
            finishWithResult(true);
          }
        }

        @Override
        public void onPurchaseFailed(BillingResult billingResult) {
          Log.noOp();
          // A user cancel is tracked separately and shows no error dialog; any other response code
          // shows PayWall's purchase error.
          if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
            AnalyticsFactory.getAnalytics()
                .trackEventWithParams(EventType.USER_EVENT, "purchaseFailed",
                    billingResult.getDebugMessage());
            PayWall.showPurchaseError(PurchasePlanActivity.this, billingResult, null);
          }
          else {
            AnalyticsFactory.getAnalytics()
                .trackEventWithParams(EventType.USER_EVENT, "purchaseCancelled",
                    billingResult.getDebugMessage());
          }

          // With the plan list visible the user can simply pick again, so only noUiMode ends the
          // activity here.
          if (noUiMode) {
            finishWithResult(false);
          }
        }
      });
    } catch (BillingException e) {
      Toast.makeText(PurchasePlanActivity.this, R.string.purchase_start_failed, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Dereferences the annual, monthly (or monthly sale when saleActive) and 30-day plans from the
   * map; it runs only after loadPlans succeeded in onResume.
   */
  private void updatePlanPrices() {
    Map<Sku, Plan> plans = PayWall.getInstance().getPlans();

    String priceText;
    Plan plan = plans.get(Sku.SUBSCRIPTION_ANNUAL_BILLING);
    // The annual plan is shown as a per-month amount: a price of 23.99 gives 23.99 / 12 = 1.99925,
    // printed as 2.00 after the currency symbol, using the default locale's decimal separator.
    priceText = String.format(Locale.getDefault(), "%s %.2f / %s",
        Currency.getInstance(plan.getCurrencyCode()).getSymbol(), plan.getPrice() / 12.0,
        getString(R.string.price_period_month));
    ((TextView) findViewById(R.id.annual_plan_title)).setText(plan.getTitle());
    ((TextView) findViewById(R.id.annual_plan_description)).setText(plan.getDescription());
    ((TextView) findViewById(R.id.annual_plan_price)).setText(priceText);

    // This must choose the same SKU that onClick uses for the monthly view, or the shown price
    // would not match the purchase.
    plan = plans.get(Sku.SUBSCRIPTION_MONTHLY_BILLING);
    if (saleActive) {
      plan = plans.get(Sku.SUBSCRIPTION_MONTHLY_BILLING_SALE_END_2017);
    }
    priceText = String.format(Locale.getDefault(), "%s %.2f / %s",
        Currency.getInstance(plan.getCurrencyCode()).getSymbol(), plan.getPrice(),
        getString(R.string.price_period_month));
    ((TextView) findViewById(R.id.monthly_plan_title)).setText(plan.getTitle());
    ((TextView) findViewById(R.id.monthly_plan_description)).setText(plan.getDescription());
    ((TextView) findViewById(R.id.monthly_plan_price)).setText(priceText);

    // The 30-day plan shows the plan's own price text rather than a formatted per-month figure.
    plan = plans.get(Sku._30_DAYS_PERIOD);
    ((TextView) findViewById(R.id.thirty_days_plan_title)).setText(plan.getTitle());
    ((TextView) findViewById(R.id.thirty_days_plan_description)).setText(plan.getDescription());
    ((TextView) findViewById(R.id.thirty_days_plan_price)).setText(plan.getPriceText());
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    Log.noOp();

    // Both request codes log success or failure first; any other request code, including the
    // billing one, is ignored here.
    if (requestCode == REQUEST_CODE_SIGN_IN) {
      AnalyticsFactory.getAnalytics()
          .trackEventWithParams(EventType.USER_EVENT, "signedInAfterPurchase",
              resultCode == RESULT_OK ? "success" : "failure");
      if (resultCode == RESULT_OK) {
        // finish successfully!
        finishWithResult(true);
      }
      else {
        handleSignInResult(data);
      }
    }
    else if (requestCode == REQUEST_CODE_SIGN_IN_AFTER_TRIAL_CLICK) {
      AnalyticsFactory.getAnalytics()
          .trackEventWithParams(EventType.USER_EVENT,
              "signedInBeforeTrialActivation",
              resultCode == RESULT_OK ? "success" : "failure");
      if (resultCode == RESULT_OK) {
        activateTrialAndFinish();
      }
      else {
        handleSignInResult(data);
      }
    }
  }

  @Override
  public void onClick(View view) {
    // Only the three plan views lead to a purchase; the trial button opens its dialog, and any
    // other id returns without tracking.
    String planId = null;
    if (view.getId() == R.id.annual_plan) {
      planId = Sku.SUBSCRIPTION_ANNUAL_BILLING.getSkuId();
    }
    else if (view.getId() == R.id.monthly_plan) {
      if (saleActive) {
        planId = Sku.SUBSCRIPTION_MONTHLY_BILLING_SALE_END_2017.getSkuId();
      }
      else {
        planId = Sku.SUBSCRIPTION_MONTHLY_BILLING.getSkuId();
      }
    }
    else if (view.getId() == R.id.thirty_days_plan) {
      planId = Sku._30_DAYS_PERIOD.getSkuId();
    }
    else if (view.getId() == R.id.trial_button) {
      AnalyticsFactory.getAnalytics().trackSimpleEvent(EventType.USER_EVENT, "trialClicked");
      showTrialDialog();
      return;
    }
    else {
      return;
    }
    AnalyticsFactory.getAnalytics()
        .trackEventWithParams(EventType.USER_EVENT, "planClicked", planId);
    startPurchase(planId);
  }

  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);

    setContentView(R.layout.activity_purchase_plan);

    // PayWall must be initialized before this activity starts; this is only asserted.
    Log.mustBeTrue(PayWall.isInitialized());

    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);

    String title = getString(R.string.title_main) + " - " + getString(R.string.title_section);
    setTitle(title);

    loadingView = findViewById(R.id.loading_view);

    // Embedded mode: the purchase starts immediately and the plan list is hidden, so the result of
    // this one purchase decides how the activity finishes.
    if (getIntent().getStringExtra(EXTRA_EMBEDDED_PLAN) != null) {
      noUiMode = true;

      String planId = getIntent().getStringExtra(EXTRA_EMBEDDED_PLAN);

      actionBar.hide();
      startPurchase(planId);
      findViewById(R.id.plans_container).setVisibility(View.GONE);
    }
    else {
      findViewById(R.id.compare_plans_button).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          startActivity(new Intent(PurchasePlanActivity.this, PlanComparisonActivity.class));
          AnalyticsFactory.getAnalytics()
              .trackSimpleEvent(EventType.USER_EVENT, "planComparisonClicked");
        }
      });
      findViewById(R.id.annual_plan).setOnClickListener(this);

      findViewById(R.id.monthly_plan).setOnClickListener(this);

      findViewById(R.id.thirty_days_plan).setOnClickListener(this);

      final View trialButton = findViewById(R.id.trial_button);
      // Trial availability is checked off the main thread; until the check answers, the trial
      // button has no click listener, and it is hidden if no trial is available.
      new AsyncTask<Void, Void, Boolean>() {
        @Override
        protected Boolean doInBackground(Void... voids) {
          Log.noOp();
          return TrialPeriodManager.isTrialAvailable(PurchasePlanActivity.this);
        }

        @Override
        protected void onPostExecute(Boolean result) {
          if (result) {
            trialButton.setOnClickListener(PurchasePlanActivity.this);
          }
          else {
            trialButton.setVisibility(View.GONE);
          }
        }
      }.execute();

      saleActive = isSaleRunning();

      annualBadgeView = (ImageView) findViewById(R.id.annual_plan_badge);
      // drawBadge needs the annual plan's measured width, so the badge is drawn on the first
      // global layout and the listener then removes itself.
      annualBadgeView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
          annualBadgeView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

          drawBadge(annualBadgeView, getResources().getString(R.string.annual_plan_badge_text));
        }
      });

      if (saleActive) {
        monthlyBadgeView = (ImageView) findViewById(R.id.monthly_plan_badge);
        monthlyBadgeView.setVisibility(View.VISIBLE);
        // This listener stays registered, so on every layout pass the sale badge is redrawn and
        // re-centred over the monthly plan: its left margin is the plan's margin plus half the
        // plan width minus half the badge width.
        monthlyBadgeView.getViewTreeObserver()
            .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
              @Override
              public void onGlobalLayout() {
                drawBadge((ImageView) findViewById(R.id.monthly_plan_badge),
                    getResources().getString(R.string.sale_badge_text));

                View monthlyLayout = findViewById(R.id.monthly_plan);
                LinearLayout.LayoutParams layoutParams =
                    (LinearLayout.LayoutParams) monthlyLayout.getLayoutParams();
                FrameLayout.LayoutParams badgeParams =
                    (FrameLayout.LayoutParams) monthlyBadgeView.getLayoutParams();

                badgeParams.leftMargin = layoutParams.leftMargin +
                    monthlyLayout.getWidth() / 2 -
                    monthlyBadgeView.getWidth() / 2;
              }
            });
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // The Up arrow counts as a cancelled purchase.
    if (id == android.R.id.home) {
      finishWithResult(false);
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Plans are reloaded on every resume, including after returning from the billing or sign-in
    // screens, with the loading view covering the UI meanwhile.
    final PayWall payWall = PayWall.getInstance();

    showLoading();
    new AsyncTask<Void, Void, Boolean>() {
      @Override
      protected Boolean doInBackground(Void... voids) {
        return payWall.loadPlans();
      }

      @Override
      protected void onPostExecute(Boolean result) {
        hideLoading();
        if (result) {
          updatePlanPrices();
        }
        else {
          // If plans fail to load, the screen ends as cancelled, because the price labels and SKUs
          // depend on them.
          showToast(R.string.plans_load_failed);
          setResult(RESULT_CANCELED);
          finishWithResult(false);
        }
      }
    }.execute();
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Analytics sessions follow the visible lifetime: started here and ended in onStop.
    AnalyticsFactory.getAnalytics().startSession(this);
  }

  @Override
  protected void onStop() {
    super.onStop();

    AnalyticsFactory.getAnalytics().endSession(this);
  }

  /**
   * A signed-in user gets the trial at once; otherwise sign-in runs first, and onActivityResult
   * activates the trial only on RESULT_OK. The cancel button just closes the dialog.
   */
  public void showTrialDialog() {
    new AlertDialog.Builder(this)
        .setTitle(R.string.trial_dialog_title)
        .setMessage(R.string.trial_dialog_message)
        .setPositiveButton(R.string.trial_dialog_start, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (!Authentication.isSignedIn()) {
              Authentication.startSignIn(PurchasePlanActivity.this,
                  REQUEST_CODE_SIGN_IN_AFTER_TRIAL_CLICK);
            }
            else {
              activateTrialAndFinish();
            }
          }
        })
        .setNegativeButton(R.string.trial_dialog_cancel, null)
        .show();
  }
}
