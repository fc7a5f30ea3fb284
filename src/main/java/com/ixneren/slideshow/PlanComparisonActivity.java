/*
 * Shows a static plan-comparison layout under its own title, with an up arrow in the action bar.
 */
package com.ixneren.slideshow;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.ixneren.slideshow.lib.R;

/**
 * Compares what the free plan and the premium plans give.
 */
public class PlanComparisonActivity extends AppCompatActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_plan_comparison);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    setTitle(R.string.plan_comparison_title);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The up arrow just finishes this screen, returning to whatever activity lies below it.
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
