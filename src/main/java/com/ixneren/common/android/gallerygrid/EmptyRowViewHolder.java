/*
 * Holder for blank rows; it adds nothing to RowViewHolder.
 */
package com.ixneren.common.android.gallerygrid;

import android.view.ViewGroup;

public class EmptyRowViewHolder extends RowViewHolder {
    public EmptyRowViewHolder(ViewGroup container) {
        super(container);
    }
}
