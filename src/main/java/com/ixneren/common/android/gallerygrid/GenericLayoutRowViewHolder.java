/*
 * Holder for generic layout rows; it adds nothing to RowViewHolder.
 */
package com.ixneren.common.android.gallerygrid;

import android.view.ViewGroup;

public class GenericLayoutRowViewHolder extends RowViewHolder {
    public GenericLayoutRowViewHolder(ViewGroup container) {
        super(container);
    }
}
