/*
 * Plays a looping promo animation for the face editor app and sends the user to its store page.
 * onCreate wires up the views, then waits for the first layout pass. After it, buildScript chains
 * seven add*Slide methods onto one AnimatedMovieScript, each starting where the previous one's
 * returned length ends. addTextSegment also records the absolute time window in which onFrameShown
 * swaps the action button's background. onPlayCompleted restarts playback so the movie loops, and
 * onResume closes the screen with RESULT_OK once the promoted package is installed.
 */
package com.ixneren.photosuite.drawer;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.ixneren.common.android.AnalyticsFactory;
import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.CommonAnalyticsConstants;
import com.ixneren.common.android.SawInterpolator;
import com.ixneren.common.android.IxnerenAppInfo;
import com.ixneren.common.android.video.AnimatedMovieScript;
import com.ixneren.common.android.video.MovieObject;
import com.ixneren.common.android.video.MoviePlayerView;
import com.ixneren.common.android.video.SimpleTextBitmapProvider;
import com.ixneren.photosuite.lib.R;

public class FaceEditorPromoActivity extends Activity implements MoviePlayerView.OnPlayStateChangeListener, MoviePlayerView.OnDrawFrameListener {

	/**
	 * The package name from this entry drives both the store link and the installed check in
	 * onResume.
	 */
	private static final IxnerenAppInfo appInfo = IxnerenAppInfo.FACE_EDITOR;

	/**
	 * Defaults to PHOTOSUITE_DRAWER in onCreate, unless the intent carries a "source" extra.
	 */
	private CommonAnalyticsConstants.ReferrerSource referrerSource;
	private MoviePlayerView moviePlayer;
	private View actionView;

	/**
	 * Holds the last background state applied, so onFrameShown calls setBackgroundResource only
	 * when the in-window state changes.
	 */
	private boolean highlighted = false;
	/**
	 * Absolute script times in ms, set by addTextSegment, forming the half-open window
	 * [highlightStart, highlightEnd). Both stay 0 until buildScript runs, and an empty window like
	 * that matches no frame time.
	 */
	private int highlightStart;
	private int highlightEnd;

	/**
	 * Every add*Slide method places objects at startTime plus offsets and returns its own
	 * length in ms. Here K covers the full 2500 ms, H is overlaid twice (600–1200 and 1800–2400),
	 * and L moves down by 0.25 during the first 1200 ms.
	 */
	private int addFinalSlide(AnimatedMovieScript script, int startTime) {
		MovieObject o;
		int elapsed=0;

		o = script.addBitmap(R.drawable.K, startTime, 2500);
		o.setScaleX(1);
		o.setPosition(0.5f, 0.5f);
		
		o = script.addBitmap(R.drawable.H, startTime+600, 600);
		o.setScaleX(1);
		o.setPosition(0.5f, 0.5f);

		o = script.addBitmap(R.drawable.H, startTime+1800, 600);
		o.setScaleX(1);
		o.setPosition(0.5f, 0.5f);

		o = script.addBitmap(R.drawable.L, startTime, 1200);
		o.setScaleX(2);
		o.setPositionRange(0.25f, 0.9375f, 0.25f, 1.1875f);

		elapsed += 2500;
		
		return elapsed;
	}
	
	/**
	 * Closing 3000 ms segment: every object here ends by startTime+3000, matching the returned
	 * 1200+1800. G spins three turns while growing and fading in over 1200 ms, turns once more in
	 * 400 ms, then holds. The stb3 label decelerates in from x=1.5 to 0.5, and the N badge fades
	 * in, shakes, then holds.
	 */
	private int addTextSegment(AnimatedMovieScript script, int startTime) {
		MovieObject o;
		int elapsed=0;

		o = script.addBitmap(R.drawable.K, startTime, 3000);
		o.setScaleX(1);
		o.setPosition(0.5f, 0.5f);
		
		// F fades from 0 to 0.6 over the first second, then the second copy holds it at 0.6, so
		// the two pieces join without a jump.
		o = script.addBitmap(R.drawable.F, startTime, 1000);
		o.setScaleX(1);
		o.setPosition(0.5f, 0.5f);
		o.setAlphaRange(0, 0.6f);

		o = script.addBitmap(R.drawable.F, startTime+1000, 2000);
		o.setScaleX(1);
		o.setPosition(0.5f, 0.5f);
		o.setAlpha(0.6f);

		o = script.addBitmap(R.drawable.G, startTime, 1200);
		o.setScaleXRange(0.1f, 0.3f);
		o.setAlphaRange(0, 1f);
		o.setPosition(0.5f, 0.35f);
		o.setRotationRange(0, 3*360);

		o = script.addBitmap(R.drawable.G, startTime+1200, 400);
		o.setRotationRange(0, 360);
		o.setScaleX(0.3f);
		o.setPosition(0.5f, 0.35f);

		o = script.addBitmap(R.drawable.G, startTime+1200+400, 1400);
		o.setScaleX(0.3f);
		o.setPosition(0.5f, 0.35f);
		
		
		// Uses the same string and sizing as the caption in addTextSlide, but with a transparent
		// background instead of black.
		SimpleTextBitmapProvider stb = new SimpleTextBitmapProvider(getResources().getString(R.string.drawer_j), 1, 0.12f);
		stb.setTextSizeRatio(0.07f);
		stb.setBackgroundColor(Color.TRANSPARENT);

		o = script.addProvidedBitmap(stb, startTime, 1200);
		o.setScaleX(1);
		o.setPosition(0.5f, 0.55f);
		o.setAlphaRange(0, 1f);

		o = script.addProvidedBitmap(stb, startTime+1200, 1800);
		o.setScaleX(1);
		o.setPosition(0.5f, 0.55f);

		SimpleTextBitmapProvider stb3 = new SimpleTextBitmapProvider(getResources().getString(R.string.drawer_l), 0.4f, 0.12f);
		stb3.setTextSizeRatio(0.10f);
		stb3.setBackgroundColor(0xffba1ca9);
		
		o = script.addProvidedBitmap(stb3, startTime, 1200);
		o.setScaleX(0.4f);
		o.setPositionRangeWithInterpolator(1.5f, 0.7f, 0.5f, 0.7f, new DecelerateInterpolator());

		o = script.addProvidedBitmap(stb3, startTime+1200, 1800);
		o.setScaleX(0.4f);
		o.setPosition(0.5f, 0.7f);

		elapsed += 1200+1800;
		
		// (int)(2500*0.6f) = 1500 ms. With startTime 22600 from buildScript, the fade runs
		// 22600–24100 and the highlight window is 23600–24600. The shake runs 24100–24600, and the
		// last copy lasts 3000-1500-500 = 1000 ms, ending at 25600.
		int badgeInDuration = (int) (2500*0.6f);
		o = script.addBitmap(R.drawable.N, startTime, badgeInDuration);
		o.setScaleX(0.15f);
		o.setPosition(0.7f, 0.88f);
		o.setAlphaRange(0, 1.0f);

		// Highlight the action button from 500 ms before the shake until the shake ends
		highlightStart = startTime + badgeInDuration - 500;
		highlightEnd = highlightStart + 500 + 500;

		// Position and rotation (0 to 20 degrees) share the same saw interpolator, so the offset
		// and the tilt move in step.
		SawInterpolator saw = new SawInterpolator(3);
		o = script.addBitmap(R.drawable.N, startTime+badgeInDuration, 500);
		o.setScaleX(0.15f);
		o.setPositionRangeWithInterpolator(0.7f, 0.88f, 0.74f, 0.92f, saw);
		o.setRotationRangeWithInterpolator(0, 10*2, saw);
		o = script.addBitmap(R.drawable.N, startTime+badgeInDuration+500, 3000-badgeInDuration-500);
		o.setScaleX(0.15f);
		o.setPosition(0.7f, 0.88f);
		
		return elapsed;
	}
	
	/**
	 * Opening 2000 ms: nothing is added for the first 400 ms, then both captions hold for 1000 ms
	 * and accelerate upward off the top for 600 ms. They travel similar distances, 0.85 and 0.8.
	 */
	private int addTextSlide(AnimatedMovieScript script, int startTime) {
		MovieObject o;
		int elapsed=0;

		// Each provider is reused by both of its time segments, so the caption looks the same
		// while held and while moving.
		SimpleTextBitmapProvider stb = new SimpleTextBitmapProvider(getResources().getString(R.string.drawer_j), 1, 0.12f);
		stb.setTextSizeRatio(0.07f);
		stb.setBackgroundColor(Color.BLACK);

		o = script.addProvidedBitmap(stb, startTime+400, 1000);
		o.setScaleX(1);
		o.setPosition(0.5f, 0.55f);
		o = script.addProvidedBitmap(stb, startTime+400+1000, 600);
		o.setScaleX(1);
		o.setPositionRangeWithInterpolator(0.5f, 0.55f, 0.5f, -0.3f, new AccelerateInterpolator());

		SimpleTextBitmapProvider stb2 = new SimpleTextBitmapProvider(getResources().getString(R.string.drawer_G), 0.8f, 0.14f);
		stb2.setTextSizeRatio(0.07f);
		stb2.setBackgroundColor(Color.BLACK);

		o = script.addProvidedBitmap(stb2, startTime+400, 1000);
		o.setScaleX(1);
		o.setPosition(0.5f, 0.25f);
		o = script.addProvidedBitmap(stb2, startTime+400+1000, 600);
		o.setScaleX(1);
		o.setPositionRangeWithInterpolator(0.5f, 0.25f, 0.5f, -0.55f, new AccelerateInterpolator());

		elapsed += 2000;
		return elapsed;
	}

	/**
	 * Returns a fixed 7000, so every object added here must end by startTime+7000.
	 */
	private int addPulseSlide(AnimatedMovieScript script, int startTime) {
		MovieObject o;
		int elapsed=0;

		o = script.addBitmap(R.drawable.I, startTime, 600);
		o.setScaleXRange(1.0f, 1.8f);
		o.setPosition(0.5f, 0.5f);

		o = script.addBitmap(R.drawable.I, startTime+600, 6400);
		o.setScaleX(1.8f);
		o.setPosition(0.5f, 0.5f);


		// O enters at 1800 ms and decelerates from below the frame to (0.3, 0.46). That is where
		// the P walk below starts, at elapsed 2600.
		o = script.addBitmap(R.drawable.O, startTime+300+1000+500, 800);
		o.setScaleX(0.15f);
		o.setPositionRangeWithInterpolator(0.5f, 1.3f, 0.3f, 0.46f, new DecelerateInterpolator());
		o.setAlpha(0.6f);
		
		elapsed = 300+1000+500+800;
		
		float fx = 0.3f;
		float fy = 0.46f;

		// Seven 200 ms P steps, each starting where the previous one ended, because fx and fy
		// accumulate the offsets. The first step goes from (0.3, 0.46) to (0.37, 0.452), and the
		// walk runs from 2600 to 4000 ms.
		float[] xs = new float[]{0.07f, 0.07f, 0.07f, -0.05f, -0.055f, -0.06f, -0.06f};
		float[] ys = new float[]{-0.008f, -0.01f, -0.014f, 0.06f, 0.03f, -0.01f, -0.05f};
		for (int i=0; i<xs.length; i++) {
			o = script.addBitmap(R.drawable.P, startTime+elapsed, 200);
			o.setPositionRange(fx, fy, fx+xs[i], fy+ys[i]);
			o.setScaleX(0.15f);
			
			fx+=xs[i];
			fy+=ys[i];
			elapsed += 200;
		}
		
		// J fades in during 4000–4500 and holds during 4500–5300.
		o = script.addBitmap(R.drawable.J, startTime+elapsed, 500);
		o.setScaleX(1.8f);
		o.setPosition(0.5f, 0.5f);
		o.setAlphaRange(0, 1);
		elapsed += 500;
		
		o = script.addBitmap(R.drawable.J, startTime+elapsed, 800);
		o.setScaleX(1.8f);
		o.setPosition(0.5f, 0.5f);
		elapsed += 800;
		
		// Single pass: elapsed goes from 5300 to 5800, J is shown during 5800–6600, and elapsed
		// becomes 6300. J is absent from 5300 to 5800.
		int i=0;
		for (i=0; i<1; i++) {
			elapsed+=500;
			o = script.addBitmap(R.drawable.J, startTime+elapsed, 800);
			o.setScaleX(1.8f);
			o.setPosition(0.5f, 0.5f);
			elapsed+=500;
		}
		
		// The last J starts at 6300 and lasts 7000-6300 = 700 ms, shrinking from 1.8 to 1.0.
		o = script.addBitmap(R.drawable.J, startTime+elapsed, 7000-elapsed);
		o.setScaleXRange(1.8f, 1.0f);
		o.setPosition(0.5f, 0.5f);

		// L slides from x=1, where addCircleSlide left it, to 0.25 in 300 ms and stays there.
		// addRingSlide keeps it at 0.25, and addFinalSlide moves it down from that spot.
		o = script.addBitmap(R.drawable.L, startTime, 300);
		o.setScaleX(2);
		o.setPositionRange(1, 0.9375f, 0.25f, 0.9375f);

		o = script.addBitmap(R.drawable.L, startTime+300, 6700);
		o.setScaleX(2);
		o.setPosition(0.25f, 0.9375f);
		
		// At 1000 ms, Q expands from 0.07 to 0.24 while fading from 0.8 to 0.3, just right of L's
		// resting x of 0.25.
		o = script.addBitmap(R.drawable.Q, startTime+1000, 500);
		o.setScaleXRange(0.07f, 0.24f);
		o.setAlphaRange(0.8f, 0.3f);
		o.setPosition(0.32f, 0.9375f);

		return 7000;
	}

	private int addCircleSlide(AnimatedMovieScript script, int startTime) {
		MovieObject o;
		int elapsed=0;

		o = script.addBitmap(R.drawable.H, startTime, 6000);
		o.setScaleX(1);
		o.setPosition(0.5f, 0.5f);
		
		elapsed=100+500;
		o = script.addBitmap(R.drawable.O, startTime+elapsed, 1000);
		o.setScaleX(0.15f);
		o.setPositionRangeWithInterpolator(0.5f, 1.3f, 0.48f, 0.5f, new DecelerateInterpolator());
		o.setAlpha(0.6f);

		elapsed+=1000;
		o = script.addBitmap(R.drawable.P, startTime+elapsed, 300);
		o.setPositionRange(0.48f, 0.5f, 0.5f, 0.48f);
		o.setScaleX(0.15f);

		elapsed+=300;
		o = script.addBitmap(R.drawable.O, startTime+elapsed, 400);
		o.setScaleX(0.15f);
		o.setPositionRange(0.5f, 0.48f, 0.36f, 0.51f);
		o.setAlpha(0.6f);

		elapsed+=400;
		o = script.addBitmap(R.drawable.P, startTime+elapsed, 300);
		o.setPositionRange(0.36f, 0.51f, 0.34500003f, 0.48999998f);
		o.setScaleX(0.15f);

		
		elapsed+=300;
		o = script.addBitmap(R.drawable.I, startTime+elapsed, 500);
		o.setScaleX(1);
		o.setPosition(0.5f, 0.5f);
		o.setAlphaRange(0, 1);
		elapsed += 500;
		
		o = script.addBitmap(R.drawable.I, startTime+elapsed, 800);
		o.setScaleX(1);
		o.setPosition(0.5f, 0.5f);
		elapsed += 800;

		int i=0;
		for (i=0; i<1; i++) {
			elapsed+=500;
			o = script.addBitmap(R.drawable.I, startTime+elapsed, 800);
			o.setScaleX(1);
			o.setPosition(0.5f, 0.5f);
			elapsed+=500;
		}

		o = script.addBitmap(R.drawable.I, startTime+elapsed, 6000-elapsed);
		o.setScaleX(1);
		o.setPosition(0.5f, 0.5f);
		
		// L stays at x=1.0 for the whole slide, the spot addFadeInSlide brought it to.
		o = script.addBitmap(R.drawable.L, startTime, 6000);
		o.setScaleX(2);
		o.setPosition(1.0f, 0.9375f);
		
		o = script.addBitmap(R.drawable.Q, startTime+100, 500);
		o.setScaleXRange(0.07f, 0.24f);
		o.setAlphaRange(0.8f, 0.3f);
		o.setPosition(0.57f, 0.9375f);

		return 6000;
	}
	
	/**
	 * Returns 3500, with J as the backdrop. O rises to (0.3, 0.42) during 700–1500, and five 200
	 * ms steps follow until 2500. K then fades in during 2500–3000 and holds for 3500-3000 = 500
	 * ms.
	 */
	private int addRingSlide(AnimatedMovieScript script, int startTime) {
		MovieObject o;
		int elapsed=0;

		o = script.addBitmap(R.drawable.J, startTime, 3500);
		o.setScaleX(1);
		o.setPosition(0.5f, 0.5f);

		elapsed = 200+500;
		o = script.addBitmap(R.drawable.O, startTime+elapsed, 800);
		o.setScaleX(0.15f);
		o.setPositionRangeWithInterpolator(0.5f, 1.3f, 0.3f, 0.42f, new DecelerateInterpolator());
		o.setAlpha(0.6f);
		elapsed+=800;

		float fx = 0.3f;
		float fy = 0.42f;

		float[] xs = new float[]{0.03f, 0.033f, 0.07f, 0.035f, 0.04f};
		float[] ys = new float[]{0.005f, -0.013f, -0.02f, 0.007f, -0.01f};
		for (int i=0; i<xs.length; i++) {
			// The third step (i==2) uses O at alpha 0.6 instead of P, keeping the same path and
			// scale.
			if (i==2) {
				o = script.addBitmap(R.drawable.O, startTime+elapsed, 200);
				o.setAlpha(0.6f);
			} else {
				o = script.addBitmap(R.drawable.P, startTime+elapsed, 200);
			}
			o.setPositionRange(fx, fy, fx+xs[i], fy+ys[i]);
			o.setScaleX(0.15f);
			fx+=xs[i];
			fy+=ys[i];
			elapsed += 200;
		}
		
		o = script.addBitmap(R.drawable.K, startTime+elapsed, 500);
		o.setScaleX(1);
		o.setPosition(0.5f, 0.5f);
		o.setAlphaRange(0, 1);
		elapsed += 500;
		
		o = script.addBitmap(R.drawable.K, startTime+elapsed, 3500-elapsed);
		o.setScaleX(1);
		o.setPosition(0.5f, 0.5f);

		o = script.addBitmap(R.drawable.L, startTime, 3500);
		o.setScaleX(2);
		o.setPosition(0.25f, 0.9375f);
		
		o = script.addBitmap(R.drawable.Q, startTime+200, 500);
		o.setScaleXRange(0.07f, 0.24f);
		o.setAlphaRange(0.8f, 0.3f);
		o.setPosition(0.5f, 0.9375f);


		return 3500;
	}
	
	/**
	 * H fades in over 1200 ms and holds 400 ms more, while L rises from y 1.0625 to 0.9375 at x=1
	 * in the last 400 ms. 1200+400 gives the returned 1600.
	 */
	private int addFadeInSlide(AnimatedMovieScript script, int startTime) {
		MovieObject o;
		
		o = script.addBitmap(R.drawable.H, startTime, 1200);
		o.setScaleX(1);
		o.setPosition(0.5f, 0.5f);
		o.setAlphaRange(0, 1);
		
		o = script.addBitmap(R.drawable.H, startTime+1200, 400);
		o.setScaleX(1);
		o.setPosition(0.5f, 0.5f);

		o = script.addBitmap(R.drawable.L, startTime+1200, 400);
		o.setScaleX(2);
		o.setPositionRangeWithInterpolator(1, 1.0625f, 1, 0.9375f, new DecelerateInterpolator());
		
		
		return 1600;
	}
	
	/**
	 * Each slide receives the running total as its start time. Lengths 2000, 1600, 6000, 7000,
	 * 3500, 2500 and 3000 give starts of 0, 2000, 3600, 9600, 16600, 20100 and 22600, and a 25600
	 * ms movie. addTextSegment has to run inside this chain, because it stores absolute highlight
	 * times.
	 */
	private void buildScript() {
		AnimatedMovieScript script = new AnimatedMovieScript();
		int time=0;
		
		time+=addTextSlide(script, time);
		time+=addFadeInSlide(script, time);
		time+=addCircleSlide(script, time);
		time+=addPulseSlide(script, time);
		time+=addRingSlide(script, time);
		time+=addFinalSlide(script, time);
		time+=addTextSegment(script, time);
		
		moviePlayer.setScript(script);
	}

	private void openStore() {
		AndroidUtil.openAppInStore(this,referrerSource, appInfo.getPackageName());
	}

	@Override
	public void onPlayCompleted(MoviePlayerView view) {
		// Restarting on completion makes the movie loop.
		moviePlayer.restart();
	}

	@Override
	public void onFrameShown(MoviePlayerView view, int time) {
		// Called for each frame with the movie time. With the times from buildScript, the button
		// is highlighted from 23600 up to, but not including, 24600.
		boolean inRange = time>=highlightStart && time<highlightEnd;
		if (inRange != highlighted) {
			highlighted = inRange;
			actionView.setBackgroundResource(highlighted?R.drawable.g:R.drawable.f);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photosuite_c);

		findViewById(R.id.j).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		// Any "source" extra replaces this default through fromFullName.
		referrerSource = CommonAnalyticsConstants.ReferrerSource.PHOTOSUITE_DRAWER;
		if (getIntent() != null) {
			if (getIntent().hasExtra("source")) {
				String source = getIntent().getStringExtra("source");
				referrerSource = CommonAnalyticsConstants.ReferrerSource.fromFullName(source);
			}
		}
		
		actionView =findViewById(R.id.n);
		actionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openStore();
			}
		});
		
		moviePlayer = (MoviePlayerView)findViewById(R.id.D);
		moviePlayer.setBackgroundColor(0x00000000);
		moviePlayer.setOnPlayStateChangeListener(this);
		moviePlayer.setOnDrawFrameListener(this);
		moviePlayer.setPauseEnabled(false);
		moviePlayer.setShowTimeLine(false);

		// The script is built only after the first layout pass. The listener removes itself first,
		// so later layouts don't rebuild the script and restart playback.
		moviePlayer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				moviePlayer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				buildScript();
				moviePlayer.restart();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		moviePlayer.pause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Once the promoted package is installed, the screen closes with RESULT_OK and skips
		// playback.
		if (AndroidUtil.isPackageInstalled(this, appInfo.getPackageName())) {
			setResult(RESULT_OK);
			finish();
			return;
		}
		
		// Otherwise, playback restarts from the beginning on every resume.
		moviePlayer.pause();
		moviePlayer.restart();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The analytics session spans from onStart to onStop.
		AnalyticsFactory.getAnalytics().startSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsFactory.getAnalytics().endSession(this);
		
	}

	@Override
	public void onPlayStarted(MoviePlayerView view) {
	}

	@Override
	public void onResumed(MoviePlayerView view) {
	}

	@Override
	public void onPaused(MoviePlayerView view, int time) {
	}

	@Override
	public void onSeekCompleted(MoviePlayerView view, int time) {
	}
	
	
	
}
