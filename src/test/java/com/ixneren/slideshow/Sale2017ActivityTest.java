/*
 * Checks that the sale screen's buy button opens PurchasePlanActivity with the sale's monthly SKU
 * id in the "epp" extra.
 */
package com.ixneren.slideshow;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ixneren.photosuite.Sku;
import com.ixneren.slideshow.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Sale2017ActivityTest {

  @Test
  public void buyLeadsToTheSalePlan() {
    Sale2017Activity activity = Robolectric.buildActivity(Sale2017Activity.class).setup().get();
    activity.findViewById(R.id.buy_button).performClick();

    // The intent is taken from the shadow without running the activity it names.
    Intent next = shadowOf(activity).getNextStartedActivity();
    assertEquals(PurchasePlanActivity.class.getName(), next.getComponent().getClassName());
    assertEquals(Sku.SUBSCRIPTION_MONTHLY_BILLING_SALE_END_2017.getSkuId(), next.getStringExtra("epp"));
  }
}
