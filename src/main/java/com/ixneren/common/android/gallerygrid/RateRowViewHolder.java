/*
 * Rating row holder. The constructor sets the promo text and attaches one click handler to each of
 * three views, mapped to BAD, NEUTRAL and GOOD. Each handler reads the listener field at click
 * time, so RateRowData.bind only needs to swap the listener when a holder is reused, and a null
 * listener makes the clicks do nothing.
 */
package com.ixneren.common.android.gallerygrid;

import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixneren.android.common.lib.R;
import com.ixneren.common.android.gallerygrid.RateRowData.OnActionClickListener;

public class RateRowViewHolder extends RowViewHolder {
	private OnActionClickListener listener;

	public RateRowViewHolder(ViewGroup container) {
		super(container);
		
		// The promo text is built once per holder: string common_k formatted with string common_b
		// as its argument.
		String promoText = container.getResources().getString(R.string.common_k,
				container.getResources().getString(R.string.common_b));
		
		TextView promoTV = (TextView) container.findViewById(R.id.x);
		promoTV.setText(promoText);
		
		// The handlers are created once per holder and never replaced, so setListener is the only
		// way to change what happens on a click.
		container.findViewById(R.id.m).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onAction(OnActionClickListener.Rating.BAD);
				}
			}
		});
		
		container.findViewById(R.id.o).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onAction(OnActionClickListener.Rating.NEUTRAL);
				}
			}
		});
		
		container.findViewById(R.id.n).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onAction(OnActionClickListener.Rating.GOOD);
				}
			}
		});
	}
	
	public void setListener(OnActionClickListener listener) {
		this.listener = listener;
	}
}
