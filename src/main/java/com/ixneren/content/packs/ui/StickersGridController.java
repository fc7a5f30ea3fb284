/*
 * Builds and drives a tabbed sticker picker: a strip of tab views above a ViewPager whose pages
 * are GridViews of sticker thumbnails. reloadTabs gathers installed stickers by pack for the
 * mode's item types and orders packs by newest install first. It builds the tab id list ("all",
 * "recent", then packs) and the tab views in the same order, so a tab's child index equals its
 * pager position. Tab clicks and page swipes both go through selectTab, which keeps the
 * highlighted tab and selectedTabId in step with the pager. Sticker clicks update the shared
 * recent list and prefs, then call the OnStickerClickListener, which must be set before any
 * sticker is clicked.
 */
package com.ixneren.content.packs.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.Files;
import com.ixneren.common.android.HandledExceptionLogger;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.image.ImageViewDownloader;
import com.ixneren.common.android.media.model.AnimatedSticker;
import com.ixneren.common.android.media.model.AssetUri;
import com.ixneren.common.android.media.model.FacepartSticker;
import com.ixneren.common.android.media.model.Sticker;
import com.ixneren.content.catalog.Catalog;
import com.ixneren.content.catalog.CatalogReader;
import com.ixneren.content.catalog.ContentItem;
import com.ixneren.content.catalog.ContentPack;
import com.ixneren.content.packs.ContentPacksInstaller;
import com.ixneren.content.packs.ContentPacksManager;
import com.ixneren.content.packs.ContentPacksPrefs;
import com.ixneren.content.packs.InstalledContentItems;
import com.ixneren.contentpacks.lib.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Controller for a grid of stickers.
 * All method calls must be done in the UI thread.
 */
public class StickersGridController {
    /**
     * Chooses which content item types feed the grid (see getStickerTypes), which recent stickers
     * are kept, the column width, and which unlock types reveal the add button.
     */
    public enum Mode {
        ALL_STICKERS,
        STATIC_STICKERS,
        FACE_PART
    }

    private static final String TAG = "StickersGridController";

    /**
     * onAddClick receives the controller's mode and is wired only when the add button is shown and
     * unlocked items of the mode's types exist.
     */
    public interface OnStickerClickListener {
        void onStickerClick(Sticker sticker);
        void onAddClick(Mode mode);
    }

    /**
     * Backs one pager page, and its sticker list is fixed at construction. For "recent" it holds
     * the controller's recentStickers object itself, so a reorder made by a click shows after
     * notifyDataSetChanged. A reload that replaces allStickers reaches a grid only when the pager
     * recreates its pages.
     */
    private class StickerGridAdapter extends BaseAdapter {
        private Context context;
        private List<Sticker> stickers;
        private String tabId;

        public StickerGridAdapter(Context context, String tabId) {
            this.tabId = tabId;
            stickers = getStickersForTab(context, tabId);
            this.context = context;
        }

        public Sticker getStickerAt(int position) {
            return (Sticker) getItem(position);
        }

        @Override
        public int getCount() {
            return stickers.size();
        }

        @Override
        public Object getItem(int position) {
            return stickers.get(position) ;
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, so an id follows the slot rather than the sticker when the
            // list reorders.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Sticker sticker = (Sticker) getItem(position);
            if (sticker == null) {
                Log.logWarning(TAG, "called with bad sticker position: " + position);
                return null;
            }

            // Setup ImageView
            ThumbnailView imageView;
            if (convertView == null) {  // if it's not recycled, initialize some attributes
                imageView = new ThumbnailView(context);
                imageView.setLayoutParams(new AbsListView.LayoutParams(
                        columnWidth, columnWidth));
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                imageView = (ThumbnailView) convertView;
                // A recycled view may carry an older column width, so its square layout params are
                // replaced only when the width differs.
                if (imageView.getLayoutParams().width != columnWidth) {
                    imageView.setLayoutParams(new AbsListView.LayoutParams(
                            columnWidth, columnWidth));
                }
            }

            // mark as "new" if recently installed.
            imageView.setNew(installedItems.isNewlyInstalled(sticker.getId()));

            // Set image
            imageView.setSticker(sticker);
            
            // Resource-backed stickers load by resource id, and all others load from the packs
            // file named by getStickerKey; the same animated/other split picks the asset in both
            // branches.
            ContentItem.Type stickerType = ContentItem.getStickerType(sticker);
            ensureImageDownloader(context);
            if (sticker.getUri().isFromResources()) {
                // Animated stickers take their image from getAltAssetUri() and all others from
                // getUri(), the same split that getStickerKey() uses.
                if (stickerType == ContentItem.Type.ANIMATED_STICKER) {                
                    imageDownloader.loadResourceWithScale(((AnimatedSticker)sticker).getAltAssetUri().getResourceId(context), imageView, density);
                } else {
                    imageDownloader.loadResourceWithScale(sticker.getUri().getResourceId(context), imageView, density);
                }
            } else {
                String key = getStickerKey(sticker);
                // Animated images are frame sheets that ThumbnailView slices by frame offset in
                // bitmap pixels, so they load at full size; other stickers may be downsampled.
                final boolean shouldDownsample = stickerType != ContentItem.Type.ANIMATED_STICKER;
                imageDownloader.loadFileWithOptions(Files.getPacksFile(context, key), imageView, density, shouldDownsample, new ImageViewDownloader.OnCompleteListener(){
                    @Override
                    public void onComplete() {
                    }
    
                    @Override
                    public void onError(ImageViewDownloader.OnCompleteListener.Type type) {
                        // A network error on a pack tab is logged as a missing image file; on the
                        // "all" and "recent" tabs such errors are not logged.
                        if (type == ImageViewDownloader.OnCompleteListener.Type.NETWORK_ERROR && !tabId.equals("all") && !tabId.equals("recent") ) {
                            HandledExceptionLoggerFactory.getLogger().logException(new IllegalStateException("Image file gone for sticker [" + sticker.getId() +"]"));
                        }
                    }});
                
            }

            return imageView;
        }
    }
    
    /**
     * Creates a fresh GridView for a tab position on demand and removes it on destroy; no page
     * view is kept across data changes.
     */
    private class StickerPagerAdapter extends PagerAdapter {
        private Context context;
        private StickerGridAdapter currentGridAdapter;

        private StickerPagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public int getCount() {
            if (isVisible()) {
                return tabIds.size();
            } else {
                // save some binding and trigger releases until we're visible again
                // downside: all stickers are reloaded on each un-collapsing.
                return 0;
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes every notifyDataSetChanged discard and re-instantiate
            // all live pages, which is how reloads, visibility changes and release() take effect.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            GridView gridView;
            gridView = (GridView) LayoutInflater.from(context).inflate(R.layout.stickers_grid_page, container, false);
            gridView.setColumnWidth(columnWidth);

            final String tabId = tabIds.get(position);
            gridView.setTag(tabId);

            gridView.setBackgroundResource(R.color.stickers_grid_background);
            ContentPack pack = null;
            // The "all" and "recent" pages keep the default background; only pack pages look up
            // their pack for a background color.
            if (!tabId.equals("all") && !tabId.equals("recent")) {
                pack  =  catalog.getPackById(tabId);
            }

            if (pack != null) {
                String colorString = pack.getBackgroundColor();
                if (colorString != null) {
                    // Color.parseColor throws IllegalArgumentException on an unparseable string,
                    // in which case the page keeps the default background and the pack id and bad
                    // value are logged with the exception.
                    try {
                        int color = Color.parseColor(colorString);

                        gridView.setBackgroundColor(color);

                    } catch (IllegalArgumentException e) {
                        HandledExceptionLogger handledExceptionLogger = HandledExceptionLoggerFactory.getLogger();
                        handledExceptionLogger.logKeyValue("packId", tabId);
                        handledExceptionLogger.logKeyValue("color", colorString);
                        handledExceptionLogger.logException(e);
                    }
                }
            }

            final StickerGridAdapter adapter = new StickerGridAdapter(context, tabId);
            gridView.setAdapter(adapter);
            // Position 1 is always the "recent" tab, because reloadTabs adds it second, so this is
            // the adapter refreshed after a click moves a sticker to the front of the recent list.
            if (position == 1) {
                currentGridAdapter = adapter;
            }

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Sticker s = adapter.getStickerAt(i);
                    // Removing any earlier copy before inserting at index 0 keeps the recent list
                    // free of duplicates and most-recent-first, e.g. clicking B in [A, B, C] gives
                    // [B, A, C]. Prefs then record the use and are saved with saveAsync.
                    if (s != null && view.getTag() != null) {
                        recentStickers.remove(s);
                        recentStickers.add(0, s);
                        prefs.markRecentlyUsed(s.getId());
                        prefs.saveAsync(context);
                        if (currentGridAdapter != null) {
                            currentGridAdapter.notifyDataSetChanged();
                        }
                        clickListener.onStickerClick(s);
                    }
                }
            });

            container.addView(gridView);
            return gridView;

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }
    }

    private View rootView;
    private ViewPager stickerPager;
    private StickerPagerAdapter pagerAdapter;

    /**
     * Tab ids by pager position: "all", "recent", then installed visible pack ids, newest first.
     * categoryTabs children follow the same order.
     */
    private List<String> tabIds;
    private LinearLayout categoryTabs;
    private View addButton;
    /**
     * Starts at "all"; it is re-selected after every reload and holds the last tab picked or
     * jumped to.
     */
    private String selectedTabId = "all";
    private OnStickerClickListener clickListener;
    private ImageViewDownloader imageDownloader;
    private int columnWidth;
    private ContentPacksPrefs prefs;
    private Catalog catalog;
    /**
     * Non-hidden stickers per pack id, rebuilt by each reloadTabs; packs with none are absent.
     */
    private Map<String, List<Sticker>> stickersByPack;
    private List<Sticker> allStickers;
    private InstalledContentItems installedItems;
    /**
     * First pack tab id from the previous reload, compared on the next reload to detect that a
     * different pack now sorts first.
     */
    private String lastFirstPackId = null;
    private View selectedTabView = null;
    /**
     * Most recent first. It is filled from prefs at init, reordered by sticker clicks, and shared
     * with the "recent" grid adapter.
     */
    private List<Sticker> recentStickers = new LinkedList<>();
    private boolean showAddButton;
    /**
     * When false, the pager reports zero pages, so every grid is torn down until it turns true
     * again.
     */
    private boolean visible = true;

    private Mode mode;


    public StickersGridController(Context context, ViewGroup container) {
        this(context, container, true, Mode.ALL_STICKERS);
    }

    /**
     * mode and showAddButton must be assigned before initViews, which uses them for the column
     * width, the recent filter and the add button.
     */
    public StickersGridController(Context context, ViewGroup container, boolean showAddButton, Mode mode) {
        this.mode = mode;
        this.showAddButton = showAddButton;
        initViews(context, container);
    }

    /**
     * Read once per controller and passed as the scale to every image load.
     */
    private float density = AndroidUtil.getDensity();

    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String tabId = (String)view.getTag();
            selectTabById(tabId);
        }
    };

    /**
     * Labeled tab used for the fixed "all" and "recent" entries; pack tabs use an icon-only layout
     * and go straight to addTab.
     */
    private View createTab(Context context, LayoutInflater inflater, int imageRes, int stringRes, String tabId) {
        View tab = inflater.inflate(R.layout.sticker_tab_labeled, null);

        ImageView iconView = tab.findViewById(R.id.tab_icon);
        iconView.setImageResource(imageRes);
        
        TextView titleView = tab.findViewById(R.id.tab_title);
        titleView.setText(stringRes);
        return addTab(context, tab, tabId);
    }

    /**
     * Every tab carries its id as its tag and shares one click listener that reads the tag back to
     * select the page. Tabs are appended in call order as squares of sticker_tab_size.
     */
    private View addTab(Context context, View tab, String tabId) {
        tab.setOnClickListener(tabClickListener);

        tab.setTag(tabId);

        int stickerWidth = (int) context.getResources().getDimension(R.dimen.sticker_tab_size);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(stickerWidth, stickerWidth);
        categoryTabs.addView(tab, layoutParams);
        return tab;
    }

    /**
     * Only one tab is marked selected at a time, and the tab is passed to requestChildFocus on the
     * strip. A tab without a tag leaves selectedTabId unchanged.
     */
    private void selectTab(View view) {
        if (selectedTabView != null) {
            selectedTabView.setSelected(false);
        }

        view.setSelected(true);

        selectedTabView = view;

        String tabName = (String) view.getTag();
        if (tabName != null) {
            selectedTabId = tabName;
        }
        categoryTabs.requestChildFocus(view, view);
    }

    /**
     * In FACE_PART mode a pack with two or more tags is left out; in the other modes only the
     * picker flag decides.
     */
    private boolean shouldShowPack(ContentPack pack) {
        return pack.isShownInStickerPicker() && (mode != Mode.FACE_PART || pack.getTags().size() <= 1);
    }

    /**
     * "all" and "recent" return the controller's lists as they are. Pack tabs get a sorted copy,
     * and Collections.sort is stable, so stickers whose packs share an install time keep their
     * stored order. A missing install time counts as 0 and sorts last.
     */
    private List<Sticker> getStickersForTab(final Context context, String tabId) {
        final List<Sticker> stickers;
        if (tabId.equals("all")) {
            stickers = allStickers;
        } else if (tabId.equals("recent")) {
            stickers = recentStickers;
        } else {
            stickers = new ArrayList<Sticker>(stickersByPack.get(tabId));
            Collections.sort(stickers, new Comparator<Sticker>() {
                @Override
                public int compare(Sticker lhs, Sticker rhs) {
                    Long lhsInstallTime = getPackInstallTime(context, lhs);
                    Long rhsInstallTime = getPackInstallTime(context, rhs);
                    return rhsInstallTime.compareTo( lhsInstallTime);
                }
            });
        }
        return stickers;
    }

    private long getPackInstallTime(Context context, Sticker sticker) {
        Long installTime = ContentPacksManager.getInstance().getInstaller().getInstallTime(
                InstalledContentItems.getInstance(context).getItemById(sticker.getId()).getContentPackId());
        return installTime == null ? 0L : installTime;

    }


    /**
     * Merges the per-type pack maps for the mode's types, e.g. in ALL_STICKERS a pack with 3
     * static and 2 animated stickers yields one list of 5 with the statics first. Hidden stickers
     * are then dropped, and packs left empty are omitted, so they get no tab.
     */
    private Map<String, List<Sticker>> buildStickersByPack() {
        Map<String, List<Sticker>> m = new HashMap<String, List<Sticker>>();

        Map<String, List<Sticker>> packStickers = new HashMap<String, List<Sticker>>();
        for (ContentItem.Type stickerType : getStickerTypes()) {
            Map<String, List<Sticker>> typePackStickers = installedItems.getStickersByPack(stickerType);
            // merge

            for (String packId : typePackStickers.keySet()) {
                if (packStickers.get(packId) == null) {
                    // The first list for a pack is copied, so the addAll calls for later types
                    // extend this copy and not the list returned by installedItems.
                    packStickers.put(packId, new ArrayList<Sticker>(typePackStickers.get(packId)));
                } else {
                    packStickers.get(packId).addAll(typePackStickers.get(packId));
                }
            }
        }

        // remove hidden stickers, and put non-empty packs in the final result.
        for (Map.Entry<String, List<Sticker>> p : packStickers.entrySet()) {
            List<Sticker> l = p.getValue();
            List<Sticker> stickers = new ArrayList<Sticker>(l.size());
            for (Sticker s : l) {
                if (!s.isHidden()) {
                    stickers.add(s);
                }
            }
            if (!stickers.isEmpty()) {
                m.put(p.getKey(), stickers);
            }
        }
        return m;
    }

    private void initViews(Context context, ViewGroup root) {
        installedItems = InstalledContentItems.getInstance(context);
        if (mode == Mode.FACE_PART) {
            columnWidth = (int) context.getResources().getDimension(R.dimen.facepart_column_width);
        } else {
            columnWidth = (int) context.getResources().getDimension(R.dimen.sticker_column_width);
        }

        columnWidth = AndroidUtil.adjustColumnWidth(context, columnWidth);

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a non-null root the layout is attached to it and inflate returns root itself, so
        // the grid root is then found by id; with a null root the inflated view is the root.
        View mainView = li.inflate(R.layout.stickers_grid, root);

        if (root == null) {
            rootView = mainView;
        } else {
            rootView = root.findViewById(R.id.stickers_grid_root);
        }

        prefs = ContentPacksPrefs.getInstance(context);
        catalog = CatalogReader.getInstance(context).getCatalog();

        categoryTabs = (LinearLayout) rootView.findViewById(R.id.category_tabs);

        for (String stickerId : prefs.getRecentStickerIds()) {
            Sticker sticker = installedItems.getStickerById(stickerId);
            // Keeps a recent id only if it resolves to a sticker that suits the mode. FACE_PART
            // keeps only FacepartStickers, ALL_STICKERS keeps everything except FacepartStickers,
            // and STATIC_STICKERS keeps stickers that are neither animated nor face parts; ids
            // that resolve to nothing are skipped. E.g. in STATIC_STICKERS an AnimatedSticker
            // passes the outer test and is then skipped by the inner one.
            if (sticker == null || ( (mode != Mode.FACE_PART || !(sticker instanceof FacepartSticker)) && (mode != Mode.ALL_STICKERS || (sticker instanceof FacepartSticker)) ) ) {
                if (sticker == null || mode != Mode.STATIC_STICKERS || sticker instanceof AnimatedSticker || sticker instanceof FacepartSticker) {
                    continue;
                }
            }
            recentStickers.add(sticker);
        }

        if (showAddButton) {
            addButton = rootView.findViewById(R.id.add_button);
        }

        // Runs before the pager exists, so its stickerPager checks skip the pager refresh and tab
        // selection; selectTabById below does that once the adapter is attached.
        reloadTabs(context);

            stickerPager = (ViewPager) rootView.findViewById(R.id.sticker_pager);
            pagerAdapter = new StickerPagerAdapter(context);
            stickerPager.setAdapter(pagerAdapter);
            stickerPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){

                @Override
                public void onPageScrolled(int i, float v, int i2) {
                }

                @Override
                public void onPageSelected(int i) {
                    // Page index equals the tab's child index, so a swipe highlights the matching
                    // tab.
                    View tabView = categoryTabs.getChildAt(i);
                    selectTab(tabView);
                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });

        this.selectTabById(selectedTabId);
    }

    private void ensureImageDownloader(Context context) {
        // Built lazily on the first getView and built again after release() clears it.
        if (imageDownloader == null) {
            // init/reset image downloader
            int[] dimensions = AndroidUtil.getGridSize(context, columnWidth);

            // Size the cache from the grid dimensions, with two extra rows.
            int cacheSize = dimensions[0] * (dimensions[1] + 2);

            // The cache size is counted in images, e.g. dimensions of 4 and 5 give 4 * (5 + 2) =
            // 28.
            imageDownloader = new ImageViewDownloader(context, "stkrpkr", cacheSize);
        }
    }

    private void updateAddButton(final Context context) {
        if (showAddButton) {
            // The button is hidden first, so it stays hidden unless unlocked items exist.
            // STATIC_STICKERS checks static stickers only, ALL_STICKERS also animated ones, and
            // FACE_PART only face parts.
            addButton.setVisibility(View.GONE);
            boolean unlocked;
            if (mode == Mode.FACE_PART) {
                unlocked = ContentPacksManager.getInstance().getUnlocker().hasUnlockedItemsOfType(context, ContentItem.Type.FACE_PART);
            } else {
                unlocked = ContentPacksManager.getInstance().getUnlocker().hasUnlockedItemsOfType(context, ContentItem.Type.STICKER);
                if (mode == Mode.ALL_STICKERS) {
                    unlocked |= ContentPacksManager.getInstance().getUnlocker().hasUnlockedItemsOfType(context, ContentItem.Type.ANIMATED_STICKER);
                }
            }
            if (unlocked) {
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clickListener.onAddClick(mode);
                    }
                });
                addButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Frees some bitmap resources when the application is low on memory.
     * @param level the memory trim level
     */
    public void onTrimMemory(int level) {
        if (imageDownloader != null) {
            imageDownloader.onTrimMemory(level);
        }
    }

    /**
     * The pager recreates its pages and the downloader and its cache are dropped; the next getView
     * builds a new downloader through ensureImageDownloader.
     */
    public void release() {
        pagerAdapter.notifyDataSetChanged();
        imageDownloader = null;
    }

    public void reloadTabs(final Context context) {
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final ContentPacksInstaller installer = ContentPacksManager.getInstance().getInstaller();

        // Pack data, tab ids and tab views are rebuilt together; tab ids and categoryTabs children
        // must stay in the same order, since a pager position indexes both.
        stickersByPack = buildStickersByPack();
        List<String> packIds = new ArrayList<>(stickersByPack.keySet());
        // Newest install first, and packs with no install time count as 0, e.g. times 200, null
        // and 150 sort as 200, 150, null.
        Collections.sort(packIds, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                Long lhsDate = installer.getInstallTime(lhs);
                Long rhsDate = installer.getInstallTime(rhs);
                if (lhsDate == null) {
                    lhsDate = 0L;
                }
                if (rhsDate == null) {
                    rhsDate = 0L;
                }

                return rhsDate.compareTo(lhsDate);
            }
        });

        // LinkedHashSet keeps pack order and drops later copies of a sticker found in several
        // packs, so it stays at its newest pack's place.
        Set<Sticker> allStickersSet = new LinkedHashSet<>();
        for (String packId : packIds) {
            allStickersSet.addAll(stickersByPack.get(packId));
        }
        allStickers = new ArrayList<>(allStickersSet);

        tabIds = new ArrayList<String>(packIds.size() + 2);
        tabIds.add("all");
        tabIds.add("recent");
        for (String packId : packIds) {
            ContentPack pack = catalog.getPackById(packId);
            if (pack != null && shouldShowPack(pack)) {
                // A pack gets a tab only if it has a catalog entry, passes shouldShowPack and is
                // installed; its stickers are still part of "all" either way.
                if (installer.isPackInstalled(packId)) {
                    tabIds.add(packId);
                }
            }
        }

        categoryTabs.removeAllViews();

        // create "all" and "recent" tabs.
        createTab(context, li, R.drawable.ic_tab_all, R.string.tab_all, "all");
        createTab(context, li, R.drawable.ic_tab_recent, R.string.tab_recent, "recent");

        // Starts at 2 because the first two ids got labeled tabs above. Pack ids here were added
        // only after a non-null catalog lookup.
        for (int i=2; i < tabIds.size(); i++) {
            View tab = li.inflate(R.layout.sticker_tab, null);
            String packId = tabIds.get(i);

            addTab(context, tab, packId);

            ImageView iconView = tab.findViewById(R.id.tab_icon);
            AssetUri iconUri = catalog.getPackById(packId).getIconUri();
            try {
                int iconResId = iconUri.getResourceId(context);
                iconView.setImageResource(iconResId);
            } catch (Exception exception) {
                Log.logError(TAG, "No icon for [" + iconUri + "]", exception);
                HandledExceptionLoggerFactory.getLogger().logException(exception);
            }

        }

            if (stickerPager != null) {
                pagerAdapter.notifyDataSetChanged();
            }

        // When a reload puts a different pack first, e.g. after a new install, selection jumps to
        // that pack's tab. The first reload only records the id, because lastFirstPackId is still
        // null.
        if (tabIds.size() > 2 ) {
            String firstpackid = tabIds.get(2);
            if (lastFirstPackId != null && !lastFirstPackId.equals(firstpackid)) {
                selectedTabId = firstpackid;
            }
            lastFirstPackId = firstpackid;
        }

        updateAddButton(context);
       // Skipped during initViews, where the pager does not exist yet.
       if (stickerPager != null) {
           selectTabById(selectedTabId);
       }
    }

    /**
     * Finds the tab by its tag and moves the pager to the same index. An unknown id changes
     * nothing and is logged. stickerPager must already exist.
     */
    public void selectTabById(String tabId) {
        for (int i=0; i< categoryTabs.getChildCount(); i++) {
            View tabView = categoryTabs.getChildAt(i);
            if (tabView.getTag().equals(tabId)) {
                selectTab(tabView);
                stickerPager.setCurrentItem(i);
                return;
            }
        }
        HandledExceptionLoggerFactory.getLogger().logException(new IllegalStateException(tabId + " selected but not found"));
    }

    public void setOnStickerClickListener(OnStickerClickListener l) {
        this.clickListener = l;
    }

    /**
     * Only a real change notifies the pager, which then reports zero pages or rebuilds all of
     * them.
     */
    public void setVisible(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            pagerAdapter.notifyDataSetChanged();
        }
    }

    public String getSelectedTabId() {
        return selectedTabId;
    }

    /**
     * Animated stickers are keyed by their alternate asset name and all others by their URI name,
     * each prefixed with the type value and a slash; getView turns this key into the packs file to
     * load.
     */
    public final String getStickerKey(Sticker sticker) {
        ContentItem.Type stickerType = ContentItem.getStickerType(sticker);
        String key;
        if (stickerType == ContentItem.Type.ANIMATED_STICKER) {
            key = stickerType.getValue() + "/" + ((AnimatedSticker)sticker).getAltAssetUri().getName();
        } else {
            key = stickerType.getValue() + "/" + sticker.getUri().getName();
        }
        return key;
    }

    /**
     * Order matters: buildStickersByPack merges the per-type lists in this order, so static
     * stickers come before animated ones within a pack.
     */
    public ContentItem.Type[] getStickerTypes() {
        if (mode == Mode.ALL_STICKERS) {
            return new ContentItem.Type[]{ContentItem.Type.STICKER, ContentItem.Type.ANIMATED_STICKER};
        } else if (mode == Mode.STATIC_STICKERS) {
            return new ContentItem.Type[]{ContentItem.Type.STICKER};
        } else {
            return new ContentItem.Type[]{ContentItem.Type.FACE_PART};
        }
    }

    public boolean isVisible() {
        return visible;
    }
}
