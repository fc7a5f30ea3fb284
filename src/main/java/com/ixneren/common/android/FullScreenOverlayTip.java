/*
 * Base for a tip shown over an activity. Subclasses implement show, isVisible and dismissTip, and
 * call notifyDismissListener when the tip goes away, passing whether a touch caused it, so the
 * single registered listener is told.
 */
package com.ixneren.common.android;

import android.app.Activity;

public abstract class FullScreenOverlayTip {
    private Activity activity;
    private OnDismissListener dismissListener = null;

    public FullScreenOverlayTip(Activity activity) {
        this.activity = activity;
    }

    public void setOnDismissListener(OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public abstract void show();
    public abstract boolean isVisible();

    /**
     * Programmatic dismissal, so byTouch is false.
     */
    public void dismiss() {
        dismissTip(false);
    }

    protected Activity getActivity() {
        return activity;
    }

    protected abstract void dismissTip(boolean byTouch);

    protected void notifyDismissListener(boolean byTouch) {
        if (dismissListener != null) {
            dismissListener.onDismiss(byTouch);
        }
    }

    public interface OnDismissListener {
        void onDismiss(boolean touched);
    }
}
