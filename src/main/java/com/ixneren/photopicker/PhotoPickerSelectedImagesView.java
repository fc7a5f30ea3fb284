/*
 * Shows the selected photos as a horizontal, draggable strip of square thumbnails, or a centred
 * message when nothing is selected. Thumbnails are built at the view's height, either on add or on
 * first draw. A tap in the upper half marks an item and, on release, starts its removal. onDraw
 * animates the removal by narrowing the item over 160 ms, then drops it from the list and calls
 * the OnRemoveListener. Dragging moves scrollOffset with damped overscroll past either end, and a
 * Scroller, advanced in onDraw, brings the offset back into range.
 */
package com.ixneren.photopicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Scroller;

import com.ixneren.common.android.BitmapHelper;
import com.ixneren.common.android.TextHelper;
import com.ixneren.common.android.UnitsHelper;
import com.ixneren.common.math.Range2F;

import java.util.ArrayList;
import java.util.List;

/**
 * View showing the images selected in the photo picker.
 */
public class PhotoPickerSelectedImagesView extends View {
	private static final int REMOVE_ANIMATION_DURATION_MS = 160;
	
	private List<SelectedImage> items = new ArrayList<SelectedImage>();
	
	private Paint textPaint;
	private Paint borderPaint;
	private Paint highlightPaint;
	
	private Bitmap removeIcon;
	
	private Matrix matrix;
	
	private Scroller scroller;
	private int barSpacing;
	/**
	 * Index of the item marked by the current touch, or -1; cleared by dragging, cancel and
	 * adding.
	 */
	private int selectedIndex;
	private float touchDownX;
	private float lastTouchX;
	private float touchSlop;
	private boolean dragging = false;
	/**
	 * Left x of the first slot; at rest it lies between getRightScrollX() and 0, so it is negative
	 * when the strip is scrolled.
	 */
	private float scrollOffset;
	/**
	 * How far dragging may pull the strip past either end: twice the view height.
	 */
	private float overscrollLimit;
	
	private int[] location = new int[2];
	/**
	 * Reused and returned by every addImageWithBounds call, so each call overwrites the previous
	 * result.
	 */
	private ImageBounds imageBounds = new ImageBounds();
	
	private OnRemoveListener removeListener = null;
	


	public PhotoPickerSelectedImagesView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public PhotoPickerSelectedImagesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PhotoPickerSelectedImagesView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		matrix = new Matrix();
		selectedIndex = -1;
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(0xff777777);
		textPaint.setTextSize(UnitsHelper.dpToPx(context, 18));
		barSpacing = (int) getResources().getDimension(R.dimen.photopicker_selected_bar_spacing);
		borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		borderPaint.setColor(Color.WHITE);
		borderPaint.setStyle(Style.STROKE);
		touchSlop = UnitsHelper.dpToPx(context, 8);
		scroller = new Scroller(context);
		
		highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		highlightPaint.setStyle(Style.FILL);
		highlightPaint.setColor(0x30ffffff);
	}
	
	/**
	 * sets the listener to removal of items by the user.
	 */
	public void setOnRemoveListener(OnRemoveListener listener) {
		this.removeListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		overscrollLimit = h * 2;
		// The remove icon is 40% of the view height; thumbnails created while it is still null get
		// no icon.
		removeIcon = BitmapHelper.loadResourceScaledToHeight(getResources(), R.drawable.photopicker_ic_remove, (int) (h * 0.4f));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (getWidth() == 0 || getHeight() == 0) {
			return;
		}
		super.onDraw(canvas);
		
		// Advances a settle scroll started by startScroll and keeps redrawing until it ends.
		if (scroller.computeScrollOffset()) {
			setScrollOffset(scroller.getCurrX());
			invalidate();
		}
		

		long now = System.currentTimeMillis();
		if (items.size() == 0) {
			String s = getResources().getString(R.string.photopicker_nothing_selected);
			canvas.drawText(s, TextHelper.getTextX(0, getWidth(), TextHelper.HAlign.CENTER, textPaint, s), TextHelper.getTextY(0, getHeight(), TextHelper.VAlign.CENTER, textPaint), textPaint);
		} else {
			float x = scrollOffset;
			for (int imageIndex = 0; imageIndex < items.size(); imageIndex++) {
				SelectedImage selectedImage = items.get(imageIndex);
				// Built on the first draw, once the height is known; the source bitmap is then
				// released.
				if (selectedImage.thumbnail == null) {
					selectedImage.thumbnail = createThumbnail(selectedImage.bitmap, selectedImage.rotation);
					selectedImage.bitmap = null;
				}
				
				// An item whose showTime is still ahead takes no space, so the items after it
				// close up; redrawing continues until it appears.
				if (selectedImage.showTime > 0) {
					if (now < selectedImage.showTime) {
						invalidate();
						continue;
					} else {
						selectedImage.showTime = 0L;
					}
				}
				
				boolean removeClip = false;
				int w = drawnWidth(selectedImage, now);
				// A removed item is clipped rather than squeezed, and later items slide left because
				// x advances by the shrinking width.
				if (selectedImage.removeTime != 0L) {
					removeClip = true;
					canvas.save(Canvas.CLIP_SAVE_FLAG);
					canvas.clipRect(x, 0, x + w, getHeight());
				}
				canvas.drawBitmap(selectedImage.thumbnail, x, 0, null);
				if (removeClip) {
					canvas.restore();
				}
				
				// The highlight covers the full thumbnail width even while the item is being
				// clipped by a removal.
				if (imageIndex == selectedIndex) {
					canvas.drawRect(x, 0, x + selectedImage.thumbnail.getWidth(), selectedImage.thumbnail.getHeight(), highlightPaint);
				}
				
				x += barSpacing + w;
			}
			boolean removed = false;
			boolean isRemoving = false;
			// Walks backwards so that removing index i does not shift indices still to be visited.
			// The listener receives the index the item had just before it was removed.
			for (int i = items.size() - 1; i >=0; i--) {
				SelectedImage image = items.get(i);
				if (image.removeTime != 0L) {
					if (now >= image.removeTime + REMOVE_ANIMATION_DURATION_MS) {
						items.remove(i);
						if (removeListener != null) {
							removeListener.onImageRemoved(i);
						}
						removed = true;
					} else {
						isRemoving = true;
					}
				}
			}
			// Once the last running removal ends, the content may be narrower. For example, at
			// width 300, height 100 and spacing 10, five items give a limit of -240; with four
			// items the limit is -130, so an offset of -240 scrolls right by 110.
			if (removed && !isRemoving) {
				int maxScroll = getRightScrollX();
				if (scrollOffset < maxScroll) {
					scroller.startScroll((int)scrollOffset, 0, (int) (maxScroll - scrollOffset), 0);
				}
			}
			if (removed || isRemoving) {
				invalidate();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (items.size() == 0) {
			return super.onTouchEvent(event);
		}
		final int action = event.getActionMasked();
		float x = event.getX();
		// The most negative offset allowed at rest.
		int rightLimit = getRightScrollX();
		
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				// A new touch stops any settle scroll where it stands.
				scroller.forceFinished(true);
				touchDownX = x;
				// Only a tap in the upper half, where the remove icon sits, selects an item. Slots
				// follow the drawn layout, including shrinking and not yet shown items.
				if (event.getY() < getHeight() / 2) {
					int i = findItemAt(touchDownX);
					if (i >= 0 && i < items.size()) {
						selectedIndex = i;
						invalidate();
					}
				}
				return true;
			
			case MotionEvent.ACTION_UP:
				dragging = false;
				// A marked item that did not turn into a drag is removed on release, wherever the
				// finger is at that moment.
				if (selectedIndex >=0  && selectedIndex < items.size()) {
					items.get(selectedIndex).removeTime = System.currentTimeMillis();
					selectedIndex = -1;
					playSoundEffect(SoundEffectConstants.CLICK);
				}
				// Settles the offset back into the range from rightLimit to 0.
				if (scrollOffset > 0) {
					scroller.startScroll((int)scrollOffset, 0, (int) -scrollOffset, 0);
				} else if (scrollOffset < rightLimit) {
					scroller.startScroll((int)scrollOffset, 0, (int) (rightLimit - scrollOffset), 0);
				}
				invalidate();
				return true;
				
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				selectedIndex = -1;
				invalidate();
				return true;
			
			case MotionEvent.ACTION_MOVE:
				// A touch becomes a drag only after moving 8 dp from the down point, and a drag
				// cancels the marked item.
				if (!dragging) {
					float dx = Math.abs(touchDownX - x);
					if (dx < touchSlop) {
						// nop
					} else {
						dragging = true;
						selectedIndex = -1;
						lastTouchX = x;
					}
				}
				if (dragging) {
					float dx = x - lastTouchX;
					
					// Moves of 1 px or less are not applied, but lastTouchX is kept, so they add
					// up until they pass the threshold.
					if (dx > 1 || dx < -1) {
						if (scrollOffset > 0 && dx > 0) {
							// Past the left end, the step is scaled by a factor falling from 1 at
							// the edge to 0.2 at overscrollLimit, and the offset is capped at that
							// limit.
							float overscroll = Range2F.remap(0, overscrollLimit, scrollOffset, 1, 0.2f);
							scrollOffset = Math.min(scrollOffset + dx * overscroll, overscrollLimit);
						} else if (scrollOffset < rightLimit && dx < 0) {
							// The same damping mirrored past the right end, with the offset
							// floored at rightLimit − overscrollLimit.
							float overscroll = Range2F.remap(rightLimit, rightLimit - overscrollLimit, scrollOffset, 1, 0.2f);
							scrollOffset = Math.max(scrollOffset + dx * overscroll, rightLimit - overscrollLimit);
						} else {
							scrollOffset += dx;
						}
						lastTouchX = x;
						invalidate();
					}
				}
				
				return true;
		}
		return super.onTouchEvent(event);
	}
	
	private void setScrollOffset(int x) {
		scrollOffset = x;
		invalidate();
	}
	
	/**
	 * The width an item takes in the strip: a removed item narrows from its thumbnail's width to 0
	 * over REMOVE_ANIMATION_DURATION_MS. Before its first draw it has no thumbnail yet, whose side would be the
	 * view's height.
	 */
	private int drawnWidth(SelectedImage image, long now) {
		int w = image.thumbnail != null ? image.thumbnail.getWidth() : getHeight();
		if (image.removeTime != 0L) {
			// For example, 80 ms into a removal of a 100 px item gives 50; once the time is past
			// the end, the result is held at 0.
			w = Math.max(0, (int) Range2F.remap(0,  REMOVE_ANIMATION_DURATION_MS, (int) (now - image.removeTime), w, 0));
		}
		return w;
	}

	/**
	 * Walks the same layout as onDraw, skipping items not yet shown, and returns the item whose
	 * slot plus the gap after it contains touchX, or -1.
	 */
	private int findItemAt(float touchX) {
		long now = System.currentTimeMillis();
		float x = scrollOffset;
		for (int i = 0; i < items.size(); i++) {
			SelectedImage image = items.get(i);
			if (image.showTime > 0 && now < image.showTime) {
				continue;
			}
			int w = drawnWidth(image, now);
			if (touchX >= x && touchX < x + w + barSpacing) {
				return i;
			}
			x += barSpacing + w;
		}
		return -1;
	}
	
	/**
	 * The image is centred, scaled to cover the square, and rotated about its centre; for example,
	 * 400×300 into a 100 px side scales by max(0.25, 0.333) and is cropped at the sides. The
	 * border stroke is 5% of the side and centred on the bitmap edges, so only its inner half is
	 * kept.
	 */
	private Bitmap createThumbnail(Bitmap originalImage, int degrees) {
		int targetSide = getHeight();
		Bitmap thumb = Bitmap.createBitmap(targetSide, targetSide, Config.ARGB_8888);
		Canvas canvas = new Canvas(thumb);
		
		matrix.reset();
		
		float scale = Math.max((float)targetSide / originalImage.getWidth(), (float)targetSide / originalImage.getHeight());
		matrix.postTranslate(-originalImage.getWidth() / 2, - originalImage.getHeight() / 2);
		matrix.postScale(scale, scale);
		matrix.postRotate(degrees);
		matrix.postTranslate(targetSide / 2, targetSide / 2);
		canvas.drawBitmap(originalImage, matrix, null);
		
		float borderWidth = targetSide * 0.05f;
		if (removeIcon != null) {
			canvas.drawBitmap(removeIcon, targetSide - removeIcon.getWidth() - borderWidth / 2, borderWidth / 2, null);
		}
		
		borderPaint.setStrokeWidth(borderWidth);
		canvas.drawRect(0, 0, targetSide, targetSide, borderPaint);
		
		return thumb;
	}
	
	/**
	 * Its thumbnail is built on the next draw, and the strip is not scrolled.
	 */
	public void addImage(Bitmap bitmap, String filePath, int rotation) {
		items.add(new SelectedImage(filePath, bitmap, rotation));
		selectedIndex = -1;
		invalidate();
	}

	/**
	 * Adds an image with animation.
	 * @param bitmap the bitmap thumbnail of the image.
	 * @param filePath the path to the image file.
	 * @param rotation the rotation in degrees to display the image.
	 * @param timeToDelay time in ms to display after. 0 for immediate
	 * @return the position in the window and the thumbnail of the added image.
	 */
	public ImageBounds addImageWithBounds(final Bitmap bitmap, String filePath, int rotation, int timeToDelay) {
		SelectedImage selectedImage = new SelectedImage(filePath, bitmap, rotation);
		
		selectedImage.thumbnail = createThumbnail(bitmap, rotation);
		selectedImage.bitmap = null;
		if (timeToDelay > 0) {
			selectedImage.showTime = System.currentTimeMillis() + timeToDelay;
		}
		
		items.add(selectedImage);
		selectedIndex = -1;
		invalidate();

		// Scrolls to the right end so that the new last item comes into view.
		int maxScroll = getRightScrollX();

		if (maxScroll != scrollOffset) {
			scroller.startScroll((int)scrollOffset, 0, (int) (maxScroll - scrollOffset), 0);
		}
		
		// The left edge is where the new last thumbnail will sit after the scroll. For example,
		// with window x 0, width 300, height 100, spacing 10 and three items: content 320,
		// maxScroll -20, l 300, left 200, which equals -20 + 2 × 110.
		getLocationInWindow(location);
		imageBounds.top = location[1];
		int x = location[0];
		int l = x + maxScroll + getContentWidth();
		imageBounds.left = l - getHeight();
		imageBounds.bitmap = selectedImage.thumbnail;
		
		return imageBounds;
	}
	

	
	/**
	 * Counts every item as a slot one view height wide, including items being removed or not yet
	 * shown.
	 */
	private int getContentWidth() {
		return items.size() * getHeight() + (items.size()-1)*barSpacing;
	}
	
	/**
	 * 0 when the content fits; otherwise the negative amount by which the content is wider than
	 * the view.
	 */
	private int getRightScrollX() {
		return Math.min(0, getWidth() - getContentWidth());
	}
	
	/**
	 * showTime and removeTime are 0 when unused; otherwise they hold the ms at which the item
	 * appears or began shrinking.
	 */
	static class SelectedImage {
		Bitmap thumbnail;
		Bitmap bitmap;
		int rotation;
		long showTime;
		long removeTime;

		public SelectedImage(String filePath, Bitmap bitmap, int rotation) {
			this.bitmap = bitmap;
			this.rotation = rotation;
		}
	}

	/**
	 * Window position of the top-left of the newly added thumbnail, together with that thumbnail.
	 */
	public static class ImageBounds {
		public int top;
		public int left;
		public Bitmap bitmap;
	}

	/**
	 * Called from onDraw after an item's removal animation ends.
	 */
	public interface OnRemoveListener {
		void onImageRemoved(int index);
	}
}
