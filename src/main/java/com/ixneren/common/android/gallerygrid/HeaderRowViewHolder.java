/*
 * Holder for header rows that finds the title text and the divider once, when it is created, so
 * each bind can reuse them. The layout must contain header_title and header_divider.
 */
package com.ixneren.common.android.gallerygrid;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixneren.android.common.lib.R;

public class HeaderRowViewHolder extends RowViewHolder {

    private TextView titleText;
    private View divider;

    public HeaderRowViewHolder(ViewGroup container) {
        super(container);
        titleText = container.findViewById(R.id.header_title);
        divider = container.findViewById(R.id.header_divider);
    }

    public View getDivider() {
        return divider;
    }

    public TextView getTitleText() {
        return titleText;
    }
}
