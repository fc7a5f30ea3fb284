/*
 * Builds a fixed set of mask transitions, each a singleton tied to one Type entry that bundles a
 * frame count, a duration cap, a mask factory, an optional overlay factory, a thumbnail and an
 * optional sound. applyTransition reads that entry and works entirely from the entering object's
 * start frame. It queues the sound, attaches an animated mask of frameCount tiles to the entering
 * object, and adds the overlay as its own tile object over the same span. That span is
 * getOverlapDuration, the smaller of the type's cap and half the slide duration. The static
 * setters group instances into Director.AlternatingTransitionSetter arrays.
 */
package com.ixneren.slideshow.moviestyle.transition;

import android.content.Context;

import com.ixneren.common.android.Files;
import com.ixneren.common.android.video.GlAnimatedMovieScript;
import com.ixneren.common.android.video.GlScriptObject;
import com.ixneren.common.android.video.tiles.CircleMaskCreator;
import com.ixneren.common.android.video.tiles.CircleOutOverlayCreator;
import com.ixneren.common.android.video.tiles.CirclesMaskCreator;
import com.ixneren.common.android.video.tiles.ClockMaskCreator;
import com.ixneren.common.android.video.tiles.DiamondMaskCreator;
import com.ixneren.common.android.video.tiles.ExposeMaskCreator;
import com.ixneren.common.android.video.tiles.ExposeOverlayCreator;
import com.ixneren.common.android.video.tiles.HeartMaskCreator;
import com.ixneren.common.android.video.tiles.HeartOverlayCreator;
import com.ixneren.common.android.video.tiles.HeartsMaskCreator;
import com.ixneren.common.android.video.tiles.HeartsOverlayCreator;
import com.ixneren.common.android.video.tiles.MaskTileBitmapCreator;
import com.ixneren.common.android.video.tiles.SquareMaskCreator;
import com.ixneren.common.android.video.tiles.StarMaskCreator;
import com.ixneren.common.android.video.tiles.StarOverlayCreator;
import com.ixneren.common.android.video.tiles.StarsMaskCreator;
import com.ixneren.common.android.video.tiles.StarsOverlayCreator;
import com.ixneren.common.android.video.tiles.TileBitmapCreator;
import com.ixneren.common.android.video.tiles.TileBitmapUtil;
import com.ixneren.common.android.video.tiles.WiperMaskCreator;
import com.ixneren.common.math.MathF;
import com.ixneren.slideshow.PreInstalledSoundEffect;
import com.ixneren.slideshow.lib.R;
import com.ixneren.slideshow.moviestyle.Director;

import java.util.Random;

public class MaskTransition extends CustomTransition {

	/**
	 * The constructor is private, so these constants are the only instances; they hold no state
	 * besides their Type and can be shared across scripts.
	 */
	public static MaskTransition circleOut = new MaskTransition(Type.CIRCLE_OUT);
	public static MaskTransition circleIn = new MaskTransition(Type.CIRCLE_IN);
	public static MaskTransition square = new MaskTransition(Type.SQUARE);
	public static MaskTransition heart = new MaskTransition(Type.HEART);
	public static MaskTransition star = new MaskTransition(Type.STAR);
	public static MaskTransition diamondIn = new MaskTransition(Type.DIAMOND_IN);
	public static MaskTransition diamondOut = new MaskTransition(Type.DIAMOND_OUT);
	public static MaskTransition wiperCw = new MaskTransition(Type.WIPER_CW);
	public static MaskTransition wiperCcw = new MaskTransition(Type.WIPER_CCW);
	public static MaskTransition clockCcw = new MaskTransition(Type.CLOCK_CCW);
	public static MaskTransition clockCw = new MaskTransition(Type.CLOCK_CW);
	public static MaskTransition circles = new MaskTransition(Type.CIRCLES);
	public static MaskTransition hearts = new MaskTransition(Type.HEARTS);
	public static MaskTransition stars = new MaskTransition(Type.STARS);
	public static MaskTransition usaStars = new MaskTransition(Type.USA_STARS);
	public static MaskTransition exposeLtr = new MaskTransition(Type.EXPOSE_LTR);
	public static MaskTransition exposeRtl = new MaskTransition(Type.EXPOSE_RTL);
	
	public static Director.CustomTransitionSetter diamondSetter = 
			new Director.AlternatingTransitionSetter(new CustomTransition[]{diamondIn, diamondOut});
	
	public static Director.CustomTransitionSetter wiperSetter = 
			new Director.AlternatingTransitionSetter(new CustomTransition[]{wiperCw, wiperCcw});
	
	public static Director.CustomTransitionSetter clockSetter = 
			new Director.AlternatingTransitionSetter(new CustomTransition[]{clockCw, clockCcw});	

	static {
		new Director.AlternatingTransitionSetter(new CustomTransition[]{exposeLtr, exposeRtl});
	}

	
	/**
	 * The array is typed CustomTransition, so mask transitions can be grouped with
	 * SlidingHeartTransition.heart from another class.
	 */
	public static Director.CustomTransitionSetter heartSetter = 
			new Director.AlternatingTransitionSetter(new CustomTransition[]{heart, hearts, SlidingHeartTransition.heart});	

	public static Director.CustomTransitionSetter starSetter = 
			new Director.AlternatingTransitionSetter(new CustomTransition[]{star, stars, SlidingStarTransition.star});		
	
	/**
	 * Constructor arguments in order: frameCount, durationMs (an upper bound, see
	 * getOverlapDuration), mask factory, overlay factory or null, thumbnail drawable, sound effect
	 * or null.
	 */
	private enum Type { 
		WIPER_CW(40, 1500, new WiperMaskCreator.Factory(true), null, R.drawable.transition_mask_wiper_cw, null), 
		WIPER_CCW(40, 1500, new WiperMaskCreator.Factory(false), null, R.drawable.transition_mask_wiper_ccw, null), 
		CIRCLE_IN(40, 1500, new CircleMaskCreator.Factory(CircleMaskCreator.MaskType.OUT_OF_SHRINKING_CIRCLE), null, R.drawable.transition_mask_circle_in, null),
		CIRCLE_OUT(40, 1500, new CircleMaskCreator.Factory(CircleMaskCreator.MaskType.INSIDE_GROWING_CIRCLE), new CircleOutOverlayCreator.Factory(), R.drawable.transition_mask_circle_out, null),
		SQUARE(40, 1500, new SquareMaskCreator.Factory(), null, R.drawable.transition_mask_square, null), 
		CLOCK_CCW(40, 1500, new ClockMaskCreator.Factory(false), null, R.drawable.transition_mask_clock_ccw, null),
		CLOCK_CW(40, 1500, new ClockMaskCreator.Factory(true), null, R.drawable.transition_mask_clock_cw, null), 
		/**
		 * CIRCLES is the only entry with a sound effect and, like HEARTS and STARS, allows up to
		 * 2000 ms instead of 1500.
		 */
		CIRCLES(40, 2000, new CirclesMaskCreator.Factory(), null, R.drawable.transition_mask_circles, PreInstalledSoundEffect.BUBBLES),
		HEARTS(40, 2000, new HeartsMaskCreator.Factory(), new HeartsOverlayCreator.Factory(), R.drawable.transition_mask_hearts, null),
		HEART(40, 1500, new HeartMaskCreator.Factory(), new HeartOverlayCreator.Factory(), R.drawable.transition_mask_heart, null),
		STARS(40, 2000, new StarsMaskCreator.Factory(), new StarsOverlayCreator.Factory(new int[]{0xFFF9E160, 0xFF6072F9, 0xFFF960F7}), R.drawable.transition_mask_stars, null),
		/**
		 * Uses the same mask factory as STARS and differs only in the overlay colour array and its
		 * 3000 ms cap.
		 */
		USA_STARS(40, 3000, new StarsMaskCreator.Factory(), new StarsOverlayCreator.Factory(new int[]{0xFFFFFFFF, 0xFFFF0000, 0xFF0000FF}), R.drawable.transition_mask_usa_stars, null),
		STAR(40, 1500, new StarMaskCreator.Factory(), new StarOverlayCreator.Factory(), R.drawable.transition_mask_star, null),
		DIAMOND_IN(40, 1500, new DiamondMaskCreator.Factory(false), null, R.drawable.transition_mask_diamond_in, null),
		DIAMOND_OUT(40, 1500, new DiamondMaskCreator.Factory(true), null, R.drawable.transition_mask_diamond_out, null),
		EXPOSE_LTR(40, 1500, new ExposeMaskCreator.Factory(true), new ExposeOverlayCreator.Factory(true), R.drawable.transition_mask_expose_ltr, null),
		EXPOSE_RTL(40, 1500, new ExposeMaskCreator.Factory(false), new ExposeOverlayCreator.Factory(false), R.drawable.transition_mask_expose_rtl, null);
		
		private int frameCount;
		private int durationMs;
		private TileBitmapCreator.Factory maskFactory;
		private TileBitmapCreator.Factory overlayFactory;
		/**
		 * Derived from the constant name, so CIRCLE_OUT becomes "mask_CIRCLE_OUT", which is passed
		 * to CustomTransition as the transition name.
		 */
		private String maskName;
		private int thumbResId;
		private PreInstalledSoundEffect soundEffect;
		
		private Type(int frameCount, int durationMs, TileBitmapCreator.Factory maskFactory, TileBitmapCreator.Factory overlayFactory, int thumbResId, PreInstalledSoundEffect soundEffect) {
			this.frameCount = frameCount;
			this.maskFactory = maskFactory;
			this.maskName = "mask_" + this.name();
			this.overlayFactory = overlayFactory;
			this.thumbResId = thumbResId;
			this.durationMs = durationMs;
			this.soundEffect = soundEffect;
		}
	};
	
	private Type type;

	/**
	 * The exiting slide freezes and the entering slide waits until the transition ends, so the
	 * mask wipes between two still images.
	 */
	private MaskTransition(Type type) {
		super(type.maskName, type.thumbResId);
		this.type = type;
		this.setExitingMovement(ExitingObjectMovement.FREEZE_BEFORE_TRANSITION_STARTS);
		this.setEnteringMovement(EnteringObjectMovement.START_MOVING_AFTER_TRANSITION_ENDS);
	}

	@Override
	public void applyTransition(Context context,
			GlAnimatedMovieScript script, GlScriptObject exitingObject,
			GlScriptObject enteringObject, int durationMs, int color, Random random) {
		// The sound starts at the entering object's first frame and runs for the sound's own
		// duration, not the transition's.
		if (type.soundEffect != null) {
			script.addAudioEffect(
					type.soundEffect.getShortName(), 
					enteringObject.getStartFrame(), 
					type.soundEffect.getDurationMs(), 
					Files.getSoundFile(context, type.soundEffect.getFileName()), 
					type.soundEffect.getVolume());
		}
		
		if (type.maskFactory != null) {
			// The factory result is cast to MaskTileBitmapCreator, so each mask factory must
			// produce that subtype or this throws ClassCastException. The tiles are sized to the
			// entering object's aspect ratio and spread over the overlap duration.
			script.setMask(enteringObject,
					TileBitmapUtil.createMask(type.frameCount, (MaskTileBitmapCreator) type.maskFactory.create(), enteringObject.getAspectRatio(context), getOverlapDuration(durationMs)),
					enteringObject.getStartFrame());
		}
		
		if (type.overlayFactory != null) {
			// The overlay is a separate script object that shares the mask's start frame and
			// duration, so both animations stay in step.
			GlScriptObject overlayObject = script.addTilesBitmap(
					TileBitmapUtil.createProvider(type.frameCount, type.overlayFactory.create(), enteringObject.getAspectRatio(context), getOverlapDuration(durationMs)),
					enteringObject.getStartFrame(), getOverlapDuration(durationMs));
			overlayObject.setScaleX(1f);
		}
	}

	@Override
	public int getTransitionDuration(int durationMs) {
		// Returning the overlap duration means the two slides overlap for the whole transition.
		return getOverlapDuration(durationMs);
	}

	@Override
	public int getOverlapDuration(int durationMs) {
		// Example: with a 4000 ms slide, half is 2000, so CIRCLE_OUT is capped at 1500. With a
		// 2000 ms slide, half is 1000, which is below the cap and is used. The float cast
		// truncates toward zero.
		return MathF.minInt(type.durationMs, (int) (durationMs * 0.5f));
	}

}
