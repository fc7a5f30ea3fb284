package com.ixneren.common.android;

/**
 * Told when the user taps the focused cover of a {@link CoverFlowView}.
 */
public interface OnItemSelectListener {
  void onItemSelected(CoverItem item);
}
