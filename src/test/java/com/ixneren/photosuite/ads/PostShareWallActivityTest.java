/*
 * Robolectric test of PostShareWallActivity when no native ad is available. A @Before step clears
 * the static caches for files and packs and re-inits ContentPacksManager from the bundled catalog.
 * The test starts LocalServer and advances the looper until the ads service has offers, then
 * confirms that loading native ads yields none. It builds the wall the way the app does and
 * collects the grid's rows by view type. It then checks the promo message, the pack cells and the
 * offer title, and that each tap launches its intent with its own request code.
 */
package com.ixneren.photosuite.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixneren.ads.lib.IxnerenAds;
import com.ixneren.common.android.Files;
import com.ixneren.common.android.gallerygrid.PromotedAppRowViewHolder;
import com.ixneren.common.android.gallerygrid.RowTypes;
import com.ixneren.common.android.gallerygrid.RowViewHolder;
import com.ixneren.content.catalog.CatalogReader;
import com.ixneren.content.packs.ContentPacksManager;
import com.ixneren.content.packs.ContentPacksPrefs;
import com.ixneren.content.packs.InstalledContentItems;
import com.ixneren.content.packs.ui.DownloadPacksCardsActivity;
import com.ixneren.localserver.LocalServer;
import com.ixneren.photosuite.lib.R;
import com.ixneren.slideshow.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * The 1600dp-tall screen lets every row of the wall be laid out at once, so all of them are
 * attached children of the grid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class PostShareWallActivityTest {

  /**
   * The files root and the pack state live in singletons that outlive a test in this JVM: start
   * from assets/catalog.json with nothing installed.
   */
  @Before
  public void startWithCatalogAndNoInstalledPacks() {
    // Each Robolectric test gets a new Application, so the cached root and the singletons must be
    // cleared to be rebuilt for this one.
    ReflectionHelpers.setStaticField(Files.class, "cachedRoot", null);
    CatalogReader.instance = null;
    ReflectionHelpers.setStaticField(ContentPacksPrefs.class, "instance", null);
    ReflectionHelpers.setStaticField(InstalledContentItems.class, "instance", null);
    Application app = RuntimeEnvironment.getApplication();
    // Runs after the resets, so the manager reads the catalog into fresh pack state.
    ContentPacksManager.getInstance().init(app, "https://content.example/", Files.getPacksDir(app), null);
  }

  @Test
  public void wallWithoutNativeAdShowsRemoveAdsPacksAndOfferCards() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // The app's ads service fetches ads_v8.cfg and the offer images 30 s after the start.
    LocalServer.start();
    // Up to 300 rounds, each advancing the looper by 1 s so the delayed fetch comes due. The real
    // 50 ms sleep lets the network threads finish. The loop ends early once any offer is present.
    for (int i = 0; i < 300 && (IxnerenAds.get().getOffers() == null || IxnerenAds.get().getOffers().isEmpty()); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      Thread.sleep(50);
    }
    // the Audience Network stand-in answers no fill
    PostShareWallActivity.loadNativeAds(app);
    // Idling delivers the load's callback before hasNativeAd is read.
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(PostShareWallActivity.hasNativeAd());

    // as MainActivity.showPostShareWall builds it
    Intent extensions = new DownloadPacksCardsActivity.IntentBuilder(app).withExcludedTags(new String[]{"music"});
    Intent removeAds = new Intent(app, SettingsActivity.class).putExtra("OPEN_IAP", true);
    PostShareWallActivity.IntentBuilder builder = new PostShareWallActivity.IntentBuilder(app);
    builder.withPromoMessage(com.ixneren.slideshow.lib.R.string.i3);
    // Request code 3 goes with the extensions intent and is checked after the pack cell is
    // clicked.
    builder.withExtensionsIntent(extensions, 3);
    // Request code 4 goes with the remove-ads intent and is checked after that row is clicked.
    builder.withRemoveAdsIntent(removeAds, 4);
    PostShareWallActivity activity = Robolectric.buildActivity(PostShareWallActivity.class, builder.build()).setup().get();
    shadowOf(Looper.getMainLooper()).idle();

    // The grid is a private field and is read by reflection.
    RecyclerView grid = ReflectionHelpers.getField(activity, "contentGrid");
    Map<Integer, RowViewHolder> rows = new HashMap<>();
    // Only attached children are visited. With one map entry per view type, a second row of the
    // same type would replace the first.
    for (int i = 0; i < grid.getChildCount(); i++) {
      RowViewHolder holder = (RowViewHolder) grid.getChildViewHolder(grid.getChildAt(i));
      rows.put(holder.getItemViewType(), holder);
    }
    assertFalse(rows.containsKey(RowTypes.TYPE_NATIVE_AD));
    TextView message = rows.get(RowTypes.TYPE_GENERIC_LAYOUT).itemView.findViewById(R.id.message);
    assertEquals(app.getString(com.ixneren.slideshow.lib.R.string.i3), message.getText().toString());
    // assets/catalog.json: winter_stickers and party_fonts are unlocked and not installed; a
    // 360dp grid has 4 columns of about 100dp, the other two cells are blank
    ViewGroup packs = rows.get(RowTypes.TYPE_ITEMS).container;
    assertEquals(4, packs.getChildCount());
    // Cell 0 opens the extensions screen and cell 1 is the second pack; cell 2 is one of the blank
    // fillers and takes no clicks.
    assertTrue(packs.getChildAt(1).isClickable());
    assertFalse(packs.getChildAt(2).isClickable());
    String offerTitle = ((PromotedAppRowViewHolder) rows.get(RowTypes.TYPE_PROMOTED_APP)).getTitleView().getText().toString();
    // Either of the two offers may be picked for this row, so both titles are accepted.
    assertTrue(offerTitle.equals("Face Changer") || offerTitle.equals("Photo Editor"));

    ShadowActivity shadow = shadowOf(activity);
    // The row is clicked through its container view, which must call startActivityForResult with
    // the remove-ads intent and code 4.
    rows.get(RowTypes.TYPE_REMOVE_ADS).container.performClick();
    ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
    assertEquals(SettingsActivity.class.getName(), started.intent.getComponent().getClassName());
    assertTrue(started.intent.getBooleanExtra("OPEN_IAP", false));
    assertEquals(4, started.requestCode);

    packs.getChildAt(0).performClick();
    started = shadow.getNextStartedActivityForResult();
    assertEquals(DownloadPacksCardsActivity.class.getName(), started.intent.getComponent().getClassName());
    assertEquals(3, started.requestCode);
  }
}
