/*
 * Robolectric tests of TextPickerActivity. One test picks a bubble in BubblesDialog and checks
 * that the edited TextSpec comes back in the result intent. The other replays a sequence of icon
 * clicks and checks the font modifier the activity keeps. Both build the activity from an
 * IntentBuilder carrying "Hello" in the catalog's default font, and both reach private members
 * through ReflectionHelpers.
 */
package com.ixneren.textpicker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.GridView;

import com.ixneren.common.android.textrendering.FontCatalog;
import com.ixneren.common.android.textrendering.FontModifier;
import com.ixneren.common.android.textrendering.TextSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TextPickerActivityTest {

  /**
   * Searches the view tree depth first and returns the first GridView in child order, or null if
   * there is none. The dialog's grid is reached by type from the window's decor view, not by id.
   */
  private static GridView findGrid(View view) {
    if (view instanceof GridView) {
      return (GridView) view;
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        GridView grid = findGrid(group.getChildAt(i));
        if (grid != null) {
          return grid;
        }
      }
    }
    return null;
  }

  @Test
  public void editedTextSpecComesBack() {
    TextSpec spec = new TextSpec();
    spec.setText("Hello");
    spec.setFontName(FontCatalog.getInstance().getDefaultFontName());
    TextPickerActivity.IntentBuilder builder = new TextPickerActivity.IntentBuilder(RuntimeEnvironment.getApplication());
    builder.setTextSpec(spec);
    TextPickerActivity activity = Robolectric.buildActivity(TextPickerActivity.class, builder.build()).setup().get();

    // The bubble button opens BubblesDialog; a tap on its fourth shape picks that bubble.
    ReflectionHelpers.callInstanceMethod(activity, "showBubblesDialog");
    // Idling runs the pending fragment transaction, so findFragmentByTag can return the dialog.
    shadowOf(Looper.getMainLooper()).idle();
    BubblesDialog dialog = (BubblesDialog) activity.getSupportFragmentManager().findFragmentByTag("BubblesDialog");
    GridView grid = findGrid(dialog.getDialog().getWindow().getDecorView());
    // The item id at position 3 is used as the bubble id, and the same id is expected back in the
    // returned spec.
    int bubbleId = (int) grid.getAdapter().getItemId(3);
    // A null view is passed; performItemClick hands it on to the grid's item click listener.
    grid.performItemClick(null, 3, bubbleId);
    shadowOf(Looper.getMainLooper()).idle();

    ViewGroup content = activity.findViewById(android.R.id.content);
    // The last child of the content view is clicked as the confirming control, so this relies on
    // that control coming after the other children.
    content.getChildAt(content.getChildCount() - 1).performClick();

    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    Intent result = shadowOf(activity).getResultIntent();
    TextSpec returned = result.getParcelableExtra("ixneren_textpicker_text_result");
    assertEquals("Hello", returned.getText());
    assertEquals(bubbleId, returned.getBubbleId());
    // The result must also carry the edit extra, besides the spec itself.
    assertEquals(true, TextPickerActivity.hasEditExtra(result));
  }

  @Test
  public void boldStaysWhenItalicIsAddedAfterTheColourPanelMadeWayForTheFontPanel() {
    TextSpec spec = new TextSpec();
    spec.setText("Hello");
    spec.setFontName(FontCatalog.getInstance().getDefaultFontName());
    spec.setFontModifier(FontModifier.BOLD);
    TextPickerActivity.IntentBuilder builder = new TextPickerActivity.IntentBuilder(RuntimeEnvironment.getApplication());
    builder.setTextSpec(spec);
    TextPickerActivity activity = Robolectric.buildActivity(TextPickerActivity.class, builder.build()).setup().get();

    // the colour icon, then the font icon while the colour panel slides out
    activity.onIconClick(2);
    // The colour panel is fetched before the next click because that click starts its slide-out,
    // whose animation is read from this view.
    View colourPanel = ReflectionHelpers.getField(activity, "colorPanel");
    activity.onIconClick(1);
    // The test does not advance animation time, so it calls the listener's onAnimationEnd by hand
    // in place of the slide-out finishing.
    Animation slideOut = colourPanel.getAnimation();
    ((Animation.AnimationListener) ReflectionHelpers.getField(slideOut, "mListener")).onAnimationEnd(slideOut);
    // italic, in the font panel's icons
    activity.onIconClick(3);

    // BOLD from the spec combined with the added italic must give BOLD_ITALIC, not italic alone.
    assertEquals(FontModifier.BOLD_ITALIC, ReflectionHelpers.getField(activity, "fontModifier"));
  }
}

