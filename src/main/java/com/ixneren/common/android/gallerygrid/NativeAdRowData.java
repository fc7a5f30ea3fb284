/*
 * Fills a native ad row inside a holder created by NativeAdRowViewHolderCreator. The class
 * registers its own row type when it is initialized. bind hides header layout i, replaces the
 * contents of layout d with a freshly inflated ad layout and keeps references to some of its
 * views. setAd stores an ad and refreshes the views at once if the row has already been bound.
 */
package com.ixneren.common.android.gallerygrid;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.ixneren.facebook.R;

public class NativeAdRowData extends RowData {
    public interface NativeAdViewListener {
    }

    private NativeAd ad;
    private LinearLayout adLayout;
    private ImageView iconView;
    private LinearLayout headerLayout;

    static {
        // Java runs this block when the class initializes, before the first constructor, so the
        // super call below finds TYPE_NATIVE_AD in RowTypes. The RowTypes static block does not
        // register it itself.
        RowTypes.register(RowTypes.TYPE_NATIVE_AD, new NativeAdRowViewHolderCreator());
    }

    public NativeAdRowData(NativeAdViewListener adViewListener) {
        super(RowTypes.TYPE_NATIVE_AD);
    }

    @Override
    public void bind(RowViewHolder holder) {
        LinearLayout layout = (LinearLayout) holder.getContainer().findViewById(R.id.d);
        headerLayout = (LinearLayout) holder.getContainer().findViewById(R.id.i);
        headerLayout.setVisibility(View.GONE);
        LinearLayout contentLayout = (LinearLayout) headerLayout.findViewById(R.id.a);
        // Removing old children first keeps a reused holder from stacking one ad layout on top of
        // another.
        layout.removeAllViews();
        adLayout = (LinearLayout) LayoutInflater.from(layout.getContext()).inflate(R.layout.facebook_a, layout, false);
        layout.addView(adLayout);

        iconView = (ImageView) adLayout.findViewById(R.id.e);
        TextView titleView = (TextView) adLayout.findViewById(R.id.h);
        TextView descriptionView = (TextView) adLayout.findViewById(R.id.b);
        MediaView coverView = (MediaView) adLayout.findViewById(R.id.f);
        TextView socialContextView = (TextView) adLayout.findViewById(R.id.g);
        Button callToActionView = (Button) adLayout.findViewById(R.id.c);

        if (ad != null) {
            updateAdViews();
        }
    }

    public void setAd(NativeAd ad) {
        this.ad = ad;
        // iconView is null until the first bind. An ad set earlier is only stored, and bind picks
        // it up.
        if (iconView != null) {
            updateAdViews();
        }
    }

    private void updateAdViews() {}
}
