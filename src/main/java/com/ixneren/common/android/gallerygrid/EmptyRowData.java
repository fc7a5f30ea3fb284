/*
 * A blank row used for spacing; its only data is a minimum height, which is set on the item view
 * when the row is bound.
 */
package com.ixneren.common.android.gallerygrid;

public class EmptyRowData extends RowData {

    private int minHeight;

    public EmptyRowData(int minHeight) {
        super(RowTypes.TYPE_EMPTY);
        this.minHeight = minHeight;
    }

    @Override
    public void bind(RowViewHolder holder) {
        EmptyRowViewHolder emptyHolder = (EmptyRowViewHolder) holder;
        emptyHolder.itemView.setMinimumHeight(minHeight);
    }
}
