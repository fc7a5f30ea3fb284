/*
 * Adapts Billing.appendResult to the raw BiConsumer interface by casting each pair to a String and
 * a BillingResult and appending both to the shared builder.
 */
package com.ixneren.common.android.billing.gplaylib;

import com.android.billingclient.api.BillingResult;

import java.util.function.BiConsumer;

public final class BillingResultAppender implements BiConsumer {
  public final StringBuilder builder;

  public BillingResultAppender(StringBuilder sb) {
    this.builder = sb;
  }

  @Override
  public final void accept(Object obj, Object obj2) {
    Billing.appendResult(this.builder, (String) obj, (BillingResult) obj2);
  }
}
