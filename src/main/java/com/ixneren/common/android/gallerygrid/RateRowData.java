/*
 * Rating row whose bind hands its listener to a RateRowViewHolder. That holder reports BAD,
 * NEUTRAL or GOOD clicks to the listener.
 */
package com.ixneren.common.android.gallerygrid;

public class RateRowData extends RowData {
	
	public static interface OnActionClickListener {
		static enum Rating {BAD, NEUTRAL, GOOD};
		
		public void onAction(Rating rating);
	}
	
	private OnActionClickListener listener;


	public RateRowData() {
		super(RowTypes.TYPE_RATE);
	}

	@Override
	public void bind(RowViewHolder holder) {
		RateRowViewHolder rateRowViewHolder = (RateRowViewHolder) holder;
		// The listener is passed even when null, so a recycled holder drops the listener of the
		// row it showed before.
		rateRowViewHolder.setListener(listener);
	}
	
	public void setListener(OnActionClickListener listener) {
		this.listener = listener;
	}

}
