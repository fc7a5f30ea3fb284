/*
 * Opens DownloadPacksCardsActivity with different tag filters and checks which packs it lists and
 * how a card is subtitled. Before each test the pack singletons are reset and the manager is
 * initialised with the packs directory. shownPackIds starts an activity and waits for its
 * background load to finish. It then checks that the list adapter has as many rows as the
 * activity's packs field and returns those packs' ids. lastActivity keeps the most recent activity
 * for tests that need its views.
 */
package com.ixneren.content.packs.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixneren.common.android.Files;
import com.ixneren.content.catalog.ContentPack;
import com.ixneren.content.packs.ContentPacksManager;
import com.ixneren.content.packs.ContentPacksTest;
import com.ixneren.contentpacks.lib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadPacksCardsActivityTest {

  private static DownloadPacksCardsActivity lastActivity;

  private static List<String> shownPackIds(Intent intent) throws InterruptedException {
    DownloadPacksCardsActivity activity = Robolectric.buildActivity(DownloadPacksCardsActivity.class, intent).setup().get();
    lastActivity = activity;
    ListView list = activity.findViewById(R.id.f);
    // The load counts as finished when the private loadTask field becomes null; polling gives up
    // after 100 rounds of 20 ms, about 2 s, and carries on regardless.
    for (int i = 0; i < 100 && ReflectionHelpers.getField(activity, "loadTask") != null; i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    List<ContentPack> packs = ReflectionHelpers.getField(activity, "packs");
    // Ties the returned ids to what is on screen: the adapter must show one row per pack in the
    // field.
    assertEquals(packs.size(), list.getAdapter().getCount());
    List<String> ids = new ArrayList<>();
    for (ContentPack pack : packs) {
      ids.add(pack.getId());
    }
    return ids;
  }

  /**
   * The pack state lives in singletons that outlive a test in this JVM: start from
   * assets/catalog.json with nothing installed.
   */
  @Before
  public void startWithCatalogAndNoInstalledPacks() {
    ContentPacksTest.resetPacks();
    Context context = RuntimeEnvironment.getApplication();
    // Runs after resetPacks so the manager is set up over a freshly read catalog with nothing
    // installed.
    ContentPacksManager.getInstance().init(context, "https://content.example/", Files.getPacksDir(context), null);
  }

  @Test
  public void cardsAreFilteredByTags() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // assets/catalog.json: the unlocked packs not pre-installed are winter_stickers
    // (tag "stickers") and party_fonts (tag "fonts").
    List<String> ids = shownPackIds(new DownloadPacksCardsActivity.IntentBuilder(context).build());
    // With no filter, both uninstalled unlocked packs show.
    assertEquals(2, ids.size());

    List<String> included = shownPackIds(new DownloadPacksCardsActivity.IntentBuilder(context).withTags(new String[]{"stickers"}));
    // withTags keeps only packs carrying a listed tag, while withExcludedTags below drops them
    // instead.
    assertEquals(List.of("winter_stickers"), included);

    List<String> excluded = shownPackIds(new DownloadPacksCardsActivity.IntentBuilder(context).withExcludedTags(new String[]{"stickers"}));
    assertEquals(List.of("party_fonts"), excluded);
  }

  @Test
  public void downloadableCardIsSubtitledFree() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    shownPackIds(new DownloadPacksCardsActivity.IntentBuilder(context).build());
    ListView list = lastActivity.findViewById(R.id.f);
    // Builds the first card straight from the adapter, with no recycled view, to read its
    // subtitle.
    View card = list.getAdapter().getView(0, null, list);
    assertEquals("Free", ((TextView) card.findViewById(R.id.d)).getText().toString());
  }
}
