/*
 * Hosts a ShareActionChooserGrid for the share Intent passed in extra "a", filtered by the package
 * names in extra "b". Grid clicks go to ShareGridListener with that same intent, and the dismiss
 * view goes to DismissClickListener. finishWithResult returns RESULT_OK with the given intent and
 * slides the screen down. ActivityTracker counts the activity as registered only between onStart
 * and onStop.
 */
package com.ixneren.common.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.ixneren.library.common.res.R;

public class IxnerenShareActivity extends AppCompatActivity {
  private int extraIndex;
  private int extraCount;
  private boolean hasExtraFlag;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_common_code_ixneren_share_activity);

    getSupportActionBar().hide();

    Intent intent = getIntent();
    final Intent shareIntent = (Intent) intent.getParcelableExtra("a");

    final ShareActionChooserGrid grid = new ShareActionChooserGrid(this, shareIntent);
    grid.setPackageFilters(intent.getStringArrayExtra("b"));
    hasExtraFlag = intent.hasExtra("e");
    // "c" and "d" are read only when "e" is present; otherwise both fields keep their default of
    // 0.
    if (hasExtraFlag) {
      extraCount = intent.getIntExtra("c", -1);
      extraIndex = intent.getIntExtra("d", -1);

    }

    ((ViewGroup) findViewById(R.id.grid_container)).addView(grid.create());
    grid.setOnShareActionClickListener(new ShareGridListener(this, shareIntent));

    findViewById(R.id.dismiss).setOnClickListener(new DismissClickListener(this));
  }

  public void finishWithResult(Intent resultIntent) {
    setResult(RESULT_OK, resultIntent);

    finish();
    // Called right after finish so the closing animation replaces the default one.
    overridePendingTransition(android.R.anim.fade_in, R.anim.slide_down);
  }

  @Override
  protected void onStart() {
    ActivityTracker.getInstance().register(this);
    super.onStart();
  }

  @Override
  protected void onStop() {
    ActivityTracker.getInstance().unregister(this);
    super.onStop();
  }
}
