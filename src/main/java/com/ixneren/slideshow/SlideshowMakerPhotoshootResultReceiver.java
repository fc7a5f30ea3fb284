package com.ixneren.slideshow;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.ResultReceiver;
import androidx.palette.graphics.Palette;

import com.google.gson.Gson;
import com.ixneren.common.android.Analytics;
import com.ixneren.common.android.AnalyticsTracker;
import com.ixneren.common.android.ColorUtils;
import com.ixneren.common.android.ExifHelper;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.media.model.Image;
import com.ixneren.common.android.media.model.Sound;
import com.ixneren.common.android.photoshoot.ImageInfo;
import com.ixneren.common.android.photoshoot.Photoshoot;
import com.ixneren.common.android.photoshoot.PhotoshootDetectorService;
import com.ixneren.common.android.photoshoot.PhotoshootFilter;
import com.ixneren.common.android.photoshoot.PhotoshootNotifier;
import com.ixneren.common.android.textrendering.FontManager;
import com.ixneren.common.android.textrendering.TextRenderer;
import com.ixneren.common.android.textrendering.TextSpec;
import com.ixneren.content.packs.InstalledContentItems;
import com.ixneren.slideshow.Decorators.Decorator;
import com.ixneren.slideshow.SlideshowFiles.Folder;
import com.ixneren.slideshow.animation.Animations;
import com.ixneren.slideshow.animation.Animations.Type;
import com.ixneren.slideshow.model.Slide;
import com.ixneren.slideshow.model.Slideshow;
import com.ixneren.slideshow.model.SlideshowJson;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressLint("ParcelCreator")
public class SlideshowMakerPhotoshootResultReceiver extends ResultReceiver {

	private static final String TAG = SlideshowMakerPhotoshootResultReceiver.class.getSimpleName();
	public static final String NEW_SLIDESHOW_ACTION = SlideshowMakerPhotoshootResultReceiver.class
			.getName() + ".NEW";
	/**
	 * SHUFFLE fills 4 of the 15 entries, so a uniform pick chooses it about 4 / 15 of the time.
	 */
	private static Type[] transitions = { Type.SHUFFLE, Type.SHUFFLE, Type.SHUFFLE, Type.SHUFFLE,
			Type.DISSLOVE, Type.CAROUSEL, Type.FLIPPER, Type.TILEROTATE3D, Type.SLIDER, Type.ROTATE3D,
			Type.HINGE, Type.CURTAINS, Type.ROLLING, Type.CLIP, Type.SLIDING_TILES, };

	public SlideshowMakerPhotoshootResultReceiver() {
		// A null handler means onReceiveResult is called on an arbitrary thread rather than
		// through a chosen looper.
		super(null);
	}

	/**
	 * Builds and writes one slideshow for a photoshoot into a new folder and returns that folder's
	 * id. Each photo becomes one 4:3 slide.
	 */
	private String createSlideshowFromPhotoshoot(final Photoshoot photoshoot) {
		final Context context = Application.getInstance().getApplicationContext();
		final String did = SlideshowFiles.createFolder(context, Folder.PHOTOHOOT);
		final Slideshow s = new Slideshow();
		final String date = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(
				photoshoot.getStartTime());
		final String title = photoshoot.getTitle();
		// A null or empty title leaves the date alone as the slideshow title.
		s.setTitle(title != null && title.length() > 0 ? title + " - " + date : date);
		final AspectRatio aspectRatio = AspectRatio.RATIO_4x3;
		s.setAspectRatioId(aspectRatio.getId());
		final String tempdir = SlideshowFiles.getTempDir(context, did);
		for (ImageInfo ii : photoshoot.getImageInfoList()) {
			final String imagePath = ii.getImagePath();

			final Image img = SlideshowIo.createImage(imagePath, aspectRatio);
			img.setNaturalRotate(ExifHelper.getNaturalRotation(imagePath));

			s.addSlide(new Slide(img));

			// Runs once, right after the first photo slide, so the title card becomes the second
			// slide. A photoshoot without a title gets no card.
			if (s.size() == 1 && title != null && title.length() > 0) {
				final int size = 64;
				final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
				final Canvas canvas = new Canvas(bitmap);
				final Paint paint = new Paint();

				final Bitmap thumbnail = BitmapLoader.loadThumbnail(context, imagePath, 200, tempdir);

				// Used when no thumbnail loads or none of the swatches is found.
				int backgroundColor = 0xff29b4f3;
				if (thumbnail != null) {
					final Palette palette = Palette.from(thumbnail).generate();
					if (palette != null) {
						Palette.Swatch swatch = palette.getVibrantSwatch();
						if (swatch == null) {
							swatch = palette.getMutedSwatch();
						}
						if (swatch == null) {
							swatch = palette.getDominantSwatch();
						}
						if (swatch != null) {
							backgroundColor = swatch.getRgb();
						}
					}
				}

				paint.setColor(backgroundColor);
				canvas.drawRect(0, 0, size, size, paint);

				final String backgroundImageFileName = SlideshowFiles.generateFileName(context, did);
				final String backgroundImagePath = SlideshowFiles.getFilePath(context, did,
						backgroundImageFileName);

				// title
				final TextSpec textSpecTitle = new TextSpec();
				textSpecTitle.setFontName(FontManager.getInstance(context).getDefaultFontName());
				textSpecTitle.setText(title);
				// Brightness above 192 gets black text, otherwise white, to keep contrast with the
				// background.
				int textColor = ColorUtils.brightness(backgroundColor) > 192 ? 0xff000000 : 0xffffffff;
				textSpecTitle.setTextColor(textColor);
				textSpecTitle.setTextAlign(1);

				final Bitmap textImageTitle = new TextRenderer(textSpecTitle).render(context, 800);
				final String titleImageFileName = SlideshowFiles.generateFileName(context, did);
				final String titleImmagePath = SlideshowFiles.getFilePath(context, did,
						titleImageFileName);

				// date
				final TextSpec textSpecDate = new TextSpec();
				textSpecDate.setFontName(FontManager.getInstance(context).getDefaultFontName());
				textSpecDate.setText(android.text.format.DateFormat.getLongDateFormat(context).format(
						new Date(ii.getDateTaken())));
				textSpecDate.setTextColor(textColor);
				textSpecDate.setTextAlign(1);

				final Bitmap textImageDate = new TextRenderer(textSpecDate).render(context, 400);
				final String dateImageFileName = SlideshowFiles.generateFileName(context, did);
				final String dateImmagePath = SlideshowFiles.getFilePath(context, did, dateImageFileName);

				// A failure writing any of the three images drops only the title slide; the photo
				// slides stay and files already written remain in the folder.
				try {
					OutputStream fOut = new FileOutputStream(backgroundImagePath);
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
					fOut.close();
					final Image backgroundImage = new Image(0, "file:"
							+ backgroundImageFileName, 0.5f, 0.5f, 2, false, 0, 0);

					fOut = new FileOutputStream(titleImmagePath);
					textImageTitle.compress(Bitmap.CompressFormat.PNG, 100, fOut);
					fOut.close();
					final Image titleImage = new Image(2, "file:"
							+ titleImageFileName, 0.5f, 0.5f, (float) 0.9, false, 0,
							7);
					titleImage.setExtraProperties(new Gson().toJson(textSpecTitle));

					fOut = new FileOutputStream(dateImmagePath);
					textImageDate.compress(Bitmap.CompressFormat.PNG, 100, fOut);
					fOut.close();
					final Image dateImage = new Image(2, "file:"
							+ dateImageFileName, 0.5f, 0.85f, (float) 0.33, false, 0,
							7);
					dateImage.setExtraProperties(new Gson().toJson(textSpecDate));

					final Slide slide = new Slide(backgroundImage);
					slide.addTopImage(titleImage);
					slide.addTopImage(dateImage);
					s.addSlide(slide);
				} catch (final Exception e) {
					Log.logWarningWithThrowable(TAG, "could not save: ", e);
				}

			}
		}
		final List<Sound> sounds = InstalledContentItems.getInstance(context).getSounds();
		// With more than one sound, index 0 is never picked: with 5 sounds, (int)(r * 4) + 1 gives
		// 1 to 4. With one sound i starts at 1 and is clamped to 0; with none it becomes -1 and no
		// sound is set.
		int i = (int) (Math.random() * (sounds.size() - 1)) + 1;
		if (i < 1 || i >= sounds.size()) {
			i = sounds.size() - 1;
		}
		if (i >= 0 && i < sounds.size()) {
			s.setSoundId(sounds.get(i).getId());
		}
		i = (int) (Math.random() * transitions.length);
		s.setAnimationId(Animations.getId(transitions[i]));
		final List<Decorator> decorators = Decorators.getAll();
		// Always the first decorator, so the list must not be empty.
		s.setDecoratorId(decorators.get(0).getId());
		SlideshowFiles.writeFile(context, did, SlideshowJson.toJson(s));
		final String slideshowFile = SlideshowIo.buildSlideshowFile(context, s, did);
		SlideshowFiles.getFilePath(context, did, slideshowFile);
		SlideshowFiles.writeFile(context, did,
				SlideshowIo.buildSlideshowPreview(context, s, did));
		return did;
	}

	@Override
	protected void onReceiveResult(final int resultCode, final Bundle data) {

		int slideshowCount = 0;

		final List<Photoshoot> photoshoots = PhotoshootDetectorService.parsePhotoshoots(data);

		final boolean isFirstScan = PhotoshootDetectorService.isFirstScan(data);

		String displayId = null;
		Photoshoot newPhotoshoot = null;
		// displayId and newPhotoshoot end up holding the last slideshow created, which is the one
		// the notification refers to.
		for (Photoshoot photoshoot : photoshoots) {
			// A null result means the photoshoot was filtered out and gets no slideshow.
			photoshoot = PhotoshootFilter.filterPhotoshoot(photoshoot, 10);
			if (photoshoot != null) {
				displayId = createSlideshowFromPhotoshoot(photoshoot);
				newPhotoshoot = photoshoot;
				slideshowCount++;
				// On the first scan the slideshows are counted into a single event below instead
				// of one event each.
				if (!isFirstScan) {
					AnalyticsTracker.getInstance().track(Analytics.Category.NON_USER_EVENT,
							"photoshoot_slideshow_created");
				}
			}
		}

		Log.logDebug(TAG, "Created " + slideshowCount + " slideshows.");

		if (isFirstScan) {
			AnalyticsTracker.getInstance().track(Analytics.Category.NON_USER_EVENT,
					"photoshoot_first_scan_slideshow_created", String.valueOf(slideshowCount));
		}

		final Context context = Application.getInstance().getApplicationContext();

		if (slideshowCount > 0) {
			final Prefs prefs = Prefs.getInstance(context);
			prefs.setSlideshowsCreated(slideshowCount + prefs.getSlideshowsCreated());
			prefs.save();
		}

		// newPhotoshoot is non-null whenever displayId is, since both are set together.
		if (displayId != null && Prefs.getInstance(context).isAutoGalleryNotificationEnabled()) {
			final Intent intent = new Intent(context, AutoGeneratedGalleryActivity.class);
			intent.putExtra("did", displayId);
			intent.putExtra("kfpnotif", "notification");
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its extras are
			// replaced by the latest slideshow id.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			PhotoshootNotifier.getInstance().show(
					context,
					newPhotoshoot.getTitle(),
					SlideshowFiles.getDisplayName(context, displayId),
					context.getString(R.string.new_autogenerated_slideshow),
					pendingIntent);
			context.sendBroadcast(new Intent(NEW_SLIDESHOW_ACTION));
		}
	}
}
