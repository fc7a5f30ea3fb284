/*
 * Registry from integer row type ids to RowType entries. The static block fills seven of the
 * constants with their creators. TYPE_NATIVE_AD is absent there and is added by NativeAdRowData
 * when that class initializes.
 */
package com.ixneren.common.android.gallerygrid;

import java.util.HashMap;
import java.util.Map;

public class RowTypes {
	public final static int TYPE_HEADER = 0;
	public final static int TYPE_ITEMS = 1;
	public final static int TYPE_RATE = 2;
	public final static int TYPE_EMPTY = 3;
	public final static int TYPE_GENERIC_LAYOUT = 4;
	public final static int TYPE_PROMOTED_APP = 5;
	public final static int TYPE_NATIVE_AD = 7;
	public final static int TYPE_REMOVE_ADS = 8;
	
	/**
	 * This map is static and unsynchronized and is shared by every row. getRowType returns null
	 * for an id that has not been registered.
	 */
	private static Map<Integer, RowType> types = new HashMap<Integer, RowType>();
	
	static {
		types.put(TYPE_HEADER, new RowType(TYPE_HEADER, new HeaderRowViewHolderCreator()));
		types.put(TYPE_ITEMS, new RowType(TYPE_ITEMS, new ItemsRowViewHolderCreator()));
		types.put(TYPE_RATE, new RowType(TYPE_RATE, new RateRowViewHolderCreator()));
		types.put(TYPE_EMPTY, new RowType(TYPE_EMPTY, new EmptyRowViewHolderCreator()));
		types.put(TYPE_GENERIC_LAYOUT, new RowType(TYPE_GENERIC_LAYOUT, new GenericLayoutRowViewHolderCreator()));
		types.put(TYPE_PROMOTED_APP, new RowType(TYPE_PROMOTED_APP, new PromotedAppRowViewHolderCreator()));
		types.put(TYPE_REMOVE_ADS, new RowType(TYPE_REMOVE_ADS, new RemoveAdsPromotionAppRowViewHolderCreator()));
	}
	
	public static RowType getRowType(int type) {
		return types.get(type);
	}
	
	public static void register(int type, RowViewHolderCreator creator) {
		// A type that is already registered is replaced, so the last call for an id decides which
		// creator is used.
		types.put(type, new RowType(type, creator));
	}

}
