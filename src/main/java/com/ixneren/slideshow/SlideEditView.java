/*
 * Interactive editor for one slide. It draws a background bitmap and layered top images (stickers,
 * animated stickers, text, photos) inside a letterboxed rectangle, and turns touch gestures into
 * edits of a cloned Slide model. setSlide clones the model and submits an ImagesLoader to a
 * two-thread executor; the loader decodes the background and fills a synchronized bitmap cache
 * that onDraw also reads and fills. Touches go first to an active plugin, then to the context
 * menu, then to the move/scale/rotate detector. Its end callback writes the transform into the
 * background, the selected top image or the pan-and-zoom center, depending on the edit mode. Hit
 * testing reads a quarter-size offscreen preview in which each top image is painted in its own
 * palette color.
 */
package com.ixneren.slideshow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.core.content.res.ResourcesCompat;

import com.google.gson.Gson;
import com.ixneren.common.FileUtil;
import com.ixneren.common.android.AnalyticsFactory;
import com.ixneren.common.android.AnimatedBitmap;
import com.ixneren.common.android.BitmapHelper;
import com.ixneren.common.android.Colors;
import com.ixneren.common.android.GeneralPath;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.ImageAspectRatioCache;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.MoveScaleRotateGestureDetector;
import com.ixneren.common.android.UnitsHelper;
import com.ixneren.common.android.media.model.AnimatedSticker;
import com.ixneren.common.android.media.model.Crop;
import com.ixneren.common.android.media.model.Image;
import com.ixneren.common.android.media.model.Sticker;
import com.ixneren.common.android.textrendering.TextSpec;
import com.ixneren.common.math.MathF;
import com.ixneren.common.math.Point2F;
import com.ixneren.common.math.Range2F;
import com.ixneren.content.catalog.ContentItem;
import com.ixneren.content.packs.InstalledContentItems;
import com.ixneren.slideshow.SlideEditImageContextMenu.Option;
import com.ixneren.slideshow.lib.R;
import com.ixneren.slideshow.model.Slide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SlideEditView extends View implements MoveScaleRotateGestureDetector.OnGestureListener {
	/**
	 * Size of the pan-and-zoom marker. drawSlide converts it to pixels and divides by the decoded
	 * icon width to get the icon's draw scale.
	 */
	private static final int PAN_AND_ZOOM_ICON_SIZE_DP = 96;

	/**
	 * Number of distinct hit-test colors. Top images at or past this index are not painted into
	 * the preview, so hitTestTopImage cannot return them.
	 */
	private static final int PALETTE_SIZE = 128;
	private static final int[] palette = new int[PALETTE_SIZE];
	static {
		int index = 0;

		// Channel levels. The loops walk r, g and b over these six values, which gives 215
		// non-black colors, and only the first 128 are kept. The first entry is r=0, g=0, b=0xFF
		// (0xFF0000FF) and the second is 0xFF0000CC. Neighbouring levels differ by at least 0x33,
		// so the per-channel tolerance of 8 in hitTestTopImage can match at most one entry.
		int[] v = { 0, 0xFF, 0xCC, 0x66, 0x33, 0x99 };
		main: for (int r = 0; r < v.length; r++)
			for (int g = 0; g < v.length; g++)
				for (int b = 0; b < v.length; b++) {
					// skip black, which is the background of the preview
					if (r == 0 && g == 0 && b == 0)
						continue;

					// Alpha is forced to 0xFF so preview pixels keep their exact color when read
					// back.
					int color = 0xFF << 24 | v[r] << 16 | v[g] << 8 | v[b];
					palette[index++] = color;
					// The labeled break leaves all three loops once the table is full.
					if (index >= palette.length)
						break main;
				}
	}

	/**
	 * onContextOption compares options by identity, so the three lists below share these same
	 * instances instead of creating new ones.
	 */
	private static final SlideEditImageContextMenu.Option deleteOption =
		new SlideEditImageContextMenu.Option(R.drawable.ic_menu_delete, R.string.menu_delete);
	private static final Option mirrorOption =
		new SlideEditImageContextMenu.Option(R.drawable.ic_menu_mirror, R.string.menu_mirror);
	private static final Option imageActionOption =
		new SlideEditImageContextMenu.Option(R.drawable.ic_menu_image_action, R.string.menu_image_action);
	private static final Option textOption =
		new SlideEditImageContextMenu.Option(R.drawable.ic_menu_text, R.string.menu_edit_text);
	private static final Option cropOption =
		new SlideEditImageContextMenu.Option(R.drawable.ic_menu_crop, R.string.menu_crop);

	/**
	 * Menu contents per top-image type, chosen in onImageTapped: stickers can be deleted or
	 * mirrored, photos can also be cropped or get the image action, and text can be deleted or
	 * edited.
	 */
	private static final List<Option> stickerMenuOptions;
	private static final List<Option> imageMenuOptions;
	private static final List<Option> textMenuOptions;
	static {
		stickerMenuOptions = new ArrayList<SlideEditImageContextMenu.Option>();
		stickerMenuOptions.add(deleteOption);
		stickerMenuOptions.add(mirrorOption);

		imageMenuOptions = new ArrayList<SlideEditImageContextMenu.Option>();
		imageMenuOptions.add(deleteOption);
		imageMenuOptions.add(mirrorOption);
		imageMenuOptions.add(cropOption);
		imageMenuOptions.add(imageActionOption);

		textMenuOptions = new ArrayList<SlideEditImageContextMenu.Option>();
		textMenuOptions.add(deleteOption);
		textMenuOptions.add(textOption);
	}

	/**
	 * Callbacks through which the hosting screen learns about edits. onEditText arrives from a
	 * posted runnable a short delay after the tap or menu choice.
	 */
	interface SlideEditViewListener {
		void onImageOptionSelected(int index);

		void onTouchDown();

		void onCropStarted();

		void onCropApplied();

		void onBackgroundChanged();

		void onVideoIconClicked();

		void onEditText(TextSpec textSpec, int index,
			   boolean isFloatingImage);
	}

	/**
	 * OVERLAY switches the backdrop drawable in onDraw. VIDEO shows the play icon whenever nothing
	 * is selected. ImagesLoader falls back to REGULAR when the background file is missing.
	 */
	enum SlideType {
		REGULAR,
		OVERLAY,
		VIDEO
	}

	/**
	 * Decides which target onGestureEnd writes a finished gesture into, and which element
	 * drawSlide moves while a gesture is in progress.
	 */
	private enum EditMode {
		BACKGROUND,
		TOP_IMAGE,
		ZOOM_AREA
	}

	/**
	 * Saves only the selection index and the edit mode. onRestoreInstanceState puts both back as
	 * they are, without checking them against the current slide's image count.
	 */
	private static class SavedState extends BaseSavedState {

		private final int selectedIndex;
		/**
		 * EditMode.valueOf in getEditMode throws for a name that is not a constant of the enum.
		 */
		private final String modeName;

		/**
		 * Fields must be written in the same order the Parcel constructor reads them back: index
		 * first, then mode name.
		 */
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(selectedIndex);
			out.writeString(modeName);
		}

		public static final Parcelable.Creator<SavedState> CREATOR =
				new Parcelable.Creator<SavedState>() {
					public SavedState createFromParcel(Parcel in) {
						return new SavedState(in);
					}

					public SavedState[] newArray(int size) {
						return new SavedState[size];
					}
				};

		private SavedState(Parcel in) {
			super(in);
			selectedIndex = in.readInt();
			modeName = in.readString();
		}

		/**
		 * The mode is stored by its enum name.
		 */
		private SavedState(Parcelable superState, EditMode mode, int selectedIndex) {
			super(superState);
			this.selectedIndex = selectedIndex;
			this.modeName = mode.name();
		}

		EditMode getEditMode () {
			return EditMode.valueOf(modeName);
		}

		int getSelectedIndex() {
			return selectedIndex;
		}
	}

	/**
	 * Used only by drawBackgroundPreview to fill the whole target canvas before the slide is drawn
	 * on it.
	 */
	private Paint backgroundPaint = new Paint();
	private Paint bitmapPaint = new Paint();
	private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Path strokePath = new Path();

	/**
	 * Shut down in onDetachedFromWindow and recreated in onAttachedToWindow, so loads can still be
	 * submitted after the view is reattached.
	 */
	private ExecutorService executor = Executors.newFixedThreadPool(2);
	/**
	 * The loader currently in flight. reloadImages and reloadBackground replace it, and a full
	 * load clears it itself when finished.
	 */
	private ImagesLoader imagesLoader = null;

	private Drawable backgroundDrawable;
	private Drawable overlayDrawable;
	private Drawable leftEdgeDrawable;
	private Drawable rightEdgeDrawable;
	private Drawable topEdgeDrawable;
	private Drawable bottomEdgeDrawable;
	/**
	 * Thickness of the shadow strips drawn outside the letterboxed slide rectangle (4 dp).
	 */
	private int edgeWidth;

	private Slide slide;

	private Bitmap backgroundBitmap = null;
	/**
	 * When set, drawSlide swaps it into backgroundBitmap before drawing.
	 */
	private Bitmap pendingBitmap = null;
	private Bitmap videoIcon;

	/**
	 * True from setSlide until the loader posts the decoded background. While true, the bitmap is
	 * drawn fitted to the slide width and centered, ignoring the model's center, scale and
	 * rotation.
	 */
	private boolean backgroundPending;

	/**
	 * The slide area in view coordinates, with the slide's aspect ratio, computed by
	 * updateImageRect. Most stored ratios are fractions of its width or height.
	 */
	private Rect imageRect = new Rect();
	private Matrix matrix = new Matrix();
	/**
	 * Set by any model edit and cleared only in setSlide; hosts read it through isDirty.
	 */
	private boolean dirty = false;

	/**
	 * Quarter-size offscreen bitmap holding the color-coded hit-test rendering; recreated when the
	 * size or aspect ratio changes.
	 */
	private Bitmap previewBitmap;
	private Canvas previewCanvas;

	private SlideEditViewListener listener;
	
	private String documentPath;

	/**
	 * Synchronized because the loader thread and the UI thread both read and write it. Keys come
	 * from cacheKey; animated sticker frames add ":frameIndex".
	 */
	private Map<String, Bitmap> bitmapCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

	/**
	 * Index into slide.getTopImages(), or -1 when nothing is selected. Sorting reorders that list,
	 * so the index is recomputed after each sort that can move the selected image.
	 */
	private int selectedIndex = -1;
	private Path selectionPath = new Path();
	private Paint selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint dashedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Four dash patterns, each shifted by half a dash from the previous one. refreshRunnable steps
	 * through them to make the selection outline's dashes crawl.
	 */
	private DashPathEffect[] dashEffects = new DashPathEffect[4];
	private float dashLength;
	/**
	 * Set by onGestureChanged when a gesture first produces a transform. On ACTION_UP it turns off
	 * tap handling, so a drag is not also treated as a tap.
	 */
	private boolean longPressTriggered = false;
	/**
	 * Touch-down position relative to imageRect's top-left corner, used later for hit testing and
	 * for zoom taps.
	 */
	private float touchDownX;
	private float touchDownY;

	private EditMode editMode = EditMode.BACKGROUND;

	private Paint fillPaint = new Paint();
	/**
	 * 24 dp. It serves as the handle radius at full scale, as the half-size of the handle's touch
	 * square, and as the margin that keeps the handle away from the slide edges.
	 */
	private float touchSlop;

	/**
	 * When set, drawSlide repaints the hit-test preview after the frame; set whenever image
	 * geometry or list order changes.
	 */
	private boolean needsRedraw = true;
	private Path tempPath = new Path();
	private Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int accentColor;
	private int highlightColor;
	/**
	 * Handle size factor: 0 hides it and 1 is full size. It is animated by drawSlide between
	 * animStartScale and animEndScale.
	 */
	private float handleScale = 0;
	private MoveScaleRotateGestureDetector gestureDetector;
	private boolean handlePressed = false;
	private boolean videoIconPressed = false;
	/**
	 * Time origin for animated sticker frame selection in loadImageBitmap.
	 */
	private long startTimeMs;

	private float animCenterX;
	private float animCenterY;
	/**
	 * Start time of the 180 ms handle animation; 0 means no animation is running.
	 */
	private long animStartMs = 0;
	private float animStartScale;
	private Bitmap handleIcon;
	private float animEndScale;
	private Interpolator animInterpolator = new AccelerateDecelerateInterpolator();
	private float animStartCenterY;
	private float animEndCenterY;
	private float animStartCenterX;
	private float animEndCenterX;

	/**
	 * The context menu opened from the handle. It draws last over the slide and gets the first
	 * look at touches after any plugin.
	 */
	private SlideEditImageContextMenu contextMenu = new SlideEditImageContextMenu(this);

	/**
	 * While non-null, the plugin owns drawing and touch input. commitPlugin applies its result and
	 * clears it.
	 */
	private SlideEditViewPlugin plugin = null;
	/**
	 * Transition shown while the crop plugin opens; drawn instead of the plugin until its progress
	 * reaches 1.
	 */
	private AnimatedBitmap animatedBitmap = null;

	private SlideType slideType;
	private AspectRatio aspectRatio;

	public SlideEditView(final Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		init(context);
	}

	/**
	 * Lays out the background for the current aspect ratio and marks the slide dirty. It neither
	 * recomputes imageRect nor invalidates.
	 */
	void applyAspectRatio() {
		SlideshowRenderer.applyAutoLayout(getSlide().getBackground(), aspectRatio);
		dirty = true;
	}

	/**
	 * Commits any plugin first, so a pending crop lands on the image that is still selected. Zoom
	 * mode is kept; any other mode falls back to BACKGROUND.
	 */
	void deselect() {
		if (plugin != null) {
			commitPlugin();
		}

		selectedIndex = -1;
		if (editMode != EditMode.ZOOM_AREA) {
			editMode = EditMode.BACKGROUND;
		}
		contextMenu.hide();
		startPopAnimation();
		invalidate();
	}

	void setAllowSlidePanAndZoom(boolean allowPanZoom) {
		slide.setAllowPanAndZoom(allowPanZoom);
		invalidate();
	}

	public boolean isDirty() {
		return dirty;
	}

	Slide getSlide() {
		return slide;
	}

	String getDocumentPath() {
		return documentPath;
	}

	/**
	 * The id prefix tells animated stickers from static ones. The center is random within 0.4 to
	 * 0.6 of the slide, for example Math.random()=0.25 gives 0.45. Width is the natural width
	 * divided by scaleDiff, with the divisor held at 1 or more: scaleDiff 0.5 keeps the natural
	 * width, scaleDiff 2 halves it. Posting refreshRunnable starts the frame loop for animated
	 * stickers.
	 */
	void addSticker(Sticker sticker, float scaleDiff) {
		String pathWithType = "sticker:" + sticker.getId().toString();
		int type = Image.TYPE_STICKER;
		if (sticker instanceof AnimatedSticker) {
			pathWithType = "animated_sticker:" + sticker.getId().toString();
			type = Image.TYPE_ANIMATED_STICKER;
		}

		float x = Range2F.remap(0f, 1f, (float) Math.random(), 0.4f, 0.6f);
		float y = Range2F.remap(0f, 1f, (float) Math.random(), 0.4f, 0.6f);
		Image image = new Image(type,
				pathWithType, sticker.getId(), x, y,
				sticker.getNaturalWidth() / MathF.maxFloat(scaleDiff, 1), false, 0f, sticker.getLayer());
		addTopImage(image);

		post(refreshRunnable);
	}

	void addText(TextSpec textSpec, String documentId) {
		float x = Range2F.remap(0f, 1f, (float) Math.random(), 0.4f, 0.6f);
		float y = Range2F.remap(0f, 1f, (float) Math.random(), 0.4f, 0.6f);
		float widthRatio = 0.6f;

		// Text is at layer 7 and starts at 0.6 of the slide width.
		Image image = new Image(Image.TYPE_TEXT, documentId, null, x, y, widthRatio, false, 0, 7);
		setTextSpec(image, textSpec);
		addTopImage(image);
	}

	/**
	 * TextSpec is stored as Gson JSON in the image's extra properties; openTextEditor parses it
	 * back into a TextSpec.
	 */
	private static void setTextSpec(Image image, TextSpec textSpec) {
		Log.mustBeTrue(image.getType() == Image.TYPE_TEXT);

		String json = new Gson().toJson(textSpec);
		image.setExtraProperties(json);
	}

	/**
	 * Loads the bitmap on the calling thread so its size is known for the selection path and
	 * handle placement. The list is sorted before indexOf because sorting can move the new image.
	 * Selecting and animating are skipped before layout, when imageRect is still empty.
	 */
	void addTopImage(Image image) {
		dirty = true;
		slide.addTopImage(image);
		loadImageBitmap(image);
		sortTopImages();
		if (getWidth() > 0) {
			setSelection(slide.getTopImages().indexOf(image));
			animateToCenter();
		}
		contextMenu.hide();
		needsRedraw = true;
		invalidate();
	}

	void clearTopImages() {
		dirty = true;
		slide.clearTopImages();
		needsRedraw = true;
		invalidate();
	}

	/**
	 * Keeps redrawing every 100 ms while the view is shown and something is selected or any
	 * animated sticker exists; otherwise the loop stops. The dash phase advances every 200 ms over
	 * a cycle of 800 ms; for example 1450 ms gives 1450 % 800 = 650 and 650 / 200 = phase 3.
	 * removeCallbacks drops any copy posted from elsewhere, so only one loop runs.
	 */
	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			if (isShown()) {
				boolean anyAnimated = false;
				if (selectedIndex >= 0) {
					int i = (int) (System.currentTimeMillis() % (dashEffects.length * 200)) / 200;
					dashedPaint.setPathEffect(dashEffects[i]);
					anyAnimated = true;
				}

				List<Image> topImages = slide.getTopImages();
				// Any animated sticker keeps the loop running even when nothing is
				// selected.
				for (int i=0; i<topImages.size() && !anyAnimated; i++) {
					Image image = topImages.get(i);
					if (image.getType()==Image.TYPE_ANIMATED_STICKER) {
						anyAnimated = true;
					}
				}

				if (anyAnimated) {
					invalidate();
					removeCallbacks(this);
					postDelayed(this, 100);
				}
			}
		}
	};

	void setDocumentContext(String path) {
		this.documentPath = path;
	}

	/**
	 * Returns the display bitmap for a top image, decoding it on a cache miss. For animated
	 * stickers the whole frame sheet is cached under the plain key, and each cropped frame under
	 * key plus frame index. The frame comes from the time since startTimeMs, so successive draws
	 * can return different frames. Any crop is applied after the frame is extracted. When decoding
	 * fails nothing is cached and null is returned, so the next call tries again.
	 */
	private Bitmap loadImageBitmap(Image image) {
		String key = cacheKey(image);

		AnimatedSticker animatedSticker = null;
		int frameIndex = 0;
		if (image.getType()==Image.TYPE_ANIMATED_STICKER) {
			ContentItem contentItem = InstalledContentItems.getInstance(getContext()).getItemById(image.getContentItemId());
			animatedSticker = (AnimatedSticker)InstalledContentItems.getInstance(getContext()).getStickerById(contentItem.getId());

			frameIndex = animatedSticker.getCurrentFrame(startTimeMs, false);
			key += ":"+frameIndex;
		}

		Bitmap bitmap = bitmapCache.get(key);
		if (null != bitmap) {
			return bitmap;
		}

		String rawImageKey = null;
		if (image.getType() == Image.TYPE_ANIMATED_STICKER) {
			rawImageKey = cacheKey(image);
			bitmap = bitmapCache.get(rawImageKey);
		}

		if (bitmap == null) {
			bitmap = ImageLoader.loadBitmap(getContext(),
					image.getEffectivePath(), imageRect.width(), 0.75f, documentPath);
			if (bitmap != null && image.getType() == Image.TYPE_ANIMATED_STICKER) {
				bitmapCache.put(rawImageKey, bitmap);
			}
		}

		if ( null != bitmap ) {
			if (image.getType()==Image.TYPE_ANIMATED_STICKER) {
				bitmap = animatedSticker.cropFrame(bitmap, frameIndex);
			}
			if ( image.hasCrop() ) {
				bitmap = SlideshowRenderer.cropBitmap(bitmap, image);
			}

			bitmapCache.put(key, bitmap);
		}
		return bitmap;
	}

	/**
	 * Effective path plus the crop's string form, so a changed crop maps to a new entry.
	 * removeCachedBitmap must build its key the same way to find the old one.
	 */
	private String cacheKey(Image image) {
		String key = image.getEffectivePath();
		if (image.hasCrop()) {
			key += " " + image.getCrop();
		}
		return key;
	}

	/**
	 * Drops the slide, the background bitmap and the cached bitmaps, and deactivates any plugin.
	 * After this, onDraw and onTouchEvent return early because slide is null.
	 */
	void release() {
		backgroundBitmap = null;
		slide = null;
		if (plugin != null) {
			plugin.onDeactivate();
			plugin = null;
		}

		animatedBitmap = null;
		bitmapCache.clear();
	}

	/**
	 * -1 marks the center as unset; drawSlide and onGestureEnd treat it as the slide middle (0.5,
	 * 0.5).
	 */
	void resetPanAndZoom() {
		slide.setPanAndZoomCenter(-1,-1);
	}

	/**
	 * Fits the aspect ratio into the view, centered. For a 1080x1920 view and ratio 16/9 (about
	 * 1.778), the view ratio 0.5625 is the smaller one, so the rect is 1080 wide,
	 * round(1080/1.778)=608 high, with its top at (1920-608)/2=656. For a 2000x1000 view and ratio
	 * 1, it is 1000x1000 with its left edge at 500.
	 */
	private void updateImageRect() {
		final int width = getWidth();
		final int height = getHeight();
		if (width == 0 || height == 0 || slide == null) {
			return;
		}
		float ratio = aspectRatio.getRatio();

		float viewRatio = (float) width / (float) height;
		if (viewRatio <= ratio) {
			imageRect.right = width;
			imageRect.left = 0;
			int imageHeight = Math.round(width / ratio);
			imageRect.top = (height - imageHeight) / 2;
			imageRect.bottom = imageRect.top + imageHeight;
		} else {
			imageRect.top = 0;
			imageRect.bottom = height;
			int imageWidth = Math.round(height * ratio);
			imageRect.left = (width - imageWidth) / 2;
			imageRect.right = imageRect.left + imageWidth;
		}

		// The preview is created only when null; setSlide with a new aspect ratio and
		// onSizeChanged null it. A 1080x608 rect gives a 270x152 preview.
		if (null == previewBitmap) {
			float previewScale = 0.25f;
			int w = (int) (previewScale * imageRect.width());
			int h = (int) (previewScale * imageRect.height());
			previewBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			previewCanvas = new Canvas(previewBitmap);
			needsRedraw = true;
		}
	}

	private void init(final Context context) {
		gestureDetector = new MoveScaleRotateGestureDetector(context, this);

		backgroundPaint.setStyle(Style.FILL);
		backgroundPaint.setColor(context.getResources().getColor(R.color.slide_edit_background));
		handlePaint.setStyle(Style.FILL);

		backgroundDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.slide_edit_background, null);
		overlayDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.slide_edit_overlay_background, null);
		bottomEdgeDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.edge_shadow_bottom, null);
		topEdgeDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.edge_shadow_top, null);
		leftEdgeDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.edge_shadow_left, null);
		rightEdgeDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.edge_shadow_right, null);

		edgeWidth = (int) UnitsHelper.dpToPx(context, 4);

		bitmapPaint.setFilterBitmap(true);

		fillPaint.setStyle(Style.FILL);
		selectionPaint.setStyle(Style.STROKE);
		selectionPaint.setStrokeWidth(UnitsHelper.dpToPx(context, 2));
		selectionPaint.setColor(Color.WHITE);

		dashedPaint.setStyle(Style.STROKE);
		dashedPaint.setStrokeWidth(UnitsHelper.dpToPx(context, 2));
		dashedPaint.setColor(Color.BLACK);
		dashLength = UnitsHelper.dpToPx(context, 6);
		// The four patterns are the same dash-gap rhythm started at different offsets, so
		// switching between them moves the dashes along the outline.
		dashEffects[0] = new DashPathEffect(new float[] {dashLength, dashLength}, 0);
		dashEffects[1] = new DashPathEffect(new float[] {0, dashLength * 0.5f, dashLength, dashLength * 0.5f}, 0);
		dashEffects[2] = new DashPathEffect(new float[] {0, dashLength, dashLength, 0}, 0);
		dashEffects[3] = new DashPathEffect(new float[] {dashLength * 0.5f, dashLength, dashLength * 0.5f, 0}, 0);
		dashedPaint.setPathEffect(dashEffects[0]);

		accentColor = getResources().getColor(R.color.accent);
		highlightColor = Colors.getPressedColor(accentColor);
		touchSlop = UnitsHelper.dpToPx(context, 24);
		handleIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_slide_edit_handle);

		strokePaint.setStyle(Style.STROKE);

		startTimeMs = System.currentTimeMillis();
	}

	/**
	 * Clones the slide, so edits stay in this view until the host reads getSlide. The passed
	 * background bitmap is shown right away in fitted mode until the loader delivers the decoded
	 * one. Loading starts only if the view is already laid out; otherwise onSizeChanged starts it.
	 * Selection, the handle, the menu and any crop transition are reset.
	 */
	void setSlide(Slide slide, Bitmap backgroundBitmap, AspectRatio aspectRatio, SlideType type) {
		this.slide = slide.clone();
		this.slideType = type;
		this.backgroundBitmap = backgroundBitmap;
		this.backgroundPending = true;
		dirty = false;

		if (type == SlideType.VIDEO) {
			videoIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_video_play);
		}

		if (aspectRatio != this.aspectRatio) {
			this.aspectRatio = aspectRatio;
			previewBitmap = null;
		}
		updateImageRect();
		needsRedraw = true;

		if (getWidth() > 0 && getHeight() > 0) {
			reloadImages();
		}

		selectedIndex = -1;
		editMode = EditMode.BACKGROUND;

		// A blank overlay slide gets its first top image selected and the handle shown 100 ms
		// later.
		if (type == SlideType.OVERLAY && Editor.isBlankSlide(getContext(), slide)) {
			// select the first top image of the overlay slide right away
			postDelayed(new Runnable() {
				@Override
				public void run() {
					setSelection(0);
					animateToCenter();
				}
			}, 100);
		}

		handleScale = 0;
		animStartMs = 0;

		contextMenu.hide();
		animatedBitmap = null;
		invalidate();

		post(refreshRunnable);
	}

	/**
	 * Marking the old loader cancelled (the field is volatile) makes it stop at its next check and
	 * drop any background it has already posted. The cache is cleared so every bitmap is decoded
	 * again for the new slide or size.
	 */
	private void reloadImages() {
		if (null != imagesLoader) {
			imagesLoader.cancelled = true;
			imagesLoader = null;
		}

		bitmapCache.clear();
		imagesLoader = new ImagesLoader(slide);

		executor.submit(imagesLoader);
	}

	/**
	 * Runs on an executor thread. It decodes the background at a power-of-two subsample and hands
	 * it to the UI thread through post, then decodes every top image into the shared cache.
	 * cancelled is checked between the steps and again inside the posted runnable.
	 */
	private class ImagesLoader implements Runnable {
		private volatile boolean cancelled = false;
		private Slide slide = null;
		private boolean backgroundOnly;

		ImagesLoader(Slide slide) {
			this(slide, false);
		}

		ImagesLoader(Slide slide, boolean backgroundOnly) {
			this.slide = slide;
			this.backgroundOnly = backgroundOnly;
		}

		@Override
		public void run() {
			if (cancelled) {
				return;
			}

			// Before layout the decode size cannot be chosen, so the load is abandoned;
			// onSizeChanged submits a new one.
			int w = getWidth();
			if (w == 0) {
				return;
			}
			Image background = slide.getBackground();
			if (cancelled) {
				return;
			}

			String backgroundPath = background.getEffectivePath();

			Bitmap bitmap = null;

			Point size = BitmapHelper.getImageSize(backgroundPath);

			// Subsample from the on-screen width, capped so the decoded width stays at or below
			// 2048, then rounded up to a power of two. Example: a 4000 px image at width ratio 1
			// in a 1080 px view gives 3, rounded to 4, about 1000 px. An 8000 px image at ratio 3
			// gives 2, raised to 4 because 8000/2 and 8000/3 exceed 2048, and 4 stays 4.
			float screenSize = w * background.getWidthRatio();
			int scale = (int) (size.x / screenSize);
			scale = Math.max(1, scale);

			// never load more than 2k bitmap
			while (size.x / scale > 2048) {
				scale++;
			}

			// round the scale up to a power of two
			int powerOfTwoScale = 1;
			while (powerOfTwoScale < scale) {
				powerOfTwoScale *= 2;
			}
			scale = powerOfTwoScale;

			// A missing file shows a placeholder bitmap and is logged. The slide type becomes
			// REGULAR, so neither the overlay backdrop nor the video icon is drawn.
			if (FileUtil.fileExists(backgroundPath)) {
				if (VideoSupportUtil.isVideoPath(backgroundPath)) {
						bitmap = VideoSupportUtil
								.loadVideoThumbnail(getContext(), background).getBitmap();
				} else {
					bitmap = BitmapHelper.loadBitmapWithRetries(backgroundPath, scale, 3);
				}
			} else {
				slideType = SlideType.REGULAR;

				final Resources resources = getContext().getResources();
				bitmap = BitmapFactory.decodeResource(resources, R.drawable.missing_background);
				HandledExceptionLoggerFactory.getLogger().logException(new IllegalStateException("Trying to edit a slide but the background is missing. File:" + backgroundPath));
			}

			// backgroundBitmap is assigned only on the UI thread. Clearing backgroundPending
			// switches drawSlide from fitted mode to the model's transform.
			if (null != bitmap) {
				final Bitmap bm = bitmap;
				post(new Runnable() {
					@Override
					public void run() {
						if (cancelled) {
							return;
						}
						backgroundBitmap = bm;
						backgroundPending = false;
						invalidate();
					}
				});
			}

			// reloadBackground's loaders stop here, leaving the top images and the cache alone.
			if (backgroundOnly) {
				return;
			}

			if (cancelled) {
				return;
			}

			// Decodes top images ahead of time so onDraw finds them in the cache instead of
			// decoding during a frame.
			for (Image image : this.slide.getTopImages()) {
				loadImageBitmap(image);
			}

			if (cancelled) {
				return;
			}

			// postInvalidate is used because this runs off the UI thread; the next frame draws the
			// cached images.
			imagesLoader = null;
			postInvalidate();
		}
	}

	public void setSlideEditViewListener(SlideEditViewListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns false when there is no plugin and true otherwise, even when the plugin was inactive
	 * and nothing was applied. The cached bitmap is removed under the old crop key before the crop
	 * changes. A first crop also resets the image's rotation and mirroring. The transition is
	 * dropped and the handle reappears on the selection.
	 */
	public boolean commitPlugin() {
		if (null == plugin) {
			return false;
		}

		if (plugin.isActive()) {
			dirty = true;

			if (plugin instanceof PluginCrop) {
				Crop crop;
				crop = ((PluginCrop)plugin).buildCrop();
				if (selectedIndex >= 0) {
					Image topImage = slide.getTopImages().get(selectedIndex);
					removeCachedBitmap(topImage);
					if (!topImage.hasCrop()) {
						// Reset rotation and mirror the first time a crop is set.
						topImage.setRotate(0f);
						topImage.setMirrored(false);
					}
					topImage.setCrop(crop);
				}
				if (listener != null) {
					listener.onCropApplied();
				}
			}

			invalidate();
		}
		plugin = null;

		animatedBitmap=null;
		if (selectedIndex>=0) {
			animateToCenter();
		}
		return true;
	}

	private void selectAt(float x, float y) {
		setSelection(hitTest(x, y));
	}

	private int hitTest(float x, float y) {
		return hitTestTopImage(x, y);
	}

	/**
	 * x and y are relative to imageRect. They are scaled to preview pixels: with a 1080x608 rect
	 * and a 270x152 preview, (540, 304) maps to (135, 76). A near-black pixel means no image.
	 * Otherwise the pixel is matched against the palette within 8 per channel, and the palette
	 * index is the top-image index.
	 */
	private int hitTestTopImage(float x, float y) {
		if (x < 0 || y < 0) {
			return -1;
		}
		x = x * previewBitmap.getWidth() / imageRect.width();
		y = y * previewBitmap.getHeight() / imageRect.height();

		if (x >= previewBitmap.getWidth() || y >= previewBitmap.getHeight()) {
			return -1;
		}

		// Alpha is masked off so only the RGB channels are compared.
		int argb = previewBitmap.getPixel((int) x, (int) y) & 0x00FFFFFF;

		int r = (argb >> 16) & 0xFF;
		int g = (argb >> 8) & 0xFF;
		int b = argb & 0xFF;

		if (r < 4 && g < 4 && b < 4) {
			return -1;
		}

		// Only as many palette entries as there are top images are tried, so stale preview pixels
		// from deleted images cannot return an out-of-range index.
		int maxIndex = Math.min(palette.length, slide.getTopImages().size());
		for (int index = 0; index < maxIndex; ++index) {
			int color = palette[index];
			int errorThreshold = 8;
			if (Math.abs(r - ((color >> 16) & 0xFF)) < errorThreshold &&
				Math.abs(g - ((color >> 8) & 0xFF)) < errorThreshold &&
				Math.abs(b - (color & 0xFF)) < errorThreshold) {
				return index;
			}
		}

		return -1;
	}

	/**
	 * Shadow strips are drawn just outside imageRect only on letterboxed sides. Everything after
	 * them is clipped to the slide rectangle: the backdrop drawable, then the crop transition, the
	 * plugin or the slide itself.
	 */
	@SuppressLint("WrongCall")
    @Override
	protected void onDraw(Canvas canvas) {
		if (slide == null) {
			return;
		}

		long now = System.currentTimeMillis();

		int w = getWidth();
		int h = getHeight();

		if (imageRect.width() < w) {
			leftEdgeDrawable.setBounds(imageRect.left - edgeWidth, imageRect.top, imageRect.left, imageRect.bottom);
			leftEdgeDrawable.draw(canvas);

			rightEdgeDrawable.setBounds(imageRect.right, imageRect.top, imageRect.right + edgeWidth, imageRect.bottom);
			rightEdgeDrawable.draw(canvas);
		}

		if (imageRect.height() < h) {
			bottomEdgeDrawable.setBounds(imageRect.left, imageRect.bottom, imageRect.right, imageRect.bottom + edgeWidth);
			bottomEdgeDrawable.draw(canvas);

			topEdgeDrawable.setBounds(imageRect.left, imageRect.top - edgeWidth, imageRect.right, imageRect.top);
			topEdgeDrawable.draw(canvas);
		}

		canvas.save();
		canvas.clipRect(imageRect);

		Drawable drawable = slideType == SlideType.OVERLAY ? overlayDrawable : backgroundDrawable;
		drawable.setBounds(imageRect);
		drawable.draw(canvas);

        // Once the transition completes it is cleared, and the plugin's own drawing takes over.
        if (animatedBitmap!=null && animatedBitmap.getProgress(now)>=1f) {
            animatedBitmap =null;
        }
		if (plugin!=null) {
			canvas.save();
            if (animatedBitmap!=null) {
                animatedBitmap.draw(canvas, now);
                invalidate();
            } else {

                plugin.onDraw(canvas);
            }
		} else {
			drawSlide(canvas, now);
		}

		canvas.restore();
	}

	/**
	 * Gesture deltas are applied only as a live preview on top of the stored model; onGestureEnd
	 * writes them into the model. With nothing selected and outside zoom mode the background
	 * follows the gesture, otherwise the selected image does. Unselected images draw from the
	 * stored model only.
	 */
	private void drawSlide(Canvas canvas, long now) {
		float dx = gestureDetector.getDeltaX();
		float dy = gestureDetector.getDeltaY();
		float scale = gestureDetector.getScale();
		float angle = gestureDetector.getSnappedRotation();

		final int w = imageRect.width();
		final int h = imageRect.height();

		if (pendingBitmap != null) {
			backgroundBitmap = pendingBitmap;
			pendingBitmap = null;
		}

		if (null != backgroundBitmap) {
			Image background = this.slide.getBackground();

			matrix.reset();
			// Fitted mode: the bitmap is centered and scaled to the slide width. For a 2000 px
			// bitmap in a 1080 px rect the scale is 0.54.
			if (backgroundPending) {
				matrix.postTranslate(-backgroundBitmap.getWidth() / 2, -backgroundBitmap.getHeight() / 2);
				float bitmapScale = (float) w / backgroundBitmap.getWidth();
				matrix.postScale(bitmapScale, bitmapScale);

				matrix.postTranslate(imageRect.centerX(), imageRect.centerY());
			} else {
				// The center ratios pick which point of the bitmap lands on the slide center, and
				// widthRatio is the bitmap width in slide widths. For widthRatio 1.2, w 1080 and a
				// 1000 px bitmap, the scale is 1.296.
				matrix.postTranslate(-backgroundBitmap.getWidth() * background.getCenterXRatio(),
						-backgroundBitmap.getHeight() * background.getCenterYRatio());

				float bitmapScale = background.getWidthRatio() * w / backgroundBitmap.getWidth();
				float rotation = background.getRotate();
				if (selectedIndex == -1 && editMode != EditMode.ZOOM_AREA) {
					bitmapScale *= scale;
					rotation += angle;
				}
				matrix.postScale(bitmapScale, bitmapScale);
				matrix.postRotate(rotation);
				matrix.postTranslate(imageRect.centerX(), imageRect.centerY());

				if (selectedIndex == -1 && editMode != EditMode.ZOOM_AREA) {
					matrix.postTranslate(dx, dy);
				}
			}

			canvas.drawBitmap(backgroundBitmap, matrix, bitmapPaint);
		}

		int maxIndex = slide.getTopImages().size();
		for (int i = 0; i < maxIndex; ++i) {
			Image image = slide.getTopImages().get(i);

			// The selected image gets the gesture's rotation, scale and translation on top of its
			// stored values.
			if (i == selectedIndex) {
				Bitmap bitmap = loadImageBitmap(image);
				if (null == bitmap) {
					continue;
				}

				matrix.reset();
				matrix.postTranslate(-bitmap.getWidth() / 2, -bitmap.getHeight() / 2);
				float newWidth = image.getWidthRatio() * w;

				// Mirrored images take the negated rotation; updateSelectionPath mirrors crop
				// outlines with a -1 x scale.
				if (image.isMirrored()) {
					matrix.postRotate(-image.getRotate() - angle);
				} else {
					matrix.postRotate(image.getRotate() + angle);
				}
				float bitmapScale = newWidth / bitmap.getWidth() * scale;

				// text may grow up to 6 times the slide width, other images up to twice
				if (image.getType()==Image.TYPE_TEXT) {
					if (image.getWidthRatio() * scale>6f) {
						scale = 6f / image.getWidthRatio();
						bitmapScale =  newWidth / bitmap.getWidth() * scale;
					}
				} else {
					if (image.getWidthRatio() * scale > 2f) {
						scale = 2f / image.getWidthRatio();
						bitmapScale =  newWidth / bitmap.getWidth() * scale;
					}
				}

				SlideshowRenderer.applyMirroredScale(matrix, image, bitmapScale);

				float translateX = image.getCenterXRatio() * w + imageRect.left + dx;
				float translateY = image.getCenterYRatio() * h + imageRect.top + dy;
				matrix.postTranslate(translateX, translateY);
				canvas.drawBitmap(bitmap, matrix, bitmapPaint);
				// The outline uses the unnegated angle; updateSelectionPath handles mirroring for
				// crop outlines itself.
				updateSelectionPath(image, bitmap, bitmapScale, image.getRotate() + angle, translateX, translateY);
			} else {
				Bitmap bitmap = loadImageBitmap(image);
				if (null == bitmap) {
					continue;
				}
				float translateX = image.getCenterXRatio() * w + imageRect.left;
				float translateY = image.getCenterYRatio() * h + imageRect.top;

				matrix.reset();
				matrix.postTranslate(-bitmap.getWidth() / 2, -bitmap.getHeight() / 2);

				float newWidth = image.getWidthRatio() * w;
				if (image.isMirrored()) {
					matrix.postRotate(-image.getRotate());
				} else {
					matrix.postRotate(image.getRotate());
				}
				float bitmapScale = newWidth / bitmap.getWidth();
				SlideshowRenderer.applyMirroredScale(matrix, image, bitmapScale);

				matrix.postTranslate(translateX, translateY);
				canvas.drawBitmap(bitmap, matrix, bitmapPaint);

				// The border path is built in slide-relative coordinates and then shifted by the
				// rect's top-left corner to match the bitmaps.
				float strokeWidth = SlideshowRenderer.getBorderWidthPixels(image, w);
				if (strokeWidth > 0) {
					strokePaint.setStrokeWidth(strokeWidth);
					strokePaint.setColor(SlideshowRenderer.getBorderColorOrDefault(image));
					if (image.hasCrop()) {
						SlideshowRenderer.fillCropPath(image, w, h, strokePath);
					} else {
						SlideshowRenderer.fillRectPath(image, w, h, bitmap, strokePath);
					}
					matrix.reset();

					matrix.postTranslate(imageRect.left, imageRect.top);
					strokePath.transform(matrix);
					canvas.drawPath(strokePath, strokePaint);
				}
			}
		}

		// Drawn twice, white solid and then black dashed; refreshRunnable's phase changes make the
		// dashes crawl.
		if (selectedIndex >= 0) {
			canvas.drawPath(selectionPath, selectionPaint);
			canvas.drawPath(selectionPath, dashedPaint);
		}

		if (slideType == SlideType.VIDEO && selectedIndex<0) {
			canvas.drawBitmap(videoIcon,
					imageRect.centerX() - videoIcon.getWidth() / 2,
					imageRect.centerY() - videoIcon.getHeight() / 2, null);
		}

		// Handle animation over 180 ms. At 90 ms elapsed, t is 0.5, and the accelerate-decelerate
		// curve also maps 0.5 to 0.5, so the handle is halfway. The view keeps invalidating until
		// t reaches 1, then snaps to the end values.
		if (animStartMs > 0) {
			float t = Range2F.remap(0, 180, (int) (now - animStartMs), 0, 1);
			if (t >= 1f) {
				animCenterX = animEndCenterX;
				animCenterY = animEndCenterY;
				handleScale = animEndScale;
				animStartMs = 0;
			} else {
				t = animInterpolator.getInterpolation(t);
				animCenterX = Range2F.remap(0, 1, t, animStartCenterX, animEndCenterX);
				animCenterY = Range2F.remap(0, 1, t, animStartCenterY, animEndCenterY);
				handleScale = Range2F.remap(0, 1, t, animStartScale, animEndScale);
				invalidate();
			}
		}

		// The circle's radius is handleScale times touchSlop; it is drawn in the highlight color
		// while pressed.
		if (handleScale > 0) {
			int color = handlePressed ? highlightColor : accentColor;
			handlePaint.setColor(color);

			float radius = handleScale * touchSlop;
			canvas.drawCircle(animCenterX, animCenterY, radius, handlePaint);

			matrix.reset();
			matrix.postTranslate(-handleIcon.getWidth() / 2, -handleIcon.getHeight() / 2);
			matrix.postScale(handleScale, handleScale);
			matrix.postTranslate(animCenterX, animCenterY);

			canvas.drawBitmap(handleIcon, matrix, null);
		}

		contextMenu.draw(canvas);

		// The marker sits at the stored pan-and-zoom center, or at the middle when unset. It
		// follows the drag delta live and is kept 96 px inside the slide edges.
		if (editMode == EditMode.ZOOM_AREA && slide.isAllowPanAndZoom()) {
			float zoomX = 0.5f;
			float zoomY = 0.5f;
			if (slide.getPanAndZoomCenterX() != -1) {
				zoomX = slide.getPanAndZoomCenterX();
				zoomY = slide.getPanAndZoomCenterY();
			}
			Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_zoom_area);
			matrix.reset();
			matrix.postTranslate(-icon.getWidth()/2,-icon.getWidth()/2);
			float iconScale = UnitsHelper.dpToPx(getContext(), PAN_AND_ZOOM_ICON_SIZE_DP) / icon.getWidth();
			matrix.postScale(iconScale, iconScale);

			float x = zoomX * imageRect.width() + imageRect.left + dx;
			float y = zoomY * imageRect.height() + imageRect.top + dy;

			x = Range2F.clampFloat(x, imageRect.left + 96, imageRect.right - 96);
			y = Range2F.clampFloat(y, imageRect.top + 96, imageRect.bottom - 96);

			matrix.postTranslate(x,y);

			canvas.drawBitmap(icon, matrix, null);
		}

		// Repainted after the frame, once selection and sorting have settled the order of the top
		// images.
		if (needsRedraw) {
			needsRedraw = false;
			renderPreview();
		}
	}

	// Draws each top image in its own palette color, used for hit testing.
	private void renderPreview() {
		// Black background means no hit. Later images paint over earlier ones, so the highest
		// layer wins where they overlap. Only stored transforms are used, without gesture deltas
		// or mirroring. The preview is the slide rectangle scaled down, so its own size serves as
		// the slide width and height.
		fillPaint.setColor(Color.BLACK);
		int w = previewBitmap.getWidth();
		int h = previewBitmap.getHeight();
		previewCanvas.drawRect(0, 0, w, h, fillPaint);
		float scaleX = w;
		float scaleY = h;

		int maxIndex = Math.min(slide.getTopImages().size(), palette.length);
		for (int i = 0; i < maxIndex; ++i) {
			Image image = slide.getTopImages().get(i);
			fillPaint.setColor(palette[i]);
			float translateX;
			float translateY;
			// A crop path is scaled by the image's displayed width only, matching how
			// updateHandleEndCenter places the handle on crop points.
			if (image.hasCrop()) {
				image.getCrop().getGeneralPath().writeToPath(tempPath);
				matrix.reset();
				float newWidth = image.getWidthRatio() * scaleX;
				matrix.postScale(newWidth, newWidth);
				matrix.postRotate(image.getRotate());
				translateX = image.getCenterXRatio() * scaleX;
				translateY = image.getCenterYRatio() * scaleY;
				matrix.postTranslate(translateX, translateY);
				tempPath.transform(matrix);
			} else {
				Bitmap bitmap = loadImageBitmap(image);
				float width = image.getWidthRatio() * scaleX;
				// Until the bitmap is decoded, the image is given a height of one preview pixel,
				// which leaves it almost impossible to hit.
				float height = bitmap == null ? 1 : bitmap.getHeight() * width / bitmap.getWidth();
				width *= 0.5f;
				height *= 0.5f;
				tempPath.reset();
				tempPath.moveTo(-width, -height);
				tempPath.lineTo(width, -height);
				tempPath.lineTo(width, height);
				tempPath.lineTo(-width, height);
				tempPath.close();
				matrix.reset();
				matrix.postRotate(image.getRotate());
				translateX = image.getCenterXRatio() * scaleX;
				translateY = image.getCenterYRatio() * scaleY;
				matrix.postTranslate(translateX, translateY);
				tempPath.transform(matrix);
			}

			previewCanvas.drawPath(tempPath, fillPaint);
		}
	}

	/**
	 * Builds the outline of the selected image in view coordinates. Crop path points are in units
	 * of the image width, so both axes are scaled by the displayed width, with x flipped for
	 * mirrored images. Uncropped images use a unit square scaled by the bitmap's displayed width
	 * and height.
	 */
	private void updateSelectionPath(Image image, Bitmap bitmap, float scale, float angle, float x, float y) {
		selectionPath.reset();
		matrix.reset();
		if (image.hasCrop()) {
			image.getCrop().getGeneralPath().writeToPath(selectionPath);
			matrix.postScale(scale * bitmap.getWidth(), scale * bitmap.getWidth());
			if (image.isMirrored()) {
				matrix.postScale(-1, 1);
			}
		} else {
			selectionPath.moveTo(-0.5f, -0.5f);
			selectionPath.lineTo(0.5f, -0.5f);
			selectionPath.lineTo(0.5f, 0.5f);
			selectionPath.lineTo(-0.5f, 0.5f);
			selectionPath.close();
			matrix.postScale(scale * bitmap.getWidth(), scale * bitmap.getHeight());
		}
		matrix.postRotate(angle);
		matrix.postTranslate(x, y);
		selectionPath.transform(matrix);
	}

	/**
	 * Both the preview size and the background decode size depend on the view size, so the preview
	 * is rebuilt and every image is reloaded.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w == 0 || h == 0) {
			return;
		}

		previewBitmap = null;
		updateImageRect();
		if (null != slide) {
			reloadImages();
		}
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// The cast assumes the state came from onSaveInstanceState of this class.
		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());
		selectedIndex = ss.getSelectedIndex();
		editMode = ss.getEditMode();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A shut-down executor cannot accept tasks, so a fresh pool replaces it when the view
		// returns to a window.
		if (executor.isShutdown()) {
			executor = Executors.newFixedThreadPool(2);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		executor.shutdown();
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		// refreshRunnable stops itself while the view is hidden, so it is restarted here.
		if (visibility == VISIBLE) {
			post(refreshRunnable);
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		return new SavedState(superState, editMode, selectedIndex);
	}

	private void removeCachedBitmap(Image image) {
		String key = cacheKey(image);
		bitmapCache.remove(key);
	}

	/**
	 * Routing order: the plugin takes every touch, then the context menu, then presses on the
	 * handle or the video icon, then the gesture detector. On ACTION_UP one outcome is chosen:
	 * handle tap, video icon tap, end of a drag, zoom tap, or selection tap.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (slide == null) {
			// ignore
			return true;
		}

		if (plugin != null) {
			return plugin.onTouchEvent(e);
		}

		final int action = e.getActionMasked();
		final float x = e.getX();
		final float y = e.getY();
		if (action==MotionEvent.ACTION_DOWN) {
			// Recorded before the context menu gets the event, so the touch-down position is
			// updated even when the menu consumes the touch.
			touchDownX = x - imageRect.left;
			touchDownY = y - imageRect.top;
			longPressTriggered = false;
		}

		if (contextMenu.onTouchEvent(e)) {
			return true;
		}

		if (action==MotionEvent.ACTION_DOWN) {
			if (listener!=null && editMode!=EditMode.ZOOM_AREA) {
				listener.onTouchDown();
			}
			if (!contextMenu.isVisible() && isInHandle(x,y)) {
				handlePressed = true;
				invalidate();
			}
			if (slideType==SlideType.VIDEO && editMode==EditMode.BACKGROUND && isInVideoIcon(x,y)) {
				videoIconPressed = true;
			}
		}

		// While the handle is held, the detector gets no events, so pressing the handle never
		// moves the image.
		if (!handlePressed) {
			gestureDetector.onTouchEvent(e);
		}

		if (action==MotionEvent.ACTION_UP) {
			if (handlePressed) {
				handlePressed = false;
				invalidate();
				if (isInHandle(x,y)) {
					playSoundEffect(SoundEffectConstants.CLICK);
					onImageTapped();
				}
			} else if (videoIconPressed) {
				videoIconPressed = false;
				if (isInVideoIcon(x,y)) {
					listener.onVideoIconClicked();
				}
			} else if (longPressTriggered) {
				if (selectedIndex>=0) {
					animateToCenter();
				}
			} else if (editMode==EditMode.ZOOM_AREA) {
				// The touch-down point becomes a 0 to 1 fraction of the rect; 270 px into a 1080
				// px wide rect gives 0.25. Taps outside the slide are ignored.
				if (slide.isAllowPanAndZoom()) {
					float zoomX = touchDownX / imageRect.width();
					float zoomY = touchDownY / imageRect.height();
					if (zoomX>=0 && zoomX<=1 && zoomY>=0 && zoomY<=1) {
						slide.setPanAndZoomCenter(zoomX,zoomY);
						invalidate();
					}
				}
			} else {
				// Hit testing uses the touch-down point. Tapping the selected text opens the
				// editor, tapping any other selected image deselects it, and tapping another image
				// or empty space changes the selection.
				Log.mustBeTrueWithMessage(previewBitmap!=null,"Wrongly identified click as an element selection");
				int hit = hitTest(touchDownX, touchDownY);

				if (hit == selectedIndex) {
					if (selectedIndex>=0 && selectedIndex < slide.getTopImages().size() &&
							slide.getTopImages().get(selectedIndex).getType() == Image.TYPE_TEXT) {
						openTextEditor(false);
					} else {
						deselect();
						startPopAnimation();
					}
				} else {
					setSelection(hit);
					if (editMode == EditMode.TOP_IMAGE) {
						animateToCenter();
					} else {
						startPopAnimation();
					}
				}
			}
		}

		return true;
	}

	/**
	 * Opens the context menu anchored at the handle's current center; outside TOP_IMAGE mode the
	 * handle only shrinks away.
	 */
	private void onImageTapped() {
		if (editMode != EditMode.TOP_IMAGE) {
			startPopAnimation();
			return;
		}
		Image image = slide.getTopImages().get(selectedIndex);
		
		// Stickers get the sticker menu, text the text menu and photos the image menu; any other
		// type passes null options.
		List<Option> options = null;
		if (image.getType() == Image.TYPE_TEXT) {
			options = textMenuOptions;
		} else if (image.getType()==Image.TYPE_STICKER) {
			options = stickerMenuOptions;
		} else if (image.getType()==Image.TYPE_ANIMATED_STICKER) {
			options = stickerMenuOptions;
		} else if (image.getType()==Image.TYPE_PHOTO) {
			options = imageMenuOptions;
		}

		contextMenu.show(animCenterX, animCenterY, handleIcon, options);
	}

	private boolean isInVideoIcon(float x, float y) {
		return MathF.abs(x - imageRect.centerX())<= videoIcon.getWidth()/2 &&
				MathF.abs(y - imageRect.centerY())<= videoIcon.getHeight()/2;
	}

	/**
	 * The handle reacts only once it has grown to at least half size. The touch area is a square
	 * of plus or minus touchSlop around its center.
	 */
	private boolean isInHandle(float x, float y) {
		if (handleScale<0.5f) {
			return false;
		}

		return MathF.abs(x - animCenterX)<=touchSlop &&
				MathF.abs(y - animCenterY)<=touchSlop;
	}

	/**
	 * Writes the finished gesture into the model, using the same deltas drawSlide previewed, and
	 * marks the slide dirty.
	 */
	@Override
	public void onGestureEnd(MoveScaleRotateGestureDetector gestureDetector) {
		if (slide == null) {
			return;
		}
		if (gestureDetector.hasTransform()) {
			dirty = true;
			float deltaX = gestureDetector.getDeltaX();
			float deltaY = gestureDetector.getDeltaY();

			float scale = gestureDetector.getScale();
			float angle = gestureDetector.getSnappedRotation();

			if (editMode== EditMode.BACKGROUND) {
				Image background = slide.getBackground();
				if (background!=null) {
					// The drag is first rotated back into the background bitmap's frame and
					// negated, because moving the picture right shifts the bitmap point at the
					// slide center to the left. Both components are divided by the displayed
					// bitmap width; Y is then multiplied by width/height because center Y is a
					// fraction of the bitmap height. Example: rect width 1000, widthRatio 1, a
					// 2000x1000 bitmap, no rotation and a 100 px downward drag give -0.1 * 2 =
					// -0.2.
					matrix.reset();
					matrix.postRotate(-background.getRotate());
					float[] v = new float[2];
					v[0] = deltaX;
					v[1] = deltaY;
					matrix.mapVectors(v);

					float centerXRatioDelta = -v[0] / imageRect.width() / background.getWidthRatio();
					float centerYRatioDelta = -v[1] / imageRect.width() / background.getWidthRatio();

					if (backgroundBitmap != null) {
						centerYRatioDelta *=
								(float) backgroundBitmap.getWidth() / backgroundBitmap.getHeight();
					}
					
					background.setCenterXRatio(background.getCenterXRatio() + centerXRatioDelta);
					background.setCenterYRatio(background.getCenterYRatio() + centerYRatioDelta);

					if (scale!=1) {
						background.setWidthRatio(background.getWidthRatio() * scale, true);
					}
					background.setRotate(background.getRotate()+angle, true);

					if (listener != null) {
						listener.onBackgroundChanged();
					}
				}
			} else if (editMode == EditMode.TOP_IMAGE) {
				Image image = null;
				if (slide != null) {
					if (selectedIndex >= 0 && selectedIndex < slide.getTopImages().size()) {
						image = slide.getTopImages().get(selectedIndex);
					} else {
						HandledExceptionLoggerFactory.getLogger().logException(new ArrayIndexOutOfBoundsException(selectedIndex));
					}
				}
				if (image!=null) {
					float widthRatio = image.getWidthRatio();
					// Top-image centers are fractions of the slide width and height, so pixel
					// deltas are divided by the rect's size.
					image.setCenterXRatio(image.getCenterXRatio() + deltaX / imageRect.width());
					image.setCenterYRatio(image.getCenterYRatio() + deltaY / imageRect.height());
					image.setRotate(image.getRotate() + angle);
					if (scale != 1f) {
						float maxRatio;
						if (image.getType()==Image.TYPE_TEXT) {
							maxRatio = 6f;
						} else {
							maxRatio = 2f;
						}
						float newRatio = Math.min(widthRatio * scale, maxRatio);
						image.setWidthRatio(newRatio, true);
					}
					needsRedraw = true;
				}
			} else {
				// The center moves with the drag starting from the middle when unset, and is
				// clamped to [0, 1] on both axes.
				if (slide.isAllowPanAndZoom()) {
					float zoomX = slide.getPanAndZoomCenterX();
					float zoomY = slide.getPanAndZoomCenterY();
					if (zoomX == -1) {
						zoomX = 0.5f;
						zoomY = 0.5f;
					}
					float newZoomX = zoomX + deltaX / imageRect.width();
					float newZoomY = zoomY + deltaY / imageRect.height();

					newZoomX = Range2F.clampFloat(newZoomX, 0, 1);
					newZoomY = Range2F.clampFloat(newZoomY, 0, 1);

					slide.setPanAndZoomCenter(newZoomX, newZoomY);
					dirty = true;
				}
			}

			invalidate();
		}
	}

	@Override
	public void onGestureChanged(MoveScaleRotateGestureDetector gestureDetector) {
		// Reacts only to the first transforming change of a gesture: the handle shrinks, and in
		// background mode the image under the touch-down point is selected, so a drag that starts
		// on an image moves that image rather than the background.
		if (!longPressTriggered && gestureDetector.hasTransform()) {
			longPressTriggered = true;
			startPopAnimation();

			if (editMode == EditMode.BACKGROUND) {
				selectAt(touchDownX, touchDownY);
			}
		}
		invalidate();
	}

	/**
	 * Shrinks the handle to nothing where it stands; does nothing when it is already hidden.
	 */
	private void startPopAnimation() {
		if (handleScale>0) {
			handlePressed = false;
			animStartCenterX = animEndCenterX = animCenterX;
			animStartCenterY = animEndCenterY = animCenterY;
			animStartScale = handleScale;
			animEndScale = 0;
			animStartMs = System.currentTimeMillis();
			invalidate();
		}
	}

	/**
	 * Grows the handle to full size at the point chosen by updateHandleEndCenter. From hidden it
	 * appears at that point; otherwise it glides there from where it is.
	 */
	private void animateToCenter() {
		animStartScale = handleScale;
		animEndScale = 1;
		updateHandleEndCenter();

		if (handleScale==0) {
			animStartCenterX = animEndCenterX;
			animStartCenterY = animEndCenterY;
		} else {
			animStartCenterX = animCenterX;
			animStartCenterY = animCenterY;
		}

		handlePressed = false;
		animStartMs = System.currentTimeMillis();
		invalidate();
	}

	/**
	 * Candidates are the crop path points, or for an uncropped image the bitmap's corners, mapped
	 * into slide coordinates by the stored transform. The first candidate at least touchSlop
	 * inside every slide edge wins; if none qualifies, the first point is used. The result is
	 * clamped inside the rect. With nothing valid selected, the end point stays at the start
	 * point.
	 */
	private void updateHandleEndCenter() {
		float w = imageRect.width();
		float h = imageRect.height();
		float[] points = null;

		float startX;
		float startY;

		animEndCenterX = animStartCenterX;
		animEndCenterY = animStartCenterY;

		if (slide!=null && selectedIndex>=0 && slide.getTopImages()!=null && slide.getTopImages().size()>selectedIndex) {
			Image image = this.slide.getTopImages().get(selectedIndex);

			matrix.reset();
			if (image.hasCrop()) {
				List<Point2F> pts = image.getCrop().getGeneralPath().getPoints();
				points = new float[pts.size() * 2];
				int index = 0;
				for (Point2F point : pts) {
					points[index++] = point.x;
					points[index++] = point.y;
				}

				float bitmapScale = image.getWidthRatio() * w;
				matrix.postScale(bitmapScale, bitmapScale);

				matrix.postRotate(image.getRotate());
				matrix.postTranslate(image.getCenterXRatio() * w, image.getCenterYRatio() * h);

			} else {
				Bitmap bitmap = loadImageBitmap(image);
				float bitmapWidth = image.getWidthRatio() * w;

				if (null != bitmap) {
					float bitmapScale = bitmapWidth / bitmap.getWidth();
					matrix.postScale(bitmap.getWidth() * bitmapScale, bitmapScale * bitmap.getHeight());
					matrix.postRotate(image.getRotate());
					matrix.postTranslate(image.getCenterXRatio() * w, image.getCenterYRatio() * h);

					points = new float[8];
					// corners of the unit square centered on the origin, tried in this order below
					points[0] = +0.5f;
					points[1] = +0.5f;

					points[2] = +0.5f;
					points[3] = -0.5f;

					points[4] = -0.5f;
					points[5] = -0.5f;

					points[6] = -0.5f;
					points[7] = +0.5f;
				}
			}

			if (points!=null) {
				matrix.mapPoints(points);
				startX = points[0];
				startY = points[1];


				for (int i=0;i<points.length;i+=2) {
					float x = points[i];
					float y = points[i+1];

					if (x>=touchSlop && x<w-touchSlop && y>=touchSlop && y<h-touchSlop) {
						startX = x;
						startY = y;
						break;
					}
				}

				// Converts to view coordinates and keeps the whole handle circle inside the slide
				// rectangle.
				animEndCenterX = Range2F.clampFloat(startX + imageRect.left, imageRect.left + touchSlop, imageRect.right - touchSlop);
				animEndCenterY = Range2F.clampFloat(startY + imageRect.top, imageRect.top + touchSlop, imageRect.bottom - touchSlop);
			}
		}

	}

	/**
	 * Does nothing for the current index or in zoom mode. An out-of-range index clears the
	 * selection. Otherwise the image is moved to the end of the list and sorted again;
	 * Collections.sort is stable, so the image ends up topmost within its own layer. The index is
	 * then looked up again, and the preview must be repainted because palette colors follow list
	 * positions.
	 */
	private void setSelection(int i) {
		if (i==selectedIndex) {
			return;
		}
		if (editMode == EditMode.ZOOM_AREA) {
			// Don't allow entering top image edit mode on zoom mode
			return;
		}

		if (i < 0 || i >= slide.getTopImages().size()) {
			selectedIndex = -1;
			if (editMode != EditMode.ZOOM_AREA) {
				editMode = EditMode.BACKGROUND;
			}
		} else {
			Image image = slide.getTopImages().get(i);
			this.slide.getTopImages().remove(image);
			this.slide.getTopImages().add(image);
			sortTopImages();
			selectedIndex = this.slide.getTopImages().indexOf(image);

			if (editMode != EditMode.ZOOM_AREA) {
				editMode = EditMode.TOP_IMAGE;
			}
			needsRedraw = true;
			dirty = true;
			post(refreshRunnable);
		}

		invalidate();
	}

	void sortTopImages() {
		Collections.sort(slide.getTopImages(), layerComparator);
	}

	/**
	 * Orders images by ascending layer, so higher layers come later in the list, are drawn later
	 * and therefore appear on top.
	 */
	private Comparator<Image> layerComparator = new Comparator<Image>() {
		public int compare(Image o1, Image o2) {
			return o1.getLayer() - o2.getLayer();
		}
	};

	/**
	 * Renders the slide into any canvas, sized by that canvas instead of imageRect, with stored
	 * transforms only: no gesture preview, selection, handle or menu.
	 */
	void drawBackgroundPreview(Canvas canvas) {
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), backgroundPaint);

		if (null != backgroundBitmap) {
			Image background = this.slide.getBackground();

			matrix.reset();
			matrix.postTranslate(-backgroundBitmap.getWidth() * background.getCenterXRatio(),
					-backgroundBitmap.getHeight() * background.getCenterYRatio());

			float bitmapScale = background.getWidthRatio() * w / backgroundBitmap.getWidth();
			matrix.postScale(bitmapScale, bitmapScale);
			matrix.postRotate(background.getRotate());
			matrix.postTranslate(canvas.getWidth() / 2, canvas.getHeight() / 2);

			canvas.drawBitmap(backgroundBitmap, matrix, bitmapPaint);

			for (int i=0;i<slide.getTopImages().size();i++) {
				Image image = slide.getTopImages().get(i);
				Bitmap bitmap = loadImageBitmap(image);
				if (null == bitmap) {
					continue;
				}
				float translateX = image.getCenterXRatio() * w;
				float translateY = image.getCenterYRatio() * h;

				matrix.reset();
				matrix.postTranslate(-bitmap.getWidth() / 2, -bitmap.getHeight() / 2);

				float newWidth = image.getWidthRatio() * w;
				bitmapScale = newWidth / bitmap.getWidth();
				SlideshowRenderer.applyMirroredScale(matrix, image, bitmapScale);
				matrix.postRotate(image.getRotate());

				matrix.postTranslate(translateX, translateY);
				canvas.drawBitmap(bitmap, matrix, bitmapPaint);

				float strokeWidth = SlideshowRenderer.getBorderWidthPixels(image, w);
				if (strokeWidth > 0) {
					strokePaint.setStrokeWidth(strokeWidth);
					strokePaint.setColor(SlideshowRenderer.getBorderColorOrDefault(image));
					if (image.hasCrop()) {
						SlideshowRenderer.fillCropPath(image, w, h, strokePath);
					} else {
						SlideshowRenderer.fillRectPath(image, w, h, bitmap, strokePath);
					}
					canvas.drawPath(strokePath, strokePaint);
				}
			}
		}
	}

	/**
	 * Parses the stored TextSpec and hands it to the listener after a delay of 160 ms for new text
	 * or 10 ms otherwise. The posted runnable reads selectedIndex when it runs, not when it is
	 * posted.
	 */
	private void openTextEditor(final boolean newText) {
		final Image image = slide.getTopImages().get(selectedIndex);
		if (listener!=null) {
			final TextSpec textSpec = new Gson().fromJson(image.getExtraProperties(), TextSpec.class);

			final int time = newText ? 160 : 10;
			postDelayed(new Runnable() {
				@Override
				public void run() {
					listener.onEditText(textSpec, selectedIndex, false);
				}
			}, time);
		}
	}

	void onContextOption(Option option) {
		if (slide==null) {
			return;
		}

		// Options act only on a selected top image; any other state is logged and ignored.
		if (selectedIndex == -1 || editMode != EditMode.TOP_IMAGE) {
			HandledExceptionLoggerFactory.getLogger().logException(new IllegalStateException("Got a context option click, but no selected top image! Number of floating images is: " + slide.getTopImages().size()));
			return;
		}

		if (option==deleteOption) {
			AnalyticsFactory.getAnalytics().trackUserEventWithParams("slideEditContextOptionClicked", "delete");
			deleteTopImage(slide.getTopImages().get(selectedIndex));
		} else if (option==textOption) {
			AnalyticsFactory.getAnalytics().trackUserEventWithParams("slideEditContextOptionClicked", "text");
			openTextEditor(true);
		} else if (option==mirrorOption) {
			AnalyticsFactory.getAnalytics().trackUserEventWithParams("slideEditContextOptionClicked", "mirror");
			Image image = slide.getTopImages().get(selectedIndex);
			image.setMirrored(!image.isMirrored());
			dirty = true;
			needsRedraw = true;
			invalidate();
		} else if (option==imageActionOption) {
			notifyImageOption();
		} else if (option==cropOption) {
			// Installs the crop plugin and hides the handle. It then starts a 200 ms transition
			// that moves the image from its on-slide center, rotation and width to the centered
			// size the crop editor will use. An already cropped image animates to rotation 0, an
			// uncropped one to its natural rotation.
			AnalyticsFactory.getAnalytics().trackUserEventWithParams("slideEditContextOptionClicked", "crop");
			PluginCrop cropPlugin = new PluginCrop(this);
			Image image = slide.getTopImages().get(selectedIndex);
			cropPlugin.setImage(image);
			plugin = cropPlugin;
			startPopAnimation();
			if (listener!=null) {
				listener.onCropStarted();
			}

			Bitmap bitmap = loadImageBitmap(image);

			animatedBitmap = new AnimatedBitmap(bitmap, System.currentTimeMillis(), 200);

			float imageCenterX = image.getCenterXRatio() * imageRect.width() + imageRect.left;
			float imageCenterY = image.getCenterYRatio() * imageRect.height()  + imageRect.top;
			animatedBitmap.setCenterAnimation(imageCenterX, imageCenterY, imageRect.centerX(), imageRect.centerY());

			float startRotation = image.hasCrop() ? 0 : image.getNaturalRotate();
			animatedBitmap.setRotationAnimation(image.getRotate(), startRotation);

			float endWidthPixels = cropPlugin.getCropSize((float) bitmap.getWidth() / bitmap.getHeight());

			float startWidthPixels = image.getWidthRatio() * imageRect.width();

			animatedBitmap.setScaleAnimation(
					startWidthPixels / bitmap.getWidth(),
					endWidthPixels / bitmap.getWidth());

			invalidate();
		}
	}

	private void notifyImageOption() {
		if (listener!=null) {
			listener.onImageOptionSelected(selectedIndex);
		}
	}

	/**
	 * The image is removed before deselect, so no selected index points at it while the selection
	 * is cleared.
	 */
	private void deleteTopImage(Image image) {
		dirty = true;
		slide.removeTopImage(image);
		deselect();
		startPopAnimation();
		sortTopImages();
		needsRedraw = true;
		invalidate();
	}

	/**
	 * Ignored unless a crop plugin is active.
	 */
	void setCropShape(GeneralPath generalPath) {
		if (plugin!=null && plugin instanceof PluginCrop) {
			((PluginCrop)plugin).setCropPath(generalPath);
		}
	}

	void enterZoomMode() {
		if (editMode != EditMode.ZOOM_AREA) {
			editMode = EditMode.ZOOM_AREA;
			invalidate();
		}
	}

	void exitZoomMode() {
		if (editMode == EditMode.ZOOM_AREA) {
			editMode = EditMode.BACKGROUND;
			invalidate();
		}
	}

	/**
	 * Without progress display, the user's preferred duration is also reset.
	 */
	void setDuration(int durationMs, boolean showProgress) {
		slide.setDurationMs(durationMs, showProgress);
		if (!showProgress) {
			slide.resetUserPreferredDurationMs();
		}
		dirty = true;
	}

	/**
	 * Loads only the background; top images and the cache stay. An earlier loader still decoding is
	 * cancelled, so its image cannot land after the new one.
	 */
	private void reloadBackground() {
		if (null != imagesLoader) {
			imagesLoader.cancelled = true;
		}
		imagesLoader = new ImagesLoader(slide, true);
		executor.submit(imagesLoader);
	}

	void setBackgroundPath(String path) {
		slide.getBackground().setPath(path);
		reloadBackground();
		dirty = true;
	}

	/**
	 * A quarter-turn change swaps the image's width and height, so widthRatio is multiplied by the
	 * aspect ratio. Going from 0 to 90 gives (90+360)%180 = 90, and so does -90 (270%180); a
	 * change of 180 gives 540%180 = 0 and leaves the width alone.
	 */
	void setBackgroundPathWithRotation(String path, int rotation) {
		int previousRotation = (int)slide.getBackground().getNaturalRotate();
		setBackgroundPath(path);

		Image image = slide.getBackground();

		int rotationDiff = rotation-previousRotation;
		if (rotationDiff!=0) {
			image.setNaturalRotate(image.getNaturalRotate()+rotationDiff);
			image.setRotate(image.getRotate()+rotationDiff);
			if ((rotationDiff+360)%180==90) {
				float aspectRatio = ImageAspectRatioCache.getAspectRatio(image.getPath());
				image.setWidthRatio(image.getWidthRatio()*aspectRatio, image.isWidthRatioManual());
			}
		}
	}

	void setBackgroundFilter(String filterName, String filterId) {
		Image image = slide.getBackground();
		image.setFilteredPath(filterName);
		image.setFilterId(filterId);
		reloadBackground();
		dirty = true;
	}

	/**
	 * Reloads the background only when at least one parameter actually changed.
	 */
	void setBackgroundVideoParams(int offsetMs, float videoSpeedFactor, float videoVolume) {
		Image image = slide.getBackground();
		boolean changed = false;
		if (offsetMs!=image.getVideoOffsetMs()) {
			changed = true;
			image.setVideoOffsetMs(offsetMs);
		}

		if (videoSpeedFactor!=image.getVideoSpeedFactor()) {
			changed = true;
			image.setVideoSpeedFactor(videoSpeedFactor);
		}

		if (videoVolume!=image.getVideoVolume()) {
			changed = true;
			image.setVideoVolume(videoVolume);
		}

		if (changed) {
			reloadBackground();
			dirty = true;
		}
	}

	protected Rect getImageRect() {
		return imageRect;
	}

	/**
	 * Applies the edited text to the image at the given index, if that index is in range and holds
	 * text. The handle is repositioned when that image is selected, since the new text can change
	 * its size.
	 */
	void setTopImageText(TextSpec textSpec, String documentId, int floatingImageIndex) {
		if (slide == null) {
			return;
		}
		if (floatingImageIndex >= 0 && floatingImageIndex < slide.getTopImages().size()) {
			Image image = slide.getTopImages().get(floatingImageIndex);
			if (image.getType() == Image.TYPE_TEXT) {
				dirty = true;
				needsRedraw = true;
				image.setPath(documentId);
				setTextSpec(image, textSpec);

				if (selectedIndex==floatingImageIndex) {
					animateToCenter();
				}
				invalidate();
			}
		}

	}
}
