/*
 * A row that shows arbitrary content: either a layout resource inflated on each bind, or a given
 * ViewGroup moved into the holder's container.
 */
package com.ixneren.common.android.gallerygrid;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class GenericLayoutRowData extends RowData {

    private int layoutResId;
    private ViewGroup viewGroup;
    private View.OnClickListener clickListener;
    private View.OnTouchListener touchListener;
    private LayoutType layoutType;

    private enum LayoutType {
        RESOURCE, VIEWGROUP
    }

    public GenericLayoutRowData(int layoutResId) {
        super(RowTypes.TYPE_GENERIC_LAYOUT);
        this.layoutResId = layoutResId;
        this.layoutType = LayoutType.RESOURCE;
    }

    public GenericLayoutRowData(ViewGroup viewGroup) {
        super(RowTypes.TYPE_GENERIC_LAYOUT);
        this.viewGroup = viewGroup;
        this.layoutType = LayoutType.VIEWGROUP;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void bind(RowViewHolder holder) {
        GenericLayoutRowViewHolder layoutHolder = (GenericLayoutRowViewHolder) holder;
        ViewGroup container = layoutHolder.getContainer();
        // Holders are recycled across rows, so content left by a previous bind is removed first.
        container.removeAllViews();

        if (layoutType == LayoutType.RESOURCE) {
            LayoutInflater.from(container.getContext()).inflate(layoutResId, container);
        } else {
            // A view can have only one parent, and addView throws otherwise. The ViewGroup is
            // therefore detached from wherever it was shown before, such as another holder.
            ViewGroup parent = (ViewGroup) viewGroup.getParent();
            if (parent != null) {
                parent.removeView(viewGroup);
            }
            container.addView(viewGroup);
        }

        // All handlers are set on every bind, null included, so a recycled view never keeps
        // another row's listeners; the row is clickable only when it has a click listener.
        layoutHolder.itemView.setClickable(clickListener != null);
        layoutHolder.itemView.setOnClickListener(clickListener);
        layoutHolder.itemView.setOnTouchListener(touchListener);
    }
}
