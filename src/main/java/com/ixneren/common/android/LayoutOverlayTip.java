/*
 * Shows a full-screen tip as a dimmed overlay on the activity's root view, holding either an
 * inflated layout or a custom view. show() fades it in over 600 ms and wires up dismissal;
 * dismissTip() fades it out over 200 ms, then detaches it and notifies the dismiss listener. A
 * non-null overlayView means the tip is showing.
 */
package com.ixneren.common.android;

import android.app.Activity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

import com.ixneren.android.common.lib.R;

public class LayoutOverlayTip extends FullScreenOverlayTip {
	private int layoutResId = 0;
	private View customView = null;
	private FrameLayout overlayView;
	private long shownAtMillis = 0;

	public LayoutOverlayTip(Activity activity) {
		super(activity);
	}

	@Override
	protected void dismissTip(boolean dismissByUser) {
		if (overlayView == null) {
			return;
		}
		
		AlphaAnimation aa = new AlphaAnimation(1f, 0f);
		aa.setDuration(200);
		overlayView.startAnimation(aa);
		
		// Copied to a final local because the field is nulled below, before the delayed removal
		// runs.
		final View overlay = overlayView;

		// The removal waits out the 200 ms fade so the animation can play; removing at once would
		// cut it off.
		overlay.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				((ViewGroup)overlay.getParent()).removeView(overlay);
			}
		}, 200);
		
		// Cleared immediately so that isVisible() turns false and a repeated dismiss returns
		// early.
		overlayView = null;

		notifyDismissListener(dismissByUser);
	}

	@Override
	public boolean isVisible() {
		return (overlayView != null);
	}

	@Override
	public void show() {
		if (overlayView != null) {
			return;
		}

		if (layoutResId == 0 && customView == null) {
			return;
		}

		final Activity activity = getActivity();
		ViewGroup rootView = AndroidUtil.getRootView(activity);

		if (rootView == null) {
			// With no root view to attach to, the tip is reported as dismissed by the user instead
			// of shown.
			notifyDismissListener(true);
			return;
		}

		overlayView = new FrameLayout(activity);
		overlayView.setBackgroundColor(0xd0000000);
		overlayView.setKeepScreenOn(true);

		ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT,
				Gravity.CENTER);
		
		View view;
		if (layoutResId != 0) {
			// Inflating against the overlay with attachToRoot false resolves the layout's root
			// params, while the attach itself happens in addView below.
			view = activity.getLayoutInflater().inflate(layoutResId, overlayView, false);
		} else {
			view = customView;
		}

		if (view == null) {
			overlayView = null;
			return;
		}

		overlayView.addView(view);

		rootView.addView(overlayView, lp);
		shownAtMillis = System.currentTimeMillis();
				
		TypefaceHelper.getInstance().applyToView(view, "onboard");
				
		overlayView.setClickable(true);

		View touchableView = view.findViewById(R.id.tip_dismiss);

		if (touchableView == null) {
			overlayView.setOnTouchListener(new View.OnTouchListener() {				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Touches in the first 600 ms, the length of the fade-in, do not dismiss;
					// returning true consumes every touch either way, so views beneath get none.
					if ((System.currentTimeMillis()-shownAtMillis) > 600) { //letting the anim finish first
						dismissTip(true);
					}
					return true;
				}
			});
		} else {
			touchableView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissTip(true);
				}
			});
		}

		AlphaAnimation aa = new AlphaAnimation(0f, 1f);
		aa.setDuration(600);
		overlayView.startAnimation(aa);
	}
	
	public void setLayoutResId(int layoutResId) {
		this.layoutResId = layoutResId;
	}
}
