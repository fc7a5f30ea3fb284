/*
 * Creates header row holders from the gallery_row_header layout, inflated without attaching since
 * RecyclerView adds the view itself.
 */
package com.ixneren.common.android.gallerygrid;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixneren.android.common.lib.R;

public class HeaderRowViewHolderCreator extends RowViewHolderCreator {

    @Override
    public RowViewHolder createViewHolder(ViewGroup parent) {
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_row_header, parent, false);
        return new HeaderRowViewHolder((ViewGroup) rowView);
    }

}
