/*
 * Looks up the icon, title and description views once, when the holder is built, so each bind of a
 * recycled holder only sets their content. The container must hold an ImageView under id i and
 * TextViews under ids q and h.
 */
package com.ixneren.common.android.gallerygrid;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixneren.android.common.lib.R;

public class PromotedAppRowViewHolder extends RowViewHolder {
    private final ImageView iconView;
    private final TextView titleView;
    private final TextView descriptionView;

    public PromotedAppRowViewHolder(ViewGroup container) {
        super(container);
        this.iconView = (ImageView) container.findViewById(R.id.i);
        this.titleView = (TextView) container.findViewById(R.id.q);
        this.descriptionView = (TextView) container.findViewById(R.id.h);
    }

    public TextView getDescriptionView() {
        return descriptionView;
    }

    public ImageView getIconView() {
        return iconView;
    }

    public TextView getTitleView() {
        return titleView;
    }
}
