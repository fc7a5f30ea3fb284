/*
 * Makes the whole remove-ads row clickable when a listener is set. The row installs itself as the
 * click handler and forwards each click to the stored listener.
 */
package com.ixneren.common.android.gallerygrid;

import android.view.View;
import android.view.View.OnClickListener;

public class RemoveAdsPromotionRowData extends RowData implements OnClickListener {
	
	private OnClickListener clickListener = null;

	public RemoveAdsPromotionRowData() {
		super(RowTypes.TYPE_REMOVE_ADS);
	}

	@Override
	public void bind(RowViewHolder holder) {
		// Both branches reset the clickable state and the handler, so a reused holder never keeps
		// the behaviour of the previous row.
		if (clickListener == null) {
			holder.container.setClickable(false);
			holder.container.setOnClickListener(null);
		} else {
			holder.container.setClickable(true);
			holder.container.setOnClickListener(this);
		}
	}
	
	public void setOnClickListener(OnClickListener listener) {
		this.clickListener = listener;
	}

	@Override
	public void onClick(View v) {
		clickListener.onClick(v);
	}

}
