package com.ixneren.common.android;

import java.util.ArrayList;

/**
 * Swaps in a {@link CoverFlowView}'s new covers once the old ones have scrolled out, keeping the
 * focus on the cover that had it when its id is still there.
 */
class DelayedItemsUpdate implements Runnable {
  private final CoverFlowView view;
  private final ArrayList<CoverItem> newItems;
  private final String focusedId;

  DelayedItemsUpdate(CoverFlowView view, ArrayList<CoverItem> newItems, String focusedId) {
    this.view = view;
    this.newItems = newItems;
    this.focusedId = focusedId;
  }

  @Override
  public void run() {
    view.stopScrolling();
    view.animatingScroll = false;
    view.items = newItems;
    view.updateLayout();
    int focusIndex = 0;
    for (int i = 0; i < newItems.size(); i++) {
      if (newItems.get(i).id.equals(focusedId)) {
        focusIndex = i;
        break;
      }
    }
    view.setFocusIndex(focusIndex, true, false);
    view.invalidate();
  }
}
