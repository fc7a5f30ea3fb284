/*
 * Pairs a row type id with the creator that builds holders for that type.
 */
package com.ixneren.common.android.gallerygrid;

public class RowType {
	private final int type;
	private final RowViewHolderCreator creator;

	RowType(int type, RowViewHolderCreator creator) {
		this.type = type;
		this.creator = creator;
	}

	int getType() {
		return type;
	}

	RowViewHolderCreator getCreator() {
		return creator;
	}


}
