/*
 * Shows an icon, a title and a description in a PromotedAppRowViewHolder, and makes the whole row
 * clickable only when a listener is set. The row registers itself as the click handler and
 * forwards each click to the stored listener.
 */
package com.ixneren.common.android.gallerygrid;

import android.graphics.Bitmap;
import android.view.View;
import android.view.View.OnClickListener;

public class PromotedAppRowData extends RowData implements OnClickListener {
    public PromotedAppRowData(Bitmap icon, String title, String description) {
        super(RowTypes.TYPE_PROMOTED_APP);
        this.bitmap = icon;
        this.title = title;
        this.description = description;
    }

    private Bitmap bitmap;
    private String title;
    private String description;
    private OnClickListener clickListener = null;

    @Override
    public void bind(RowViewHolder holder) {
        PromotedAppRowViewHolder appHolder = (PromotedAppRowViewHolder) holder;
        appHolder.getIconView().setImageBitmap(bitmap);
        appHolder.getTitleView().setText(title);
        appHolder.getDescriptionView().setText(description);

        // Both branches set the clickable state and the listener, so a reused holder never keeps
        // the click behaviour of the row bound before it.
        if (clickListener == null) {
            appHolder.container.setClickable(false);
            appHolder.container.setOnClickListener(null);
        } else {
            appHolder.container.setClickable(true);
            appHolder.container.setOnClickListener(this);
        }
    }

    public void setOnClickListener(OnClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public void onClick(View v) {
        // The listener is read at click time, so a listener replaced after bind is used without
        // rebinding.
        clickListener.onClick(v);
    }
}
