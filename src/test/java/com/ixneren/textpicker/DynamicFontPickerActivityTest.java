/*
 * Robolectric tests drive DynamicFontPickerActivity through its list, search box and subset
 * spinner, then through a tap on a row that makes the picker close. The first test counts adapter
 * rows after each filter. The other two share tapFirstFamilyUntilThePickerCloses, which builds the
 * activity, taps the first row and pumps the main looper until the activity finishes or ten
 * seconds pass. The download test sets FontCatalog's static instance to null before the tap and
 * restores the saved one at its end.
 */
package com.ixneren.textpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.fonts.FontsProviderStandIn;
import com.ixneren.common.android.textrendering.FontCatalog;
import com.ixneren.text_picker_lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DynamicFontPickerActivityTest {

  @Test
  public void familiesAreFilteredBySubsetAndSearch() {
    Context context = RuntimeEnvironment.getApplication();
    DynamicFontPickerActivity activity = Robolectric.buildActivity(DynamicFontPickerActivity.class,
        new DynamicFontPickerActivity.IntentBuilder(context).build()).setup().get();
    RecyclerView list = activity.findViewById(R.id.font_list);
    // assets/dynamic_fonts.json lists 15 families.
    assertEquals(DynamicFontCatalog.getInstance(context).getAllDynamicFonts().size(), list.getAdapter().getItemCount());
    // Both counts are checked: the adapter shows every catalog family, and the catalog holds
    // exactly the 15 the asset lists.
    assertEquals(15, list.getAdapter().getItemCount());

    // Search matches the start of a word of the family name.
    EditText search = activity.findViewById(R.id.search_text);
    search.setText("display");
    assertEquals(1, list.getAdapter().getItemCount());
    // Clearing the search text keeps the word filter from narrowing the subset count checked
    // below.
    search.setText("");

    Spinner subsets = activity.findViewById(R.id.subset_spinner);
    // Spinner positions run one ahead of Subset ordinals, as the +1 shows. The listener is called
    // directly with that value as both position and id, and the looper is then idled so any update
    // it posts reaches the adapter.
    int arabic = DynamicFontFamily.Subset.ARABIC.ordinal() + 1;
    subsets.getOnItemSelectedListener().onItemSelected(subsets, null, arabic, arabic);
    shadowOf(Looper.getMainLooper()).idle();
    // Cairo and Lateef
    assertEquals(2, list.getAdapter().getItemCount());
  }

  @Test
  public void tappedFamilyIsDownloadedFromThePlayServicesFontProvider() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    FontsProviderStandIn.register(app);
    // the downloaded family goes into a catalog of this test's own, not the one later tests share
    FontCatalog shared = ReflectionHelpers.getStaticField(FontCatalog.class, "instance");
    ReflectionHelpers.setStaticField(FontCatalog.class, "instance", null);
    // The first family from the catalog is the expected result, and the helper taps adapter
    // position 0, so the two match only while the list keeps the catalog's iteration order.
    String family = DynamicFontCatalog.getInstance(app).getAllDynamicFonts().iterator().next().getFamilyName();

    DynamicFontPickerActivity activity = tapFirstFamilyUntilThePickerCloses(app);

    // The picker reports the chosen family under the "esfn" extra of its result intent.
    assertEquals(family, shadowOf(activity).getResultIntent().getStringExtra("esfn"));
    assertTrue(FontCatalog.getInstance().getFontNames().contains(family));
    ReflectionHelpers.setStaticField(FontCatalog.class, "instance", shared);
  }

  @Test
  public void aFailedDownloadClosesThePickerCancelled() throws Exception {
    // no font provider is installed here, so the request for the tapped family fails
    DynamicFontPickerActivity activity = tapFirstFamilyUntilThePickerCloses(RuntimeEnvironment.getApplication());

    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
  }

  /**
   * Taps the sample view of adapter position 0, then idles the main looper every 10 ms until the
   * activity is finishing, giving up after 10 000 ms. It returns the activity either way, so
   * callers must check isFinishing or the result themselves.
   */
  private static DynamicFontPickerActivity tapFirstFamilyUntilThePickerCloses(Application app) throws Exception {
    DynamicFontPickerActivity activity = Robolectric.buildActivity(DynamicFontPickerActivity.class,
        new DynamicFontPickerActivity.IntentBuilder(app).build()).setup().get();
    RecyclerView list = activity.findViewById(R.id.font_list);
    // Idling once lets the RecyclerView lay out, so findViewHolderForAdapterPosition(0) has a
    // holder to return.
    shadowOf(Looper.getMainLooper()).idle();

    list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.font_sample).performClick();
    long end = System.currentTimeMillis() + 10000;
    // Sleeping between idles gives work on other threads time to post back to the main looper,
    // which the next idle() then runs.
    while (!activity.isFinishing() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    return activity;
  }
}
