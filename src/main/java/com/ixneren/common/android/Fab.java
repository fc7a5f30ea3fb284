/*
 * Draws a circular floating action button as a custom view inside a FrameLayout, which is the
 * activity's content view unless one is passed in, and places it relative to an anchor view or to
 * that parent. Fab stores the placement settings and turns them into top and left margins whenever
 * setPosition or updatePosition runs. The button's first global layout runs the placement again,
 * because margins can't be computed before the parent has a size. show and hide switch visibility
 * with scale animations. FabView paints the button, hit-tests touches against the circle, and runs
 * its size and color animations frame by frame from onDraw.
 */
package com.ixneren.common.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.ixneren.android.common.lib.R;
import com.ixneren.common.math.Range2F;

public class Fab {

	/**
	 * Horizontal placement of the button's center against the anchor: INNER_* keeps the visible
	 * circle inside the anchor's edge, OUTER_* puts it outside that edge, CENTER_ON_* puts the
	 * center on the edge, and CENTER uses the anchor's midpoint.
	 */
	public enum GravityX {INNER_LEFT, INNER_RIGHT, OUTER_LEFT, OUTER_RIGHT, CENTER_ON_LEFT, CENTER_ON_RIGHT, CENTER};
	public enum GravityY {INNER_TOP, INNER_BOTTOM, OUTER_TOP, OUTER_BOTTOM, CENTER_ON_TOP, CENTER_ON_BOTTOM, CENTER};

	private static final Interpolator decelerateInterpolator = new DecelerateInterpolator();
	private static final Interpolator accelerateInterpolator = new AccelerateInterpolator();
	
	private FabView fabView;
	private FabMenu fabMenu;
	private FrameLayout parent;
	private View.OnClickListener clickListener = null;

	/**
	 * Extra space of 8dp around the drawn circle, so the 56dp circle sits in a 72dp square view
	 * (fabSize) that leaves room for the shadow; the gravity formulas add or remove this margin so
	 * offsets are measured from the visible circle.
	 */
	private int margin;
	/**
	 * Circle radii in pixels: normalSize (28dp, a 56dp circle) is used while inactive and
	 * smallSize (20dp) while active.
	 */
	private int normalSize;
	private int smallSize;
	private int fabSize;
	private int defaultMargin;

	private GravityX gravityX	= GravityX.INNER_RIGHT;
	/**
	 * -1000 marks "no offset given" and is replaced by defaultMargin the first time setPosition
	 * gets past its layout check.
	 */
	private int offsetX			= -1000;
	private GravityY gravityY	= GravityY.INNER_BOTTOM;
	private int offsetY			= -1000;
	private Handler handler = new Handler();

	private View anchorView = null;
	private boolean active = false;
	/**
	 * Scratch array reused for getLocationInWindow calls so that positioning allocates nothing.
	 */
	private int[] location = new int[2];

	public Fab(Activity activity) {
		this(activity, null);
	}

	public Fab(Activity activity, FrameLayout parent) {
		normalSize = (int) UnitsHelper.dpToPx(activity, 28);
		smallSize = (int) UnitsHelper.dpToPx(activity, 20);
		margin = (int) UnitsHelper.dpToPx(activity, 8);
		fabSize = margin * 2 + (int) UnitsHelper.dpToPx(activity, 56);
		defaultMargin = activity.getResources().getDimensionPixelOffset(R.dimen.fab_default_margin);

		this.parent = parent;

		if (parent == null) {
			this.parent = (FrameLayout) activity.findViewById(android.R.id.content);
		}

		fabView = new FabView(activity);
		fabView.setVisibility(View.INVISIBLE);
		// Runs once, after the button's first layout pass, when parent and anchor have real sizes:
		// the margins are computed then, and the enter animation plays if show() was called before
		// layout could animate it.
		fabView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				fabView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

				updatePosition();
				if (fabView.getVisibility() == View.VISIBLE) {
					animateIn();
				}
			}
		});
		this.parent.addView(fabView);
		
		// Forwarding through a field lets setOnClickListener swap or clear the listener at any
		// time without touching the view.
		fabView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (clickListener != null) {
					clickListener.onClick(v);
				}
			}
		});

		if (Colors.hasAccentColor(activity)) {
			setColor(Colors.getAccentColor(activity));
		}
	}

	public View getView() {
		return fabView;
	}
	
	/**
	 * Cancels any pending delayed show, so a scheduled show can't bring the button back after this
	 * call. Disabling the view before hiding stops clicks during the shrink animation.
	 */
	public void hide() {
		handler.removeCallbacks(showRunnable);

		if (fabView.getVisibility() != View.VISIBLE) {
			return;
		}

		fabView.setEnabled(false);

		fabView.setVisibility(View.GONE);

		// Scales from full size to nothing around the view's center over 200ms.
		ScaleAnimation scaleAnim = new ScaleAnimation(1, 0, 1, 0, fabView.getWidth() / 2, fabView.getHeight() / 2);
		scaleAnim.setDuration(200);
		scaleAnim.setInterpolator(accelerateInterpolator);
		fabView.startAnimation(scaleAnim);
	}

	public boolean isActive() {
		return active;
	}
	
	public boolean isVisible() {
		return fabView.getVisibility() == View.VISIBLE;
	}

	public void updatePosition() {
		setPosition(anchorView, gravityX, offsetX, gravityY, offsetY);
	}
	
	public void setColor(int color) {
		int colorPressed = Colors.getPressedColor(color);
		setColors(color, colorPressed);
	}

	public void setColors(int colorNormal, int colorPressed) {
		fabView.setColors(colorNormal, colorPressed);
	}

	public void setIcon(int iconResId) {
		fabView.setIcon(fabView.getContext().getResources().getDrawable(iconResId));
	}

	public void setIcon(Drawable icon) {
		fabView.setIcon(icon);
	}
	
	public void setEnabled(boolean enabled) {
		fabView.setEnabled(enabled);
	}

	/**
	 * Changes only when the flag actually flips; the circle then animates to the small radius when
	 * active and back to the normal radius when not.
	 */
	public void setActive(boolean active) {
		if (this.active == active) {
			return;
		}

		this.active = active;
		fabView.setAnimatedSize(active ? smallSize : normalSize);
	}

	public void setOnClickListener(View.OnClickListener listener) {
		this.clickListener = listener;
	}

	/**
	 * Always stores the arguments so that updatePosition and the first-layout listener can repeat
	 * the placement. No margins are set while the parent has zero width or height.
	 */
	public void setPosition(View anchorView, GravityX gravityX, int offsetX, GravityY gravityY, int offsetY) {
		this.anchorView = anchorView;
		this.gravityX = gravityX;
		this.offsetX = offsetX;
		this.gravityY = gravityY;
		this.offsetY = offsetY;


		if (parent.getWidth() == 0 || parent.getHeight() == 0) {
			return;
		}

		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) fabView.getLayoutParams();
		int oldLeftMargin = layoutParams.leftMargin;
		int oldTopMargin = layoutParams.topMargin;
		

		// A null anchor means the button is placed against the parent itself.
		View anchor = anchorView;
		if (anchor == null) {
			anchor = parent;
		}

		// Anchor and parent are both measured in window coordinates, so the anchor can be any view
		// in the window and not only a child of the parent.
		anchor.getLocationInWindow(location);
		int anchorX = location[0];
		int anchorY = location[1];
		int anchorWidth = anchor.getWidth();
		int anchorHeight = anchor.getHeight();
		parent.getLocationInWindow(location);
		int parentX = location[0];
		int parentY = location[1];


		int finalX = 0;
		int finalY = 0;

		if (this.offsetX == -1000) {
			this.offsetX = this.defaultMargin;
		}

		if (this.offsetY == -1000) {
			this.offsetY = this.defaultMargin;
		}
		
		// Each case below computes finalX/finalY as the window position of the button's center.
		// For example, at 3x density with defaultMargin 48px and INNER_RIGHT on a parent 1080px
		// wide at x=0, halfFabSize is 108 and margin is 24, so finalX = 1080 - 108 + 24 - 48 =
		// 948.
		int halfFabSize = fabSize / 2;

		switch (gravityX) {
		case INNER_LEFT:
			finalX = anchorX + halfFabSize - margin + this.offsetX;
			break;
		case INNER_RIGHT:
			finalX = anchorX + anchorWidth - halfFabSize + margin - this.offsetX;
			break;
		case OUTER_LEFT:
			finalX = anchorX - halfFabSize + margin - this.offsetX;
			break;
		case OUTER_RIGHT:
			finalX = anchorX + anchorWidth + halfFabSize - margin + this.offsetX;
			break;
		case CENTER_ON_LEFT:
			finalX = anchorX + this.offsetX;
			break;
		case CENTER_ON_RIGHT:
			finalX = anchorX + anchorWidth - this.offsetX;
			break;
		case CENTER:
			finalX = anchorX + anchorWidth / 2 + this.offsetX;
			break;
		}


		switch (gravityY) {
		case INNER_TOP:
			finalY = anchorY + halfFabSize - margin + this.offsetY;
			break;
		case INNER_BOTTOM:
			finalY = anchorY + anchorHeight - halfFabSize + margin - this.offsetY;
			break;
		case OUTER_TOP:
			finalY = anchorY - halfFabSize + margin - this.offsetY;
			break;
		case OUTER_BOTTOM:
			finalY = anchorY + anchorHeight + halfFabSize - margin + this.offsetY;
			break;
		case CENTER_ON_TOP:
			finalY = anchorY + this.offsetY;
			break;
		case CENTER_ON_BOTTOM:
			finalY = anchorY + anchorHeight - this.offsetY;
			break;
		case CENTER:
			finalY = anchorY + anchorHeight / 2 + this.offsetY;
			break;
		}
		
		// Turns the center into a top-left margin relative to the parent. In the example above,
		// leftMargin = 948 - 0 - 108 = 840, so the view spans 840..1056 and the visible circle
		// ends at 1032, which is 48px from the right edge.
		int newLeftMargin = finalX - parentX - halfFabSize; 
		int newTopMargin = finalY - parentY - halfFabSize;
		
		layoutParams.leftMargin = newLeftMargin;
		layoutParams.topMargin = newTopMargin;
		// With TOP gravity and no horizontal gravity, the margins are counted from the parent's
		// top-left corner.
		layoutParams.gravity = Gravity.TOP;
		fabView.requestLayout();

		// When a visible button moves, the view is already laid out at the new spot, so the
		// animation starts at the old-minus-new offset and slides to zero, which makes the button
		// appear to glide from its old place.
		if (fabView.getVisibility() == View.VISIBLE && (newLeftMargin != oldLeftMargin || newTopMargin != oldTopMargin )) {
			TranslateAnimation transAnim = new TranslateAnimation(oldLeftMargin - newLeftMargin, 0, oldTopMargin - newTopMargin, 0);
			transAnim.setDuration(200);
			transAnim.setInterpolator(decelerateInterpolator);
			fabView.startAnimation(transAnim);
		}

	}
	
	

	/**
	 * Re-enables the view that hide disabled. If the parent has no size yet, the enter animation
	 * is left to the first-layout listener.
	 */
	public void show() {
		if (fabView.getVisibility() == View.VISIBLE) {
			return;
		}

		fabView.setVisibility(View.VISIBLE);
		fabView.setEnabled(true);
		if (parent.getWidth() != 0 && parent.getHeight() != 0) {
			animateIn();
		}
	}

	
	/**
	 * Grows the view from zero to full size around its center over 250ms.
	 */
	private void animateIn() {
		ScaleAnimation scaleAnim = new ScaleAnimation(0, 1, 0, 1, fabView.getWidth() / 2, fabView.getHeight() / 2);
		scaleAnim.setDuration(250);
		scaleAnim.setInterpolator(decelerateInterpolator);
		fabView.startAnimation(scaleAnim);
	}

	private Runnable showRunnable = new Runnable() {

		@Override
		public void run() {
			show();
		}
	};

	/**
	 * The button view: a circle of radius currentSize drawn at the center of a fabSize square,
	 * with an optional icon and its own press state and animations.
	 */
	class FabView extends View {

		private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private float centerX, centerY;
		/**
		 * Current radius in pixels; during a size animation onDraw updates it every frame.
		 */
		private float currentSize;

		private int normalColor = 0xff606060;
		private int pressedColor = 0xff707070;
		private float shadowRadius;
		private float shadowOffset;

		/**
		 * A timestamp of 0 means no size animation is running; any other value is when the current
		 * one began.
		 */
		private long sizeAnimStart = 0;
		private float animateFromSize;
		private float animateToSize;

		/**
		 * A timestamp of 0 means no color transition is running; animateFromColor keeps the color
		 * being replaced.
		 */
		private long colorAnimStart = 0;
		private int animateFromColor;

		/**
		 * Offscreen buffer used only by the color transition; it is created lazily at view size
		 * and dropped on every size change.
		 */
		private Bitmap bitmap = null;
		private Canvas canvas = null;

		/**
		 * SRC_IN keeps this paint only where the bitmap already has pixels, which confines the new
		 * color to the old circle.
		 */
		private Paint bitmapPaint = new Paint();

		private Drawable icon = null;
		private Rect iconBounds = new Rect();
		private FabViewOutlineProvider outlineProvider;

		@SuppressLint("NewApi")
		public FabView(Context context) {
			super(context);

			setClickable(true);
			setFocusable(true);
			setFocusableInTouchMode(true);

			paint.setStyle(Paint.Style.FILL);

			bitmapPaint.setStyle(Paint.Style.FILL);
			bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

			currentSize = normalSize;

			// On Lollipop and later, elevation gives the shadow, and the background color clipped
			// to an oval outline of radius currentSize gives the circle. Earlier versions get
			// dimensions for the hand-drawn shadow circles in onDraw.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				setElevation(UnitsHelper.dpToPx(context, 2)); 
				setClipToOutline(true);
				this.setBackgroundColor(normalColor);
				outlineProvider = new FabViewOutlineProvider((int) currentSize);
				this.setOutlineProvider(outlineProvider);
			} else {
					shadowRadius = UnitsHelper.dpToPx(context, 1.5f);
					shadowOffset = UnitsHelper.dpToPx(context, 2);
			}
		}
		
		/**
		 * getWidth() and getHeight() must be non-zero here, so this is only called from onDraw
		 * after the view has a size.
		 */
		private void ensureBitmap() {
			if (bitmap == null) {
				bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
				canvas = new Canvas(bitmap);
			}
		}

		/**
		 * Moves the drawable callback from the old icon to the new one, so only the current icon
		 * can trigger invalidateDrawable. The new icon must not be null.
		 */
		void setIcon(Drawable icon) {
			if (this.icon != null) {
				this.icon.setCallback(null);
			}

			this.icon = icon;
			icon.setCallback(this);
			invalidate();
		}

		@SuppressLint("NewApi")
		void setAnimatedSize(int size) {
			// Returns without doing anything when the size is already current and nothing is
			// animating, or when an animation is already heading to that size. Any other call
			// starts a new animation from wherever the radius is now.
			if (size == currentSize && sizeAnimStart == 0) {
				return;
			}

			if (size == animateToSize && sizeAnimStart != 0) {
				return;
			}

			// A visible view animates over 160ms through onDraw. A hidden view jumps straight to
			// the new radius and must update the outline itself, because onDraw won't run the
			// animation branch.
			if (getVisibility() == View.VISIBLE) {
				sizeAnimStart = System.currentTimeMillis();
				animateFromSize = currentSize;
				animateToSize = size;
				invalidate();
			} else {
				sizeAnimStart = 0;
				currentSize = size;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					outlineProvider.setRadius((int) currentSize);
					invalidateOutline();
				}
			}

		}

		public void setColors(int colorNormal, int colorPressed) {
			// Only the normal color is compared, so a call that changes just the pressed color is
			// ignored.
			if (colorNormal == this.normalColor) {
				return;
			}

			// A visible view starts a 200ms transition from the old normal color, which onDraw
			// plays back.
			if (getVisibility() == View.VISIBLE) {
				colorAnimStart = System.currentTimeMillis();
				animateFromColor = this.normalColor;
				invalidate();
			}

			this.normalColor = colorNormal;
			this.pressedColor = colorPressed;

			// On Lollipop and later the background paints the circle, so it is updated at once to
			// match the current press state.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (isPressed()) {
					this.setBackgroundColor(pressedColor);
				} else {
					this.setBackgroundColor(normalColor);
				}
			}

		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			// Recomputes the center and a 24dp icon square centered in the view. A zero size
			// leaves the previous values.
			if (w > 0 && h > 0) {
				centerX = 0.5f * w;
				centerY = 0.5f * h;

				int iconSize = (int) UnitsHelper.dpToPx(getContext(), 24);
				iconBounds.left = (int) (centerX - iconSize / 2);
				iconBounds.top = (int) (centerY - iconSize / 2);
				iconBounds.right = iconBounds.left + iconSize;
				iconBounds.bottom = iconBounds.top + iconSize;
			}

			// Clearing the buffer makes ensureBitmap build a new one at the new size.
			bitmap = null;
			canvas = null;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			// Ignores the parent's measure spec and always takes a fabSize square.
			setMeasuredDimension(fabSize, fabSize);
		}

		@SuppressLint("NewApi")
		@Override
		protected void onDraw(Canvas canvas) {
			
			// Advances the size animation. Each frame before 160ms maps the elapsed time onto the
			// from/to radii and calls invalidate() to request the next frame. At or after 160ms it
			// snaps to the target radius and clears the timestamp. The outline radius is kept in
			// step on Lollipop and later.
			if (sizeAnimStart > 0) {
				int elapsed = (int) (System.currentTimeMillis() - sizeAnimStart);
				if (elapsed >= 160) {
					currentSize = animateToSize;
					sizeAnimStart = 0;
				} else {
					currentSize = Range2F.remap(0, 160, elapsed, animateFromSize, animateToSize);
					invalidate();
				}
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					outlineProvider.setRadius((int) currentSize);
					invalidateOutline();
				}
			}
			
			
			// Fake shadow for older versions: translucent black circles slightly larger than the
			// button, two of them shifted down, drawn under the button.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				paint.setColor(0x08000000);
				canvas.drawCircle(centerX, centerY, currentSize + shadowRadius, paint);

				float innerShadowRadius = shadowRadius * 0.5f;

				paint.setColor(0x18000000);
				canvas.drawCircle(centerX, centerY, currentSize + innerShadowRadius, paint);

				paint.setColor(0x18000000);
				canvas.drawCircle(centerX, centerY + shadowOffset, currentSize + innerShadowRadius, paint);

				paint.setColor(0x18000000);
				canvas.drawCircle(centerX, centerY + 0.5f * shadowOffset, currentSize + innerShadowRadius, paint);
			}
			
			// Color transition: the old-color circle is drawn into the buffer, then a circle in
			// the new color whose radius grows from 1x to 2.5x is drawn with SRC_IN, so the new
			// color spreads only across the old circle. The plain circle below is skipped while
			// this runs, and on the frame that ends the transition it is drawn in the new color.
			if (colorAnimStart > 0) {
				int elapsed = (int) (System.currentTimeMillis() - colorAnimStart);
				if (elapsed >= 200) {
					colorAnimStart = 0;
				} else {
					ensureBitmap();
					
					bitmap.eraseColor(0);
					paint.setColor(animateFromColor);
					this.canvas.drawCircle(centerX, centerY, currentSize, paint);

					float radius = Range2F.remap(0, 200, elapsed, currentSize, currentSize * 2.5f);
					float dy = Range2F.remap(0, 200, elapsed, currentSize * 1.5f, - currentSize * 1.3f);
					float dx = Range2F.remap(0, 200, elapsed, currentSize * 1.5f, currentSize);

					bitmapPaint.setColor(normalColor);
					this.canvas.drawCircle(centerX + dx, centerX + dy, radius, bitmapPaint);
					
					canvas.drawBitmap(bitmap, 0f, 0f, null);
					invalidate();
				}
			}

			if (colorAnimStart == 0) {
				if (isPressed()) {
					paint.setColor(pressedColor);
				} else {
					paint.setColor(normalColor);
				}
				
				canvas.drawCircle(centerX, centerY, currentSize, paint);
			}
			
			if (icon != null) {
				icon.setBounds(iconBounds);
				icon.draw(canvas);
			}
		}

		/**
		 * Returning false on ACTION_DOWN outside the circle passes the touch to views underneath,
		 * so the corners of the square view don't react. ACTION_UP clicks only if the finger is
		 * still inside the view's bounds, then falls through to clear the press state like
		 * ACTION_CANCEL. Other actions go to the View default.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			int action = event.getActionMasked();
			float x = event.getX();
			float y = event.getY();

			switch (action) {
			case MotionEvent.ACTION_DOWN:
				// A disabled button still consumes ACTION_DOWN, so touches on it don't reach views
				// beneath, but it shows no press.
				if (!isEnabled()) {
					return true;
				}

				float dx = x - centerX;
				float dy = y - centerY;
				if (dx * dx + dy * dy > currentSize * currentSize) {
					return false;
				}
				setPressed(true);
				
				// Pressing raises the elevation from 2dp to 8dp and switches to the pressed color;
				// release restores both.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					this.setBackgroundColor(pressedColor);
					setElevation(UnitsHelper.dpToPx(getContext(), 8));
				}
				
				invalidate();
				return true;
			case MotionEvent.ACTION_UP:
				if (isEnabled() && isPressed() && x >= 0 && y >= 0 && x < getWidth() && y < getHeight()) {
					performClick();
				}
				// fall through
			case MotionEvent.ACTION_CANCEL:
				setPressed(false);
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					this.setBackgroundColor(normalColor);
					setElevation(UnitsHelper.dpToPx(getContext(), 2));
				}
				
				invalidate();
				return true;
			}

			return super.onTouchEvent(event);
		}

		@Override
		public void invalidateDrawable(Drawable drawable) {
			super.invalidateDrawable(drawable);
			invalidate();
		}
	}
	
	@SuppressLint("NewApi")
	static class FabViewOutlineProvider extends ViewOutlineProvider {
		private int radius;
		
		FabViewOutlineProvider(int radius) {
			this.radius = radius;
		}
		
		void setRadius(int radius) {
			this.radius = radius;
		}
		
		@Override
		public void getOutline(View view, Outline outline) {
			int cx = view.getWidth() / 2;
			int cy = view.getHeight() / 2;
			outline.setOval(cx - radius, cy - radius, cx + radius, cy + radius);
		}
	}
}
