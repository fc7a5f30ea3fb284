/*
 * Shows a bottom sheet inside an Activity's own root view rather than in a separate window: a
 * dimming cover and an inflated content panel are stacked in a FrameLayout. The sheet is attached
 * and animated in by the constructor, which only Builder.show() calls, once per builder. The
 * panel's position is the top margin of contentParams, which is shared by the drag handling in
 * BottomSheetLayout, the settle animation and dismiss(). Dragging moves that margin between an
 * expanded and a collapsed bound. Touches above the panel either dismiss at once or go through
 * requestDismiss, depending on cancelable. dismiss() slides the panel out and detaches the sheet
 * when the animation ends.
 */
package com.ixneren.common.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixneren.android.common.lib.R;
import com.ixneren.common.math.MathF;
import com.ixneren.common.math.Range2F;

/**
 * Uses an activity as the root.
 */
public class BottomSheetDialog {

	/**
	 * When true, BottomSheetLayout dismisses on a touch-down above the panel before any child sees
	 * it; when false, that touch reaches the cover view, whose listener calls requestDismiss.
	 */
	private boolean cancelable;
	private OnDismissListener dismissListener;
	private OnDismissRequestedListener dismissRequestedListener;
	private TextView titleView;

	public interface OnDismissListener {
		void onDismiss(BottomSheetDialog dlg);
	}

	/**
	 * When set, requestDismiss calls this instead of dismissing, so the listener decides whether
	 * to call dismiss() itself.
	 */
	public interface OnDismissRequestedListener {
		void onDismissRequested(BottomSheetDialog dlg);
	}

	/**
	 * Casts the builder's context to Activity, so the Builder must be created with an Activity;
	 * the root view's height is read here, so the values below depend on the root already being
	 * laid out.
	 */
	protected BottomSheetDialog(Builder builder){
		this.context = builder.context;
		final Activity activity = (Activity) this.context;

		ViewGroup rootView = AndroidUtil.getRootView(activity);

		this.sheetLayout = new BottomSheetLayout(this.context);

		this.coverView = new CoverView(this.context);

		FrameLayout.LayoutParams flatParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		// Only reached when cancelable is false, because in the cancelable case BottomSheetLayout
		// consumes this same touch-down (y above the top margin) first; returning false lets the
		// clickable cover still consume the touch.
		coverView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if( (event.getActionMasked() == MotionEvent.ACTION_DOWN) ){
					if(event.getY() < contentParams.topMargin) {
						requestDismiss();
					}
				}
				// don't consume the event
				return false;
			}
		});
		sheetLayout.addView(coverView, flatParams);

		// Inflated without a parent; its layout params come from contentParams when it is added
		// below, and that same object is later mutated to move the panel.
		contentView = (ViewGroup)  activity.getLayoutInflater().inflate(R.layout.bottom_sheet_dialog, null);

		this.contentParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		sheetLayout.addView(contentView, this.contentParams);


		cancelable = builder.cancelable;
		dismissListener = builder.dismissListener;
		dismissRequestedListener = builder.dismissRequestedListener;

		// The header is kept when any of title, icon or body view is present; a title is non-empty
		// here since the builder defaults it to "".
		if((builder.title != null && !builder.title.isEmpty()) || builder.icon != null || builder.iconResId != 0 || builder.bodyView != null){

			titleView = (TextView) contentView.findViewById(R.id.bottom_sheet_title);

			if(builder.title != null && !builder.title.isEmpty()) {
				titleView.setText(builder.title);
			}else{
				titleView.setVisibility(View.GONE);
			}
			ImageView imageView = (ImageView) contentView.findViewById(R.id.bottom_sheet_icon);

			if(builder.icon != null){
				imageView.setImageBitmap(builder.icon);
				imageView.setVisibility(View.VISIBLE);
			}else if(builder.iconResId != 0){
				imageView.setImageResource(builder.iconResId);
				imageView.setVisibility(View.VISIBLE);
			}

			if (builder.bodyView != null) {
				LinearLayout layout = (LinearLayout) contentView.findViewById(R.id.bottom_sheet_header);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				// The body view is placed inside the header layout, so it is only shown when this
				// branch runs.
				layout.addView(builder.bodyView, params);
			}
		} else {
			View header = contentView.findViewById(R.id.bottom_sheet_header);
			header.setVisibility(View.GONE);
		}

		if(builder.footerView != null) {
			FrameLayout footerFrameLayout = (FrameLayout) contentView.findViewById(R.id.bottom_sheet_footer);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			footerFrameLayout.addView(builder.footerView, params);
		}

		this.contentParams.gravity = Gravity.TOP | Gravity.LEFT;

		int buttonHeight = (int) UnitsHelper.dpToPx(this.context, 48);

		// The panel starts with its top 48dp above the middle of the root, e.g. a 1920 px root at
		// density 3 gives 960 - 144 = 816 px; this is the lowest resting position and also the
		// upper clamp for drags.
		expandedTopMargin = (rootView.getHeight()/2)-buttonHeight;
		this.contentParams.setMargins(0, expandedTopMargin, 0, 0);

		// The highest resting position: the very top from Lollipop on, otherwise just below the
		// status bar as reported by the visible display frame.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			collapsedTopMargin = 0;
		} else {
			Rect statusBarCover = new Rect();
			rootView.getWindowVisibleDisplayFrame(statusBarCover);

			collapsedTopMargin = statusBarCover.top;
		}

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		rootView.addView(sheetLayout, params);

		// Slides the panel up from half the root height to its laid-out position while the cover
		// fades in slightly faster.
		TranslateAnimation slideAnimation = new TranslateAnimation(0, 0, rootView.getHeight()/2, 0);
		slideAnimation.setDuration(200);
		slideAnimation.setInterpolator(new DecelerateInterpolator());
		contentView.startAnimation(slideAnimation);

		AlphaAnimation fadeAnimation = new AlphaAnimation(0f, 1f);
		fadeAnimation.setDuration(150);

		coverView.startAnimation(fadeAnimation);

		showing = true;
	}
	/**
	 * Root container of the sheet; it overrides dispatchTouchEvent so a vertical drag anywhere on
	 * the panel moves contentParams.topMargin, while taps and moves that cannot move the panel
	 * still reach the children.
	 */
	private class BottomSheetLayout extends FrameLayout {

		/**
		 * Zero means not yet read; it is loaded from ViewConfiguration on the first touch-down.
		 */
		private int touchSlop = 0;
		private float lastY;
		public BottomSheetLayout(Context context) {
			super(context);
		}

		/**
		 * State of the current drag: the y and margin it started from, the last y that changed
		 * direction, and the direction (-1 up, 1 down) used to choose where to settle.
		 */
		private boolean dragging = false;
		private int dragStartY, dragStartMargin;
		private float lastDragY;
		private int dragDirection;

		/**
		 * Animates the panel's top margin from its current value to toMargin over 160 ms by
		 * rewriting contentParams each frame and requesting a layout, since a plain
		 * TranslateAnimation would not move the real layout position.
		 */
		private void animateTopMargin(final int toMargin) {
			final int startMargin = contentParams.topMargin;

			Animation slideAnimation = new Animation(){

				@Override
				protected void applyTransformation(float interpolatedTime, Transformation t) {
					contentParams.topMargin = (int)Range2F.remap(0, 1, interpolatedTime, startMargin, toMargin);
					contentView.requestLayout();
				}

			};
			slideAnimation.setDuration(160);
			slideAnimation.setInterpolator(new DecelerateInterpolator());
			contentView.startAnimation(slideAnimation);
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent ev) {
			int action = ev.getActionMasked();

			float y = ev.getY();
			float yInContent = y-contentParams.topMargin;
			// Cancelable sheets close immediately on a touch-down above the panel; the event is
			// consumed so neither the cover nor the children see it.
			if ((action == MotionEvent.ACTION_DOWN) && cancelable && yInContent < 0) {
				dismiss();
				return true;
			}

			if(action == MotionEvent.ACTION_DOWN) {
				lastY = y;
				dragging = false;
				if(touchSlop == 0) {
					touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
				}
			} else if ((action == MotionEvent.ACTION_MOVE)) {
				// Moves still within the touch slop of the touch-down y are treated as taps or
				// child scrolling and passed on unchanged.
				if(MathF.abs(y-lastY) < touchSlop) {
					return super.dispatchTouchEvent(ev);
				}
				boolean movingDown = y > lastY;
				// At the expanded bound the panel cannot move lower, so a downward move ends any
				// drag and is handed to the children, e.g. so nested content can scroll.
				if(movingDown) {
					if(contentParams.topMargin == expandedTopMargin) {
						lastY = y;
						if(dragging) {
							dragging = false;
						}
						return super.dispatchTouchEvent(ev);
					}
				}

				boolean movingUp = y < lastY;
				// Likewise, at the collapsed bound an upward move is given to the children instead
				// of dragging the panel.
				if(movingUp) {
					if(contentParams.topMargin == collapsedTopMargin) {
						lastY = y;
						if(dragging) {
							dragging = false;
						}
						return super.dispatchTouchEvent(ev);
					}
				}

				// Margin follows the finger from where the drag began, clamped to the two bounds:
				// start margin 816, start y 1000, now 700 gives 516; at now 1200 it would be 1016,
				// clamped to 816.
				if (dragging) {
					int delta = (int)y-dragStartY;
					int newTopMargin = dragStartMargin+delta;
					int effectiveMargin = Math.max(collapsedTopMargin, newTopMargin);
					effectiveMargin = Math.min(expandedTopMargin, effectiveMargin);
					if(effectiveMargin != contentParams.topMargin) {
						contentParams.topMargin = effectiveMargin;
						contentView.requestLayout();
					}
					// Direction only changes after more than 10 px of travel since the last
					// recorded point, so small jitter at release does not flip where the panel
					// settles.
					if(MathF.abs(y-lastDragY) > 10) {
						dragDirection = y < lastDragY ? -1 : 1;
						lastDragY = y;
					}
				} else {
					// First move past the slop that can move the panel starts a drag; children get
					// a synthetic ACTION_CANCEL so they drop any pressed state or partial gesture
					// they were tracking.
					dragging = true;
					dragStartY = (int) y;
					dragStartMargin = contentParams.topMargin;
					lastDragY = y;
					dragDirection = y < lastY ? -1 : 1;
					// once dragging starts, cancel the gesture for the children
					MotionEvent cancel = MotionEvent.obtain(ev.getDownTime(), ev.getEventTime(), MotionEvent.ACTION_CANCEL, ev.getX(), ev.getY(), 0);
					super.dispatchTouchEvent(cancel);
					cancel.recycle();
				}
				return true;
			} else if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL)) {
				// A drag released between the bounds settles to expanded if the last direction was
				// down (1), otherwise to collapsed; a panel already at a bound is left there.
				if(dragging) {
					if(contentParams.topMargin != collapsedTopMargin && contentParams.topMargin != expandedTopMargin) {
						if (dragDirection == 1) {
							animateTopMargin(expandedTopMargin);
						} else {
							animateTopMargin(collapsedTopMargin);
						}
					}
					dragging = false;

					return true;
				}
			}

			return super.dispatchTouchEvent(ev);
		}
	}

	/**
	 * Full-size translucent black layer behind the panel that dims the activity's content.
	 */
	private class CoverView extends View {
		private Paint paint = new Paint();
		public CoverView(Context context) {
			super(context);
			// Clickable so the view consumes touches in its onTouchEvent, keeping them from
			// reaching the activity views under the sheet.
			setClickable(true);
			paint.setColor(0x80000000);
			paint.setStyle(Paint.Style.FILL);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
		}
	}

	/**
	 * Collects the options passed to the BottomSheetDialog constructor; show() builds and attaches
	 * the sheet.
	 */
	public static class Builder {
		private Context context;
		private View bodyView = null;
		private View footerView = null;
		/**
		 * Empty string means no title; with no icon or body view either, the header is hidden.
		 */
		private String title = "";
		private Bitmap icon = null;
		private int iconResId = 0;
		private boolean cancelable = true;
		private OnDismissListener dismissListener = null;
		private OnDismissRequestedListener dismissRequestedListener = null;
		private boolean shown = false;
		public Builder(Context context) {
			this.context = context;
		}
		public void setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
		}
		public void setBodyView(View bodyView) {
			this.bodyView = bodyView;
		}
		public void setOnDismissRequestedListener(OnDismissRequestedListener dismissRequestedListener) {
			this.dismissRequestedListener = dismissRequestedListener;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		public void setFooterView(View footerView) {
			this.footerView = footerView;
		}
		/**
		 * Each builder can show only one sheet; a second call throws instead of attaching another
		 * one.
		 */
		public BottomSheetDialog show() {
			if(shown) {
				throw new IllegalStateException("already shown");
			}
			shown = true;
			return new BottomSheetDialog(this);
		}
	}

	private View coverView;
	private View contentView;
	/**
	 * Shared between the constructor, touch handling, the settle animation and dismiss(); its
	 * topMargin is the panel's current position.
	 */
	private FrameLayout.LayoutParams contentParams;
	private BottomSheetLayout sheetLayout;

	/**
	 * Bounds of the panel's top margin: expanded is the larger value (panel lower on screen),
	 * collapsed the smaller.
	 */
	private int expandedTopMargin;
	private int collapsedTopMargin;

	/**
	 * Set true once the sheet is attached; cleared by dismiss(), which makes later dismiss,
	 * findViewById and getSlideDistance calls no-ops returning early values.
	 */
	private boolean showing;

	private Context context;
	/**
	 * Slides the panel down off screen and fades the cover; the sheet is removed from its parent
	 * only when the slide animation ends.
	 */
	public void dismiss(){
		if(!showing){
			return;
		}
		// Must be read before showing is cleared, since getSlideDistance returns 0 once the sheet
		// is not showing.
		int distance = getSlideDistance();
		TranslateAnimation slideAnimation = new TranslateAnimation(0, 0, 0, distance);
		slideAnimation.setDuration(180);
		slideAnimation.setInterpolator(new AccelerateInterpolator());
		slideAnimation.setAnimationListener(new Animation.AnimationListener() {
			// Detaching here rather than immediately lets the exit animation play on screen.
			public void onAnimationEnd(Animation a) {
				ViewGroup rootView = (ViewGroup)sheetLayout.getParent();
				rootView.removeView(sheetLayout);
			}

			public void onAnimationRepeat(Animation a) {
			}

			public void onAnimationStart(Animation a) {
			}
		});
		contentView.startAnimation(slideAnimation);

		AlphaAnimation fadeAnimation = new AlphaAnimation(1f, 0f);
		fadeAnimation.setDuration(180);

		coverView.startAnimation(fadeAnimation);

		// Cleared straight away, so the listener below and any second dismiss() already see the
		// sheet as gone even though the exit animation is still running.
		showing = false;

		if(dismissListener != null) {
			dismissListener.onDismiss(this);
		}
	}

	/**
	 * Searches the whole sheet, including header, body and footer views; returns null once
	 * dismissed.
	 */
	public View findViewById(int resId){
		if(!showing){
			return null;
		}
		return sheetLayout.findViewById(resId);
	}

	/**
	 * Visible height of the panel, i.e. the distance it must travel to leave the screen: a 1920 px
	 * cover with top margin 816 gives 1104.
	 */
	public int getSlideDistance() {
		if(!showing){
			return 0;
		}

        return coverView.getHeight()-contentParams.topMargin;
	}

    public boolean isShowing() {
        return showing;
    }

    /**
     * Listener, if set, replaces the default dismissal; without one the sheet closes at once.
     */
    private void requestDismiss() {
        if(dismissRequestedListener == null) {
            dismiss();
        } else {
            dismissRequestedListener.onDismissRequested(this);
        }
    }
}
