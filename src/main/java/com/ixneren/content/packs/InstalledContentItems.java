/*
 * Keeps a lock-guarded, in-memory index of the content items whose packs count as installed, and
 * converts those items into Sticker, Sound and Frame media objects on request. getInstance lazily
 * builds one shared instance that reads the catalog packs plus the locally stored packs once,
 * indexing every item from a pack the installer reports as installed. Items are indexed by id, by
 * type, and by type then pack id, where an item also appears under each pack it lists as linked.
 * Creating GIF stickers or sounds installs a pack: its install time is recorded, its items are
 * indexed and it is persisted to the local prefs. Pack-level adds and removes bump a revision
 * counter that readers can poll to detect changes.
 */
package com.ixneren.content.packs;

import android.content.Context;

import com.ixneren.common.Benchmark;
import com.ixneren.common.MultiTypeMap;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.media.model.AnimatedSticker;
import com.ixneren.common.android.media.model.AssetUri;
import com.ixneren.common.android.media.model.FacepartSticker;
import com.ixneren.common.android.media.model.Frame;
import com.ixneren.common.android.media.model.Sound;
import com.ixneren.common.android.media.model.Sticker;
import com.ixneren.content.catalog.CatalogReader;
import com.ixneren.content.catalog.ContentItem;
import com.ixneren.content.catalog.ContentItem.Type;
import com.ixneren.content.catalog.ContentPack;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Representation of what's installed and accessible to the app.
 */
public class InstalledContentItems {
  
  
  private final static String logTag = "InstalledContentItems";
  
  /**
   * Substituted for a type that has no entries; getItemsByType only copies it, so the shared list
   * itself is never handed out.
   */
  private final static List<ContentItem> emptyItems = new LinkedList<ContentItem>();
  
  /**
   * Guarded by the class lock in getInstance.
   */
  private static InstalledContentItems instance = null;
  
  /**
   * Primary index; addItem checks it to reject repeated ids, so the first pack that supplies an id
   * keeps it.
   */
  private Map<String, ContentItem> itemsById = new HashMap<String, ContentItem>();
  /**
   * Per-type lists in insertion order.
   */
  private Map<ContentItem.Type, List<ContentItem>> itemsByType = new HashMap<ContentItem.Type, List<ContentItem>>();
  /**
   * Type, then pack id, then items; a pack's list also holds items from other packs that name it
   * as a linked pack.
   */
  private Map<ContentItem.Type, Map<String, List<ContentItem>>> itemsByTypeAndPack = new HashMap<ContentItem.Type, Map<String, List<ContentItem>>>();
  /**
   * Filled only when an item is indexed, so an item keeps its new flag after its 24-hour window
   * has passed.
   */
  private Set<String> newItemIds = new HashSet<String>();
  /**
   * Records the item types of every pack read by loadCatalog, whether or not that pack is
   * installed.
   */
  private Map<String, Set<ContentItem.Type>> typesByPackId = new HashMap<String, Set<ContentItem.Type>>();
  
  /**
   * Pseudo-frame with id "no_frame", the "ic_remove" drawable and a null posInfo attribute.
   */
  private final Frame noFrame;
  /**
   * loadCatalog does not bump this, so it is still 0 right after the initial load.
   */
  private int revision = 0;

  public InstalledContentItems() {
    noFrame = toFrame(new ContentItem("no_frame", ContentItem.Type.FRAME, null,
        AssetUri.fromDrawable("ic_remove"), null, createPosInfoAttributes(null)));
  }
  
  /**
   * Callers hold the instance lock. A repeated id returns at once, so it is not added to linked
   * packs and gets no new flag either.
   */
  private void addItem(ContentItem item, ContentPack pack) {
    String itemId = item.getId();
    
    if (itemsById.get(itemId) != null) {
      return;
    }
    
    itemsById.put(itemId, item);
    
    ContentItem.Type type = item.getType();
    List<ContentItem> typeItems = itemsByType.get(type);
    if (typeItems == null) {
      typeItems = new LinkedList<ContentItem>();
      itemsByType.put(type, typeItems);
    }
    typeItems.add(item);
    
    String packId = pack.getId();
    Map<String, List<ContentItem>> typePacksItems = itemsByTypeAndPack.get(type);
    if (typePacksItems == null) {
      typePacksItems = new HashMap<String, List<ContentItem>>();
      itemsByTypeAndPack.put(type, typePacksItems);
    }
    List<ContentItem> packItems = typePacksItems.get(packId);
    if (packItems == null) {
      packItems = new LinkedList<ContentItem>();
      typePacksItems.put(packId, packItems);
    }
    packItems.add(item);

    // mark new items
    ContentPacksInstaller installer = ContentPacksManager.getInstance().getInstaller();
    // 24 * 3600 * 1000 = 86,400,000 ms, which fits in an int before it is widened for the
    // subtraction.
    long dayAgo = System.currentTimeMillis() - 24 * 3600 * 1000;
    Long installTime = installer.getInstallTime(pack.getId());
    // Example: a pack installed two hours ago that is neither automatic nor pre-installed flags
    // its items; pre-installed packs never do, whatever their recorded time.
    if (installTime != null && installTime > dayAgo && !pack.isInstallAutomatically() && !pack.isPreInstalled()) {
      newItemIds.add(item.getId());
    }

    // add linked items
    String[] linkedPacks = item.getLinkedPacks();
    // The item is filed under each linked pack id inside the map for its own type, creating that
    // pack's list if needed.
    if (linkedPacks != null) {
      for (String linkedPack : linkedPacks) {
        List<ContentItem> linkedPackItems = typePacksItems.get(linkedPack);
        if (linkedPackItems == null) {
          linkedPackItems = new ArrayList<ContentItem>();
          typePacksItems.put(linkedPack, linkedPackItems);
        }
        linkedPackItems.add(item);
      }
    }
  }
  
  /**
   * Revision is bumped whenever the item list is non-null, even if every item was skipped as a
   * duplicate.
   */
  private void addPackItems(ContentPack contentPack) {
    List<ContentItem> contentItems = contentPack.getItems();
    if (contentItems != null) {
      for (ContentItem item : contentItems) {
        addItem(item, contentPack);
      }
      revision++;
    }
  }

  private static MultiTypeMap createPosInfoAttributes(float[] posInfo) {
    MultiTypeMap attr = new MultiTypeMap();
    attr.putFloatArray("posInfo", posInfo);
    return attr;
  }

  /**
   * The class lock makes concurrent first callers wait until loadCatalog has finished, so no
   * caller receives a half-loaded index.
   */
  public static InstalledContentItems getInstance(Context ctx) {
    synchronized (InstalledContentItems.class) {
      if (instance == null) {
        instance = new InstalledContentItems();
        instance.loadCatalog(ctx);
      }
      
      return instance;
    }
  }

  /**
   * Keeps only items whose type equals the filter exactly; the returned list cannot be modified.
   */
  private static List<Sticker> toStickers(List<ContentItem> items,
      Type optionalTypeFilter) {
    List<Sticker> stickers = new ArrayList<Sticker>(items.size());
    for (ContentItem item : items) {
      if (item.getType() == optionalTypeFilter) {
        stickers.add(toSticker(item));
      }
    }
    return Collections.unmodifiableList(stickers);
  }

  /**
   * The pack is marked installed with the current time before its items are indexed, so addItem
   * sees a fresh install time and can flag the items as new; only then is the pack written to
   * prefs.
   */
  private void installPack(Context ctx, ContentPack contentPack) {
    synchronized (this) {
      ContentPacksInstaller installer = ContentPacksManager.getInstance().getInstaller();

      installer.markPackInstalled(ctx, contentPack.getId(), System.currentTimeMillis());

      addPackItems(contentPack);

      ContentPacksPrefs prefs = ContentPacksPrefs.getInstance(ctx);
      prefs.putPack(contentPack);
      prefs.save(ctx);
    }
  }
  
  /**
   * Catalog packs come before local packs, so an id present in both keeps the catalog item, while
   * typesByPackId ends up holding the types of the later pack.
   */
  private void loadCatalog(Context ctx) {
    synchronized (this) {
      ContentPacksInstaller installer = ContentPacksManager.getInstance().getInstaller();
      List<ContentPack> catalogPacks = CatalogReader.getInstance(ctx).getCatalog().getAllContentPacks();
      Collection<ContentPack> localPacks = ContentPacksPrefs.getInstance(ctx).getAllPacks();
      List<ContentPack> allPacks = new ArrayList<ContentPack>(catalogPacks.size() + localPacks.size());
      allPacks.addAll(catalogPacks);
      allPacks.addAll(localPacks);

      // Pre-installed packs get increasing placeholder times 0, 1, 2… so each counts as installed,
      // and addItem never treats them as new.
      long dummyInstallTime = 0;
      Benchmark b = Benchmark.start("loadCatalog");
      for (ContentPack pack : allPacks) {
        if (pack.isPreInstalled()) {
          installer.markPackInstalled(ctx, pack.getId(), dummyInstallTime);
          dummyInstallTime++;
        }

        Set<ContentItem.Type> types = new HashSet<ContentItem.Type>();

        List<ContentItem> contentItems = pack.getItems();
        if (contentItems != null) {
          for (ContentItem item : contentItems) {
            types.add(item.getType());

            // Installation is checked per pack, so items from uninstalled packs contribute their
            // types to typesByPackId but are not indexed.
            if (installer.isPackInstalled(pack.getId())) {
              addItem(item, pack);
            }
          }
        }

        typesByPackId.put(pack.getId(), types);
      }
      b.stop();

      String.format(Locale.US,
          "Loaded %d content items from catalog. %s", itemsById.size(), b.toString());
    }
  }
  
  private static Frame toFrame(ContentItem item) {
    return new Frame(
        item.getId(),
        item.getIconUri(),
        item.getAssetUri(),
        item.getAttributes().getFloatArray("posInfo"));
  }

  /**
   * Missing attributes default to a duration of -1 and isImported false.
   */
  public static Sound toSound(ContentItem item) {
    return new Sound(
        item.getId(),
        item.getAttributes().getString("title"),
        item.getAssetUri(),
        item.getAttributes().getInt("duration", -1),
        item.getAttributes().getIntArray("beats"),
        item.getAttributes().getBoolean("isImported", false),
        item.getAttributes().getStringArray("composingTracks"));
  }

  /**
   * The item type picks one of three builders; any type other than FACE_PART or ANIMATED_STICKER
   * becomes a plain Sticker.
   */
  private static Sticker toSticker(ContentItem item) {

    Sticker result;
    MultiTypeMap attributes = item.getAttributes();

    if (item.getType() == Type.FACE_PART) {
      // Stays null when the key is absent, so face parts without it get no width instead of the
      // 0.3 default used by the other branches.
      Float naturalWidth = null;
      if (attributes.containsKey("naturalWidth")) {
        naturalWidth = attributes.getFloat("naturalWidth", 0.3f);
      }

      result = new FacepartSticker(
          item.getId(),
          item.getAssetUri(),
          naturalWidth,
          attributes.getString("colorizeMode"),
          attributes.getString("facepartType"));
    } else if (item.getType() == Type.ANIMATED_STICKER) {
      // Missing sizes, tile counts and indices default to -1, cycle durations to 0 and isGif to
      // false.
      float naturalWidth = attributes.getFloat("naturalWidth", 0.3f);
      int numberOfTiles = attributes.getInt("numberOfTiles", -1);
      int tileWidth = attributes.getInt("tileWidth", -1);
      int tileHeight = attributes.getInt("tileHeight", -1);
      int cycleDurationMs = attributes.getInt("cycleDurationMs", 0);
      String animationModeId = attributes.getString("animationModeId");
      int thumbnailIndex = attributes.getInt("thumbnail", -1);
      int[] frameIds = attributes.getIntArray("frames");
      int[] frameDurationsMs = attributes.getIntArray("frameDurations");
      int previewNumberOfTiles = attributes.getInt("previewNumberOfTiles", -1);
      int previewTileWidth = attributes.getInt("previewTileWidth", -1);
      int previewTileHeight = attributes.getInt("previewTileHeight", -1);
      int previewCycleDurationMs = attributes.getInt("previewCycleDurationMs", 0);
      String previewAnimationModeId = attributes.getString("previewAnimationModeId");
      int[] previewFrameIds = attributes.getIntArray("previewFrames");
      int[] previewFrameDurationsMs = attributes.getIntArray("previewFrameDurations");
      boolean isGif = attributes.getBoolean("isGif", false);

      result = new AnimatedSticker(
          item.getId(),
          item.getAssetUri(),
          naturalWidth,
          attributes.getString("colorizeMode"),
          numberOfTiles,
          tileWidth,
          tileHeight,
          cycleDurationMs,
          animationModeId,
          thumbnailIndex,
          frameIds,
          frameDurationsMs,
          item.getIconUri(),
          previewNumberOfTiles,
          previewTileWidth,
          previewTileHeight,
          previewCycleDurationMs,
          previewAnimationModeId,
          previewFrameIds,
          previewFrameDurationsMs,
          item.isHidden(),
          isGif);
    } else {
      // Plain stickers default to width 0.3 and layer 5.
      result = new Sticker(
          item.getId(),
          item.getAssetUri(),
          attributes.getFloat("naturalWidth", 0.3f),
          item.getAttributes().getInt("layer", 5),
          item.isHidden(),
          attributes.getString("colorizeMode"));
    }
    return result;
  }

  /**
   * The pack's entry is dropped from every type map first, which also discards the items other
   * packs linked into it; only then are the pack's own items removed one by one.
   */
  private void removePackItems(ContentPack contentPack) {
    synchronized (this) {
      List<ContentItem> contentItems = contentPack.getItems();
      if (contentItems != null) {
        for (Type type : itemsByTypeAndPack.keySet()) {
          Map<String, List<ContentItem>> packsItems = itemsByTypeAndPack.get(type);
          packsItems.remove(contentPack.getId());
        }

        for (ContentItem item : contentItems) {
          removeItem(item);
        }

        revision++;
      }
    }
  }

  private void removeItem(ContentItem item) {
    // Identity check: if another pack's item with the same id was indexed first, that item is left
    // in place.
    if (itemsById.get(item.getId()) != item) {
      return;
    }
    itemsById.remove(item.getId());
    ContentItem.Type type = item.getType();
    itemsByType.get(type).remove(item);
    newItemIds.remove(item.getId());
    String[] linkedPacks = item.getLinkedPacks();
    if (linkedPacks != null) {
      for (String packId : linkedPacks) {
        // The pack's own list was already discarded by removePackItems, so only linked-pack lists
        // still need this item removed.
        itemsByTypeAndPack.get(type).get(packId).remove(item);
      }
    }
  }

  /**
   * In-memory items are removed before the installer record; this does not touch prefs, which
   * removeLocalPack handles.
   */
  public void uninstallPack(Context ctx, ContentPack pack) {
    removePackItems(pack);
    boolean removed = ContentPacksManager.getInstance().getInstaller().uninstallPack(ctx, pack.getId());
    if (!removed) {
      HandledExceptionLoggerFactory.getLogger().logException(new IllegalStateException(pack.getId() + " removed but wasn't marked as installed"));
    }
  }

  /**
   * Example: frameCount 12, 64x64 tiles and null durationsMs give LOOP mode with no frameDurations
   * attributes; a non-null array gives VARYING_DURATION_LOOP. Preview attributes mirror the main
   * ones.
   */
  public Sticker createGifSticker(Context ctx, String itemId, int frameCount, int tileWidth, int tileHeight,
                                  int cycleDurationMs,
                                  int[] durationsMs) throws IOException {

    MultiTypeMap attributes = new MultiTypeMap();
    attributes.putString("naturalWidth", "0.35");
    attributes.putBoolean("isGif", true);
    AnimatedSticker.AnimationMode animationMode = durationsMs == null ?
            AnimatedSticker.AnimationMode.LOOP : AnimatedSticker.AnimationMode.VARYING_DURATION_LOOP;
    attributes.putString("animationModeId", animationMode.name());
    attributes.putString("previewAnimationModeId", animationMode.name());
    attributes.putInt("cycleDurationMs", cycleDurationMs);
    attributes.putInt("previewCycleDurationMs", cycleDurationMs);
    attributes.putInt("numberOfTiles", frameCount);
    attributes.putInt("previewNumberOfTiles", frameCount);
    attributes.putInt("tileWidth", tileWidth);
    attributes.putInt("previewTileWidth", tileWidth);
    attributes.putInt("tileHeight", tileHeight);
    attributes.putInt("previewTileHeight", tileHeight);

    if (durationsMs != null) {
      attributes.putIntArray("frameDurations", durationsMs);
      attributes.putIntArray("previewFrameDurations", durationsMs);
    }

    // Both icon and asset point to itemId + ".png".
    // Every GIF sticker belongs to the one "gif_virtual_pack_id" pack.
    ContentItem item = new ContentItem(itemId,
            ContentItem.Type.ANIMATED_STICKER,
            AssetUri.fromExternal(itemId + ".png"),
            AssetUri.fromExternal(itemId + ".png"),
            "gif_virtual_pack_id",
            attributes,
            true);

    ContentPacksPrefs prefs = ContentPacksPrefs.getInstance(ctx);
    // The stored GIF pack is reused so that its earlier items stay with it; when installPack
    // re-indexes the pack, those items are skipped as duplicates and only the new id is added.
    ContentPack pack = prefs.getPack("gif_virtual_pack_id");
    if (pack == null) {
      pack = new ContentPack("gif_virtual_pack_id", false);
    }

    pack.getItems().add(item);
    installPack(ctx, pack);

    // Converted from the new item object, even if an item with the same id was already indexed and
    // this one was skipped.
    return toSticker(item);
  }

  /**
   * Looks only in the catalog and neither marks the pack installed nor persists it; an unknown id
   * is logged and ignored.
   */
  public void loadPack(Context ctx, String packId) {

    ContentPack pack = CatalogReader.getInstance(ctx).getCatalog().getPackById(packId);
    if (pack == null) {
      String error = "[" + packId + "] asked to be loaded but it is not in the catalog";
      Log.logWarning(logTag, error);
      HandledExceptionLoggerFactory.getLogger().logException(new IllegalArgumentException(error));
      return;
    }

    synchronized (this) {
      addPackItems(pack);
    }
  }

  /**
   * Iterates a copy from getItemsByType, so the attribute reads happen outside the lock.
   */
  public List<Sound> getImportedSounds() {
    List<Sound> result = new ArrayList<Sound>();
    List<ContentItem> items = getItemsByType(ContentItem.Type.SOUND);
    for (ContentItem item : items) {
      boolean isImported = item.getAttributes().getBoolean("isImported", false);
      if (isImported) {
        result.add(toSound(item));
      }
    }

    return result;
  }

  public List<Sound> getSounds() {
    List<ContentItem> items = getItemsByType(ContentItem.Type.SOUND);

    List<Sound> result = new ArrayList<Sound>(items.size());
    for (ContentItem item : items) {
      result.add(toSound(item));
    }

    // An empty result is still returned; it is only reported.
    if (result.isEmpty()) {
      HandledExceptionLoggerFactory.getLogger().logMessage("No sounds in content items");
    }

    return result;
  }

  public ContentItem getItemById(String id) {
    synchronized (this) {
      return itemsById.get(id);
    }
  }

  /**
   * This returns a copy of the internal list, taken under the lock, so callers may iterate it
   * outside the lock.
   */
  public List<ContentItem> getItemsByType(Type type) {
    synchronized (this) {
      List<ContentItem> items = itemsByType.get(type);
      if (items == null) {
        items = emptyItems;
      }
      // Copied under the lock so later adds or removes cannot disturb a caller's iteration.
      return new ArrayList<ContentItem>(items);
    }
  }

  /**
   * Any item type with this id is converted; no type check is made.
   */
  public Sound getSoundById(String soundId) {
    ContentItem item = getItemById(soundId);
    if (item == null) {
      return null;
    }

    return toSound(item);
  }

  public Sticker getStickerById(String stickerId) {
    ContentItem item = getItemById(stickerId);
    if (item == null) {
      Log.assertFailed("Sticker Id: " + stickerId + " does not exist.");
      return null;
    }
    // If this check returns on a mismatch, toSticker treats the unexpected type as a plain
    // sticker.
    Log.mustBeTrueWithMessage(item.getType() == Type.STICKER || item.getType() == Type.ANIMATED_STICKER
        || item.getType() == Type.FACE_PART,
        "Incompatible sticker type. Sticker Id: " + item.getId() + ", Type: " + item.getType());
    return toSticker(item);
  }

  /**
   * Returns an empty, modifiable map when the type has no entries and an unmodifiable map
   * otherwise; keys include linked pack ids, and removals can leave some lists empty.
   */
  public Map<String, List<Sticker>> getStickersByPack(Type type) {
    synchronized (this) {
      Map<String, List<Sticker>> result = new HashMap<String, List<Sticker>>();
      Map<String, List<ContentItem>> typeItems = itemsByTypeAndPack.get(type);
      if (typeItems != null) {
        result = new HashMap<String, List<Sticker>>(typeItems.size());
        for (Map.Entry<String, List<ContentItem>> entry : typeItems.entrySet()) {
          List<Sticker> stickers = toStickers(entry.getValue(), type);
          result.put(entry.getKey(), stickers);
        }

        result = Collections.unmodifiableMap(result);
      }
      return result;
    }
  }

  /**
   * Callers can compare successive values to see whether packs were added or removed in between.
   */
  public int getRevision() {
    synchronized (this) {
      return revision;
    }
  }

  /**
   * The pack id also serves as the item id, the external asset path and the item's pack, giving a
   * one-item pack.
   */
  public Sound createSound(Context ctx, String contentPackId, String title, int durationMillis,
      int[] beats, boolean isImported, String[] composingTracks) {
    MultiTypeMap attributes = new MultiTypeMap();
    // Pipe characters become hyphens, for example "Rock|Pop" is stored as "Rock-Pop".
    attributes.putString("title", title.replace("|", "-"));
    attributes.putInt("duration", durationMillis);
    attributes.putIntArray("beats", beats);
    attributes.putBoolean("isImported", isImported);
    attributes.putStringArray("composingTracks", composingTracks);

    ContentItem contentItem = new ContentItem(contentPackId,
        ContentItem.Type.SOUND,
        AssetUri.fromExternal(contentPackId),
        null,
        contentPackId,
        attributes);
    ContentPack contentPack = new ContentPack(contentPackId, new ContentItem[] { contentItem });
    installPack(ctx, contentPack);
    return toSound(contentItem);
  }

  /**
   * Reflects the 24-hour check made when the item was indexed, not the current time.
   */
  public boolean isNewlyInstalled(String itemId) {
    synchronized (this) {
      return newItemIds.contains(itemId);
    }
  }

  /**
   * Only packs read by loadCatalog are recorded, so a pack installed later in this session answers
   * false for every type.
   */
  public boolean packHasType(String packId, Type type) {
    synchronized (this) {
      boolean result = false;

      Set<Type> types = typesByPackId.get(packId);
      if (types != null) {
        result = types.contains(type);
      }

      return result;
    }
  }

  /**
   * The pack is removed from prefs and saved before the in-memory and installer removal; ids that
   * are not in prefs are only logged.
   */
  public void removeLocalPack(Context ctx, String contentPackId) {
    ContentPacksPrefs prefs = ContentPacksPrefs.getInstance(ctx);
    ContentPack pack = prefs.removePack(contentPackId);
    if (pack != null) {
      prefs.save(ctx);
      uninstallPack(ctx, pack);
    } else {
      HandledExceptionLoggerFactory.getLogger().logException(new IllegalStateException(contentPackId + " isn't locally generated, can't remove"));
    }
  }
}
