/*
 * Checks that ContentGridView builds one child view per row it is given and wires the rate row's
 * listener. The grid is attached to an activity and given a header, a two-item row, an empty row
 * and a rate row. Measure and layout are forced at 1080x1920, then the test walks the view tree
 * for visible texts and clicks a view in the rate row.
 */
package com.ixneren.common.android.gallerygrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixneren.android.common.lib.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// The parts run without the app's own Application, which starts jobs they don't need.
@Config(application = android.app.Application.class)
public class ContentGridViewTest {

  /**
   * Depth-first walk that adds the text of every visible TextView; visibility is checked only on
   * the view itself, so a visible label inside a hidden parent still counts.
   */
  private static void collectTexts(View view, List<String> texts) {
    if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
      texts.add(((TextView) view).getText().toString());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        collectTexts(((ViewGroup) view).getChildAt(i), texts);
      }
    }
  }

  @Test
  public void showsTheRowsItIsGiven() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    ContentGridView grid = new ContentGridView(activity, null);
    // Measure and layout are called directly below so the rows get their sizes without waiting for
    // a layout pass.
    activity.setContentView(grid, new ViewGroup.LayoutParams(1080, 1920));

    // The row is created with room for two items, which are filled at indices 0 and 1.
    ItemsRowData items = new ItemsRowData(2);
    items.setItem(0, new ItemsRowData.ImageWithText(R.drawable.a, "Birthday"));
    items.setItem(1, new ItemsRowData.ImageWithText(R.drawable.a, "Holiday"));
    RateRowData rate = new RateRowData();
    final List<RateRowData.OnActionClickListener.Rating> ratings = new ArrayList<>();
    rate.setListener(ratings::add);
    // The four rows are given in this order, so the rate row becomes child index 3.
    grid.setRows(Arrays.asList(new HeaderRowData("My slideshows", true), items, new EmptyRowData(20), rate));
    grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
    grid.layout(0, 0, 1080, 1920);

    // There is one child per row, and the EmptyRowData spacer counts as a row.
    assertEquals(4, grid.getChildCount());
    List<String> texts = new ArrayList<>();
    collectTexts(grid, texts);
    assertTrue(texts.toString(), texts.containsAll(Arrays.asList("My slideshows", "Birthday", "Holiday")));
    // Clicking view n inside the fourth child must report exactly one rating, GOOD, to the
    // listener set on the rate row.
    grid.getChildAt(3).findViewById(R.id.n).performClick();
    assertEquals(Arrays.asList(RateRowData.OnActionClickListener.Rating.GOOD), ratings);
  }
}
