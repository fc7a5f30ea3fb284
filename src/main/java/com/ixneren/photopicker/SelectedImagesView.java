/*
 * Shows selected media as a horizontal strip of square thumbnails, each as wide as the view is
 * tall. Items come in through addBitmap or addBitmapWithLocation; each thumbnail is centre-cropped
 * from its bitmap on first need, and the source bitmap is then dropped. Touch handling and the
 * Scroller both write scrollX, and onDraw lays items out from it. onDraw also advances the
 * Scroller and keeps invalidating while scrolls, delayed items or removals are in progress. A tap
 * in the top half, without a drag, stamps an item's removedAt; onDraw then shrinks it over
 * REMOVE_ANIMATON_DURATION_MS, removes it from the list and reports its index to the
 * OnRemoveListener.
 */
package com.ixneren.photopicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Scroller;

import com.ixneren.common.android.BitmapHelper;
import com.ixneren.common.android.Flags;
import com.ixneren.common.android.TextHelper;
import com.ixneren.common.android.UnitsHelper;
import com.ixneren.common.math.Range2F;
import com.ixneren.photopicker.lib.R;

import java.util.ArrayList;
import java.util.List;

public class SelectedImagesView extends View {
	
	private static final int REMOVE_ANIMATON_DURATION_MS = 160;
	private int itemSpacing;

	/**
	 * Horizontal offset of the first item in view pixels: 0 when the strip starts at the left
	 * edge, negative when scrolled toward later items, and positive only while overscrolled past
	 * the start.
	 */
	private float scrollX;

	private float touchDownX;
	private float lastTouchX;
	private float touchSlop;
	/**
	 * How far scrollX may go past either end while dragging: twice the view height, or 0 when the
	 * prevent_overscroll flag is set (see onSizeChanged).
	 */
	private float overscrollLimit;

	private Bitmap closeIcon;
	private Bitmap playIcon;
	private Scroller scroller;

	private List<BitmapInfo> images = new ArrayList<BitmapInfo>();
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Matrix matrix = new Matrix();
	private boolean dragging = false;
	/**
	 * Index of the item under a touch that has not yet become a drag, or -1; it is highlighted,
	 * and removed on ACTION_UP.
	 */
	private int pressedIndex = -1;

	private int[] locationInWindow = new int[2];

	private BitmapLocation bitmapLocation = new BitmapLocation();

	private OnRemoveListener removeListener = null;

	public SelectedImagesView(Context context, AttributeSet attr) {
		super(context, attr);
		init(context);
	}

	/**
	 * Thumbnails are only as large as the view's current height, so this is called only once the
	 * view has a size; playIcon must already have been loaded by onSizeChanged when showPlayIcon
	 * is set.
	 */
	private Bitmap createThumbnail(Bitmap image, boolean showPlayIcon,
			int rotation) {
		int size = getHeight();
		Bitmap result = Bitmap
				.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);

		// Center-crop the image into a square of the view's height
		matrix.reset();
		// Max of the two ratios makes the image cover the square. For example, a 400x200 image
		// with size 100 gets scale 0.5, becomes 200x100 and loses 50 px on each side.
		float scale = Math.max(size / (float) image.getWidth(), size / (float) image.getHeight());
		matrix.postTranslate(-image.getWidth() / 2, -image.getHeight() / 2);
		matrix.postScale(scale, scale);
		matrix.postTranslate(size / 2, size / 2);
		canvas.drawBitmap(image, matrix, null);
		
		// Border stroke and icon inset are 5% of the thumbnail side; a stroke straddles the
		// rectangle edge, so about half of it shows inside the bitmap.
		float pad = 0.05f * size;
		if (closeIcon != null) {
			canvas.drawBitmap(closeIcon,
					size - closeIcon.getWidth() - pad / 2, pad / 2, null);
		}
		
		if (showPlayIcon) {
			canvas.drawBitmap(playIcon, (size - playIcon.getWidth()) / 2,
					(size - playIcon.getHeight()) / 2, null);
		}
		borderPaint.setStrokeWidth(pad);
		canvas.drawRect(0, 0, size, size, borderPaint);
		return result;
	}

	private void init(Context context) {
		textPaint.setColor(0xFF777777);
		textPaint.setTextSize(UnitsHelper.dpToPx(context, 18));

		itemSpacing = (int) getResources().getDimension(R.dimen.selected_images_spacing);

		borderPaint.setColor(0XFFFFFFFF);
		borderPaint.setStyle(Paint.Style.STROKE);

		touchSlop = UnitsHelper.dpToPx(context, 8);

		scroller = new Scroller(context);
		
		selectionPaint.setStyle(Paint.Style.FILL);
		selectionPaint.setColor(0x30FFFFFF);
	}

	private void setScrollPosition(int x) {
		scrollX = x;
		invalidate();
	}

	/**
	 * Unlike addBitmap, this scrolls so the new last item is in view and reports where that item
	 * will land in window coordinates. The returned object is one shared instance, overwritten by
	 * the next call. Its thumbnail is null if the view has no size yet. A positive
	 * hiddenForMillis keeps the new item hidden in the strip for that long.
	 */
	public BitmapLocation addBitmapWithLocation(Bitmap bitmap, String fileUri,
			int rotation, boolean showPlayIcon, int hiddenForMillis) {
		BitmapInfo bitmapInfo = new BitmapInfo(fileUri, bitmap, rotation, showPlayIcon);
		if (getWidth() > 0 && getHeight() > 0) {
			bitmapInfo.thumbnail = createThumbnail(bitmap, showPlayIcon, rotation);
			bitmapInfo.bitmap = null;
		}
		if (hiddenForMillis > 0) {
			bitmapInfo.hiddenUntil = System.currentTimeMillis() + hiddenForMillis;
		}
		images.add(bitmapInfo);
		pressedIndex = -1;
		invalidate();
		// The scroller only moves scrollX when onDraw polls it, which the invalidate above
		// triggers.
		int scrollTo = getRightScrollX();
		if (scrollTo != scrollX) {
			scroller.startScroll((int) scrollX, 0, (int) (scrollTo - scrollX), 0);
		}
		
		getLocationInWindow(locationInWindow);
		
		bitmapLocation.top = locationInWindow[1]; 
		// Left edge of the last item once scrolled to scrollTo: the content's right end minus one
		// item width.
		bitmapLocation.left = locationInWindow[0] + scrollTo + getContentWidth() - getHeight();
		bitmapLocation.thumbnail = bitmapInfo.thumbnail;

		return bitmapLocation;
	}

	/**
	 * Scroll offset that puts the content's right end at the view's right edge, or 0 when
	 * everything fits. The example width 500 with content 650 gives -150; an empty list gives
	 * content -spacing and so 0.
	 */
	private int getRightScrollX() {
		return Math.min(0, getWidth() - getContentWidth());
	}

	/**
	 * Assumes every item is a square as wide as the view is tall, so shrinking and hidden items
	 * are counted at full width.
	 */
	private int getContentWidth() {
		return images.size() * getHeight() + (images.size()-1) * itemSpacing;
	}

	/**
	 * Unlike addBitmapWithLocation, this neither scrolls nor builds the thumbnail; onDraw builds
	 * it on the first draw.
	 */
	public void addBitmap(Bitmap bitmap, String fileUri, int rotation,
			boolean showPlayIcon) {
		BitmapInfo bitmapInfo = new BitmapInfo(fileUri, bitmap, rotation,
				showPlayIcon);
		images.add(bitmapInfo);
		pressedIndex = -1;
		invalidate();
	}


	@Override
	protected void onDraw(Canvas canvas) {
		if (getWidth() == 0 || getHeight() == 0) {
			return;
		}
		super.onDraw(canvas);

		// Each frame takes the scroller's next position and requests another frame until the
		// scroll ends.
		if (scroller.computeScrollOffset()) {
			setScrollPosition(scroller.getCurrX());
			invalidate();
		}
		
		long now = System.currentTimeMillis();

		if (images.size() == 0) {
			String text = getResources().getString(R.string.no_selected_images);
			canvas.drawText(text,
					TextHelper.getTextX(0, getWidth(), TextHelper.HAlign.CENTER, textPaint, text),
					TextHelper.getTextY(0, getHeight(), TextHelper.VAlign.CENTER, textPaint),
					textPaint);
		} else {
			float x = scrollX;
			for (int i = 0; i < images.size(); i++) {
				BitmapInfo bi = images.get(i);
				if (bi.thumbnail == null) {
					bi.thumbnail = createThumbnail(bi.bitmap, bi.showPlayIcon, bi.rotation);
					bi.bitmap = null;
				}
				
				// Items added with a delay stay hidden until their time comes
				if (bi.hiddenUntil > 0) {
					if (now < bi.hiddenUntil) {
						invalidate();
						continue;
					} else {
						bi.hiddenUntil = 0;
					}
				}
				
				int bmWidth = drawnWidth(bi, now);
				boolean needsRestoreCanvas = false;
				// The clip trims the thumbnail's right side to its shrinking width during removal.
				if (bi.removedAt != 0) {
					canvas.save();
					needsRestoreCanvas = true;
					canvas.clipRect(x, 0, x + bmWidth, getHeight());
				}
				
				canvas.drawBitmap(bi.thumbnail, x, 0, null);
				if (needsRestoreCanvas) {
					canvas.restore();
				}

				if (i == pressedIndex) {
					// The highlight covers the full thumbnail, not the shrunk width.
					canvas.drawRect(x, 0, x + bi.thumbnail.getWidth(), bi.thumbnail.getHeight(), selectionPaint);
				}
				
				x += bmWidth + itemSpacing;
			}
			
			boolean removedSomething = false;
			boolean pendingRemove = false;
			// Walks from the end so removing an item does not shift the indices of items still to
			// be checked; the listener gets the index the item had at removal.
			for (int i=images.size()-1; i>=0; i--) {
				BitmapInfo bi = images.get(i);
				if (bi.removedAt != 0) {
					if (now >= bi.removedAt + REMOVE_ANIMATON_DURATION_MS) {
						images.remove(i);
						if (removeListener != null) {
							removeListener.onItemRemoved(i);
						}
						removedSomething = true;
					} else {
						pendingRemove = true;
					}
				}
				
			}
			// Waits until every pending removal has finished, then scrolls back only if the strip
			// is now scrolled past its new right limit.
			if (removedSomething && !pendingRemove) {
				int scrollTo = getRightScrollX();
				if (scrollX < scrollTo) {
					scroller.startScroll((int) scrollX, 0, (int) (scrollTo - scrollX), 0);
				}
			}
			
			if (removedSomething || pendingRemove) {
				invalidate();
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		overscrollLimit = h * 2;
		if (Flags.getInstance().getFlag("com.ixneren.photopicker.flag.prevent_overscroll", false)) {
			overscrollLimit = 0;
		}

		// Icons are capped at 40% of the view height and at 48 dp (close) or 24 dp (play).
		// Thumbnails built earlier keep their old size.
		int maxCloseIconSize = (int) (h * 0.4f);
		int closeIconSize = Math.min(maxCloseIconSize, (int) UnitsHelper.dpToPx(getContext(), 48));
		closeIcon = BitmapHelper.loadResourceScaledToHeight(getResources(), R.drawable.selected_image_close, closeIconSize);
		
		int maxPlayIconSize = (int) (h * 0.4f);
		int playIconSize = Math.min(maxPlayIconSize, (int) UnitsHelper.dpToPx(getContext(), 24));
		playIcon = BitmapHelper.loadResourceScaledToHeight(getResources(), R.drawable.selected_image_play, playIconSize);
	}

	/**
	 * The width an item takes in the strip: its thumbnail's, shrunk while its removal animation
	 * runs. Before its first draw it has no thumbnail yet, whose side would be the view's height.
	 */
	private int drawnWidth(BitmapInfo bi, long now) {
		int bmWidth = bi.thumbnail != null ? bi.thumbnail.getWidth() : getHeight();
		if (bi.removedAt != 0) {
			// The elapsed milliseconds are remapped from 0..160 onto bmWidth..0, and Math.max
			// keeps the result from going below 0 once the time has passed.
			bmWidth = Math.max(0, (int) Range2F.remap(0, REMOVE_ANIMATON_DURATION_MS, (int)(now-bi.removedAt), bmWidth, 0));
		}
		return bmWidth;
	}

	/**
	 * Returns the index of the item drawn at touchX, with onDraw's widths for shrinking and not yet
	 * shown items, or -1.
	 */
	private int findItemAt(float touchX) {
		long now = System.currentTimeMillis();
		float x = scrollX;
		for (int i = 0; i < images.size(); i++) {
			BitmapInfo bi = images.get(i);
			if (bi.hiddenUntil > 0 && now < bi.hiddenUntil) {
				continue;
			}
			int bmWidth = drawnWidth(bi, now);
			// Each item's hit range includes the spacing after it. With scrollX -150, height 100
			// and spacing 10, item 1 spans -40..70, so touchX 20 returns 1.
			if (touchX >= x && touchX < x + bmWidth + itemSpacing) {
				return i;
			}
			x += bmWidth + itemSpacing;
		}
		return -1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With no items, touches get the default View handling and cannot scroll.
		if (images.size() == 0) {
			return super.onTouchEvent(event);
		}
		int action = event.getActionMasked();
		float x = event.getX();
		int scrollTo = getRightScrollX();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// Stops any running scroll so the finger takes over from the scroll's current
			// position.
			scroller.forceFinished(true);
			touchDownX = x;
			// Only touches on the top half select an item, and a press without a drag removes it
			// on release. The item is found where onDraw lays it out.
			if (event.getY() < getHeight() / 2) {
				int index = findItemAt(touchDownX);
				if ((index >=0 ) && (index < images.size())) {
					pressedIndex = index;
					invalidate();
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
			dragging = false;
			// pressedIndex is still set only if no drag started, so this removes the item tapped
			// on ACTION_DOWN.
			if ((pressedIndex >=0 ) && (pressedIndex < images.size())) {
				BitmapInfo bi = images.get(pressedIndex);
				bi.removedAt = System.currentTimeMillis();
				playSoundEffect(SoundEffectConstants.CLICK);
			}
			pressedIndex = -1;
			// Bounces back to the start if overscrolled left of it, or to scrollTo if overscrolled
			// past the end.
			if (scrollX > 0) {
				scroller.startScroll((int) scrollX, 0, (int) -scrollX, 0);
			} else if (scrollX < scrollTo) {
				scroller.startScroll((int) scrollX, 0, (int) (scrollTo - scrollX), 0);
			}
			invalidate();
			return true;
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			pressedIndex = -1;
			invalidate();
			return true;
		case MotionEvent.ACTION_MOVE:
			// A drag starts once the finger has moved touchSlop (8 dp) from its down point;
			// lastTouchX starts there, so the slop itself does not move the strip.
			if (!dragging && (Math.abs(touchDownX - x) >= touchSlop)) {
				dragging = true;
				pressedIndex = -1;
				lastTouchX = x;
			}

			if (dragging) {
				float dx = x - lastTouchX;
				// Moves of 1 px or less are skipped without updating lastTouchX, so they add up
				// until they exceed 1 px.
				if ((dx > 1) || (dx < -1)) {
					// Dampen the drag while overscrolled past either edge
					if ((scrollX > 0) && (dx > 0)) {
						// Resistance grows with the overscroll: factor 1 at the edge, 0.2 at
						// overscrollLimit. With limit 200 and scrollX 100, a 10 px move adds about
						// 6 px.
						float factor = Range2F.remap(0, overscrollLimit, scrollX, 1, 0.2f);
						scrollX += dx * factor;
					} else if ((scrollX < scrollTo) && (dx < 0)) {
						float factor = Range2F.remap(scrollTo, scrollTo - overscrollLimit, scrollX, 1, 0.2f);
						scrollX += dx * factor;
					} else {
						scrollX += dx;
					}
					// Keeps scrollX within overscrollLimit beyond each end.
					scrollX = Range2F.clampFloat(scrollX, scrollTo - overscrollLimit, overscrollLimit);
					lastTouchX = x;
					invalidate();
				}
			}
			
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	public void setOnRemoveListener(OnRemoveListener onRemoveListener) {
		this.removeListener = onRemoveListener;
	}

	/**
	 * removedAt and hiddenUntil are millisecond timestamps from System.currentTimeMillis; 0 means
	 * not being removed and not hidden.
	 */
	static class BitmapInfo {
		Bitmap thumbnail;
		Bitmap bitmap;
		boolean showPlayIcon;
		int rotation;
		long removedAt;
		long hiddenUntil;

		public BitmapInfo(String fileUri, Bitmap bitmap, int rotation,
				boolean showPlayIcon) {
			this.bitmap = bitmap;
			this.rotation = rotation;
			this.showPlayIcon = showPlayIcon;
		}
	}

	/**
	 * One instance is reused by addBitmapWithLocation; left and top are window coordinates.
	 */
	static class BitmapLocation {
		int top;
		int left;
		Bitmap thumbnail;
	}
	
	public interface OnRemoveListener {
		void onItemRemoved(int index);
	}
}
