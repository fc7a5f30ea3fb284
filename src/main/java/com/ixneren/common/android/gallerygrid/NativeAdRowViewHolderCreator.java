/*
 * Inflates layout facebook_b under the parent without attaching it and wraps the root, which must
 * be a ViewGroup, in a NativeAdRowViewHolder.
 */
package com.ixneren.common.android.gallerygrid;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixneren.facebook.R;

public class NativeAdRowViewHolderCreator extends RowViewHolderCreator {

    @Override
    public RowViewHolder createViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.facebook_b, parent, false);
        return new NativeAdRowViewHolder((ViewGroup) v);
    }
}
