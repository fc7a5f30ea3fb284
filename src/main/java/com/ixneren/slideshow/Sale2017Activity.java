/*
 * A full-screen promotion for a sale subscription. onCreate tints the status bar, hides the action
 * bar, cancels the matching notification and logs the launch. The buy button opens
 * PurchasePlanActivity with the sale SKU id. Back, or resuming while a subscription is already
 * held, sends the user to MainActivity and closes this screen.
 */
package com.ixneren.slideshow;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.ixneren.common.android.AnalyticsFactory;
import com.ixneren.photosuite.Sku;
import com.ixneren.slideshow.lib.R;
import com.ixneren.slideshow.paywall.PayWall;

public class Sale2017Activity extends AppCompatActivity {
    /**
     * Finishing keeps this promo off the back stack once MainActivity is open.
     */
    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        AnalyticsFactory.getAnalytics().trackUserEventWithParams("sale2017Notification", "click_back");
        openMainActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStatusBarColor exists only from Lollipop on. The translucent flag is cleared and
        // system-bar drawing enabled so the colour actually shows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = getWindow();
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(0xff960725);
        }

        setContentView(R.layout.activity_sale_2017);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // Opening the screen dismisses the notification that may have launched it.
        NewFeatureNotification.cancelSale2017Notification(this);

        AnalyticsFactory.getAnalytics().trackUserEventWithParams("sale2017Notification", "launch");
        Button btn = findViewById(R.id.buy_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsFactory.getAnalytics().trackUserEventWithParams("sale2017Notification", "click_buy");

                Intent intent = new Intent(Sale2017Activity.this, PurchasePlanActivity.class);
                // The purchase screen reads the sale subscription's SKU id from the "epp" extra.
                // This activity stays open underneath.
                intent.putExtra("epp", Sku.SUBSCRIPTION_MONTHLY_BILLING_SALE_END_2017.getSkuId());
                startActivity(intent);
            }
        });
        TextView title = findViewById(R.id.sale_title);
        String titleArgument = getString(R.string.sale_title_argument);
        // The title is built from a format string with a separate string resource filled in as its
        // argument.
        title.setText(getString(R.string.sale_title_format, titleArgument));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so returning from a completed purchase skips past the promo.
        if (PayWall.getInstance().hasSubscription()) {
            openMainActivity();
        }
    }
}
