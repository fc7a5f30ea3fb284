/*
 * Holder type that wraps the container inflated for native ad rows.
 */
package com.ixneren.common.android.gallerygrid;

import android.view.ViewGroup;

public class NativeAdRowViewHolder extends RowViewHolder {

    public NativeAdRowViewHolder(ViewGroup container) {
        super(container);
    }
}
