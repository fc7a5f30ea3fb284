// Stands in for Firebase JobDispatcher's JobParameters: the tag and extras of the job being run.
package com.firebase.jobdispatcher;

import android.content.Intent;
import android.os.Bundle;

public final class JobParameters {
  final Intent intent;

  JobParameters(Intent intent) {
    this.intent = intent;
  }

  public String getTag() {
    return intent.getStringExtra(GooglePlayDriver.EXTRA_TAG);
  }

  public Bundle getExtras() {
    return intent.getBundleExtra(GooglePlayDriver.EXTRA_EXTRAS);
  }
}
