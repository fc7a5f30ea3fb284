/*
 * Draws a horizontally scrolling strip of equal-width icon cells, each built from a file path, a
 * bitmap or a drawable resource, with an optional caption. onSizeChanged fixes the cell width and
 * creates the LRU bitmap cache. onDraw walks the visible cells and reads the cache; on a miss it
 * starts an IconCreatorThread, which renders the cell and posts a redraw. Touches go through a
 * GestureDetector for press, tap, long press, drag and fling, and onTouchEvent springs the strip
 * back when it is released past an edge. Replacing, showing or hiding icons drops the cache and
 * resets the scroll, and a version counter makes workers begun before a drop discard their result.
 */
package com.ixneren.common.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Scroller;

import androidx.collection.LruCache;
import com.ixneren.common.math.MathF;
import com.ixneren.common.math.Range2F;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@SuppressLint("DrawAllocation")
public class HorizontalIconListView extends View implements GestureDetector.OnGestureListener {
    private static final String TAG = HorizontalIconListView.class.getSimpleName();

    /**
     * Describes one cell. The image comes from path if it is set, else from bitmap, else from the
     * drawable resId. The caption is text, or the string resource when text is null and
     * stringResId is non-zero. A null scaleType falls back to the view's own setting.
     */
    public static class IconProvider {
        private Bitmap bitmap;
        private int resId;
        private String path;
        private String text;
        private int stringResId;
        /**
         * Disabled cells are drawn with dimPaint, get no press or selection mark, and ignore taps
         * and long presses.
         */
        private boolean enabled = true;
        private ScaleType scaleType = null;
        
        public IconProvider(int resId) {
            this.resId = resId;
        }
        
        public int getResId() {
            return resId;
        }
        
        protected ScaleType getScaleType() {
            return  scaleType;
        }
        
        protected boolean isEnabled() {
            return enabled;
        }
        
        protected void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
        
        public IconProvider(int resId, int stringId) {
            this.resId = resId;
            this.stringResId = stringId;
        }
        
        public IconProvider(int drawableId, String text) {
            this.resId = drawableId;
            this.text = text;
        }
        
        /**
         * Path providers leave resId at 0; the worker never reads it because it checks path first.
         */
        public IconProvider(String path) {
            this.path = path;
        }
    }

    /**
     * Chooses how onDraw marks a cell that is selected, enabled and not currently pressed.
     */
    public static enum SelectionMarkType {
        UNDERLINE,
        CIRCLE,
        RECT,
        INNER_RECT
    }

    /**
     * CENTER keeps scale 1, CENTER_CROP fills the square image area and may be clipped, and
     * CENTER_INSIDE fits the whole image inside it; see createIconBitmap.
     */
    public static enum ScaleType {
        CENTER,
        CENTER_CROP,
        CENTER_INSIDE
    }

    public interface OnIconClickListener {
        public void onIconClick(int index);
    }
    
    public interface OnIconLongClickListener {
        public void onIconLongClick(int index);
    }

    public HorizontalIconListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    /**
     * Icons currently shown, in draw order; positions in this list are what listeners, the
     * selection and the bitmap cache keys use.
     */
    private List<IconProvider> icons = new ArrayList<IconProvider>();
    /**
     * Full ordered list captured the first time a provider is hidden, used to put it back at its
     * old relative place; null until then, and reset by every setIcons.
     */
    private List<IconProvider> allIcons;

    /**
     * Set only in onSizeChanged, so it is zero before the first layout.
     */
    private int itemWidth; // width of each item
    private int padding;
    /**
     * How far past either edge a drag may pull the strip; onSizeChanged sets it to twice the item
     * width.
     */
    private float overscrollDistance;
    private Scroller scroller;

    /**
     * Pixel offset of the first cell. 0 puts the first cell at the left edge and negative values
     * scroll toward later cells; values outside [getRightScrollX(), 0] are overscroll that a
     * release springs back.
     */
    private float scrollX;

    /**
     * Rendered cell bitmaps keyed by icon index; created in onSizeChanged, so null before the view
     * has a size.
     */
    private LruCache<Integer, Bitmap> bitmapCache;
    /**
     * Indices with a worker running, or whose load failed; also the lock that guards cacheVersion
     * and the workers' cache puts.
     */
    private Set<Integer> loadingIndices = Collections.synchronizedSet(new HashSet<Integer>());
    // Counts the times the cached bitmaps were dropped, under the loadingIndices lock; a worker
    // started before a drop discards its bitmap.
    private int cacheVersion;
    private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int textSize;

    private GestureDetector gestureDetector;

    private int pressedColor = 0x30ffffff;
    private int selectedColor = 0x30ffffff;

    /**
     * -1 means no cell is pressed.
     */
    private int pressedIndex = -1;
    /**
     * Never empty: a lone -1 means nothing is selected, and addSelectedIndex and
     * removeSelectedIndex keep that sentinel in or out.
     */
    private List<Integer> selectedIndices = new ArrayList<Integer>(Collections.singletonList(-1));

    private OnIconClickListener clickListener = null;
    private OnIconLongClickListener longClickListener = null;

    private boolean flinging = false;
    private ScaleType scaleType = ScaleType.CENTER_INSIDE;
    private SelectionMarkType selectionMarkType = SelectionMarkType.UNDERLINE;

    private Paint bitmapPaint = new Paint();

    private boolean animateOnStart = false;

    private boolean needsStartAnimation = false;

    /**
     * A negative itemWidthSetting selects a mode: -1 makes cells square (width equals view
     * height), and -2 picks a width that leaves half a cell showing at the right edge.
     */
    private static final int ITEM_WIDTH_MATCH_PARENT = -1;
    private static final int ITEM_WIDTH_NICE_FIT = -2;
    private int itemWidthSetting = ITEM_WIDTH_MATCH_PARENT;

    /**
     * Appends the index, then drops the -1 sentinel once a real index is present; e.g. [-1] plus 3
     * becomes [3].
     */
    private void addSelectedIndex(int index) {
        selectedIndices.add(index);
        if (selectedIndices.size() > 1 && selectedIndices.contains(-1)) {
            selectedIndices.remove( selectedIndices.indexOf(-1) );
        }
    }

    /**
     * Takes a position in selectedIndices, not an icon index (List.remove(int)), and restores the
     * -1 sentinel when the list empties.
     */
    private void removeSelectedIndex(int index) {
        selectedIndices.remove(index);
        if (selectedIndices.isEmpty()) {
            selectedIndices.add(-1);
        }
    }

    public int getNumberOfIcons() {
        return icons.size();
    }

    public int getSelectedIconIndex() {
        // Checks through Log.mustBeTrueWithMessage that exactly one entry is present, then returns
        // the first entry either way.
        Log.mustBeTrueWithMessage(selectedIndices.size() == 1, "Asked single index from multiple selected list");
        return selectedIndices.get(0);
    }

    public List<Integer> getSelectedIndices() {
        // A read-only view over the live list, so it follows later toggles; setSelectedIndex swaps
        // in a new list that earlier views won't see.
        return Collections.unmodifiableList(selectedIndices);
    }

    public void setIconSelectedAt(int index, boolean selected) {
        // indexOf gives the list position that removeSelectedIndex expects, and a negative result
        // keeps an index from being added twice.
        int selectedIndex = selectedIndices.indexOf(index);
        if (selected) {
            if (selectedIndex < 0) {
                addSelectedIndex(index);
            }
        } else {
            if (selectedIndex >= 0){
                removeSelectedIndex(selectedIndex);
            }
        }
        invalidate();
    }

    public IconProvider getIconProvider(int index) {
        return icons.get(index);
    }

    public boolean hasNoIcons() {
        return icons.isEmpty();
    }
    
    private int getContentWidth() {
        return icons.size() * itemWidth;
    }
    
    /**
     * The lowest in-range scrollX: the offset that puts the last cell at the right edge, or 0 when
     * all content fits. E.g. width 1000 and 5 cells of 300 gives 1000 - 1500 = -500.
     */
    private int getRightScrollX() {
        return Math.min(0, getWidth() - getContentWidth());
    }
    
    /**
     * Renders one cell at itemWidth by view height. The caption, if any, goes along the bottom,
     * drawn first at textY - 1 in one colour and then in white on top. The image is then scaled
     * into a square of the remaining height minus padding, centred and clipped to the padded area.
     */
    private Bitmap createIconBitmap(Bitmap initialImage, String icontext, ScaleType scaleType) {
        int height = getHeight();
        int width = itemWidth;
    
        Bitmap bitmap;
        // A cell without an image needs no alpha channel, and RGB_565 uses half the memory of
        // ARGB_8888.
        if (initialImage == null) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        } else {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        
        Canvas c = new Canvas(bitmap);
        if (icontext != null) {
            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setTextSize(textSize);
            float textX = TextHelper.getTextX(0, width, TextHelper.HAlign.CENTER, textPaint, icontext);
            float textY = TextHelper.getTextY(0, height - textSize * 0.2f, TextHelper.VAlign.BOTTOM, textPaint);
            textPaint.setColor(0x80000000);
            c.drawText(icontext, textX, textY - 1, textPaint);
            textPaint.setColor(Color.WHITE);
            c.drawText(icontext, textX, textY , textPaint);
            // Shrinks the image area so the image sits above a caption band 1.2 text sizes tall.
            height -= (int) (textSize * 1.2f);
        }
        
        if (initialImage != null) {
            // Side of the square target. E.g. height 120 and padding 10 give 100; a 400x200 image
            // then gets scale max(0.25, 0.5) = 0.5 under CENTER_CROP, or 0.25 under CENTER_INSIDE.
            int imageSize = height - padding * 2;
            
            float scale = 1;
            Matrix matrix = new Matrix();
            
            if (scaleType != ScaleType.CENTER) {
                if (scaleType == ScaleType.CENTER_CROP) {
                    scale = Math.max(imageSize / (float)initialImage.getWidth(), imageSize / (float) initialImage.getHeight());
                } else {
                    scale = Math.min(imageSize / (float)initialImage.getWidth(), imageSize / (float) initialImage.getHeight());
                }
            }
            
            // Moves the image centre to the origin so scaling happens about the centre, then moves
            // it to the centre of the cell's image area.
            matrix.postTranslate(-initialImage.getWidth()/2, -initialImage.getHeight()/2);
            matrix.postScale(scale, scale);
            matrix.postTranslate(width/2, height/2);
            c.clipRect(padding, padding, width - padding, height - padding);

            c.drawBitmap(initialImage, matrix, bitmapPaint);
        }
            
        return bitmap;
    }
    
    private int indexAt(float x) {
        // Adds back the scroll offset before dividing. E.g. scrollX -150, itemWidth 100 and x 20
        // give (20 + 150) / 100 = 1; a result past the last cell becomes -1.
        int index = (int)(x - scrollX)/itemWidth;
        if (index < 0 || index >= icons.size()) {
            index = -1;
        }
        return index;
    }

    /**
     * dp sizes are converted once here. A later setTextSize changes only the caption size, and
     * only for bitmaps rendered after the call.
     */
    private void init(Context context) {
        setClickable(true);

        padding = (int)UnitsHelper.dpToPx(context, 4);
        scroller = new Scroller(context);
        fillPaint.setStyle(Paint.Style.FILL);

        gestureDetector = new GestureDetector(context, this);

        bitmapPaint.setFilterBitmap(true);

        textSize = (int)UnitsHelper.dpToPx(context, 11);

        dimPaint.setAlpha(128);
    }

    /**
     * Plays the click sound and notifies the listener only for an enabled cell in range, but
     * always clears the press. Clearing pressedIndex also keeps the ACTION_UP branch in
     * onTouchEvent, which runs after the gesture detector, from reporting the same tap a second
     * time.
     */
    private void handleIconTap(int index) {
        if (index >= 0 && index < icons.size() && icons.get(index).isEnabled()) {
            playSoundEffect(SoundEffectConstants.CLICK);
            if (clickListener != null) {
                clickListener.onIconClick(index);
            }
        }
        pressedIndex = -1;
        invalidate();
    }

    /**
     * Runs after the icon list changes: cached bitmaps are keyed by the old indices, so they are
     * dropped and the strip returns to its start.
     */
    private void clearCache() {
        dropBitmaps();
        pressedIndex = -1;
        scrollX = 0;
        invalidate();
    }

    /**
     * Drops the cached bitmaps and loading markers; workers still decoding discard their result.
     */
    private void dropBitmaps() {
        synchronized (loadingIndices) {
            // Raising the version under the same lock the workers hold for their put means no
            // bitmap from an earlier list can land after evictAll.
            cacheVersion++;
            if (bitmapCache != null) {
                bitmapCache.evictAll();
            }
        }
        // With the markers cleared, onDraw starts fresh workers for every visible index.
        loadingIndices.clear();
    }


    /**
     * Call this only from UI thread
     */
    private void setScrollOffset(int x) {
        scrollX = x;
        invalidate();
    }
    @Override
    protected void onDraw(Canvas canvas) {
        // There is nothing to draw until layout gives a size, which is also when bitmapCache and
        // itemWidth are first set.
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        super.onDraw(canvas);
        // The first draw after a size change can run the intro scroll. scrollX starts at minus
        // twice the content width and animates to 0 over 1200 ms, so the cells slide in from the
        // left.
        if (needsStartAnimation) {
            needsStartAnimation = false;
            if (animateOnStart) {
                int startX = icons.size() * itemWidth * 2;
                scroller.startScroll(-startX, 0, startX, 0, 1200);
                invalidate();
            }
        }
        // While the scroller runs, each frame copies its position and asks for another frame. Once
        // it stops, the fling flag clears so a later release can spring the strip back.
        if (scroller.computeScrollOffset()) {
            setScrollOffset(scroller.getCurrX());
            invalidate();
        } else {
            flinging = false;
        }

        float x = scrollX;
        // Walks the cells left to right, skipping those wholly off the left edge and stopping
        // after the first one that reaches the right edge.
        for (int i=0;i<icons.size();i++) {
            float nextX = x + itemWidth;

            if (nextX >= 0) {
                Bitmap bitmap = bitmapCache.get(i);

                // On a cache miss, one worker starts per index; the cell stays blank this frame,
                // and the worker's postInvalidate redraws it.
                if (bitmap == null) {
                    if (!loadingIndices.contains(i)) {
                        loadingIndices.add(i);
                        new IconCreatorThread(i).start();
                    }
                } else {
                    Paint paint = null;
                    if (!icons.get(i).isEnabled()) {
                        paint = dimPaint;
                    } else {
                        if (i == pressedIndex) {
                            fillPaint.setColor(pressedColor);
                            canvas.drawRect(x, 0, x + itemWidth, bitmap.getHeight(), fillPaint);
                        } else if (selectedIndices.contains(i)) {
                            fillPaint.setColor(selectedColor);
                            switch(selectionMarkType) {
                                case UNDERLINE:
                                    // Cell bitmaps are view height, so this draws a bar padding
                                    // pixels tall along the bottom of the cell.
                                    canvas.drawRect(x, getHeight() - padding, x + itemWidth, bitmap.getHeight(), fillPaint);
                                    break;
                                case CIRCLE:
                                    canvas.drawCircle(x + itemWidth/2, getHeight() / 2, (getHeight() - padding) / 2, fillPaint);
                                    break;
                                case RECT:
                                    canvas.drawRect(x, 0, x + itemWidth, getHeight(), fillPaint);
                                    break;
                                case INNER_RECT:
                                    float halfPadding = padding * .5f;
                                    canvas.drawRect(x + halfPadding, halfPadding, x + itemWidth - halfPadding, getHeight() - halfPadding, fillPaint);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    canvas.drawBitmap(bitmap, x, 0, paint);
                }
            }

            if (nextX >= getWidth()) {
                break;
            }
            x = nextX;
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Stops any fling or spring-back so the finger holds the strip, and highlights the touched
        // cell.
        scroller.abortAnimation();
        flinging = false;
        int index = indexAt(e.getX());
        if (index >= 0 && index < icons.size()) {
            pressedIndex = index;
        } else {
            pressedIndex = -1;
        }
        invalidate();
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Only scrolls when the content is wider than the view. A fling pointing further out from
        // an edge that is already overscrolled leaves flinging false, so the spring-back in
        // onTouchEvent runs; otherwise the scroller flings within [getRightScrollX(), 0].
        if (getWidth() >= getContentWidth()) {
            return false;
        }
        scroller.abortAnimation();
        int rightScrollX = getRightScrollX();
        if ((velocityX > 0 && scrollX > 0) || (velocityX < 0 && scrollX < rightScrollX)) {
            flinging = false;
        } else {

            scroller.fling((int)scrollX, 0, (int)velocityX, (int)velocityY, rightScrollX, 0, 0, 0);
            flinging = true;
        }

        invalidate();

        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // Reports enabled cells only. Clearing pressedIndex keeps the ACTION_UP that follows from
        // also counting as a tap.
        int index = indexAt(e.getX());
        if (index >= 0 && index < icons.size() && icons.get(index).isEnabled()) {
            if (longClickListener != null) {
                longClickListener.onIconLongClick(index);
            }
        }
        pressedIndex = -1;
        invalidate();
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // When everything fits, a drag does not move the strip; it only cancels the press once the
        // finger leaves the pressed cell.
        if (getWidth() >= getContentWidth()) {
            int index = indexAt(e2.getX());
            if (pressedIndex >= 0 && index != pressedIndex) {
                pressedIndex = -1;
                invalidate();
            }
            return false;
        }
        pressedIndex = -1;

        int rightScrollX = getRightScrollX();

        // Past the left edge a drag is damped: distanceX is scaled by a factor that Range2F.remap
        // derives from scrollX's place between the edge and overscrollDistance, mapped onto 1 to
        // 0.2, and scrollX is capped at that limit. The right edge below mirrors this.
        if (scrollX > 0 && distanceX < 0) {
            float factor = Range2F.remap(0, overscrollDistance, scrollX, 1, .2f);
            float scrollByDistanceX = distanceX * factor;
            scrollX = Math.min(scrollX - scrollByDistanceX, overscrollDistance);
        } else if (scrollX < rightScrollX && distanceX > 0) {
            float factor = Range2F.remap(rightScrollX, rightScrollX - overscrollDistance, scrollX, 1, .2f);
            float scrollByDistanceX = distanceX * factor;
            scrollX = Math.max(scrollX - scrollByDistanceX, rightScrollX - overscrollDistance);
        } else {
            // distanceX is the previous position minus the current one, so subtracting it makes
            // the strip follow the finger.
            scrollX -= distanceX;
        }

        invalidate();

        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Taps are reported here from the detector's single-tap-up; see handleIconTap.
        int index = indexAt(e.getX());
        if (index >= 0 && index < icons.size()) {
            handleIconTap(index);
        }
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            // E.g. NICE_FIT with w 1000 and h 300: 1000/300 rounds to 3, so itemWidth is 1000 /
            // 2.5 = 400 and two and a half cells show.
            if (itemWidthSetting == ITEM_WIDTH_MATCH_PARENT) {
                itemWidth = h;
            } else if (itemWidthSetting == ITEM_WIDTH_NICE_FIT) {
                float matchParentNiceCount = MathF.roundHalfAway(w / (float) h);
                itemWidth = (int)(w / (matchParentNiceCount - 0.5f));
            } else {
                itemWidth = itemWidthSetting;
            }

            overscrollDistance = itemWidth * 2;

            int visibleCount = w / itemWidth + 1; // one more for partial icon on screen
            // Capacity covers two screens of cells plus six. E.g. w 1000 and itemWidth 300 give
            // visibleCount 4 and a capacity of 14. A new cache also discards bitmaps rendered at
            // the old size.
            bitmapCache = new LruCache<Integer, Bitmap>(visibleCount * 2 + 6);
            // Lets the next onDraw run the optional intro scroll.
            needsStartAnimation = true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // An empty strip falls back to plain View handling.
        if (icons.size() == 0) {
            return super.onTouchEvent(ev);
        }
        super.onTouchEvent(ev);
        gestureDetector.onTouchEvent(ev);

        final int action = ev.getActionMasked();
        // On a release with no fling running, a live press completes as a tap; otherwise the strip
        // springs back into range over the scroller's default duration.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && !flinging) {
            if (action == MotionEvent.ACTION_UP && pressedIndex >= 0) {
                handleIconTap(pressedIndex);

            } else {

                int rightScrollX =  getRightScrollX();
                // else slingback
                if (scrollX > 0) {
                    scroller.startScroll((int)scrollX, 0, (int)-scrollX, 0);
                    invalidate();
                } else if (scrollX < rightScrollX) {
                    scroller.startScroll((int)scrollX, 0, (int)(rightScrollX - scrollX), 0);
                    invalidate();
                }
            }
        }
        return true;
    }

    public void scrollToIcon(int index) {

        // Puts the given cell a quarter of an item in from the left, clamped to range. E.g. index
        // 3 and itemWidth 100 give -300 + 25 = -275, then min(max(-275, getRightScrollX()), 0).
        int xPos = -index * itemWidth + (int)(itemWidth * .25f);
        xPos = Math.min(Math.max(xPos, getRightScrollX()), 0);
        setScrollOffset(xPos);
    }


    public void setIconEnabled(int index, boolean enabled) {
        // An index past the end is reported through Log.assertFailed and ignored.
        if (index >= icons.size()) {
            Log.assertFailed("Asked for icon in position " + index + " but size is " + icons.size());
            return;
        }
        IconProvider iconProvider = icons.get(index);
        if (icons.contains(iconProvider) && iconProvider.isEnabled() != enabled) {
            iconProvider.setEnabled(enabled);
            invalidate();
        }
    }

    public void setAnimateOnStart(boolean animateOnStart) {
        this.animateOnStart = animateOnStart;
    }

    /**
     * Like the other setIcons variants, this replaces the list, forgets allIcons so hidden
     * providers can't be restored, and resets the cache and scroll. The selection is kept as it
     * is.
     */
    public void setIcons(int[] iconResourceIds) {
        allIcons = null;
        icons.clear();
        for (int resId : iconResourceIds) {
            icons.add(new IconProvider(resId));
        }
        clearCache();
    }

    /**
     * Takes a pixel width or one of the mode constants; any other non-positive value means square
     * cells. It takes effect at the next onSizeChanged.
     */
    public void setItemWidth(int itemWidth) {
        if (itemWidth == ITEM_WIDTH_MATCH_PARENT || itemWidth == ITEM_WIDTH_NICE_FIT) {
            this.itemWidthSetting = itemWidth;
        } else if (itemWidth > 0) {
            itemWidthSetting = itemWidth;
        } else {
            itemWidthSetting = ITEM_WIDTH_MATCH_PARENT;
        }
    }

    public void setOnIconClickListener(OnIconClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setOnIconLongClickListsner(OnIconLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    public void setPressedColor(int pressedColor) {
        this.pressedColor = pressedColor;
        invalidate();
    }

    /**
     * Cached bitmaps were rendered with the old scale type, so they are dropped and rebuilt on the
     * next draw. Providers with their own scaleType are not affected.
     */
    public void setScaleType(ScaleType scaleType) {
        if (this.scaleType != scaleType) {
            this.scaleType = scaleType;
            if (bitmapCache != null) {
                dropBitmaps();
            }
            invalidate();
        }
    }

    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
        invalidate();
    }

    public void setSelectedIndex(int index) {
        // Replaces the whole selection with one index; pass -1 to clear it.
        selectedIndices = new ArrayList<Integer>(Collections.singletonList(index));
        invalidate();
    }

    public void setSelectionMarkType(SelectionMarkType selectionMarkType) {
        if (this.selectionMarkType != selectionMarkType) {
            this.selectionMarkType = selectionMarkType;
            invalidate();
        }
    }

    /**
     * Affects only cell bitmaps rendered after the call.
     */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }
    
    public void setProviderEnabled(IconProvider provider, boolean enabled) {
        if (icons.contains(provider) && provider.isEnabled() != enabled) {
            provider.setEnabled(enabled);
            invalidate();
        }
    }
    
    /**
     * Hiding removes a provider and, on first use, snapshots the full order into allIcons. Showing
     * puts it back after the nearest earlier provider in allIcons that is still shown, or first if
     * there is none. E.g. allIcons A B C D with B and C hidden: showing C walks back past B to A,
     * giving A C D.
     */
    public void setProviderVisible(IconProvider provider, boolean visible) {
        if (visible) {
            // A provider that was never in allIcons, or is already shown, is ignored.
            if (allIcons == null || !allIcons.contains(provider) || icons.contains(provider)) {
                return;
            }
            
            int indexToBeAfter = allIcons.indexOf(provider);
            while(indexToBeAfter >=0 && !icons.contains(allIcons.get(indexToBeAfter))) {
                indexToBeAfter--;
            } 
            
            // missing the ones before. add as first
            if (indexToBeAfter < 0) {
                icons.add(0, provider);
            } else {
                IconProvider previousProvider = allIcons.get(indexToBeAfter);
                int indexToBeAdded = icons.indexOf(previousProvider);
                icons.add(indexToBeAdded + 1, provider);
            }
            clearCache();
        } else {
            
            int indexToBeRemoved = icons.indexOf(provider);
            if (indexToBeRemoved > -1) {
                if (allIcons == null) {
                    allIcons = new ArrayList<IconProvider>(icons);
                }
                String.format(Locale.ENGLISH, "Removing icon %d at index %d", provider.getResId(), indexToBeRemoved);
                icons.remove(indexToBeRemoved);
                clearCache();
            }
        }
    }

    public void toggleSelectedIndex(int index) {
        // Flips one icon index in or out of the selection, keeping the -1 sentinel rules of the
        // helpers.
        int selectedIndex = selectedIndices.indexOf(index);
        if (selectedIndex >= 0) {
            removeSelectedIndex(selectedIndex);
        } else {
            addSelectedIndex(index);
        }
        invalidate();

    }


    /**
     * Builds one cell bitmap off the UI thread. A failed load leaves the index in loadingIndices,
     * so it is not retried until the markers are cleared. The provider is taken on the UI thread.
     */
    class IconCreatorThread extends Thread {
        /**
         * position and provider are fixed at construction, so later changes to icons don't change
         * what this worker renders or where it is cached.
         */
        private int position;
        private IconProvider provider;
        /**
         * Snapshot of cacheVersion, compared again under the lock before the put.
         */
        private int version;
        IconCreatorThread(int position) {
            this.position = position;
            provider = icons.get(position);
            version = cacheVersion;
        }
        @Override
        public void run() {

            Bitmap bitmap;
            String text = null;

            if (provider.path != null) {
                // Subsamples the decode by image width over view height; e.g. 4000 wide and 300
                // high gives sampleSize 13. An unknown size keeps 1.
                int sampleSize = 1;
                Point size = ImageAspectRatioCache.getImageSize(provider.path);
                if (size != null) {
                    sampleSize = Math.max(1, size.x / getHeight());
                }

                bitmap = BitmapHelper.loadBitmapWithRetries(provider.path, sampleSize, 1);
                if (bitmap == null) {
                    new StringBuilder().append("Image load failed for ").append(provider.path);
                }
            } else if (provider.bitmap != null) {
                bitmap = provider.bitmap;
            } else {
                bitmap = BitmapFactory.decodeResource(getResources(), provider.resId);
            }

            if (bitmap != null) {
                text = provider.text;
                // Resource strings are read here, off the UI thread; a provider without its own
                // scaleType uses the view's value at render time.
                if (text == null && provider.stringResId != 0) {
                    text = getResources().getString(provider.stringResId);
                }
                ScaleType iconScaleType = provider.getScaleType();
                if (iconScaleType == null) {
                    iconScaleType = scaleType;
                }

                bitmap = createIconBitmap(bitmap, text, iconScaleType);
                synchronized (loadingIndices) {
                    // The cache put and the marker removal both happen only if no drop occurred
                    // since the constructor.
                    if (version == cacheVersion) {
                        bitmapCache.put(position, bitmap);
                        loadingIndices.remove(position);
                    }
                }
                // postInvalidate is the way to request a redraw from a thread other than the UI
                // thread.
                postInvalidate();
            }

        }
    }

    public void setIcons(String[] thumbPaths) {
        allIcons = null;
        icons.clear();
        for (String path : thumbPaths) {
            icons.add(new IconProvider(path));
        }
        clearCache();
    }

    /**
     * The providers are copied into icons; the argument list itself is not kept.
     */
    public void setIcons(List<IconProvider> thumbs) {
        allIcons = null;
        icons.clear();
        icons.addAll(thumbs);
        clearCache();
    }

    public void setIcons(IconProvider[] thumbs) {
        allIcons = null;
        icons.clear();
        for (IconProvider t : thumbs) {
            icons.add(t);
        }
        clearCache();
    }
}
