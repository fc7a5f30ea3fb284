/*
 * Draws a horizontally scrollable row of text tabs with an underline under the active tab, and
 * turns taps into tab selection. layoutTabs() computes tab positions in content pixels when the
 * size or the options change; drawing and hit testing subtract scrollX to get view coordinates.
 * onTouchEvent tracks a pressed tab, drops it when a slide past touch slop turns the gesture into
 * a scroll, and on release over the same tab selects it and notifies the listener. onDraw runs
 * time-based underline-slide and ripple animations, calling invalidate() each frame until their
 * start times are cleared.
 */
package com.ixneren.common.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.ixneren.common.math.MathF;
import com.ixneren.common.math.Range2F;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SlidingTabBar extends View {

	/**
	 * Content-space extents of one tab: left to right includes padding on both sides, and textX is
	 * where the label starts.
	 */
	private static class Tab {
		int left;
		int right;
		int textX;

		String label;
		
		Tab(String label) {
			this.label = label;
		}
		
		int getWidth() {
			return right - left;
		}
	}

	public interface OnTabSelectedListener {
		void onTabSelected(SlidingTabBar tabBar, int tabIndex);
	}
	
	private static final int RIPPLE_DURATION_OUT = 600;
	private static final Interpolator DECELERATE_INTERPOLATOR = new DecelerateInterpolator();
	private static final Interpolator RIPPLE_INTERPOLATOR = new DecelerateInterpolator();

	private static final int SLIDE_DURATION = 180;

	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private List<Tab> tabs = new ArrayList<Tab>();

	/**
	 * Horizontal scroll in pixels, clamped to [0, maxScrollX] while dragging, or driven by the
	 * scroller after setActiveTab.
	 */
	private float scrollX;
	private float maxScrollX;
	private int activeTab = 0;
	private int previousTab;
	private int tabPadding;

	private float baselineY;

	private Paint rippleDownPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private boolean dragging;
	private float touchDownX;
	/**
	 * Tab under the current press, or -1 when there is none or the press landed on the active tab.
	 */
	private int pressedTab = -1;

	private float touchSlop;

	private Scroller scroller;

	private OnTabSelectedListener listener = null;

	private float textSize;

	/**
	 * 0 means no slide is running; otherwise, the time the underline started moving from
	 * previousTab.
	 */
	private long slideStartTime = 0;

	private Path arrowPath = new Path();

	/**
	 * 0 means no ripple is running; otherwise, when the ripple began.
	 */
	private long rippleDownStartTime = 0;

	private int rippleDownTab;

	private float rippleX;

	private float rippleY;

	private Locale locale;

	private float indicatorHeight;

	public SlidingTabBar(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(final Context context) {
		setClickable(true);
		textSize = UnitsHelper.dpToPx(context, 14);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(textSize);
		indicatorHeight = UnitsHelper.dpToPx(context, 2);
		int indicatorColor = Colors.hasAccentColor(context) ? Colors
				.getAccentColor(context) : Color.WHITE;
		indicatorPaint.setColor(indicatorColor);

		rippleDownPaint.setColor(indicatorColor);
		rippleDownPaint.setAlpha(64);

		locale = getResources().getConfiguration().locale;

		this.touchSlop = ViewConfiguration.get(getContext())
				.getScaledTouchSlop();

		scroller = new Scroller(context);

		arrowPath.setFillType(Path.FillType.EVEN_ODD);

		// Placeholder labels until setOptions() replaces them.
		tabs.add(new Tab("TAB1"));
		tabs.add(new Tab("TAB2"));
	}
	
	/**
	 * Skipped until the view has a size; onSizeChanged calls it again. On a phone the unit is 12
	 * dp, so the first tab starts at 52 dp, its text starts 12 dp later, and its right edge is 12
	 * dp past the text. maxScrollX is how far the last tab's right edge reaches beyond the view,
	 * floored at 0.
	 */
	private void layoutTabs() {
		if (getWidth() == 0 || getHeight() == 0) return;

		Context context = getContext();
		int unit = AndroidUtil.isTablet(context) ? 24 : 12;
		tabPadding = (int) UnitsHelper.dpToPx(context, unit);
		int offset = (int) UnitsHelper.dpToPx(context, 64 - unit);
		int left = offset;
		for (Tab tab : tabs) {

			tab.left = left;
			tab.textX = left + tabPadding;
			int tabTextWidth = MathF.ceilAwayFromZero(TextHelper
					.measureTextWidth(tab.label, textPaint));
			left = tab.textX + tabTextWidth + tabPadding;
			tab.right = left;
		}

		this.scrollX = 0;
		this.maxScrollX = tabs.size() == 0 ? 0 : tabs.get(tabs.size() - 1).right
				- getWidth();

		maxScrollX = Math.max(0, maxScrollX);
	}

	private void resetSelection() {
		activeTab = 0;
		
		rippleDownStartTime = 0;

		slideStartTime = 0;
		invalidate();
	}
	
	public int getActiveTab() {
		return activeTab;
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		int w = getWidth();
		int h = getHeight();

		long now = System.currentTimeMillis();

		// Advances a scroll started by setActiveTab and keeps redrawing until it finishes.
		if (scroller.computeScrollOffset()) {
			scrollX = scroller.getCurrX();
			invalidate();
		}

		for (int i = 0; i < tabs.size(); i++) {
			Tab tab = tabs.get(i);

			float tabLeftX = tab.left - scrollX;
			float tabRightX = tab.right - scrollX;

			// Only tabs at least partly on screen are drawn.
			if (tabLeftX < w && tabRightX >= 0) {
				float textX = tab.textX - scrollX;

				if (activeTab == i) {
					textPaint.setAlpha(255);
				} else {
					textPaint.setAlpha(153);
				}

				canvas.drawText(tab.label, textX, baselineY, textPaint);
			}
		}

		// The indicator and ripple need at least one tab.
		if (tabs.isEmpty()) {
			super.onDraw(canvas);
			return;
		}
		Tab activeTabObj = tabs.get(activeTab);

		float activeTabBeginX = activeTabObj.left - scrollX;
		float activeTabEndX = activeTabObj.right - scrollX;

		// Both underline edges move from the previous tab to the active one over SLIDE_DURATION.
		// At 90 ms the progress is 0.5, which the decelerate curve maps to 0.75, so each edge is
		// three quarters of the way across.
		if (slideStartTime > 0) {
			int millis = (int) (now - slideStartTime);
			if (millis >= SLIDE_DURATION) {
				slideStartTime = 0;
			} else {
				float progress = Range2F.remap(0, SLIDE_DURATION, millis, 0,
						1);
				float value = DECELERATE_INTERPOLATOR
						.getInterpolation(progress);

				Tab previousTabObj = tabs.get(previousTab);
				float previousTabBeginX = previousTabObj.left - scrollX;
				float previousTabEndX = previousTabObj.right - scrollX;

				activeTabBeginX = Range2F.remap(0, 1, value,
						previousTabBeginX, activeTabBeginX);
				activeTabEndX = Range2F.remap(0, 1, value, previousTabEndX,
						activeTabEndX);

				invalidate();
			}
		}

		canvas.drawRect(activeTabBeginX, h - indicatorHeight, activeTabEndX, h, indicatorPaint);

		if (rippleDownStartTime > 0) {
			Tab tab = tabs.get(rippleDownTab);

			float rippleTabLeftX = tab.left - scrollX;
			float rippleTabRightX = tab.right - scrollX;

			int millis = (int) (now - rippleDownStartTime);
			// When the ripple has finished, a tab that is still pressed keeps a flat highlight.
			if (millis >= RIPPLE_DURATION_OUT) {
				rippleDownStartTime = 0;
				if (pressedTab >= 0) {
					canvas.drawRect(rippleTabLeftX, 0, rippleTabRightX, h,
							rippleDownPaint);
				}

			} else {
				float progress = Range2F.remap(0, RIPPLE_DURATION_OUT, millis, 0,
						1);
				float value = RIPPLE_INTERPOLATOR.getInterpolation(progress);

				canvas.save();
				canvas.clipRect(rippleTabLeftX, 0, rippleTabRightX, getHeight());
				// The circle grows to the tab width plus the view height, which covers the clipped
				// tab from any touch point. The square variant doubles value, so it completes by
				// the halfway point of the ripple.
				int radius = getHeight() + tab.getWidth();
				switch (rippleType) {
				case RIPPLE_CIRCLE:
					float circleRadius = Range2F.remap(0, 1, value, 0, radius);
					canvas.drawCircle(rippleX, rippleY, circleRadius, rippleDownPaint);
					break;
				case RIPPLE_SQUARE:
					float top = Range2F.remap(0, 1, value*2, h, 0);
					top = MathF.maxIntFloat(0, top);
					canvas.drawRect(rippleTabLeftX,  h-top, rippleTabRightX, h, rippleDownPaint);
				}
				
				canvas.restore();

				invalidate();

			}
		} else if (pressedTab >= 0) {
			Tab pressedTabObj = tabs.get(pressedTab);
			float pressedTabBeginX = pressedTabObj.left - scrollX;
			float pressedTabEndX = pressedTabObj.right - scrollX;
			canvas.drawRect(pressedTabBeginX, 0, pressedTabEndX, h,
					rippleDownPaint);
		}

		super.onDraw(canvas);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The baseline centres the text vertically in the view height.
		baselineY = TextHelper.getTextY(0, h,
				TextHelper.VAlign.CENTER, textPaint);
		layoutTabs();
	}


	private static final int RIPPLE_CIRCLE = 0;
	private static final int RIPPLE_SQUARE = 1;
	private int rippleType;
	/**
	 * Shifts x by scrollX into content space. Returns -1 when the point is above or below the view
	 * or outside every tab.
	 */
	private int tabIndexAt(float x, float y) {
		if (y < 0 || y >= getHeight()) return-1;
		x += scrollX;
		for (int i = 0 ; i < tabs.size(); i++) {
			Tab tab = tabs.get(i);
			if (x >= tab.left && x < tab.right) {
				return i;
			}
		}
		
		return -1;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		float x = event.getX();
		float y = event.getY();

		switch (action) {
		case MotionEvent.ACTION_DOWN:

			touchDownX = x;
			pressedTab = tabIndexAt(x, y);

			// Pressing the already active tab produces no ripple and no selection on release.
			if (pressedTab == activeTab) {
				pressedTab = -1;
			}

			if (pressedTab >= 0) {
				rippleDownStartTime = System.currentTimeMillis();
				rippleDownTab = pressedTab;
				rippleX = x;
				rippleY = y;
				rippleType = RIPPLE_CIRCLE;
				invalidate();
			}
			break;

		case MotionEvent.ACTION_UP:
			if (pressedTab >= 0) {
				int tab = tabIndexAt(x, y);
				// Selection needs a release over the same tab that was pressed; it then swaps the
				// circle ripple for the square one on that tab.
				if (tab == pressedTab) {
					setActiveTab(pressedTab);
					rippleDownStartTime = System.currentTimeMillis();
					rippleType = RIPPLE_SQUARE;
					rippleDownTab = pressedTab;
					rippleY = 2;
					pressedTab = -1;

					if (listener != null) {
						listener.onTabSelected(this, activeTab);
					}
				}
			}
			dragging = false;
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			if (dragging) {
				// Dragging right lowers scrollX. Re-anchoring touchDownX on each step keeps the
				// deltas from accumulating.
				float deltaX = touchDownX - x;
				if (MathF.abs(deltaX) > 1) {
					scrollX = Range2F.clampFloat(scrollX + deltaX, 0, maxScrollX);
					touchDownX = x;
					invalidate();
				}
			} else {
				// Moving past touch slop turns the gesture into a scroll and drops the press;
				// smaller moves drop the press only if the finger leaves the pressed tab.
				if (MathF.abs(touchDownX - x) >= touchSlop) {
					pressedTab = -1;
					rippleDownStartTime = 0;
					dragging = true;
					touchDownX = x;
					invalidate();
				} else {
					if (tabIndexAt(x, y) != pressedTab) {
						pressedTab = -1;
						rippleDownStartTime = 0;
						invalidate();
					}
				}
			}
			break;

		case MotionEvent.ACTION_CANCEL:
			pressedTab = -1;
			rippleDownStartTime = 0;
			dragging = false;
			invalidate();
			break;

		default:
			return super.onTouchEvent(event);
		}

		// Handled actions return true so the view keeps receiving the rest of the gesture.
		return true;
	}

	public void setActiveIndicatorColor(int color) {
		indicatorPaint.setColor(color);
		rippleDownPaint.setColor(color);
		rippleDownPaint.setAlpha(64);
		invalidate();
	}

	/**
	 * Ignores out-of-range or unchanged indexes and does not call the listener. If the new tab is
	 * clipped, it scrolls over 200 ms to leave two paddings of margin; the first and last tabs
	 * scroll exactly to the edge. With width 400, the tab's right edge at 450 in view, padding 24
	 * and a tab that is not last, dx = 450 - 400 + 48 = 98.
	 */
	public void setActiveTab(final int tabIndex) {
		if (tabIndex < 0 || tabIndex >= tabs.size()) {
			return;
		}

		if (tabIndex == activeTab) {
			return;
		}

		slideStartTime = System.currentTimeMillis();
		previousTab = activeTab;
		activeTab = tabIndex;

		// check if needs to scroll
		Tab tabObj = tabs.get(tabIndex);
		int left = (int) (tabObj.left - scrollX);
		if (left < 0) {
			int dx = 0;
			if (tabIndex == 0) {
				dx = (int) -scrollX;
			} else {
				dx = left - tabPadding*2;
			}
			scroller.startScroll((int) scrollX, 0, dx, 0, 200);
		} else {
			int right = (int) (tabObj.right - scrollX);

			if (right >= getWidth()) {
				int dx = 0;
				if (tabIndex == tabs.size()-1) {
					dx = right - getWidth();
				} else {
					dx = right - getWidth() + tabPadding*2;
				}
				scroller.startScroll((int) scrollX, 0, dx, 0, 200);
			}
		}

		invalidate();
	}

	public void setOnTabSelectedListener(OnTabSelectedListener l) {
		this.listener = l;
	}

	/**
	 * Labels are upper-cased with the device locale, and selection resets to the first tab before
	 * the tabs are laid out.
	 */
	public void setOptions(String[] options) {
		tabs.clear();
		for (String option : options) {
			option = option.toUpperCase(locale);
			tabs.add(new Tab(option));
		}
		resetSelection();
		layoutTabs();
	}

	public void setTextColor(int color) {
		textPaint.setColor(color);
		invalidate();
	}

	public void setOptions(List<String> asList) {
		tabs.clear();
		for (String option : asList) {
			option = option.toUpperCase(locale);
			tabs.add(new Tab(option));
		}
		resetSelection();
		layoutTabs();
		
	}


}
