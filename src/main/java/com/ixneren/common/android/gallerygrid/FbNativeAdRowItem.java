/*
 * A row item type whose protected constructor passes 0 to Item.
 */
package com.ixneren.common.android.gallerygrid;

public class FbNativeAdRowItem extends ItemsRowData.Item {

    protected FbNativeAdRowItem() {
        super(0);
    }
}
