package com.ixneren.common.android;

/**
 * Told when another cover of a {@link CoverFlowView} gets the focus.
 */
public interface OnItemFocusListener {
  void onItemFocused(CoverItem item);
}
