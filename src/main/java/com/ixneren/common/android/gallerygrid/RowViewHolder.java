/*
 * RecyclerView holder that exposes its root container and the content width left after horizontal
 * padding.
 */
package com.ixneren.common.android.gallerygrid;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class RowViewHolder extends RecyclerView.ViewHolder {
	
	/**
	 * Stays 0 until RowViewHolderCreator.createHolder sets it. It is fixed at creation and never
	 * updated later.
	 */
	private int width;
	
	public ViewGroup container;

	public RowViewHolder(ViewGroup container) {
		super(container);
		this.container = container;
	}

	public int getWidth() {
		return width;
	}
	
	public ViewGroup getContainer() {
		return container;
	}

	protected final void setWidth(int width) {
		this.width = width;
	}

}
