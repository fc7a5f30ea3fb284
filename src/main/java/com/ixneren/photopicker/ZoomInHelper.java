/*
 * Runs the full-screen zoom overlay in which one picked image or video is shown large. zoomInFrom
 * grows the grid thumbnail's bitmap from its screen spot to the overlay centre; when that
 * animation ends, showMedia loads the full image or starts the video. Horizontal swipes on the
 * container, reported by MultiSwipeGestureDetector, step through neighbouring items through the
 * activity. confirmSelection adds the item to the activity's selection and either finishes at once
 * or flies the picture into the SelectedImagesView strip. closeZoom shrinks back to the source
 * thumbnail or just fades. mediaInfo, currentBitmap, currentIndex, sourceImageView and the sizes
 * set by fitMediaSize are shared by these steps, and fitMediaSize runs before each item's picture
 * is shown.
 */
package com.ixneren.photopicker;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.VideoView;

import com.ixneren.common.android.BitmapHelper;
import com.ixneren.common.android.MediaUtil;
import com.ixneren.common.android.MultiSwipeGestureDetector;
import com.ixneren.common.android.SawInterpolator;
import com.ixneren.common.android.media.ImageLoadResult;
import com.ixneren.common.android.media.ImageLoader;
import com.ixneren.common.math.MathF;
import com.ixneren.photopicker.lib.R;

class ZoomInHelper implements MultiSwipeGestureDetector.OnGestureListener {

	private static final Interpolator accelerateInterpolator = new AccelerateInterpolator();
	private static final Interpolator decelerateInterpolator = new DecelerateInterpolator();
	private PhotoPickerActivity activity;

	private View overlay;
	private ImageView imageView;
	private VideoView videoView;
	private View zoomContainer;

	private ImageView sourceImageView;
	private PhotoPickerMediaInfo mediaInfo;
	private Bitmap currentBitmap;

	private int[] locationOnScreen = new int[2];
	private int imageWidth;
	private int imageHeight;
	private int overlayPadding;
	private int currentIndex;

	private MultiSwipeGestureDetector gestureDetector;

	ZoomInHelper(PhotoPickerActivity activity) {
		this.activity = activity;
		overlay = activity.findViewById(R.id.zoom_overlay);
		imageView = (ImageView) activity.findViewById(R.id.zoom_image);
		videoView = (VideoView) activity.findViewById(R.id.zoom_video);
		zoomContainer = activity.findViewById(R.id.zoom_container);
		// Every touch on the zoomed media goes to the swipe detector, which calls back
		// onSwipeStart and onSwipe on this object.
		zoomContainer.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});

		overlayPadding = (int) activity
				.getResources().getDimension(R.dimen.zoom_overlay_padding);

		gestureDetector = new MultiSwipeGestureDetector(this);
	}

	/**
	 * Controls are hidden as soon as the fade starts, so they cannot be tapped while the old item
	 * fades.
	 */
	private void fadeOutView(View v) {
		Animation animation = AnimationUtils.loadAnimation(
				activity.getApplicationContext(), android.R.anim.fade_out);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				setControlsVisible(false);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		v.startAnimation(animation);
	}

	/**
	 * Redraws currentBitmap rotated about its centre into a bitmap with width and height swapped
	 * for a quarter turn, or kept for a half turn.
	 * For example, a 400x300 image is shifted by (-200,-150), rotated, then shifted by (150,200)
	 * into a 300x400 canvas. It does nothing when the orientation is 0.
	 */
	private void rotateCurrentBitmap() {
		if (currentBitmap == null) {
			return;
		}
		int rotation = mediaInfo.getOrientation();
		if (rotation == 0) {
			return;
		}

		// Any other non-zero orientation, such as 180, keeps the bitmap's dimensions.
		boolean swap = (rotation == 90) || (rotation == 270);
		int newW = swap ? currentBitmap.getHeight() : currentBitmap.getWidth();
		int newH = swap ? currentBitmap.getWidth() : currentBitmap.getHeight();
		Bitmap bitmap = Bitmap.createBitmap(newW, newH, Bitmap.Config.ARGB_8888);
		if (bitmap == null) {
			return;
		}
		Canvas c = new Canvas(bitmap);
		Matrix m = new Matrix();
		m.postTranslate(-currentBitmap.getWidth() / 2,
				-currentBitmap.getHeight() / 2);
		m.postRotate(rotation);
		m.postTranslate(newW / 2, newH / 2);
		c.drawBitmap(currentBitmap, m, null);
		// Later steps (the image view, the strip thumbnail) use the rotated copy.
		currentBitmap = bitmap;
	}

	private void stopVideo() {
		if (videoView.isPlaying()) {
			videoView.stopPlayback();
		}
	}

	private void restartVideo() {
		// Resumes only when the current item is a video that is not already playing.
		if (mediaInfo != null && mediaInfo.isVideo() && !videoView.isPlaying()) {
			videoView.resume();
		}
	}

	private void fitMediaSize() {
		// The media must fit inside the overlay minus overlayPadding on each side.
		int availW = overlay.getWidth() - 2 * overlayPadding;
		int availH = overlay.getHeight() - 2 * overlayPadding;

		int minAvailSide = Math.min(availW, availH);

		String fullMediaUri = mediaInfo.getFullMediaUri();
		
		// Without a full-size file the media area is a square of the smaller available side, and
		// the container's layout params are left as they were.
		if (fullMediaUri == null) {
			imageWidth = minAvailSide;
			imageHeight = minAvailSide;
			return ;
		}

		Point mediaSize;
		if (mediaInfo.isVideo()) {
			mediaSize = MediaUtil.getVideoSize(fullMediaUri);
		} else {
			mediaSize = BitmapHelper.getImageSize(fullMediaUri);
		}

		int mediaW = mediaSize.x;
		int mediaH = mediaSize.y;

		int orientation = mediaInfo.getOrientation();
		
		// The stored size is before rotation, so a quarter turn swaps it to match how it is shown.
		if ((orientation == 90) || (orientation == 270)) {
			int t = mediaW;
			mediaW = mediaH; 
			mediaH = t;
		}

		float widthScale = availW / (float) mediaW;
		float heightScale = availH / (float) mediaH;
		// The smaller scale fits the whole media inside. For example, an area of 1000x800 and a
		// 4000x3000 image give scales 0.25 and 0.267, so the size is 1000x750.
		float scale = Math.min(widthScale, heightScale);
		imageWidth = (int) (mediaW * scale);
		imageHeight = (int) (mediaH * scale);

		// These layout params are what zoomInFrom reads for its starting scale.
		zoomContainer.getLayoutParams().width = imageWidth;
		zoomContainer.getLayoutParams().height = imageHeight;
	}

	private void confirmSelection() {
		stopVideo();
		// updateFab runs 100 ms later, after the item below has been added to the selection.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				activity.updateFab();
			}
		}, 100L);
		
		activity.getSelectedImages().add(mediaInfo);

		if (activity.isSingleSelect()) {
			overlay.setVisibility(View.INVISIBLE);
			activity.finishSelection();
		} else {
			AnimationSet animation = new AnimationSet(true);

			int animDuration = 250;
			// The strip keeps the new thumbnail hidden for the animation's length, so it appears
			// just as the flying picture lands on it.
			SelectedImagesView.BitmapLocation bitmapLocation = activity.getSelectedImagesView().addBitmapWithLocation(
					currentBitmap, "", 0,
					mediaInfo.isVideo(), animDuration);
			zoomContainer.getLocationOnScreen(locationOnScreen);
			TranslateAnimation moveAnim = new TranslateAnimation(0,
					bitmapLocation.left - locationOnScreen[0], 0,
					bitmapLocation.top - locationOnScreen[1]);
			moveAnim.setInterpolator(accelerateInterpolator);
			moveAnim.setDuration(animDuration);
			
			// Both axes scale to the thumbnail's width because strip thumbnails are square.
			float scale = bitmapLocation.thumbnail.getWidth() / (float) zoomContainer.getWidth();
			float scaleY = bitmapLocation.thumbnail.getWidth() / (float) zoomContainer.getHeight();
			ScaleAnimation scaleAnim = new ScaleAnimation(1,  scale, 1, scaleY);
			scaleAnim.setDuration(animDuration);
			animation.addAnimation(scaleAnim);

			animation.addAnimation(moveAnim);
			
			AlphaAnimation alphaAnim = new AlphaAnimation(1, 0);
			alphaAnim.setDuration(animDuration);
			alphaAnim.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					setControlsVisible(false);
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					overlay.setVisibility(View.INVISIBLE);
					zoomContainer.setVisibility(View.GONE);
					activity.refreshCurrentTab();
				}
			});
			
			// The overlay's fade carries the listener that hides everything and refreshes the
			// current tab when the fly-in ends.
			overlay.startAnimation(alphaAnim);
			zoomContainer.startAnimation(animation);
		}
	}

	/**
	 * Hiding only hides the close button; the click listeners set while visible stay attached.
	 */
	private void setControlsVisible(boolean visible) {
		View topBar = zoomContainer.findViewById(R.id.zoom_top_bar);
		View finishButton = zoomContainer.findViewById(R.id.zoom_finish_button);
		View closeButton = zoomContainer.findViewById(R.id.zoom_close_button);
		if (visible) {
			closeButton.setVisibility(View.VISIBLE);
			topBar.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					closeZoom();
				}
			});
			finishButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					confirmSelection();
				}
			});
		} else {
			closeButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Controls come back only when the fade-in ends, so taps during the transition do nothing.
	 */
	private void showMedia() {
		Animation animation = AnimationUtils.loadAnimation(
				activity.getApplicationContext(), android.R.anim.fade_in);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				setControlsVisible(true);
			}
		});

		if (mediaInfo.isVideo()) {
			videoView.setVideoPath(mediaInfo.getFullMediaUri());
			// The video loops and starts once the player has prepared it.
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.setLooping(true);
					videoView.start();
				}
			});
			videoView.startAnimation(animation);
		} else {
			// The full image replaces the thumbnail bitmap shown so far; it is loaded at the
			// container's width and rotated to its orientation before display.
			ImageLoadResult loadResult = ImageLoader.loadImage(activity, mediaInfo.getFullMediaUri(), zoomContainer.getWidth());
			currentBitmap = loadResult.getBitmap();
			rotateCurrentBitmap();
			imageView.setImageBitmap(currentBitmap);
			imageView.startAnimation(animation);
		}
	}
	
	/**
	 * Shows the hint only until the first real swipe, which stores the preference as false so
	 * later calls return at once.
	 */
	private void showSwipeHint(boolean show) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		boolean firstTime = prefs.getBoolean("stzis", true);
		if (!firstTime) {
			return ;
		}
		
		View hintView = zoomContainer.findViewById(R.id.zoom_swipe_hint);
		if (show) {
			float distance = activity.getResources().getDimensionPixelSize(R.dimen.swipe_hint_distance);
			TranslateAnimation anim = new TranslateAnimation(0, -distance, 0, 0);
			anim.setDuration(1500L);
			// The hint slides left by swipe_hint_distance over 1.5 s, with SawInterpolator(2)
			// shaping its motion.
			anim.setInterpolator(new SawInterpolator(2));
			hintView.setVisibility(View.VISIBLE);
			hintView.startAnimation(anim);
			
			
		} else {
			hintView.setVisibility(View.GONE);
			prefs.edit().putBoolean("stzis", false).apply();
		}
	}

	/**
	 * Does nothing when the activity has no item at the next or previous index.
	 */
	private void showAdjacentMedia(boolean forward) {
		int index = currentIndex + (forward ? 1 : -1);
		PhotoPickerMediaInfo mediaInfo = activity.getSelectedImage(index);
		if (mediaInfo != null) {
			// Remembers whether the outgoing item was a video, so the view that showed it is the
			// one faded out.
			boolean hideVideo = this.mediaInfo.isVideo();
			this.mediaInfo = mediaInfo;
			currentIndex = index;
			// A swiped-to item has no grid thumbnail to return to, so closeZoom only fades.
			sourceImageView = null;
			if (mediaInfo.isVideo()) {
				imageView.setVisibility(View.GONE);
				videoView.setVisibility(View.VISIBLE);
			} else {
				imageView.setVisibility(View.VISIBLE);
				videoView.setVisibility(View.GONE);
			}
			if (hideVideo) {
				fadeOutView(videoView);
			} else {
				fadeOutView(imageView);
			}

			fitMediaSize();
			showMedia();
		}
	}

	@Override
	public void onSwipeStart(int numPointers, float x1, float y1) {
		// Pauses playback while a swipe is in progress; onSwipe resumes it unless the item
		// changes.
		stopVideo();
	}

	@Override
	public void onSwipe(int direction, float x1, float y1, float x2, float y2,
			int numPointers) {
		showSwipeHint(false);
		// Swipes that end above or below the media area, judged by y between 0 and imageHeight,
		// change nothing.
		if ((y2 <= 0) || (y2 >= imageHeight)) {
			restartVideo();
			return ;
		}
		int index = currentIndex;
		// The horizontal travel must exceed 20% of the media width; for example, with imageWidth
		// 1000 it must exceed 200 px. A leftward swipe moves forward.
		if (Math.abs(x1 - x2) > 0.2f * imageWidth) {
			showAdjacentMedia(x2 < x1);
		}
		// currentIndex is unchanged if the swipe was too short or no adjacent item existed, so the
		// same video keeps playing.
		if (currentIndex == index) {
			restartVideo();
		}
	}

	void closeZoom() {
		stopVideo();
		activity.updateFab();

		// With a source thumbnail the container shrinks and moves back onto it while fading;
		// otherwise it only fades.
		boolean showZoomAnimation = (sourceImageView != null);
		if (showZoomAnimation) {
			AnimationSet animation = new AnimationSet(true);
			
			sourceImageView.getLocationOnScreen(locationOnScreen);
			float left = locationOnScreen[0];
			float top = locationOnScreen[1];
			float size = sourceImageView.getWidth();
			zoomContainer.getLocationOnScreen(locationOnScreen);
			TranslateAnimation moveAnim = new TranslateAnimation(0,
					left - locationOnScreen[0], 0, top - locationOnScreen[1]);
			moveAnim.setInterpolator(decelerateInterpolator);

			// Scales to the thumbnail's width on both axes, treating the thumbnail as square.
			float scale = size / (float) zoomContainer.getWidth();
			float scaleY = size / (float) zoomContainer.getHeight();
			ScaleAnimation scaleAnim = new ScaleAnimation(1, scale, 1, scaleY);
			animation.setDuration(250);

			animation.addAnimation(scaleAnim);
			animation.addAnimation(moveAnim);
			
			AlphaAnimation alphaAnim = new AlphaAnimation(1, 0);
			animation.addAnimation(alphaAnim);
			zoomContainer.startAnimation(animation);
		} else {
			AlphaAnimation alphaAnim = new AlphaAnimation(1, 0);
			alphaAnim.setDuration(250);
			zoomContainer.startAnimation(alphaAnim);
		}

		// The overlay fade hides the controls at its start and hides the overlay and container at
		// its end, which ends isOpen.
		AlphaAnimation alphaAnim = new AlphaAnimation(1, 0);
		alphaAnim.setDuration(250);
		alphaAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				setControlsVisible(false);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				overlay.setVisibility(View.INVISIBLE);
				zoomContainer.setVisibility(View.GONE);
			}
		});
		overlay.startAnimation(alphaAnim);
	}

	boolean isOpen() {
		return overlay.getVisibility() == View.VISIBLE;
	}

	/**
	 * Only thumbnails backed by a BitmapDrawable can be zoomed; their bitmap is shown at once and
	 * replaced by the full media in showMedia.
	 */
	void zoomInFrom(final PhotoPickerMediaInfo mediaInfo,
			final ImageView sourceImageView, int index) {
		if (mediaInfo == null || sourceImageView == null) {
			return;
		}
		
		if (!(sourceImageView.getDrawable() instanceof BitmapDrawable)) {
			return ;
		}

		this.mediaInfo = mediaInfo;
		this.sourceImageView = sourceImageView;
		currentIndex = index;

		this.currentBitmap = ((BitmapDrawable)sourceImageView.getDrawable()).getBitmap();  
		
		imageView.setVisibility(View.VISIBLE);
		videoView.setVisibility(View.GONE);

		AlphaAnimation overlayFade = new AlphaAnimation(0, 1);
		overlayFade.setDuration(300);

		overlay.setVisibility(View.VISIBLE);
		zoomContainer.setVisibility(View.VISIBLE);

		fitMediaSize();
		rotateCurrentBitmap();
		imageView.setImageBitmap(currentBitmap);

		// Animate from the source thumbnail's center to the overlay's center
		sourceImageView.getLocationOnScreen(locationOnScreen);
		// top is the thumbnail's centre y, taken from its width on the assumption that it is
		// square; left + size / 2 below is its centre x.
		float left = locationOnScreen[0];
		float size = sourceImageView.getWidth();
		float top = locationOnScreen[1] + size / 2;
		overlay.getLocationOnScreen(locationOnScreen);
		float centerX = locationOnScreen[0] + overlay.getWidth() / 2;
		float centerY = locationOnScreen[1] + overlay.getHeight() / 2;
		TranslateAnimation moveAnim = new TranslateAnimation(left + size / 2
				- centerX, 0, top - centerY, 0);
		
		moveAnim.setInterpolator(decelerateInterpolator);
		moveAnim.setDuration(300);

		// Starting scale that makes the container, sized by fitMediaSize, as large as the
		// thumbnail, on the axis that needs more shrinking.
		float scale = MathF.minNaN(size / (float) zoomContainer.getLayoutParams().width, 
				 size / (float) zoomContainer.getLayoutParams().height);

		ScaleAnimation scaleAnim = new ScaleAnimation(scale, 1, scale, 1,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		scaleAnim.setDuration(300);
		scaleAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			// The video view is swapped in only after the grow animation, which shows the
			// thumbnail bitmap in the image view.
			@Override
			public void onAnimationEnd(Animation animation) {
				if (mediaInfo.isVideo()) {
					ZoomInHelper.this.imageView.setVisibility(View.GONE);
					videoView.setVisibility(View.VISIBLE);
				}
				showMedia();
				showSwipeHint(true);
			}
		});

		AnimationSet animation = new AnimationSet(true);
		animation.addAnimation(scaleAnim);
		animation.addAnimation(moveAnim);
		
		overlay.startAnimation(overlayFade);
		zoomContainer.startAnimation(animation);
		
		activity.hideFab();
	}
}
