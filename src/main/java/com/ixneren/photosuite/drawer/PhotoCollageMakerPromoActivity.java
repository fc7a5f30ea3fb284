/*
 * Plays a looping promotional animation for a collage app and sends the user to that app's store
 * page from a share button. onCreate starts a background load of camera-folder photos and waits
 * for the player view's first layout. Whichever of those two finishes last builds the script,
 * because the collage scenes need both the loaded images and the view's width. buildScript chains
 * five scenes, and each returns its length in ms, which becomes the start time of the next scene.
 * onFrameShown swaps the share button's background during the window that addTitleScene stores in
 * highlightStart and highlightEnd.
 */
package com.ixneren.photosuite.drawer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.ixneren.common.IoUtil;
import com.ixneren.common.android.AnalyticsFactory;
import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.CommonAnalyticsConstants;
import com.ixneren.common.android.SawInterpolator;
import com.ixneren.common.android.IxnerenAppInfo;
import com.ixneren.common.android.collagemaker.BackgroundShapeProvider;
import com.ixneren.common.android.collagemaker.CollageRenderer;
import com.ixneren.common.android.collagemaker.LayoutProvider;
import com.ixneren.common.android.collagemaker.TextureProvider;
import com.ixneren.common.android.collagemaker.model.Background;
import com.ixneren.common.android.collagemaker.model.BackgroundShape;
import com.ixneren.common.android.collagemaker.model.Collage;
import com.ixneren.common.android.collagemaker.model.Texture;
import com.ixneren.common.android.media.model.Image;
import com.ixneren.common.android.video.AnimatedMovieScript;
import com.ixneren.common.android.video.BitmapProvider;
import com.ixneren.common.android.video.CutBitmapProvider;
import com.ixneren.common.android.video.MemoryBitmapProvider;
import com.ixneren.common.android.video.MovieObject;
import com.ixneren.common.android.video.MoviePlayerView;
import com.ixneren.common.android.video.SimpleTextBitmapProvider;
import com.ixneren.photosuite.editor.providers.GalleryCameraLoadTask;
import com.ixneren.photosuite.editor.providers.GalleryCameraLoadTask.ImageInfo;
import com.ixneren.photosuite.lib.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PhotoCollageMakerPromoActivity extends Activity implements MoviePlayerView.OnPlayStateChangeListener, MoviePlayerView.OnDrawFrameListener, GalleryCameraLoadTask.OnCameraImagesLoadedListener {

	/**
	 * One rectangular piece of a rendered collage, given in fractions of the collage bitmap; its
	 * center and width place and size the piece in the movie.
	 */
	class CollagePart {
		private CutBitmapProvider bitmapProvider;
		private float centerX;
		private float centerY;
		private float width;

		public CollagePart(BitmapProvider source, RectF rect) {
			bitmapProvider = new CutBitmapProvider(source, rect.left, rect.top, rect.right, rect.bottom);
			centerX = rect.centerX();
			centerY = rect.centerY();
			width = rect.width();
		}
	}

	private static final IxnerenAppInfo appInfo = IxnerenAppInfo.COLLAGE_MAKER;

	private static final Interpolator decelerateInterpolator = new DecelerateInterpolator();
	private static final Interpolator accelerateInterpolator = new AccelerateInterpolator();
	private CollageRenderer collageRenderer = new CollageRenderer();
	LayoutProvider layoutProvider = new PhotoCollageMakerPromoLayouts();
	BackgroundShapeProvider backgroundShapeProvider = new PhotoCollageMakerPromoBackgrounds();
	TextureProvider textureProvider = new PhotoCollageMakerPromoTextures();
	private MoviePlayerView moviePlayerView;
	private boolean highlighted = false;
	private View shareButton;
	private CommonAnalyticsConstants.ReferrerSource referrerSource;
	private int highlightStart;
	private int highlightEnd;
	private List<ImageInfo> images = new ArrayList<ImageInfo>();
	private GalleryCameraLoadTask imageLoadTask;

	/**
	 * Fills every layout hole with a loaded image and renders the collage at the player's width.
	 * Each rect is cut out as a piece that flies in from far out for 800 ms, then the whole
	 * collage is held for 1700 ms, then the pieces fly back out for 500 ms.
	 */
	private int addCollageScene(AnimatedMovieScript script, int startTime, Collage collage, List<RectF> rects) {
		// this assumes each rect is a hole in collage
		int holesCount = layoutProvider.getLayoutById(collage.getLayoutId()).getHoles().size();

		List<ImageInfo> holeImages = new ArrayList<GalleryCameraLoadTask.ImageInfo>();

		// When images is empty, holeImages stays empty, so the hole loop below needs at least one
		// loaded image whenever the layout has holes.
		if (images.size() > 0) {
			if (images.size() >= holesCount) {
				holeImages.addAll(images);
				Collections.shuffle(holeImages);
			} else {
				// With fewer images than holes, the list is repeated unshuffled and only the first
				// holesCount entries are used; for example, three images and four holes give
				// A,B,C,A,B,C, and A,B,C,A fill the holes.
				while (holeImages.size() < holesCount) {
					holeImages.addAll(images);
				}
			}
		}

		for (int i = 0; i < holesCount; i++) {
			ImageInfo info = holeImages.get(i);
			Image image = new Image(0, info.getPath(), null, 0.5f, 0.5f, 0, false, 0, 0);
			float orientation = info.getOrientation();
			image.setNaturalRotate(orientation);
			image.setRotate(orientation);
			collage.addImageInHole(image);
		}

		// The rendered bitmap is shared: every piece cuts from it, and the held full-collage
		// object draws it.
		Bitmap collageBitmap = collageRenderer.renderCollage(this, collage, moviePlayerView.getWidth(), Color.BLACK, null, layoutProvider, backgroundShapeProvider, null, textureProvider, null, null);

		BitmapProvider collageProvider = new MemoryBitmapProvider(collageBitmap);

		List<CollagePart> collageParts = new ArrayList<CollagePart>();

		for (RectF rect : rects) {
			collageParts.add(new CollagePart(collageProvider, rect));
		}

		// The collage fills 94% of the frame width, so piece positions are pulled toward the
		// center by the same factor.
		final float SCALE = 0.94f;

		for (CollagePart collagePart : collageParts) {
			// Resting position of the piece inside the scaled collage; a piece centered at x 0.25
			// rests at 0.5 + (-0.25 * 0.94) = 0.265.
			float animStartCenterX = 0.5f + (collagePart.centerX - 0.5f) * SCALE;
			float animStartCenterY = 0.5f + (collagePart.centerY - 0.5f) * SCALE;

			float zoomedFactor = 3f;
			// The piece starts three times as far from the center, so the same piece begins at 0.5
			// - 0.705 = -0.205, outside the frame.
			float animEndCenterX = 0.5f + (collagePart.centerX - 0.5f) * SCALE * zoomedFactor;
			float animEndCenterY = 0.5f + (collagePart.centerY - 0.5f) * SCALE * zoomedFactor;

			MovieObject in = script.addProvidedBitmap(collagePart.bitmapProvider, startTime, 800);
			in.setScaleX(SCALE * collagePart.width);
			// Arguments go from the far point to the resting point, so the piece slows down as it
			// settles.
			in.setPositionRangeWithInterpolator(animEndCenterX, animEndCenterY, animStartCenterX, animStartCenterY, decelerateInterpolator);
			in.setAlphaRange(0.3f, 1.5f);

			// Starts at 800 + 1700 = 2500 ms into the scene, when the held collage ends, and lasts
			// 500 ms, so the scene ends at 3000.
			MovieObject out = script.addProvidedBitmap(collagePart.bitmapProvider, startTime + 800 + 1700, 500);
			out.setScaleX(SCALE * collagePart.width);
			out.setPositionRangeWithInterpolator(animStartCenterX, animStartCenterY, animEndCenterX, animEndCenterY, accelerateInterpolator);
			out.setAlphaRange(1.5f, 0.2f);
		}

		MovieObject collageObject = script.addProvidedBitmap(collageProvider, startTime + 800, 1700);
		collageObject.setScaleX(SCALE);
		collageObject.setPosition(0.5f, 0.5f);

		// Must equal the scene length, 800 + 1700 + 500, because buildScript adds it to the next
		// scene's start time.
		return 3000;
	}

	/**
	 * The pieces are the two top quarters and the full-width bottom half of the collage.
	 */
	private int addRect3CollageScene(AnimatedMovieScript script, int startTime) {
		Collage collage = new Collage("rect_3_uub");

		BackgroundShape backgroundShape = backgroundShapeProvider.getShape("rect2");
		Texture texture = textureProvider.getTexture(this, "denim");
		collage.setBackground(new Background(backgroundShape.getShapeId(), texture.getTextureId()));
		collage.setAreaShrinkFactor(1f - backgroundShape.getScale());

		List<RectF> rects = new ArrayList<RectF>();
		rects.add(new RectF(0f, 0f, 0.5f, 0.5f));
		rects.add(new RectF(0.5f, 0f, 1, 0.5f));
		rects.add(new RectF(0, 0.5f, 1, 1));

		return addCollageScene(script, startTime, collage, rects);
	}

	/**
	 * The left column splits at 0.6 of the height and the right column at 0.4, giving four uneven
	 * pieces.
	 */
	private int addRect4CollageScene(AnimatedMovieScript script, int startTime) {
		Collage collage = new Collage("rect_4_unevenv");

		BackgroundShape backgroundShape = backgroundShapeProvider.getShape("rrect2");
		Texture texture = textureProvider.getTexture(this, "hearts2");
		collage.setBackground(new Background(backgroundShape.getShapeId(), texture.getTextureId()));
		collage.setAreaShrinkFactor(1f - backgroundShape.getScale());
		collage.setMarginFactor(0.15f);
		collage.setRoundCornerFactor(0.5f);

		List<RectF> rects = new ArrayList<RectF>();
		rects.add(new RectF(0f, 0f, 0.5f, 0.6f));
		rects.add(new RectF(0.5f, 0f, 1, 0.4f));
		rects.add(new RectF(0, 0.6f, 0.5f, 1));
		rects.add(new RectF(0.5f, 0.4f, 1, 1));

		return addCollageScene(script, startTime, collage, rects);
	}

	/**
	 * The app icon spins through two full turns while it grows and fades in over 1200 ms. It then
	 * rises from y 0.35 to 0.25 over 400 ms and is held for 1400 ms, and the title and subtitle
	 * are held over the same 1800 ms.
	 */
	private int addTitleScene(AnimatedMovieScript script, int startTime) {
		int duration = 1200;
		MovieObject background = script.addBitmap(R.drawable.promo_app_icon, startTime, duration);
		background.setScaleXRange(0.1f, 0.3f);
		background.setRotationRange(0f, 720f);
		background.setAlphaRange(0, 1);
		background.setPosition(0.5f, 0.35f);
		int secondPartStart = startTime + duration;

		duration = 400;
		MovieObject flash = script.addBitmap(R.drawable.promo_app_icon, secondPartStart, duration);
		flash.setScaleXRange(0.3f, 0.4f);
		flash.setPositionRange(0.5f, 0.35f, 0.5f, 0.25f);

		duration = 1400;
		MovieObject background2 = script.addBitmap(R.drawable.promo_app_icon, secondPartStart + 400, duration);
		background2.setScaleX(0.4f);
		background2.setPosition(0.5f, 0.25f);

		SimpleTextBitmapProvider title = new SimpleTextBitmapProvider(getResources().getString(R.string.promo_title), 1f, 0.12f);
		title.setPaddingFactor(0.07f);
		title.setTextColor(Color.BLACK);

		duration = 1200;
		MovieObject titleObject = script.addProvidedBitmap(title, startTime, duration);
		titleObject.setScaleX(1f);
		titleObject.setPosition(0.5f, 0.55f);
		titleObject.setAlphaRange(0, 1);

		titleObject = script.addProvidedBitmap(title, secondPartStart, 1800);
		titleObject.setScaleX(1f);
		titleObject.setPosition(0.5f, 0.55f);

		SimpleTextBitmapProvider subtitle = new SimpleTextBitmapProvider(getResources().getString(R.string.promo_subtitle), 0.4f, 0.12f);
		subtitle.setPaddingFactor(0.1f);
		subtitle.setTextColor(0xffba1ca9);

		duration = 1200;
		MovieObject subtitleObject = script.addProvidedBitmap(subtitle, startTime, duration);
		subtitleObject.setScaleX(0.4f);
		subtitleObject.setPositionRangeWithInterpolator(1.5f, 0.7f, 0.5f, 0.7f, new DecelerateInterpolator());

		subtitleObject = script.addProvidedBitmap(subtitle, secondPartStart, 1800);
		subtitleObject.setScaleX(0.4f);
		subtitleObject.setPosition(0.5f, 0.7f);

		// (int) (2500 * 0.6f) = 1500 ms, during which the pointer fades in.
		int swordDuration = (int) (2500 * 0.6f);
		MovieObject sword = script.addBitmap(R.drawable.promo_pointer, startTime, swordDuration);
		sword.setScaleX(0.15f);
		sword.setPosition(0.7f, 0.88f);
		sword.setAlphaRange(0, 1);

		startTime += swordDuration;

		// Relative to the scene start, the highlight runs from 1000 to 2000 ms: 500 ms before the
		// swing, then through the 500 ms swing.
		highlightStart = startTime - 500;
		highlightEnd = highlightStart + 500 + 500;

		MovieObject swing = script.addBitmap(R.drawable.promo_pointer, startTime, 500);
		swing.setScaleX(0.15f);
		// One interpolator drives both position and rotation, so the pointer moves and turns in
		// step.
		SawInterpolator swingInterpolator = new SawInterpolator(3);
		swing.setPositionRangeWithInterpolator(0.7f, 0.88f, 0.74f, 0.92f, swingInterpolator);
		swing.setRotationRangeWithInterpolator(0f, 20f, swingInterpolator);

		startTime += 500;
		// 3000 - 1500 - 500 = 1000 ms, so the still pointer ends exactly at the 3000 ms this scene
		// returns.
		swordDuration = 3000 - swordDuration - 500;
		MovieObject sword2 = script.addBitmap(R.drawable.promo_pointer, startTime, swordDuration);
		sword2.setScaleX(0.15f);
		sword2.setPosition(0.7f, 0.88f);

		return 3000;
	}

	/**
	 * Five words slide in from the right one after another and stack as lines. They are all held
	 * until 3350 ms, then slide off to the left in 250 ms, which ends at the returned 3600.
	 */
	private int addFiveWordsScene(AnimatedMovieScript script, int startTime) {
		int[] wordsIds = new int[] { R.string.promo_word_1, R.string.promo_word_2, R.string.promo_word_3, R.string.promo_word_4, R.string.promo_word_5 };

		int wordDuration = 670;
		// (int) (670 * 0.3f) = 201 ms for each slide-in.
		int duration = (int) (wordDuration * 0.3f);

		float widthFactor = 5;
		// 0.7 / 5 = 0.14 per line, so the five lines together cover 70% of the frame height.
		float heightFactor = 0.7f / widthFactor;

		for (int i = 0; i < wordsIds.length; i++) {
			int localStartTime = startTime + i * wordDuration;
			float lineCenterY = (1 - heightFactor * 5) / 2f + heightFactor * (0.5f + i);
			SimpleTextBitmapProvider wordProvider = new SimpleTextBitmapProvider(getString(wordsIds[i]), 1f, heightFactor);
			wordProvider.setPaddingFactor(0.07f);

			MovieObject wordObject = script.addProvidedBitmap(wordProvider, localStartTime, duration);
			wordObject.setScaleX(1f);
			wordObject.setPositionRange(1.5f, lineCenterY, 0.5f, lineCenterY);

			int endTime = startTime + 3350;
			// The hold lasts until the shared endTime, so later words are held for less time; the
			// last word starts at 2680 ms, lands at 2881 ms and is held for 469 ms.
			MovieObject wordObject2 = script.addProvidedBitmap(wordProvider, localStartTime + duration, endTime - localStartTime - duration);
			wordObject2.setScaleX(1f);
			wordObject2.setPosition(0.5f, lineCenterY);

			wordObject2 = script.addProvidedBitmap(wordProvider, endTime, 250);
			wordObject2.setScaleX(1f);
			wordObject2.setPositionRange(0.5f, lineCenterY, -2f, lineCenterY);

		}

		return 3600;
	}

	/**
	 * After a 400 ms gap, the title and subtitle appear together and are held for 1000 ms. Both
	 * then accelerate upward out of the frame over 1400 ms, for a total of 400 + 1000 + 1400 =
	 * 2800 ms.
	 */
	private int addOpeningTextScene(AnimatedMovieScript script, int startTime) {
		startTime += 400;

		SimpleTextBitmapProvider title = new SimpleTextBitmapProvider(getResources().getString(R.string.promo_title), 1f, 0.12f);
		title.setPaddingFactor(0.07f);
		title.setTextColor(Color.BLACK);

		int duration = 1000;
		MovieObject titleObject = script.addProvidedBitmap(title, startTime, duration);
		titleObject.setScaleX(1f);
		titleObject.setPosition(0.5f, 0.55f);

		startTime += duration;
		duration = 1400;
		titleObject = script.addProvidedBitmap(title, startTime, duration);
		titleObject.setScaleX(1f);
		titleObject.setPositionRangeWithInterpolator(0.5f, 0.55f, 0.5f, -0.39999998f, new AccelerateInterpolator());

		SimpleTextBitmapProvider subtitle = new SimpleTextBitmapProvider(getResources().getString(R.string.promo_opening_subtitle), 0.8f, 0.14f);
		subtitle.setPaddingFactor(0.045f);
		subtitle.setTextColor(Color.BLACK);

		// startTime - 1000 is the title's first start, so the subtitle grows from 0.9 to 1 during
		// the title's still phase.
		titleObject = script.addProvidedBitmap(subtitle, startTime - 1000, 1000);
		titleObject.setScaleXRange(0.9f, 1f);
		titleObject.setPosition(0.5f, 0.75f);

		titleObject = script.addProvidedBitmap(subtitle, startTime, duration);
		titleObject.setScaleX(1f);
		titleObject.setPositionRangeWithInterpolator(0.5f, 0.75f, 0.5f, -0.14999998f, new AccelerateInterpolator());

		return 2800;
	}

	/**
	 * The scenes start at 0, 2800, 5800, 8800 and 12400 ms, and the movie runs for 15400 ms in
	 * total. Each call replaces the player's script with a freshly built one.
	 */
	private void buildScript() {
		AnimatedMovieScript script = new AnimatedMovieScript();

		int time = 0;

		time += addOpeningTextScene(script, time);

		time += addRect3CollageScene(script, time);

		time += addRect4CollageScene(script, time);

		time += addFiveWordsScene(script, time);

		time += addTitleScene(script, time);

		moviePlayerView.setScript(script);
	}

	private void shareApp() {
		AndroidUtil.openAppInStore(this, referrerSource, IxnerenAppInfo.COLLAGE_MAKER.getPackageName());
	}

	/**
	 * Restarting on completion makes the movie loop for as long as the screen is shown.
	 */
	@Override
	public void onPlayCompleted(MoviePlayerView moviePlayerView) {
		this.moviePlayerView.restart();
	}

	/**
	 * With no photos found, the two bundled sample photos are written out as JPEG files and used
	 * instead. A sample whose write throws is skipped, so fewer than two may be added. The script
	 * is built here only when the layout has already happened.
	 */
	@Override
	public void onImagesLoaded(List<ImageInfo> allImages) {
		if (allImages.isEmpty()) {
			// add some fake images
			File filesDir = getExternalFilesDir(null);
			if (filesDir == null) {
				filesDir = getFilesDir();
			}
			int[] samplePhotos = {R.drawable.promo_sample_photo_1, R.drawable.promo_sample_photo_2};
			for (int i = 0; i < samplePhotos.length; i++) {
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(), samplePhotos[i]);
				String localPath = filesDir + "pcmpromo" + (i + 1);
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(new File(localPath));
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.flush();
					out.close();
					images.add(new ImageInfo(0L, localPath));
				} catch (Throwable t) {
					IoUtil.closeQuietly(out);
				}
			}
		} else {
			// Camera-source photos are all kept without limit. Other-source photos are added only
			// while the total is below 8, so 3 camera photos and 10 other photos give 3 + 5 = 8.
			images.clear();
			// first add non-"other" images, then add images from other
			for (ImageInfo imageInfo : allImages) {
				if (imageInfo.getSource() != ImageInfo.Source.Other) {
					images.add(imageInfo);
				}
			}
			for (int i = 0; i < allImages.size() && images.size() < 8; i++) {
				ImageInfo imageInfo = allImages.get(i);
				if (imageInfo.getSource() == ImageInfo.Source.Other) {
					images.add(imageInfo);
				}
			}

		}
		// A null task marks the load as finished; the global layout listener checks this before it
		// builds the script.
		imageLoadTask = null;
		// A nonzero width means layout has already run and its listener skipped the build, so the
		// build must happen here.
		if (moviePlayerView.getWidth() > 0) {
			buildScript();
			moviePlayerView.restart();
		}

	}

	/** Loads the camera folder's photos in the background. */
	private void startImageLoad() {
		imageLoadTask = new GalleryCameraLoadTask(this, false, this);
		imageLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AndroidUtil.getCameraFolderPath(this));
	}

	@Override
	public void onFrameShown(MoviePlayerView moviePlayerView, int time) {
		// The window is half-open, so the highlight turns off exactly at highlightEnd. The
		// background is set only when the state changes, not on every frame.
		boolean shouldHighlightNow = time >= highlightStart && time < highlightEnd;
		if (shouldHighlightNow != highlighted) {
			highlighted = shouldHighlightNow;
			shareButton.setBackgroundResource(highlighted ? R.drawable.promo_share_button_highlighted : R.drawable.promo_share_button_normal);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_photo_collage_maker_promo);

		// The referrer defaults to the drawer, and a "source" extra, when present, overrides it.
		referrerSource = CommonAnalyticsConstants.ReferrerSource.PHOTOSUITE_DRAWER;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String s = extras.getString("source");
			if (s != null) {
				referrerSource = CommonAnalyticsConstants.ReferrerSource.fromFullName(s);
			}
		}

		View closeButton = findViewById(R.id.promo_close_button);

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PhotoCollageMakerPromoActivity.this.finish();
			}

		});

		shareButton = findViewById(R.id.promo_share_button);

		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareApp();
			}
		});

		startImageLoad();

		moviePlayerView = (MoviePlayerView) findViewById(R.id.promo_movie_player);
		moviePlayerView.setBackgroundColor(0);
		moviePlayerView.setOnPlayStateChangeListener(this);
		moviePlayerView.setOnDrawFrameListener(this);

		moviePlayerView.setPauseEnabled(false);
		moviePlayerView.setShowTimeLine(false);

		// we need to wait until resize before we run the script
		moviePlayerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The listener is removed first so that it runs only once. A non-null task means
				// the load is still pending, so onImagesLoaded will build the script instead.
				moviePlayerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				if (imageLoadTask == null) {
					buildScript();
					moviePlayerView.restart();
				}
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();

		moviePlayerView.pause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Once the promoted app is installed, the screen closes with RESULT_OK instead of playing.
		if (AndroidUtil.isPackageInstalled(this, appInfo.getPackageName())) {
			setResult(RESULT_OK);
			finish();

			return;
		}

		// Each resume plays the movie from the beginning again.
		moviePlayerView.pause();
		moviePlayerView.restart();

	}

	@Override
	public void onStart() {
		super.onStart();

		AnalyticsFactory.getAnalytics().startSession(this);

		// Only a load cancelled in onStop is started again; a finished load has already set the
		// field to null.
		if (imageLoadTask != null && imageLoadTask.isCancelled()) {
			startImageLoad();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (imageLoadTask != null) {
			// A load cancelled here is started again in onStart.
			imageLoadTask.cancel(true);
		}

		AnalyticsFactory.getAnalytics().endSession(this);
	}

	@Override
	public void onSeekCompleted(MoviePlayerView moviePlayerView, int currentTimeMs) {
	}

	@Override
	public void onPaused(MoviePlayerView moviePlayerView, int currentTimeMs) {
	}

	@Override
	public void onResumed(MoviePlayerView moviePlayerView) {
	}

	@Override
	public void onPlayStarted(MoviePlayerView moviePlayerView) {
	}

}
