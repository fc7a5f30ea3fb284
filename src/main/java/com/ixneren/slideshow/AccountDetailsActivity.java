/*
 * Shows the signed-in account and the purchase or subscription state, and offers sign-in or
 * sign-out, password recovery, promo codes, upgrade and subscription management. onCreate binds
 * the views and shows the progress view. Each onResume refreshes the PayWall in the background,
 * then rebuilds both the account section and the subscription section, or finishes with
 * RESULT_CANCELED when the refresh fails. Sign-in flows return through onActivityResult under
 * request code 1008 from the auth button and 1009 from the promo code button; the latter then
 * opens the promo dialog.
 */
package com.ixneren.slideshow;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseUser;
import com.ixneren.common.Callbacks;
import com.ixneren.common.TimeUtil;
import com.ixneren.common.android.AnalyticsBase;
import com.ixneren.common.android.AnalyticsFactory;
import com.ixneren.common.android.InputDialog;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.IxnerenAppInfo;
import com.ixneren.photosuite.Sku;
import com.ixneren.slideshow.lib.R;
import com.ixneren.slideshow.paywall.PayWall;
import com.ixneren.slideshow.paywall.Plan;
import com.ixneren.slideshow.paywall.PromoCodes;
import com.ixneren.slideshow.paywall.TrialPeriodManager;
import com.ixneren.slideshow.users.UsersDatabase;

import java.text.DateFormat;
import java.util.Locale;

public class AccountDetailsActivity extends AppCompatActivity{
  private TextView titleText;
  private TextView descriptionText;
  private TextView renewalText;
  private TextView renewalDateText;
  private TextView cancelText;
  private Button upgradeButton;
  private View progressView;
  private Button promoCodeButton;
  private Button authButton;
  private Button recoverPasswordButton;

  private void hideProgress(){
    progressView.setVisibility(View.GONE);
  }

  private void showProgress(){
    progressView.setVisibility(View.VISIBLE);
  }

  /**
   * A valid trimmed code records the use, marks credit purchased and setup done, turns hardware
   * encoding off, saves the prefs asynchronously and closes the screen; an invalid code only shows
   * an error toast and tracks the failure.
   */
  private void showPromoCodeDialog(final Context context){
    InputDialog.show(context, getString(R.string.D0), new Callbacks.Callback<String>() {
      @Override
      public void onResult(String promoCode) {
        if(PromoCodes.isValidPromoCode(promoCode.trim())){
          UsersDatabase.getInstance().onPromoCodeUsed();

          Prefs prefs = Prefs.getInstance(context);
          prefs.markCreditPurchased();
          prefs.markHasRunOnSetup();
          prefs.setUseHardwareEncoding(false);
          prefs.saveAsync();

          AnalyticsFactory.getAnalytics().trackSimpleEvent(AnalyticsBase.EventType.USER_EVENT, "usedPromoCode");
          Toast.makeText(context, R.string.slideshow_u, Toast.LENGTH_LONG).show();
          finish();
        } else {
          Toast.makeText(context, R.string.s1, Toast.LENGTH_LONG).show();
          AnalyticsFactory.getAnalytics().trackSimpleEvent(AnalyticsBase.EventType.USER_EVENT, "failedPromoCode");
        }
      }
    }, 2);
  }

  /**
   * Rebuilds the account section from the current user. setOnClickListener replaces the previous
   * listener, so calling this again after sign-in or sign-out swaps the auth button between the
   * two actions.
   */
  private void refreshAccountInfo(){
    FirebaseUser account = Authentication.getCurrentUser();


    TextView accountInfoText = findViewById(R.id.s2);
    if(null != account){
      recoverPasswordButton.setVisibility(View.GONE);

      accountInfoText.setText(getString(R.string.v1) +": " + account.getEmail());
      accountInfoText.setEnabled(true);

      authButton.setText(R.string.u2);
      authButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          AnalyticsFactory.getAnalytics().trackSimpleEvent(AnalyticsBase.EventType.USER_EVENT, "accountDetailsSignOutClicked");
          Authentication.signOut(AccountDetailsActivity.this);
          // Re-running after sign-out switches the section to its signed-out form at once.
          refreshAccountInfo();
        }
      });

    } else {
      recoverPasswordButton.setVisibility(View.VISIBLE);
      recoverPasswordButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          Authentication.showForgotPasswordDialog(AccountDetailsActivity.this);
          AnalyticsFactory.getAnalytics().trackSimpleEvent(AnalyticsBase.EventType.USER_EVENT, "recoverPasswordClicked");
        }
      });

      accountInfoText.setText(R.string.G1);
      accountInfoText.setEnabled(false);

      authButton.setText(R.string.r2);
      authButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // The result comes back through onActivityResult under 1008.
          Authentication.startSignIn(AccountDetailsActivity.this, 1008);
          AnalyticsFactory.getAnalytics().trackSimpleEvent(AnalyticsBase.EventType.USER_EVENT, "accountDetailsSignInClicked");
        }
      });
    }
  }


  /**
   * Three cases: no plan and no remove-ads purchase shows the free state; no plan but a remove-ads
   * purchase shows the current app's remove-ads plan; any active plan shows its own details, even
   * when allowCurrentApp is true.
   */
  private void updateSubscriptionInfo(Plan plan, boolean allowCurrentApp){

    hideProgress();
    if(!allowCurrentApp && null == plan){
      // Checked in order: purchased credit, running trial, extended trial, then none. For example,
      // a user with purchased credit and a running trial sees only the credit text; the promo code
      // button is hidden only in that first case.
      if(Prefs.getInstance(this).hasPurchasedCredit()){
        titleText.setText(R.string.q1);
        descriptionText.setText(R.string.o1);
        upgradeButton.setVisibility(View.GONE);
        promoCodeButton.setVisibility(View.GONE);
      } else if(TrialPeriodManager.isInTrialPeriod(this)){
        titleText.setText(R.string.b1);
        descriptionText.setText(getString(R.string.f1, TrialPeriodManager.getTrialDaysLeft(this)));
        upgradeButton.setVisibility(View.VISIBLE);
      } else if(Prefs.getInstance(this).hasExtendedTrial()){
        titleText.setText(R.string.b1);
        descriptionText.setText(R.string.n1);
        upgradeButton.setVisibility(View.GONE);
      } else {
        titleText.setText(R.string.a1);
        String description = getString(R.string.Z0);
        // The trial offer is appended only while a trial can still start.
        if(TrialPeriodManager.canStartTrial(this)){
          description += ". " + getString(R.string.e1);
        }
        descriptionText.setText(description);
        upgradeButton.setVisibility(View.VISIBLE);
      }

      renewalText.setVisibility(View.GONE);
      renewalDateText.setVisibility(View.GONE);
      cancelText.setVisibility(View.GONE);
      return;
    }

    if(allowCurrentApp && null == plan){
      IxnerenAppInfo currentApp = IxnerenAppInfo.getCurrentApp(getApplicationContext());
      // Apps other than the two listed leave plan null, so the title falls back to the H0 text and
      // the description keeps its earlier text.
      switch (currentApp) {

        case SLIDESHOW_MAKER:
          plan = PayWall.getInstance().getPlanBySku(Sku.OLD_REMOVE_ADS.getSkuId());
          break;
        case COLLAGE_MAKER:
          plan = PayWall.getInstance().getPlanBySku(Sku.PCM_REMOVE_ADS.getSkuId());
          break;
        default:
          break;
      }


      if(null != plan){
        titleText.setText(getString(R.string.c2) + ": " + plan.getTitle());
        descriptionText.setText(plan.getDescription());
      } else {
        titleText.setText(getString(R.string.c2) + ": " + getString(R.string.H0));
      }

      renewalText.setVisibility(View.GONE);
      renewalDateText.setVisibility(View.GONE);
      cancelText.setVisibility(View.GONE);
      upgradeButton.setVisibility(View.VISIBLE);
      return;
    }

    titleText.setText(getString(R.string.c2) + ": " + plan.getTitle());
    descriptionText.setText(plan.getDescription() + " " + plan.getPriceText());
    // Which details are shown depends on the position of the plan's SKU
    switch (plan.getSku().ordinal()){
      case 0:
      case 1:
      case 2:
      case 6:
        renewalText.setVisibility(View.GONE);
        renewalDateText.setVisibility(View.GONE);
        cancelText.setVisibility(View.VISIBLE);
        upgradeButton.setVisibility(View.GONE);
      break;

      case 3:
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        // Example: with the renewal 3 days away, the remaining 259,200,000 ms are pretty-printed
        // and the short local date follows in parentheses.
        long subscriptionRenewalTime = PayWall.getInstance().getSubscriptionRenewalTime();

        String dateText = TimeUtil.formatPrettyPrint(Locale.getDefault(), subscriptionRenewalTime - System.currentTimeMillis());
        dateText += " (" + df.format(subscriptionRenewalTime) + ")";

        renewalText.setText(getString(R.string.B0) + " " + dateText);
        renewalText.setVisibility(View.VISIBLE);
        renewalDateText.setVisibility(View.VISIBLE);
        cancelText.setVisibility(View.GONE);
        upgradeButton.setVisibility(View.GONE);
      break;

      // Ordinals not listed leave the renewal, cancel and upgrade views as they were.
      default:
      break;
    }
  }


  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if(requestCode == 1008){
      Authentication.onSignInResult(this, resultCode, data);
      refreshAccountInfo();
    } else if(requestCode == 1009){
      Authentication.onSignInResult(this, resultCode, data);
      showPromoCodeDialog(this);
      refreshAccountInfo();
    }

    // Runs for every returning request, including 1007 from the upgrade screen.
    hideProgress();

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.slideshow_e);
    // PayWall must be initialized before this screen opens; Log.mustBeTrue checks that.
    Log.mustBeTrue(PayWall.isInitialized());

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    titleText = (TextView) findViewById(R.id.e1);
    descriptionText = (TextView) findViewById(R.id.b1);
    renewalText = (TextView) findViewById(R.id.c1);
    renewalDateText = (TextView) findViewById(R.id.d1);
    cancelText = (TextView) findViewById(R.id.p);
    upgradeButton = (Button) findViewById(R.id.G2);

    cancelText.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // The progress view stays until the user returns, where onActivityResult or the onResume
        // refresh hides it.
        showProgress();
        PayWall.getInstance().showManageSubscriptions(AccountDetailsActivity.this, 0);
        AnalyticsFactory.getAnalytics().trackSimpleEvent(AnalyticsBase.EventType.USER_EVENT, "cancelSubscriptionClicked");
      }
    });

    upgradeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(AccountDetailsActivity.this, PurchasePlanActivity.class);
        // 1007 gets no special handling; on return onResume refreshes the PayWall and redraws the
        // plan.
        startActivityForResult(intent, 1007);
        AnalyticsFactory.getAnalytics().trackSimpleEvent(AnalyticsBase.EventType.USER_EVENT, "whyUpgradeClicked");
      }
    });

    promoCodeButton = (Button) findViewById(R.id.i1);
    promoCodeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Context context=AccountDetailsActivity.this;
        // Signed-out users sign in first under 1009, and onActivityResult then opens the dialog.
        if(Authentication.isSignedIn()){
          showPromoCodeDialog(context);
        } else {
          Authentication.startSignIn(AccountDetailsActivity.this, 1009);
        }
      }
    });

    authButton=findViewById(R.id.k);
    recoverPasswordButton=findViewById(R.id.O);

    // Needs authButton and recoverPasswordButton bound above; it does not touch the progress view,
    // so that may be bound afterwards.
    refreshAccountInfo();

    progressView = findViewById(R.id.g1);
    // Stays visible until the first PayWall refresh from onResume finishes.
    showProgress();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onResume() {
    super.onResume();

    final PayWall payWall = PayWall.getInstance();
    new AsyncTask<Void, Void, Boolean>(){

      @Override
      protected Boolean doInBackground(Void... params) {
        // A blocking refresh kept off the UI thread; its Boolean result picks the success or
        // failure path in onPostExecute.
        return payWall.refresh();
      }

      @SuppressWarnings("deprecation")
      @Override
      protected void onPostExecute(Boolean isSuccess) {
        hideProgress();
        refreshAccountInfo();
        if(isSuccess){
          Plan subscription = payWall.getActivePlan();
          updateSubscriptionInfo(subscription, payWall.hasRemoveAdsPurchase());
        } else {

          Toast.makeText(AccountDetailsActivity.this, R.string.H0, Toast.LENGTH_LONG).show();
          setResult(RESULT_CANCELED);
          finish();
        }
      }

    }.execute();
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

}
