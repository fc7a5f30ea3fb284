/*
 * Describes one catalog pack: its identity, description, icon, tags, unlock settings, display
 * flags and items. Field initializers supply the defaults, which hold whenever the catalog JSON
 * omits a field, since Gson builds packs through the no-argument constructor. Accessors derive
 * values on demand: tags are split from one string, the description may come from an Android
 * string resource, and the added date is parsed when compared.
 */
package com.ixneren.content.catalog;

import android.content.Context;

import com.ixneren.common.TimeUtil;
import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.media.model.AssetUri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ContentPack {
	public static final int NO_UNLOCK_DAY = 0;

	private String id;
	private String description;
	private String descriptionResName;
	private AssetUri iconUri;
	private String tag;
	private int unlockDayOfYear = NO_UNLOCK_DAY;

	private boolean isShownInStickerPicker = true;
	private boolean isLocked = false;

	private List<String> unlockDates;
	private int unlockPeriodDuration = 0;
	private List<ContentItem> items;
	private String backgroundColor;
	private boolean isInstallAutomatically = false;
	private boolean isPreInstalled = false;
	private boolean isHidden = false;
	private String dateAdded = null;

	public ContentPack() {
	}
	
	public boolean addedAfter(long timeInMillis) {
		// A pack without a date counts as not added after any time.
		if (dateAdded == null) {
			return false;
		}
		// The date string is parsed on each call with US locale rules; the comparison is strict,
		// so a date equal to timeInMillis returns false.
		Date addedDate = TimeUtil.parseDate(dateAdded, Locale.US);
		return addedDate.getTime() > timeInMillis;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	public String getDateAdded() {
		return dateAdded;
	}

	public String getDescription(Context context) {
		if (descriptionResName != null) {
			// getIdentifier returns 0 when no string of that name exists, and getString(0) then
			// throws, which the catch turns into a logged empty description.
			int resId = context.getResources().getIdentifier(descriptionResName, "string", AndroidUtil.getPackageName(context));
			String s;
			try {
				s = context.getResources().getString(resId);
			} catch (Exception e) {
				String message = String.format("nonexistingPackDescriptionResName. id=%s, res=%s", id, descriptionResName);
				IllegalStateException ise = new IllegalStateException(message, e);
				HandledExceptionLoggerFactory.getLogger().logException(ise);
				s = "";
			}

			return s;
		}

		// Without a resource name the plain description is returned, which may be null.
		return description;
	}

	/**
	 * @return the iconUri
	 */
	public AssetUri getIconUri() {
		return iconUri;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return the items
	 */
	public List<ContentItem> getItems() {
		return items;
	}

	public List<String> getTags() {
		if (tag == null) {
			// A missing tag yields a fresh mutable empty list, while the split result below is
			// read-only.
			return new ArrayList<String>();
		}
		// Tags are separated by semicolons: "sale;new" gives [sale, new], "a;;b" keeps an empty
		// middle tag, and trailing empty pieces are dropped.
		return Collections.unmodifiableList(Arrays.asList(tag.split(";")));
	}

	public List<String> getUnlockDates() {
		return unlockDates;
	}

	public int getUnlockDayOfYear() {
		return unlockDayOfYear;
	}

	public int getUnlockPeriodDuration() {
		return unlockPeriodDuration;
	}

	public boolean hasTag(String wantedTag) {
		if (tag == null) {
			return false;
		}
		// Matching is exact and case-sensitive, and the string is split again on each call.
		return Arrays.asList(tag.split(";")).contains(wantedTag);
	}

	public boolean isHidden() {
		return isHidden;
	}

	public boolean isInstallAutomatically() {
		return isInstallAutomatically;
	}

	public boolean isLocked() {
		return isLocked;
	}

	public boolean isPreInstalled() {
		return isPreInstalled;
	}

	public boolean isShownInStickerPicker() {
		return isShownInStickerPicker;
	}

	@Override
	public String toString() {
		return String.format(
				"ContentPack [id=%s, description=%s, descriptionResName=%s, iconUri=%s, tag=%s, unlockDayOfYear=%s, unlockDates=%s, unlockPeriodDuration=%s, items=%s, isInstallAutomatically=%s, dateAdded=%s]",
				id, description, descriptionResName, iconUri, tag, unlockDayOfYear, unlockDates, unlockPeriodDuration, items, isInstallAutomatically,
				dateAdded);
	}

	public ContentPack(String id, ContentItem[] contentItems) {
		super();
		this.id = id;
		// Both convenience constructors make hidden packs; this one also keeps the pack out of the
		// sticker picker and wraps the array in a fixed-size list, so items cannot be added or
		// removed.
		this.isHidden = true;
		this.isShownInStickerPicker = false;
		this.items = Arrays.asList(contentItems);
	}

	public ContentPack(String id, boolean isShownInStickerPicker) {
		this.id = id;
		this.isHidden = true;
		this.isShownInStickerPicker = isShownInStickerPicker;
		this.items = new ArrayList<ContentItem>();

	}

	ContentPack(String id, String description, AssetUri iconUri, int unlockDayOfYear, List<String> unlockDates, int unlockPeriodDuration,
			List<ContentItem> items) {
		// Display flags keep their defaults here: not hidden, shown in the sticker picker, not
		// locked.
		super();
		this.id = id;
		this.description = description;
		this.iconUri = iconUri;
		this.unlockDayOfYear = unlockDayOfYear;
		this.unlockDates = unlockDates;
		this.unlockPeriodDuration = unlockPeriodDuration;
		this.items = items;
	}

}
