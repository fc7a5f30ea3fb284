/*
 * Turns detected photoshoots into saved slideshows and announces the result. onReceiveResult
 * parses photoshoots from the result bundle and filters each through BestMediaSelector with a
 * limit argument of 10 and images only. Each non-null result goes to
 * createSlideshowFromPhotoshoot, which adds one slide per image, may insert a generated title
 * slide, picks a sound, animation style and decorator, and writes the data and thumbnails.
 * Afterwards the count is added to Prefs and analytics events are sent. The last slideshow created
 * is the one named in a notification and a NEW_SLIDESHOW_ACTION broadcast.
 */
package com.ixneren.slideshow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.ResultReceiver;
import androidx.palette.graphics.Palette;

import com.google.gson.Gson;
import com.ixneren.common.IoUtil;
import com.ixneren.common.android.AnalyticsBase;
import com.ixneren.common.android.AnalyticsFactory;
import com.ixneren.common.android.Colors;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.image.MediaInfo;
import com.ixneren.common.android.media.model.Image;
import com.ixneren.common.android.media.model.Sound;
import com.ixneren.common.android.notifications.NotificationRequest;
import com.ixneren.common.android.photoshoot.BestMediaSelector;
import com.ixneren.common.android.photoshoot.Photoshoot;
import com.ixneren.common.android.photoshoot.PhotoshootDetectorService;
import com.ixneren.common.android.photoshoot.PhotoshootMediaInfo;
import com.ixneren.common.android.textrendering.FontCatalog;
import com.ixneren.common.android.textrendering.TextBitmapRenderer;
import com.ixneren.common.android.textrendering.TextSpec;
import com.ixneren.content.packs.InstalledContentItems;
import com.ixneren.photosuite.jobs.NotificationType;
import com.ixneren.photosuite.jobs.PhotosuiteNotificationManager;
import com.ixneren.slideshow.model.Slide;
import com.ixneren.slideshow.model.Slideshow;
import com.ixneren.slideshow.model.SlideshowSerializer;
import com.ixneren.slideshow.moviestyle.Director;
import com.ixneren.slideshow.moviestyle.Director.Style;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

@SuppressLint("ParcelCreator")
public class SlideshowMakerPhotoshootResultReceiver extends ResultReceiver {

	private static final String TAG = SlideshowMakerPhotoshootResultReceiver.class.getSimpleName();
	public static final String NEW_SLIDESHOW_ACTION = SlideshowMakerPhotoshootResultReceiver.class
			.getName() + ".NEW";
	/**
	 * SHUFFLE fills 4 of the 15 entries, so the uniform pick below chooses it with probability
	 * 4/15 and each other style with 1/15.
	 */
	private static Style[] styles = { Style.SHUFFLE, Style.SHUFFLE, Style.SHUFFLE, Style.SHUFFLE,
			Style.DISSLOVE, Style.CAROUSEL, Style.FLIPPER, Style.TILEROTATE3D, Style.SLIDER, Style.ROTATE3D,
			Style.HINGE, Style.CURTAINS, Style.ROLLING, Style.CLIP, Style.SLIDING_TILES, };

	public SlideshowMakerPhotoshootResultReceiver() {
		// With a null Handler, ResultReceiver calls onReceiveResult directly on the thread that
		// delivers the result, so the bitmap and file work below runs there.
		super(null);
	}

	/**
	 * Builds, saves and thumbnails one slideshow, then returns its generated id.
	 */
	private String createSlideshowFromPhotoshoot(final Photoshoot photoshoot) {
		final Context context = Application.getInstance().getApplicationContext();
		final String did = Files.generateSlideshowName(context, Files.SlideshowType.PHOTOHOOT);
		final Slideshow s = Slideshow.createSlideshow();
		final String date = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(
				photoshoot.getStartTime());
		final String title = photoshoot.getTitle();
		// Uses the title plus " - " plus the long-format start date, or only the date when the
		// title is null or empty.
		s.setTitle(title != null && title.length() > 0 ? title + " - " + date : date);
		final AspectRatio aspectRatio = AspectRatio.RATIO_4x3;
		s.setAspectRatioId(aspectRatio.getId());
		final String tempdir = Files.getDefaultFilePath(context, did);
		for (PhotoshootMediaInfo ii : photoshoot.getImageInfoList()) {
			final String imagePath = ii.getFullMediaUri();

			final Image img = SlideshowRenderer.createImageFromPath(imagePath, aspectRatio);
			img.setNaturalRotate(VideoSupportUtil.getImageOrientation(imagePath));

			s.addSlide(new Slide(img));

			// Runs once, right after the first photo is added and only for a non-empty title, so
			// the title slide becomes the second slide.
			if (s.size() == 1 && title != null && title.length() > 0) {
				final int size = 64;
				final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
				final Canvas canvas = new Canvas(bitmap);
				final Paint paint = new Paint();

				// Loads the first photo at a size argument of 200, using the slideshow's path as
				// the working directory, only so the palette can pick a colour.
				final Bitmap thumbnail = VideoSupportUtil.loadImage(context, new Image(Image.TYPE_PHOTO, imagePath, "", 0), 200, tempdir).getBitmap();

				// This default stays when there is no thumbnail or palette, or when no swatch is
				// found; otherwise vibrant, then muted, then dominant is used.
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

				// Each generateDocumentId call yields a separate file name in this slideshow, one
				// each for background, title and date.
				final String backgroundImageFileName = Files.generateDocumentId(context, did);
				final String backgroundImagePath = Files.getFilePath(context, did,
						backgroundImageFileName);

				// title
				final TextSpec textSpecTitle = new TextSpec();
				textSpecTitle.setFontName(FontCatalog.getInstance().getDefaultFontName());
				textSpecTitle.setText(title);
				// Text is black on backgrounds with luminance above 192 and white otherwise, so it
				// stays readable.
				int textColor = Colors.getColorLuminance(backgroundColor) > 192 ? 0xff000000 : 0xffffffff;
				textSpecTitle.setTextColor(textColor);
				textSpecTitle.setTextAlign(1);

				// The title renders at width 800 and the date below at 400.
				final Bitmap textImageTitle = new TextBitmapRenderer(textSpecTitle).renderBitmapWithWidth(context, 800);
				final String titleImageFileName = Files.generateDocumentId(context, did);
				final String titleImagePath = Files.getFilePath(context, did,
						titleImageFileName);

				// date
				final TextSpec textSpecDate = new TextSpec();
				textSpecDate.setFontName(FontCatalog.getInstance().getDefaultFontName());
				// Uses the first photo's date taken, not the photoshoot start time that went into
				// the slideshow title.
				textSpecDate.setText(android.text.format.DateFormat.getLongDateFormat(context).format(
						new Date(ii.getDateTaken())));
				textSpecDate.setTextColor(textColor);
				textSpecDate.setTextAlign(1);

				final Bitmap textImageDate = new TextBitmapRenderer(textSpecDate).renderBitmapWithWidth(context, 400);
				final String dateImageFileName = Files.generateDocumentId(context, did);
				final String dateImagePath = Files.getFilePath(context, did, dateImageFileName);

				OutputStream fOut = null;
				// If any write fails, the warning is logged and the whole title slide is skipped;
				// the photo slides are still saved.
				try {
					fOut = new FileOutputStream(backgroundImagePath);
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
					fOut.close();
					final Image backgroundImage = new Image(Image.TYPE_PHOTO, "file:"
							+ backgroundImageFileName, null, 0.5f, 0.5f, 2, false, 0, 0);

					fOut = new FileOutputStream(titleImagePath);
					textImageTitle.compress(Bitmap.CompressFormat.PNG, 100, fOut);
					fOut.close();
					final Image titleImage = new Image(Image.TYPE_TEXT, "file:"
							+ titleImageFileName, null, 0.5f, 0.5f, (float) 0.9, false, 0,
							7);
					titleImage.setExtraProperties(new Gson().toJson(textSpecTitle));

					fOut = new FileOutputStream(dateImagePath);
					textImageDate.compress(Bitmap.CompressFormat.PNG, 100, fOut);
					fOut.close();
					final Image dateImage = new Image(Image.TYPE_TEXT, "file:"
							+ dateImageFileName, null, 0.5f, 0.85f, (float) 0.33, false, 0,
							7);
					dateImage.setExtraProperties(new Gson().toJson(textSpecDate));

					final Slide slide = new Slide(backgroundImage);
					slide.addTopImage(titleImage);
					slide.addTopImage(dateImage);
					s.addSlide(slide);
				} catch (final Exception e) {
					Log.logWarningWithThrowable(TAG, "could not save: ", e);
				} finally {
					// Closes whichever stream was opened last if an exception left it open.
					IoUtil.closeQuietly(fOut);
				}

			}
		}
		final List<Sound> sounds = InstalledContentItems.getInstance(context).getSounds();
		// For n sounds the index falls in 1..n-1, so entry 0 is skipped when n is 2 or more; e.g.
		// n = 5 gives 1 to 4. With n = 1 the index is 1, which is reset to 0; with n = 0 it
		// becomes -1 and no sound is set.
		int i = (int) (Math.random() * (sounds.size() - 1)) + 1;
		if (i < 1 || i >= sounds.size()) {
			i = sounds.size() - 1;
		}
		if (i >= 0 && i < sounds.size()) {
			s.setSoundId(sounds.get(i).getId());
		}
		i = (int) (Math.random() * styles.length);
		s.setAnimationId(Director.getStyleName(styles[i]));
		final List decorators = MovieDecoratorList.getOptions();
		// Always takes the first decorator option.
		s.setDecoratorId(((MovieDecoratorList.Option) decorators.get(0)).getId());
		// The JSON is saved first, then both thumbnails are rendered from the finished slideshow
		// under the same id.
		Files.saveSlideshowData(context, did, SlideshowSerializer.slideshowToJson(s));
		Files.saveThumb(context, did, SlideshowRenderer.createSquareIcon(context, s, did));
		Files.saveLargeThumb(context, did, SlideshowRenderer.createThumbnail(context, s, did));
		return did;
	}

	@Override
	protected void onReceiveResult(final int resultCode, final Bundle data) {

		int slideshowCount = 0;

		final List<Photoshoot> photoshoots = PhotoshootDetectorService.parsePhotoshoots(data);

		final boolean isFirstScan = PhotoshootDetectorService.isFirstScan(data);

		String displayId = null;
		Photoshoot newPhotoshoot = null;
		for (Photoshoot photoshoot : photoshoots) {
			// A null result from the selector skips the photoshoot, so slideshowCount counts only
			// slideshows actually built.
			photoshoot = BestMediaSelector.selectMedia(photoshoot, 10, EnumSet.of(MediaInfo.MediaType.IMAGE));
			if (photoshoot != null) {
				displayId = createSlideshowFromPhotoshoot(photoshoot);
				newPhotoshoot = photoshoot;
				slideshowCount++;
				// Non-first scans log one event per slideshow; a first scan logs a single event
				// below carrying the total count.
				if (!isFirstScan) {
					AnalyticsFactory.getAnalytics().trackSimpleEvent(AnalyticsBase.EventType.NON_USER_EVENT,
							"photoshoot_slideshow_created");
				}
			}
		}

		Log.logDebug(TAG, "Created " + slideshowCount + " slideshows.");

		if (isFirstScan) {
			AnalyticsFactory.getAnalytics().trackEventWithParams(AnalyticsBase.EventType.NON_USER_EVENT,
					"photoshoot_first_scan_slideshow_created", String.valueOf(slideshowCount));
		}

		final Context context = Application.getInstance().getApplicationContext();

		// Adds this batch to the stored total, e.g. 3 new plus 7 stored saves 10.
		if (slideshowCount > 0) {
			final Prefs prefs = Prefs.getInstance(context);
			prefs.setSlideshowsCreated(slideshowCount + prefs.getSlideshowsCreated());
			prefs.save();
		}

		// displayId is non-null only if at least one slideshow was made, and it holds the last
		// one; the notification opens the gallery with that id and shows its thumbnail.
		if (displayId != null && Prefs.getInstance(context).isAutoGalleryNotificationEnabled()) {
			final Intent intent = new Intent(context, AutoGeneratedGalleryActivity.class);
			intent.putExtra("did", displayId);
			intent.putExtra("kfpnotif", "notification");
			PhotosuiteNotificationManager.getInstance().sendNotification(
					context,
					NotificationType.get("NEW_PHOTOSHOOT"),
					new NotificationRequest(newPhotoshoot.getTitle(),
							context.getString(R.string.new_autogenerated_slideshow),
							Files.getThumbPath(context, displayId),
							intent, AutoGeneratedGalleryActivity.class),
					false);
			// The broadcast is sent only in this branch, so none goes out when auto-gallery
			// notifications are disabled.
			context.sendBroadcast(new Intent(NEW_SLIDESHOW_ACTION));
		}
	}
}
