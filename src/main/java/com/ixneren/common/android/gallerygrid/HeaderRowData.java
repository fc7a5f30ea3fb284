/*
 * A section header row with a title and a divider, which headerVisible shows or hides. Clicks go
 * through this object, which forwards them to the current listener.
 */
package com.ixneren.common.android.gallerygrid;

import android.view.View;

public class HeaderRowData extends RowData implements View.OnClickListener {

    private String title;
    private boolean headerVisible = true;
    private View.OnClickListener clickListener = null;
    private View rowView;
    private boolean rowVisible = true;

    public HeaderRowData(String title, boolean headerVisible) {
        super(RowTypes.TYPE_HEADER);
        this.title = title;
        this.headerVisible = headerVisible;
    }

    /**
     * Uses the view from the last bind, so it must not run before bind has set rowView.
     */
    private void updateVisibility() {
        if (rowVisible) {
            rowView.setVisibility(View.VISIBLE);
        } else {
            rowView.setVisibility(View.GONE);
        }
    }

    @Override
    public void bind(RowViewHolder holder) {
        HeaderRowViewHolder headerHolder = (HeaderRowViewHolder) holder;
        headerHolder.getTitleText().setText(title);
        headerHolder.getDivider().setVisibility(headerVisible ? View.VISIBLE : View.GONE);
        // Clickability follows the listener only at bind time. A listener set later is forwarded
        // by onClick, but the view stays non-clickable until the row is bound again.
        if (clickListener == null) {
            headerHolder.itemView.setClickable(false);
            headerHolder.itemView.setOnClickListener(null);
        } else {
            headerHolder.itemView.setClickable(true);
            headerHolder.itemView.setOnClickListener(this);
        }
        rowView = headerHolder.itemView;
        updateVisibility();

    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(View v) {
        if (clickListener != null) {
            clickListener.onClick(v);
        }
    }
}
