/*
 * Shows the unlocked content packs as cards and lets the user install them, one install at a time.
 * A background load task filters the catalog by pack flags and by tags passed in the launching
 * intent. It sorts the packs that are not installed, preselected pack first and then most recently
 * unlocked, and appends the installed ones after them. Installs run on a single-thread executor
 * and report progress to the card found through static maps between pack ids and views; static
 * sets of installing and failed ids outlive the activity instance. When enabled, a native ad is
 * loaded after the list and inserted as placeholder entries that the same adapter renders.
 */
package com.ixneren.content.packs.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.ixneren.ads.InterstitialOnLaunch;
import com.ixneren.ads.NativeAdsIds;
import com.ixneren.ads.lib.NativeAd;
import com.ixneren.common.AdsSettings;
import com.ixneren.common.Callbacks;
import com.ixneren.common.android.ActivityFromNotificationHelper;
import com.ixneren.common.android.AnalyticsFactory;
import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.NetworkUtil;
import com.ixneren.common.android.SessionRecorderFactory;
import com.ixneren.common.android.image.ImageViewDownloader;
import com.ixneren.common.android.media.model.AssetUri;
import com.ixneren.common.android.notifications.NotificationCancellerProvider;
import com.ixneren.common.android.notifications.NotificationIdType;
import com.ixneren.content.catalog.Catalog;
import com.ixneren.content.catalog.CatalogReader;
import com.ixneren.content.catalog.ContentItem;
import com.ixneren.content.catalog.ContentPack;
import com.ixneren.content.packs.ContentPacksInstaller;
import com.ixneren.content.packs.ContentPacksManager;
import com.ixneren.content.packs.ContentPacksPrefs;
import com.ixneren.content.packs.ContentPacksUnlocker;
import com.ixneren.contentpacks.lib.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadPacksCardsActivity extends AppCompatActivity {
    public static final String TAG = "DownloadPacksCardsActivity";

    /**
     * Pack ids whose install task has been queued but has not finished. startInstall adds them and
     * InstallPackTask.onPostExecute removes them. Being static, the set lets a recreated activity
     * still show the in-progress state.
     */
    private static final Set<String> installingPackIds = new HashSet<>();
    /**
     * Pack ids whose last install returned false; getView gives their cards a distinct button
     * label, and startInstall removes the id before a new attempt.
     */
    private static final Set<String> failedPackIds = new HashSet<>();
    /**
     * Two-way mapping between a pack id and the card view currently bound to it, kept in step by
     * getView so install callbacks can reach the right card after views are recycled. onDestroy
     * clears both maps.
     */
    private static final Map<String, View> listItemViews = new HashMap<>();
    private static final Map<View, String> viewPackIds = new HashMap<>();
    /**
     * Adapter of the live activity instance, so installs started by an earlier instance refresh
     * the list that is shown now.
     */
    private static CardsAdapter currentAdapter;
    /**
     * A single worker thread, so queued installs from any instance run one after another in the
     * order they were started.
     */
    private static ExecutorService installExecutor = Executors.newFixedThreadPool(1);
    /**
     * Sentinel entry inserted into packs to mark ad rows; getView recognizes it by the id
     * "__nativeAd". The same instance is inserted at every ad slot.
     */
    private static ContentPack nativeAdPlaceholder = new ContentPack("__nativeAd", new ContentItem[]{
            new ContentItem()
    });

    private CardsAdapter adapter;
    private ContentPacksInstaller installer;
    private ContentPacksUnlocker unlocker;
    private Catalog catalog;

    private View loadingView;

    /**
     * Backing list for the adapter, changed only on the main thread: filled in onPostExecute and
     * extended with placeholders in onAdLoaded.
     */
    private ArrayList<ContentPack> packs = new ArrayList<>();
    private NativeAd nativeAd;
    /**
     * Set while a load is running and reset to null in onPostExecute.
     */
    private LoadContentPacksTask loadTask;


    private boolean fromNotification;
    private String[] includeTags;
    private String[] excludeTags;
    /**
     * Read from the "b" extra. It is sorted to the top of the list and previewed as soon as the
     * activity starts.
     */
    private String preselectedPackId = null;
    /**
     * Guards against inserting the placeholders twice if the ad listener reports a second load.
     */
    private boolean nativeAdLoaded;

    private class LoadContentPacksTask extends AsyncTask<Void, Void, List<ContentPack>> {
        @Override
        protected void onPreExecute() {
            // Clears the shared list before loading, so the result in onPostExecute is not
            // appended to older entries.
            packs.clear();
        }

        /**
         * True when any one condition holds: the pack is hidden, the pack auto-installs and is
         * already installed, the pack is pre-installed, include tags are given and the pack has
         * none of them, or exclude tags are given and the pack has at least one. Example:
         * includeTags {"x"} and pack tags {"y"} are disjoint, so the pack is dropped. A null array
         * skips its tag test. An empty include array drops every pack, because disjoint is then
         * always true.
         */
        private boolean isFilteredOut(ContentPack pack) {
            return (pack.isHidden() ||
                    (pack.isInstallAutomatically() && installer.isPackInstalled(pack.getId())) ||
                    pack.isPreInstalled() ||
                    (includeTags != null && Collections.disjoint(Arrays.asList(includeTags), pack.getTags())) ||
                    (excludeTags != null && !Collections.disjoint(Arrays.asList(excludeTags), pack.getTags())));
        }

        @Override
        protected List<ContentPack> doInBackground(Void... params) {
            // The local list shadows the field, so the background thread never touches the list
            // the adapter reads. onPostExecute merges it on the main thread.
            List<ContentPack> packs = new LinkedList<ContentPack>();

            List<ContentPack> allPacks = catalog.getAllContentPacks();

            // first, add the unlocked packs that were not installed.
            for (ContentPack pack : allPacks) {

                if (isFilteredOut(pack)) {
                    continue;
                }

                String packId = pack.getId();

                if (unlocker.isUnlocked(pack) && !installer.isPackInstalled(packId)) {
                    packs.add(pack);
                }
            }

            // Only the uninstalled part is sorted. The preselected pack compares before any other
            // pack. The rest go in descending unlock time: t1=100 and t2=200 returns 1, so pack2,
            // the newer one, comes first.
            Collections.sort(packs, new Comparator<ContentPack>() {
                @Override
                public int compare(ContentPack pack1, ContentPack pack2) {
                    if (preselectedPackId != null) {
                        if (pack1.getId().equals(preselectedPackId)) {
                            return -1;
                        } else if (pack2.getId().equals(preselectedPackId)) {
                            return 1;
                        }
                    }

                    long t1 = unlocker.getUnlockTime(pack1.getId());
                    long t2 = unlocker.getUnlockTime(pack2.getId());
                    if (t1 == t2) {
                        return 0;
                    } else {
                        return (t1 < t2 ? 1 : -1); //recent unlocked packs come first
                    }
                }
            });

            // then, add already installed packs.
            for (ContentPack pack : allPacks) {

                if (isFilteredOut(pack)) {
                    continue;
                }

                String packId = pack.getId();

                if (unlocker.isUnlocked(pack) && installer.isPackInstalled(packId)) {
                    packs.add(pack);
                }
            }

            return packs;
        }

        @Override
        protected void onPostExecute(List<ContentPack> result) {
            packs.addAll(result);
            adapter.notifyDataSetChanged();
            hideLoading();
            loadTask = null;

            // The ad is requested only once the list exists, because onAdLoaded inserts
            // placeholders by index into packs.
            if (AdsSettings.isAdEnabled(AdsSettings.AdType.NATIVE) && NativeAdsIds.hasAdId(NativeAdsIds.Slot.FB_EXTENSIONS_LIST)) {
                String adId = NativeAdsIds.getAdId(NativeAdsIds.Slot.FB_EXTENSIONS_LIST);
                loadNativeAd(adId);
            }
        }
    }

    private class InstallPackTask extends AsyncTask<String, Integer, Boolean> {

        /**
         * Set in the constructor and again from the execute argument; startInstall passes the same
         * id to both.
         */
        private String packId;

        public InstallPackTask(String packId) {
            this.packId = packId;
        }

        @Override
        protected void onPreExecute() {
            // The card is looked up through the static map; if no card is bound to this pack right
            // now, the UI update is skipped.
            View listItemView = listItemViews.get(packId);
            if (listItemView != null) {
                ProgressBar progressBar = (ProgressBar) listItemView.findViewById(R.id.l);
                progressBar.setIndeterminate(true);
            }
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            packId = strings[0];

            // installPack blocks this worker thread. The callback forwards each progress value
            // through publishProgress, so onProgressUpdate updates the bar on the main thread.
            boolean success = installer.installPack(DownloadPacksCardsActivity.this, packId, new Callbacks.Callback<Integer>() {
                @Override
                public void onResult(Integer progress) {
                    publishProgress(progress);
                }
            });

            if (success) {
                AnalyticsFactory.getAnalytics().trackUserEventWithParams("extensionInstalled", packId);
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Removed before the refresh, so getView rebinds the card out of the installing state.
            installingPackIds.remove(packId);
            View listItemView = listItemViews.get(packId);
            if (listItemView != null) {
                hideProgress(listItemView);
            }
            // Prefers the adapter of the live instance, because this task may have been started by
            // an activity that has since been replaced; it falls back to the adapter of the
            // instance that created it.
            CardsAdapter liveAdapter = currentAdapter != null ? currentAdapter : adapter;
            if (success) {
                liveAdapter.notifyDataSetChanged();
            } else {
                Toast.makeText(DownloadPacksCardsActivity.this, R.string.contentpacks_d, Toast.LENGTH_SHORT).show();
                // Recording the id makes getView show the failed label on the next bind.
                failedPackIds.add(packId);
                liveAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            View listItemView = listItemViews.get(packId);
            if (listItemView != null) {
                // A null value counts as 0. A value of 0 keeps the bar indeterminate, and any
                // other value switches it to determinate progress at that value.
                int progress = values[0] == null ? 0 : values[0];
                ProgressBar progressBar = (ProgressBar) listItemView.findViewById(R.id.l);
                progressBar.setIndeterminate(progress == 0);
                progressBar.setProgress(progress);
            }
        }
    }

    private class PreviewDialog extends Dialog {

        private View loadingContainer;

        private ImageViewDownloader imageDownloader = new ImageViewDownloader(DownloadPacksCardsActivity.this, "pd", 100);

        private PreviewDialog(Context context, final ContentPack pack) {
            super(context);

            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.contentpacks_d);

            loadingContainer = findViewById(R.id.v);
            // The loading overlay stays visible until the image downloader reports completion.
            loadingContainer.setVisibility(View.VISIBLE);

            ImageView imageView = (ImageView) findViewById(R.id.i);
            String previewPath = ContentPacksManager.getInstance().getInstaller().getPreviewPath(pack.getId());

            imageDownloader.loadImageWithListener(previewPath, imageView, new ImageViewDownloader.OnCompleteListener() {
                @Override
                public void onError(ImageViewDownloader.OnCompleteListener.Type errType) {
                    Toast.makeText(DownloadPacksCardsActivity.this, getText(R.string.contentpacks_e), Toast.LENGTH_SHORT).show();
                    final Throwable e = new IllegalStateException("Can't download preview for pack [" + pack.getId() + "] Got error of Type: " + errType);
                    HandledExceptionLoggerFactory.getLogger().logException(e);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Dismisses after a 50 ms delay, and only if the activity is not
                            // finishing or destroyed and the dialog is still showing.
                            if (!AndroidUtil.isFinishingOrDestroyed(DownloadPacksCardsActivity.this) && PreviewDialog.this.isShowing()) {
                                dismiss();
                            }
                        }
                    }, 50);
                }

                @Override
                public void onComplete() {
                    loadingContainer.setVisibility(View.GONE);
                }
            });

            TextView description = (TextView) findViewById(R.id.h);
            description.setText(pack.getDescription(DownloadPacksCardsActivity.this));

            View closeButton = findViewById(R.id.b);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            View okButton = findViewById(R.id.s);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            // Uses the same install path as the card button, then closes the preview.
            View installButton = findViewById(R.id.k);
            installButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onInstallClicked(pack);
                    dismiss();
                }
            });

            String packId = pack.getId();
            // For a pack that is installing or already installed, only the OK button remains, so
            // the dialog cannot start a second install.
            if (installingPackIds.contains(packId) || installer.isPackInstalled(packId)) {
                okButton.setVisibility(View.VISIBLE);
                closeButton.setVisibility(View.GONE);
                installButton.setVisibility(View.GONE);
            }
        }
    }

    private class CardsAdapter extends BaseAdapter {

        private Map<Integer, View> settingViews = new HashMap<Integer, View>();

        @Override
        public int getCount() {
            // The count includes ad placeholders, because they live in the same list.
            return packs.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public boolean isEnabled(int index) {
            // Rows are not selectable as a whole; users interact only through the buttons inside
            // each card.
            return false;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            final ContentPack pack = packs.get(i);
            final String packId = pack.getId();
            final Context c = DownloadPacksCardsActivity.this;

            // Ad rows reuse a recycled view only if it already has the ad layout; otherwise the ad
            // layout is inflated.
            if (packId.equals("__nativeAd")) {
                if (!isNativeAdView(convertView)) {
                    convertView = getLayoutInflater().inflate(R.layout.contentpacks_b, null);
                }

                TextView bodyTextView = (TextView) convertView.findViewById(R.id.d);
                TextView ctaTextView = (TextView) convertView.findViewById(R.id.e);
                TextView headlineTextView = (TextView) convertView.findViewById(R.id.c);
                ImageView imageView = (ImageView) convertView.findViewById(R.id.p);
                MediaView mediaView = (MediaView) convertView.findViewById(R.id.q);
                NativeAdView adView = (NativeAdView) convertView.findViewById(R.id.n);

                // nativeAd is set whenever placeholders exist, because they are inserted only from
                // its onAdLoaded callback.
                adView.setNativeAd(nativeAd.getAd());
                adView.setHeadlineView(headlineTextView);
                adView.setBodyView(bodyTextView);
                adView.setImageView(imageView);
                adView.setMediaView(mediaView);
                adView.setCallToActionView(ctaTextView);

                headlineTextView.setText(nativeAd.getTitle());
                bodyTextView.setText(nativeAd.getBody());
                if (nativeAd.getImage() != null) {
                    imageView.setImageDrawable(nativeAd.getImage().getDrawable());
                }
                mediaView.setMediaContent(nativeAd.getMediaContent());

                String ctaText = nativeAd.getCallToAction();
                // Without call-to-action text the button is hidden; otherwise it shows upper-cased
                // in the default locale.
                if (ctaText != null) {
                    ctaTextView.setVisibility(View.VISIBLE);
                    ctaTextView.setText(ctaText.toUpperCase(Locale.getDefault()));
                } else {
                    ctaTextView.setVisibility(View.GONE);
                }

                return convertView;
            } else {

                // if our view was a native view, we must reset to a new card
                if (convertView == null || isNativeAdView(convertView)) {
                    convertView = getLayoutInflater().inflate(R.layout.contentpacks_c, null);
                } else {
                    // A recycled pack card is unregistered from the pack it showed before, so that
                    // pack no longer points at a view that now shows another pack.
                    String viewPackId = viewPackIds.remove(convertView);
                    if (viewPackId != null) {
                        listItemViews.remove(viewPackId);
                    }
                }

                // Registers the binding both ways. If the pack was bound to a different view, that
                // view's reverse entry is dropped. Example: pack A on view V1, now bound to V2,
                // leaves A→V2 and removes V1 from viewPackIds.
                View previousView = listItemViews.put(packId, convertView);
                if (previousView != null && previousView != convertView) {
                    viewPackIds.remove(previousView);
                }
                viewPackIds.put(convertView, packId);

                // Resets the progress bar first, since a recycled card may still show another
                // pack's progress; only the installing branch shows it again.
                hideProgress(convertView);

                // Button state precedence: installing, then failed, then installed, then the
                // default state.
                if (installingPackIds.contains(packId)) {
                    bindButton(convertView, R.string.contentpacks_c, pack);
                    showProgress(convertView);
                } else if (failedPackIds.contains(packId)) {
                    bindButton(convertView, R.string.contentpacks_k, pack);
                } else if (installer.isPackInstalled(packId)) {
                    bindButton(convertView, R.string.f, pack);
                } else {
                    bindButton(convertView, R.string.contentpacks_b, pack);
                }

                TextView descriptionTextView = (TextView) convertView.findViewById(R.id.c);
                descriptionTextView.setText(pack.getDescription(c));

                boolean isNew = false;
                if (!installer.isPackInstalled(packId)) {
                    // packs unlocked within the last week are marked as new
                    if (unlocker.isRecentlyUnlocked(packId, 7L * 24 * 60 * 60 * 1000)) {
                        isNew = true;
                    }
                }

                View newDot = convertView.findViewById(R.id.r);

                newDot.setVisibility(isNew ? View.VISIBLE : View.GONE);

                ImageView appIcon = (ImageView) convertView.findViewById(R.id.p);
                AssetUri assetUri = pack.getIconUri();
                if (assetUri != null) {
                    // Icons are expected to come from resources. If the lookup throws, the error
                    // is logged and the image is not set, so a recycled card keeps whatever icon
                    // it had.
                    Log.mustBeTrueWithMessage(assetUri.isFromResources(), "we not longer support remote catalog updates");
                    try {
                        appIcon.setImageResource(assetUri.getResourceId(c));
                    } catch (Exception e) {
                        Log.logError(TAG, "No icon for [" + assetUri + "]", e);
                        HandledExceptionLoggerFactory.getLogger().logException(e);
                    }
                } else {
                    HandledExceptionLoggerFactory.getLogger().logException(new IOException("missingPackImageUri " + pack.getId()));
                }

                View infoView = convertView.findViewById(R.id.g);
                infoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The preview needs the network, because its image is downloaded.
                        if (NetworkUtil.isNetworkAvailable(DownloadPacksCardsActivity.this)) {
                            new PreviewDialog(DownloadPacksCardsActivity.this, pack).show();
                        } else {
                            Toast.makeText(DownloadPacksCardsActivity.this, getText(R.string.contentpacks_e), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            }

            return convertView;
        }
    }

    /**
     * A view counts as an ad row when it contains a child with id R.id.a; null returns false.
     */
    private static boolean isNativeAdView(View view) {
        return (view != null && view.findViewById(R.id.a) != null);
    }

    /**
     * Each option method puts an extra on the same intent and returns the Intent, not the builder.
     * To combine options, call several methods on one builder and then use build().
     */
    public static class IntentBuilder {
        private Intent intent;

        public IntentBuilder(Context context) {
            intent = new Intent(context, DownloadPacksCardsActivity.class);
        }

        public Intent withTags(String[] includeTags) {
            // The keys "f", "e" and "b" are the ones onCreate reads back into includeTags,
            // excludeTags and preselectedPackId.
            intent.putExtra("f", includeTags);
            return intent;
        }

        public Intent withExcludedTags(String[] excludeTags) {
            intent.putExtra("e", excludeTags);
            return intent;

        }

        public Intent build() {
            return intent;
        }

        public Intent fromNotification() {
            ActivityFromNotificationHelper.markFromNotification(intent);
            return intent;
        }

        public Intent withPreselectedPack(String packId) {
            intent.putExtra("b", packId);
            return intent;
        }

    }

    private void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        // INVISIBLE rather than GONE, so the view keeps its layout space.
        loadingView.setVisibility(View.INVISIBLE);
    }

    /**
     * Views recognized by isNativeAdView are skipped, so this only touches pack cards.
     */
    private static void showProgress(View listItemView) {
        if (isNativeAdView(listItemView)) {
            return;
        }
        listItemView.findViewById(R.id.l).setVisibility(View.VISIBLE);
    }

    private static void hideProgress(View listItemView) {
        if (isNativeAdView(listItemView)) {
            return;
        }
        listItemView.findViewById(R.id.l).setVisibility(View.INVISIBLE);
    }

    /**
     * Sets the action button for one state. The R.string.f state disables the button and uses the
     * other color. The subtitle shows only in the R.string.contentpacks_b state.
     */
    private void bindButton(View view, int textResourceId, final ContentPack pack) {

        TextView button = (TextView) view.findViewById(R.id.e);

        // The label is upper-cased in the default locale.
        CharSequence buttonText = view.getResources().getText(textResourceId).toString().toUpperCase(Locale.getDefault());
        if (textResourceId == R.string.f) {
            button.setTextColor(view.getResources().getColor(R.color.a));
            button.setEnabled(false);
        } else {
            button.setTextColor(view.getResources().getColor(R.color.b));
            button.setEnabled(true);
        }

        TextView subtitle = (TextView) view.findViewById(R.id.d);
        if (textResourceId == R.string.contentpacks_b) {
            subtitle.setText(R.string.contentpacks_i);
            subtitle.setVisibility(View.VISIBLE);
        } else {
            subtitle.setVisibility(View.GONE);
        }

        button.setText(buttonText);

        // The listener is replaced on every bind, so a recycled card installs the pack it
        // currently shows.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onInstallClicked(pack);
            }
        });
    }

    private void onInstallClicked(ContentPack pack) {
        startInstall(pack);
    }

    /**
     * Checks run in order: with no network it shows a toast and stops; if the pack is installed or
     * already installing it returns silently; if no card is bound it logs and stops, because
     * progress is shown on that card.
     */
    private void startInstall(final ContentPack pack) {
        final String packId = pack.getId();

        if (!NetworkUtil.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.contentpacks_d, Toast.LENGTH_LONG).show();
            return;
        }

        if (installer.isPackInstalled(packId)) {
            return;
        }

        if (installingPackIds.contains(packId)) {
            return;
        }

        View listItemView = listItemViews.get(packId);
        if (listItemView == null) {
            HandledExceptionLoggerFactory.getLogger().logException(new IllegalStateException("No listItemView found for pack [" + packId + "]"));
            return;
        }
        listItemView.playSoundEffect(SoundEffectConstants.CLICK);
        showProgress(listItemView);
        // The card switches to the installing state before the task is queued, so the click gives
        // feedback at once.
        bindButton(listItemView, R.string.contentpacks_c, pack);
        // The pack leaves the failed set and joins the installing set before the task runs, so a
        // second click is ignored by the earlier check.
        failedPackIds.remove(packId);
        installingPackIds.add(packId);

        new InstallPackTask(packId).executeOnExecutor(installExecutor, packId);

        AnalyticsFactory.getAnalytics().trackUserEventWithParams("extensionClicked", packId);
    }

    private void loadNativeAd(String adId) {
        nativeAd = NativeAd.create(this, "downloadpacks");

        nativeAd.setListener(new AdListener() {
            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdLoaded() {

                if (!nativeAdLoaded) {
                    nativeAdLoaded = true;
                    // The bound is checked against the growing list, so ads land at indices 2, 7,
                    // 12 and so on, with four pack rows between them. Example: 10 packs give
                    // inserts at 2 (size 11) and 7 (size 12); 12 is not below 12, so the loop
                    // stops.
                    for (int i = 2; i < packs.size(); i += 5) {
                        packs.add(i, nativeAdPlaceholder);
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    Log.assertFailed("Must have finished loading ads by now");
                }

            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                new StringBuilder().append("doclist: failed loading ad: ").append(error.toString());
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdImpression() {
            }
        });

        nativeAd.loadAd();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionRecorderFactory.getRecorder().attachActivity(this);

        setContentView(R.layout.contentpacks_a);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        ListView listView = (ListView) findViewById(R.id.f);

        // Registering the adapter as current lets installs started by an earlier instance refresh
        // this list.
        adapter = new CardsAdapter();
        currentAdapter = adapter;
        listView.setAdapter(adapter);

        loadingView = findViewById(R.id.w);

        // The installer, unlocker, tag extras and catalog are all set before the load task starts,
        // because its background filter and sort read them.
        ContentPacksManager packsManager = ContentPacksManager.getInstance();
        installer = packsManager.getInstaller();
        unlocker = packsManager.getUnlocker();

        Intent creationIntent = getIntent();
        ActivityFromNotificationHelper fromNotificationHelper = new ActivityFromNotificationHelper(creationIntent);
        fromNotificationHelper.trackLaunchSource("");
        fromNotification = fromNotificationHelper.isFromNotification();

        // The notification-preference checkbox is shown only when launched from a notification;
        // each change is saved asynchronously.
        if (fromNotification) {
            final ContentPacksPrefs prefs = ContentPacksPrefs.getInstance(this);
            CheckBox showNotificationsCheckBox = (CheckBox) findViewById(R.id.m);
            showNotificationsCheckBox.setVisibility(View.VISIBLE);
            showNotificationsCheckBox.setChecked(prefs.isShowNotifications());
            showNotificationsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    prefs.setShowNotifications(b);
                    prefs.saveAsync(DownloadPacksCardsActivity.this);
                }
            });
        }

        includeTags = creationIntent.getStringArrayExtra("f");
        excludeTags = creationIntent.getStringArrayExtra("e");
        preselectedPackId = creationIntent.getStringExtra("b");

        catalog = CatalogReader.getInstance(this).getCatalog();

        if (loadTask == null) {
            showLoading();
            loadTask = new LoadContentPacksTask();
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        if (InterstitialOnLaunch.isInitialized()) {
            InterstitialOnLaunch.getInstance().showOnLoad(this);
        }

        // The preselected pack's preview opens at once, but only with network, since its image is
        // downloaded.
        if (preselectedPackId != null && NetworkUtil.isNetworkAvailable(this)) {
            ContentPack pack = catalog.getPackById(preselectedPackId);
            new PreviewDialog(this, pack).show();
        }
    }

    @Override
    protected void onDestroy() {
        // Drops static references to this instance's views. A running install then finds no card
        // and skips UI updates until getView binds cards again.
        listItemViews.clear();
        viewPackIds.clear();
        // Clears the shared adapter only if it is still this instance's, so a newer instance that
        // already registered is left in place.
        if (currentAdapter == adapter) {
            currentAdapter = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                if (!fromNotification) { //dont finish() in case we were started from the Notification.
                    finish();
                    return true;
                }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        // The analytics session is tied to onStart/onStop, so it covers only the time the activity
        // is visible.
        AnalyticsFactory.getAnalytics().startSession(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        AnalyticsFactory.getAnalytics().endSession(this);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every time the screen comes to the front, it cancels notifications of the TYPE_CONTENT
        // id type.
        NotificationCancellerProvider.getInstance().cancel(this, NotificationIdType.TYPE_CONTENT);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
