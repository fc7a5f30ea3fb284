/*
 * Creates holders for blank rows from the gallery_row_empty layout.
 */
package com.ixneren.common.android.gallerygrid;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixneren.android.common.lib.R;

class EmptyRowViewHolderCreator extends RowViewHolderCreator {

    @Override
    public RowViewHolder createViewHolder(ViewGroup parent) {
        // attachToRoot is false because RecyclerView adds the view itself; the layout's root must
        // be a ViewGroup for the cast to succeed.
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_row_empty, parent, false);
        return new EmptyRowViewHolder((ViewGroup) rowView);
    }

}
