/*
 * Runs a timed spot-the-difference round: a level's two images are shown side by side, taps are
 * mapped into bitmap pixels and matched against the level's normalized difference points, and each
 * hit or miss changes the score. The level comes from saved state, a level id extra or a random
 * pick. startNewRound then loads the images asynchronously, and only after that does it build the
 * tap detectors, start the countdown and switch to the game screen. The score, remaining time and
 * found point ids are shared by the timer, the tap handlers and the results screen, and they are
 * saved so a recreated activity resumes the same round. Finding every point or running out of time
 * leads to updateResults, which ranks the player and preloads a preview of another level.
 */
package com.ixneren.photosuite.games.diffgame;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GestureDetectorCompat;

import com.ixneren.common.android.ActivityFromNotificationHelper;
import com.ixneren.common.android.AnalyticsFactory;
import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.CommonAnalyticsConstants;
import com.ixneren.common.android.Files;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.SessionRecorderFactory;
import com.ixneren.common.android.ShareDialog;
import com.ixneren.common.android.UnitsHelper;
import com.ixneren.common.android.audio.SoundEffectsPlayer;
import com.ixneren.common.math.Line2F;
import com.ixneren.common.math.Point2F;
import com.ixneren.photosuite.games.PaletteHelper;
import com.ixneren.photosuite.lib.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DiffGameActivity extends Activity {
	private static final String TAG = DiffGameActivity.class.getSimpleName();

	/**
	 * Static, so it is shared by every instance. It is set while touchArea is held and read by the
	 * timer to skip the hint animation during a press.
	 */
	private static boolean isTouching = false;

	private ScrollView resultScroll;
	private TextView foundCountText;
	private TextView timerText;
	private TextView scoreText;
	private DiffImageView leftImage;
	private DiffImageView rightImage;
	private ViewGroup gameView;
	private ImageView replayImage;
	private View loadingView;
	private GestureDetectorCompat leftGestureDetector;
	private GestureDetectorCompat rightGestureDetector;
	private String shareImagePath;

	private View preGameView;
	private View touchArea;
	private View replayContainer;
	private DiffGame game;
	private DiffGame replayGame;
	/**
	 * Ids of points already found. It drives hint candidates, nearest-point matching, the counter
	 * and the completion check. It stays null until onCreate picks a level.
	 */
	private Set<String> foundPointIds;
	private Animation timerPulseAnimation;
	private Animation counterAnimation;
	private Animation scoreAnimation;
	private Animation hintAnimation;

	private Screen currentScreen;
	private Typeface titleTypeface;
	private int score;
	/**
	 * Lowered by exactly 1000 on each timer tick rather than taken from the tick argument. It is
	 * saved across recreation and its whole seconds are the points earned per find.
	 */
	private long remainingTimeMs;
	private CountDownTimer countDownTimer;
	/**
	 * Set only once both images are loaded. startTimer creates nothing before that, so onResume
	 * during loading leaves the clock stopped.
	 */
	private boolean gameStarted;

	private SoundEffectsPlayer soundPlayer;

	private ShareDialog shareDialog;

	/**
	 * Bitmap size in pixels, -1 until the first tap reads it from leftImage. restartGame sets it
	 * back to -1 so a new level's size is read again.
	 */
	private int imageWidth = -1, imageHeight = -1;

	private enum Screen {
		PRE_GAME,
		GAME,
		END_GAME
	}

	/**
	 * Press-and-hold hint: while touchArea is held, both images highlight a window half the
	 * image's size that contains a random unfound point. Releasing or cancelling the press clears
	 * the highlight.
	 */
	private OnTouchListener touchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					isTouching = true;
					// Choose 1 available diff point randomly
					List<DiffPoint> diffPoints = game.getDiffPoints();

					List<DiffPoint> availablePoints = new ArrayList<>();
					for (DiffPoint diffPoint : diffPoints) {
						if (!foundPointIds.contains(diffPoint.getId())) {
							availablePoints.add(diffPoint);
						}
					}

					if (availablePoints.size() > 0) {
						// Math.random() is below 1, so the index stays within 0..size-1.
						int index = (int) (Math.random() * availablePoints.size());
						DiffPoint randomPoint = availablePoints.get(index);
						float px = randomPoint.getX(), py = randomPoint.getY();
						float left = 0, top = 0;
						// Each normalized coordinate picks one of three window origins so the
						// 0.5-wide window stays inside 0..1. For example, px 0.5 gives left 0.25
						// and a window from 0.25 to 0.75, while px 0.8 gives a window from 0.5 to
						// 1.0.
						if (px < 0.35f) {
							// left stays 0
						} else if (px < 0.65f) {
							left = 0.25f;
						} else {
							left = 0.5f;
						}

						if (py < 0.35f) {
							// top stays 0
						} else if (py < 0.65f) {
							top = 0.25f;
						} else {
							top = 0.5f;
						}

						// The same rectangle goes to both views so the highlighted regions match.
						leftImage.setSelection(left, top, left + 0.5f, top + 0.5f);
						rightImage.setSelection(left, top, left + 0.5f, top + 0.5f);
					}
					return true;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					isTouching = false;
					leftImage.clearSelection();
					rightImage.clearSelection();
					return true;
			}
			// Other actions, such as moves, are not consumed.
			return false;
		}
	};

	/**
	 * Scales each point's normalized position by the bitmap size and measures its distance to the
	 * touch in bitmap pixels. It keeps the closest unfound point whose distance, passed through
	 * pxToDp, is under 24. Ties keep the earlier point in the list, and it returns null when none
	 * qualifies.
	 */
	private DiffPoint findNearestDiffPoint(float[] touchPoint) {
		float minDist = Float.MAX_VALUE;
		DiffPoint nearestPoint = null;
		List<DiffPoint> diffPoints = game.getDiffPoints();
		Point2F p1 = new Point2F();
		for (DiffPoint diffPoint : diffPoints) {
			float px = diffPoint.getX() * imageWidth;
			float py = diffPoint.getY() * imageHeight;

			p1.setCoordinates(px, py);
			float dist = Line2F.distance(p1.x,
					p1.y,
					touchPoint[0],
					touchPoint[1]);

			if (dist < minDist && UnitsHelper.pxToDp(this, dist) < 24 && !foundPointIds.contains(diffPoint.getId())) {
				minDist = dist;
				nearestPoint = diffPoint;
			}
		}

		return nearestPoint;
	}

	/**
	 * Returns false only for taps outside the bitmap. Any tap inside it counts as either a hit or
	 * a miss.
	 */
	private boolean handleTap(MotionEvent e, DiffImageView targetView) {
		// Read lazily because the bitmap is only set asynchronously in startNewRound.
		if (imageWidth <= 0) {
			imageWidth = leftImage.getBitmap().getWidth();
			imageHeight = leftImage.getBitmap().getHeight();
		}

		// Inverting the image matrix maps view coordinates back to bitmap pixels, undoing the
		// current zoom and pan.
		Matrix inverse = new Matrix();
		leftImage.getImageMatrix().invert(inverse);

		float[] touchPoint = new float[] { e.getX(), e.getY() };
		inverse.mapPoints(touchPoint);

		// The edges are inclusive, so a tap mapped to exactly imageWidth is still inside.
		if (touchPoint[0] < 0 ||
				touchPoint[0] > imageWidth ||
				touchPoint[1] < 0 ||
				touchPoint[1] > imageHeight) {

			// Out of bounds
			return false;
		}

		DiffPoint nearestDiffPoint = findNearestDiffPoint(touchPoint);
		if (nearestDiffPoint != null) {
			onDiffPointFound(nearestDiffPoint);
		} else {
			onMissedTap(targetView, e);
		}


		return true;
	}

	/**
	 * Returns the info of the first installed package from the fixed list, in list order, or null.
	 * A missing package throws NameNotFoundException, which moves the loop on to the next name.
	 */
	private ApplicationInfo findSocialApp() {
		PackageManager pm = getPackageManager();
		String[] names = {"com.whatsapp", "com.tencent.mm"};
		for (String name : names) {
			try {
				return pm.getApplicationInfo(name, 0);
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The platform requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.photosuite_f);

		SessionRecorderFactory.getRecorder().attachActivity(this);

		preGameView = findViewById(R.id.L);
		gameView = (ViewGroup) findViewById(R.id.s);
		resultScroll = (ScrollView) findViewById(R.id.b);
		foundCountText = (TextView) findViewById(R.id.m);
		View scrollContent = findViewById(R.id.B);
		leftImage = (DiffImageView) scrollContent.findViewById(R.id.v);
		rightImage = (DiffImageView) scrollContent.findViewById(R.id.w);
		timerText = (TextView) findViewById(R.id.b0);
		scoreText = (TextView) findViewById(R.id.a0);

		LinearLayout buttonsContainer = (LinearLayout) findViewById(R.id.a);

		touchArea = findViewById(R.id.l);
		touchArea.setOnTouchListener(touchListener);


		timerPulseAnimation = AnimationUtils.loadAnimation(this, R.anim.b);
		scoreAnimation = AnimationUtils.loadAnimation(this, R.anim.c);
		counterAnimation = AnimationUtils.loadAnimation(this, R.anim.c);
		hintAnimation = AnimationUtils.loadAnimation(this, R.anim.a);

		setupShareButtons();

		// Every raw id passed to playSound later in this class is one of these six.
		soundPlayer = new SoundEffectsPlayer(this, new int[]{
				R.raw.d,
				R.raw.e,
				R.raw.f,
				R.raw.a,
				R.raw.b,
				R.raw.c,
		}, 3);

		Intent intent = getIntent();
		ActivityFromNotificationHelper notifHelper = new ActivityFromNotificationHelper(intent);
		notifHelper.trackLaunchSource("DiffGame");

		Bundle extras = intent.getExtras();

		DiffGameManager diffGameManager = DiffGameManager.getInstance(this);
		// Returning here leaves game null, so onSaveInstanceState saves nothing. currentScreen
		// also stays null, so onPause and onResume never touch the timer.
		if (!diffGameManager.isDataAvailable()) {
			return;
		}

		// Saved state takes precedence, then a level id extra, then a random level.
		if (savedInstanceState!=null && savedInstanceState.containsKey("sdfi")) {
			String levelId = savedInstanceState.getString("sdfi");
			ArrayList<String> foundIds =
					savedInstanceState.getStringArrayList("sgd");

			foundPointIds = new HashSet<>(foundIds);
			game = (DiffGame) diffGameManager.getLevel(levelId);
			score = savedInstanceState.getInt("ss");
			remainingTimeMs = savedInstanceState.getLong("stl");
		} else if (extras != null) {
			String levelId = extras.getString("lvlid");

			foundPointIds = new HashSet<>();
			game = (DiffGame) diffGameManager.getLevel(levelId);
			score = 0;
			remainingTimeMs = getTimeLimitMs();
		} else {
			foundPointIds = new HashSet<>();
			game = (DiffGame) diffGameManager.pickRandomLevel();
			score = 0;
			remainingTimeMs = getTimeLimitMs();
		}

		titleTypeface = Typeface.createFromAsset(getAssets(), "bangers.ttf");

		// Needs both game and foundPointIds, which every branch above has just set.
		updateFoundCounter();
		startNewRound();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The player is created before the early return in onCreate, so it exists here either way.
		soundPlayer.release();
	}

	/**
	 * For example, 90 seconds becomes 90000 ms. A limit of 0 is handled in startTimer by hiding
	 * the clock.
	 */
	private int getTimeLimitMs() {
		return game.getAvailableTimeInSeconds() * 1000;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancelling discards the timer but keeps remainingTimeMs, so onResume builds a new timer
		// that continues from the last tick.
		if (currentScreen == Screen.GAME) {
			stopTimer();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (currentScreen == Screen.GAME) {
			startTimer();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (game == null) {
			return;
		}

		// Writes the values under the same keys that onCreate reads back.
		outState.putString("sdfi", game.getLevelId());
		outState.putInt("ss", score);
		outState.putLong("stl", remainingTimeMs);

		// The bundle stores an ArrayList, so the set is copied into one.
		ArrayList<String> al = new ArrayList<>(foundPointIds.size());
		al.addAll(foundPointIds);
		outState.putStringArrayList("sgd", al);
	}

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsFactory.getAnalytics().startSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsFactory.getAnalytics().endSession(this);
	}

	@Override
	public void onBackPressed() {
		// Back closes an open share dialog first and only then leaves the activity.
		if (shareDialog != null && shareDialog.isShowing()) {
			shareDialog.dismiss();
			shareDialog = null;
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Exactly one of the three containers is visible. currentScreen decides whether onPause and
	 * onResume stop or start the timer.
	 */
	private void showScreen(Screen screen) {
		preGameView.setVisibility(screen == Screen.PRE_GAME ? View.VISIBLE : View.GONE);
		gameView.setVisibility(screen == Screen.GAME ? View.VISIBLE : View.GONE);
		resultScroll.setVisibility(screen == Screen.END_GAME ? View.VISIBLE : View.GONE);
		currentScreen = screen;
	}

	/**
	 * Stays on the pre-game screen until both images of the current game are loaded. The load
	 * callbacks switch to the UI thread with runOnUiThread before touching views.
	 */
	private void startNewRound() {
		DiffGameManager.getInstance(this).logLevelStart(game.getLevelId());
		showScreen(Screen.PRE_GAME);
		leftImage.clearSelection();
		rightImage.clearSelection();

		final DiffGameImageLoader loader = new DiffGameImageLoader(this);
		loader.loadImages(game, DiffGameImageLoader.LoadOptions.ALL, new DiffGameImageLoader.OnImageLoadListener() {
			@Override
			public void onImagesLoaded(final String leftPath, final String rightPath) {
				// Drops the result if the activity is already finishing or destroyed.
				if (AndroidUtil.isFinishingOrDestroyed(DiffGameActivity.this)) {
					return;
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The left image file is the one attached when sharing.
						shareImagePath = leftPath;
						try {
							loadBitmapInto(leftPath, leftImage);
							loadBitmapInto(rightPath, rightImage);
						} catch (IOException e) {
							Log.logTrace(TAG, "Error loading bitmap: " + e);

							// A decode failure offers the same choice as a failed load: retry the
							// level or quit.
							showQuitDialog();
							return;
						}

						// Index 0 of the palette becomes the background and index 1 becomes the
						// text color.
						int[] colors = PaletteHelper.getPaletteColors(leftImage.getBitmap());
						gameView.setBackgroundColor(colors[0]);
						applyTheme(gameView, titleTypeface, colors[1]);

						// New detectors are built for each round. A single tap goes to handleTap
						// together with the view on which a miss marker should appear.
						leftGestureDetector = new GestureDetectorCompat(DiffGameActivity.this, new GestureDetector.SimpleOnGestureListener() {
							@Override
							public boolean onSingleTapUp(MotionEvent e) {
								return handleTap(e, leftImage);
							}
						});

						rightGestureDetector = new GestureDetectorCompat(DiffGameActivity.this, new GestureDetector.SimpleOnGestureListener() {
							@Override
							public boolean onSingleTapUp(MotionEvent e) {
								return handleTap(e, rightImage);
							}
						});

						leftImage.setOnTouchListener(new OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								return leftGestureDetector.onTouchEvent(event);
							}
						});

						rightImage.setOnTouchListener(new OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								return rightGestureDetector.onTouchEvent(event);
							}
						});

						leftImage.setSynchronizedView(rightImage);
						rightImage.setSynchronizedView(leftImage);

						updateScoreText();
						updateFoundCounter();
						showScreen(Screen.GAME);
						// Must be set before startTimer, whose guard requires it.
						gameStarted = true;
						startTimer();
					}
				});
			}

			@Override
			public void onLoadFailed(List<String> failedPaths) {
				if (AndroidUtil.isFinishingOrDestroyed(DiffGameActivity.this)) {
					return;
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showQuitDialog();
					}
				});
			}
		});

	}

	/**
	 * Retry and cancel both call startNewRound again for the same game, while the negative button
	 * finishes the activity.
	 */
	private void showQuitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.diffgame_d);
		builder.setMessage(R.string.diffgame_e);
		builder.setPositiveButton(R.string.diffgame_C, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startNewRound();
			}
		});

		builder.setNegativeButton(R.string.diffgame_f, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				startNewRound();
			}
		});

		builder.create().show();
	}

	/**
	 * decodeFile returns null on failure, so that case is turned into an IOException and callers
	 * handle a single failure path.
	 */
	private void loadBitmapInto(String path, DiffImageView imgView) throws IOException {
		Bitmap bmp = BitmapFactory.decodeFile(path);
		if (bmp == null) {
			throw new IOException("can load image: " + path);
		}
		imgView.setBitmap(bmp);
	}

	private void loadBitmapIntoImage(String path, ImageView imgView) throws IOException {
		Bitmap bmp = BitmapFactory.decodeFile(path);
		if (bmp == null) {
			throw new IOException("can load image: " + path);
		}
		imgView.setImageBitmap(bmp);
	}

	/**
	 * Switches to replayGame, which is either another level or the current one again, and resets
	 * the round. countDownTimer is nulled so startTimer can create a fresh one. gameStarted is
	 * false so onResume cannot start the clock before the images load. replayGame is cleared
	 * afterwards so the next results screen picks a new level.
	 */
	private void restartGame() {
		if (replayGame == null) {
			return;
		}

		game = replayGame;

		foundPointIds = new HashSet<>();
		score = 0;
		countDownTimer = null;
		gameStarted = false;
		remainingTimeMs = getTimeLimitMs();

		leftImage.clearPoints();
		rightImage.clearPoints();

		leftImage.resetView();
		rightImage.resetView();
		imageWidth = imageHeight = -1;

		timerText.clearAnimation();
		updateFoundCounter();
		startNewRound();
		replayGame = null;
	}

	private void startTimer() {
		// A level with a zero-second limit has no countdown.
		if (game.getAvailableTimeInSeconds() == 0) {
			timerText.setVisibility(View.GONE);
		} else {
			// Creates a timer only when none is running and the round has loaded, so repeated
			// onResume calls never stack timers.
			if (countDownTimer == null && gameStarted) {
				soundPlayer.playSound(R.raw.c);

				// Ticks once per second from the remaining time. For example, 45000 ms shows "44 "
				// after the first tick.
				countDownTimer = new CountDownTimer(remainingTimeMs, 1000) {
					@Override
					public void onTick(long l) {
						remainingTimeMs -= 1000;
						int remainingSec = (int) (remainingTimeMs / 1000);

						timerText.setText(String.valueOf(remainingSec) + " ");
						// In the last ten seconds every tick pulses the clock and plays a warning
						// sound.
						if (remainingTimeMs <= 10 * 1000) {
							timerText.clearAnimation();
							timerText.startAnimation(timerPulseAnimation);
							soundPlayer.playSound(R.raw.a);
						}

						// The hint animation plays at 60, 40, 30, 20 and 10 seconds. At 50 seconds
						// both tests fail, and below 10 seconds it never plays.
						if (!isTouching &&
								remainingSec >= 10 &&
								((remainingSec <= 30 && remainingSec % 10 == 0) || (remainingSec <= 60 && remainingSec % 20 == 0))) {
							touchArea.startAnimation(hintAnimation);
						}
					}

					@Override
					public void onFinish() {
						onTimeUp();
					}
				}.start();
			}
		}
	}

	/**
	 * Nulling the field lets startTimer create a new timer later.
	 */
	private void stopTimer() {
		if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
		}
	}

	/**
	 * Shows "found / total " with a pulse, for example "3 / 7 ".
	 */
	private void updateFoundCounter() {
		foundCountText.clearAnimation();
		foundCountText.startAnimation(counterAnimation);

		int foundCount = foundPointIds.size();
		int totalCount = game.getDiffPoints().size();

		foundCountText.setText(String.valueOf(foundCount) + " / " + totalCount + " ");
	}

	private void updateScoreText() {
		scoreText.clearAnimation();
		scoreText.startAnimation(scoreAnimation);
		scoreText.setText(String.valueOf(score) + " ");
	}

	/**
	 * Fills the end screen. The fraction found picks the rank: 3 of 10 (0.3) gives the lowest
	 * tier, 6 of 10 the second, 9 of 10 the third, and 10 of 10 the top tier along with the
	 * trophy.
	 */
	private void updateResults() {
		TextView scoreView = (TextView) findViewById(R.id.o);
		scoreView.setText(getString(R.string.x, score));

		int total = game.getDiffPoints().size();
		int found = foundPointIds.size();
		float percentFound = ((float) found) / total;
		TextView rankView = (TextView) findViewById(R.id.Z);
		ImageView trophyView = (ImageView) findViewById(R.id.Y);

		if (percentFound <= .3f) {
			rankView.setText(R.string.diffgame_y);
		} else if (percentFound <= .6f) {
			rankView.setText(R.string.diffgame_A);
		} else if (percentFound <= .95f) {
			rankView.setText(R.string.diffgame_z);
		} else {
			rankView.setText(R.string.diffgame_B);
		}

		if (percentFound <= .95f) {
			trophyView.setVisibility(View.GONE);
		} else {
			trophyView.setVisibility(View.VISIBLE);

			// Animates only after gameView has been laid out. The trophy flies in from one
			// view-width to the left and a quarter-height down, shrinking from 3x scale,
			// unrotating from 60 degrees and fading in.
			if (gameView.getWidth() > 0) {
				AnimationSet set = new AnimationSet(true);

				set.addAnimation(new TranslateAnimation(
						-gameView.getWidth(),
						0,
						gameView.getHeight() / 4,
						0));
				set.addAnimation(new ScaleAnimation(3, 1, 3, 1));
				set.addAnimation(new RotateAnimation(60, 0));
				set.addAnimation(new AlphaAnimation(0, 1));
				set.setDuration(700);
				set.setStartOffset(200);

				trophyView.startAnimation(set);
			}
		}

		replayContainer = findViewById(R.id.K);
		// replayImage is null only on the first results screen, so the click listeners are
		// attached once.
		if (replayImage == null) {
			replayImage = (ImageView) findViewById(R.id.E);
			loadingView = findViewById(R.id.F);

			replayImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The preview button starts the preselected level. The other button replays
					// the current one by making it replayGame.
					AnalyticsFactory.getAnalytics().trackUserEventWithParams("diffGameStartAnother", game.getLevelId());
					restartGame();
				}
			});
			findViewById(R.id.J).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					AnalyticsFactory.getAnalytics().trackUserEventWithParams("diffGameStartAgain", game.getLevelId());
					replayGame = game;
					restartGame();
				}
			});
		}

		replayImage.setImageBitmap(null);
		loadingView.setVisibility(View.GONE);

		// A new level is picked only if none is pending. If the pick matches the current level and
		// more than one level is unfinished, it picks again once, so a repeat is still possible.
		if (replayGame == null && DiffGameManager.getInstance(this).hasUnfinishedLevels()) {

			replayGame = (DiffGame) DiffGameManager.getInstance(this).pickRandomLevel();
			if (replayGame.getLevelId().equals(game.getLevelId()) &&
					DiffGameManager.getInstance(this).getUnfinishedLevels().size() > 1) {
				replayGame = (DiffGame) DiffGameManager.getInstance(this).pickRandomLevel();
			}
		}

		if (replayGame != null) {
			replayImage.setVisibility(View.VISIBLE);
			replayContainer.setVisibility(View.VISIBLE);

			final DiffGameImageLoader loader = new DiffGameImageLoader(this);
			loadingView.setVisibility(View.VISIBLE);
			// Only the first image is needed for the preview.
			loader.loadImages(replayGame, DiffGameImageLoader.LoadOptions.FIRST_IMAGE_ONLY, new DiffGameImageLoader.OnImageLoadListener() {
				@Override
				public void onImagesLoaded(final String firstPath, final String secondPath) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							loadingView.setVisibility(View.GONE);
							loadReplayImage(firstPath);
						}
					});
				}

				@Override
				public void onLoadFailed(List<String> failedPaths) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							loadingView.setVisibility(View.GONE);
							onReplayLoadFailed();
						}
					});
				}
			});
		} else {
			// With no next level, the replay preview is hidden.
			hideReplay();
		}

		// The results slide up from below by gameView's height over 300 ms. END_GAME is set only
		// when the animation ends.
		resultScroll.setVisibility(View.VISIBLE);
		TranslateAnimation trAnim;
		trAnim = new TranslateAnimation(0, 0, gameView.getHeight(), 0);
		trAnim.setDuration(300);
		trAnim.setInterpolator(new DecelerateInterpolator());
		trAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				gameView.setVisibility(View.INVISIBLE);
				showScreen(Screen.END_GAME);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		resultScroll.scrollTo(0, 0);
		resultScroll.startAnimation(trAnim);
	}

	private void hideReplay() {
		replayImage.setVisibility(View.GONE);
		replayContainer.setVisibility(View.GONE);
	}

	private void loadReplayImage(String path) {
		try {
			loadBitmapIntoImage(path, replayImage);
		} catch (IOException e) {
			onReplayLoadFailed();
		}
	}

	private void onReplayLoadFailed() {
		hideReplay();
	}

	/**
	 * Recurses through nested groups so every TextView descendant gets the typeface and color.
	 */
	private void applyTheme(ViewGroup container, Typeface typeface, int textColor) {
		int childCount = container.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View view = container.getChildAt(i);
			if (view instanceof TextView) {
				TextView tv = (TextView) view;
				tv.setTypeface(typeface);
				tv.setTextColor(textColor);
			} else if (view instanceof ViewGroup) {
				applyTheme((ViewGroup) view, typeface, textColor);
			}
		}
	}

	/**
	 * Running out of time shows the results without marking the level done.
	 */
	private void onTimeUp() {
		soundPlayer.playSound(R.raw.b);

		updateResults();
	}

	/**
	 * Shows a marker for 1.5 s at the tap's view position and deducts 3 points, never going below
	 * zero. For example, a score of 2 becomes 0.
	 */
	private void onMissedTap(DiffImageView view, MotionEvent e) {
		soundPlayer.playSound(R.raw.f);

		final int duration = 1500;
		view.showTouchMarker(e.getX(), e.getY(), duration);

		score = Math.max(0, score - 3);
		updateScoreText();
	}

	/**
	 * Adds the remaining whole seconds, so 42500 ms adds 42 points. The last point stops the
	 * clock, marks the level done and shows the results.
	 */
	private void onDiffPointFound(DiffPoint diffPoint) {
		soundPlayer.playSound(R.raw.e);

		foundPointIds.add(diffPoint.getId());
		leftImage.addPoint(diffPoint);
		rightImage.addPoint(diffPoint);

		updateFoundCounter();

		score += remainingTimeMs / 1000;
		updateScoreText();

		if (foundPointIds.size() == game.getDiffPoints().size()) {
			stopTimer();

			soundPlayer.playSound(R.raw.d);

			DiffGameManager.getInstance(this).markLevelDone(game.getLevelId());
			updateResults();
		}
	}

	/**
	 * Two share views are always hidden. The direct share button appears only when findSocialApp
	 * finds an installed app, and it uses that app's icon and label. The remaining button opens
	 * the generic share dialog.
	 */
	private void setupShareButtons() {
		PackageManager pm = getPackageManager();

		View viewOtherApp = findViewById(R.id.u);
		viewOtherApp.setVisibility(View.GONE);

		View viewOtherApp2 = findViewById(R.id.p);
		viewOtherApp2.setVisibility(View.GONE);

		View viewSocial = findViewById(R.id.M);
		final ApplicationInfo socialApp = findSocialApp();
		boolean hasSocial = socialApp != null;
		if (!hasSocial) {
			viewSocial.setVisibility(View.GONE);
		} else {
			ImageView imgSocial = (ImageView) viewSocial.findViewById(R.id.d);
			TextView txtSocial = (TextView) viewSocial.findViewById(R.id.g);

			imgSocial.setImageDrawable(socialApp.loadIcon(pm));
			txtSocial.setText(socialApp.loadLabel(pm));
			viewSocial.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					shareGame(socialApp);
				}
			});
		}

		View viewMore = findViewById(R.id.t);
		viewMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				shareGame(null);
			}
		});
	}

	/**
	 * Builds a store link whose referrer carries the share source, this package name and the level
	 * id, and attaches the left image as a URI. With a target app the intent goes straight to that
	 * package, otherwise a share dialog opens. Either way the share is logged.
	 */
	private void shareGame(ApplicationInfo targetApp) {
		ArrayList<Uri> uris = new ArrayList<>();

		String packageName = AndroidUtil.getPackageName(this);

		String shareText = "https://play.google.com/store/apps/details?id=com.example.facegame"
				+ "&referrer=" + "utm_source%3D" + CommonAnalyticsConstants.ReferrerSource.DIFF_GAME_SHARE.getFullName()
				+ "%26" + "utm_campaign%3D" + packageName
				+ "%26" + "ixnerenLink%3D" + game.getLevelId();
		String shareTitle = getString(R.string.diffgame_a);

		File shareImageFile = new File(shareImagePath);
		uris.add(Files.getFileUri(this, shareImageFile));

		if (targetApp != null) {
			Intent intent = AndroidUtil.createShareImagesIntent(this, uris, shareText);
			intent.setPackage(targetApp.packageName);
			startActivity(intent);

			DiffGameManager.getInstance(this).logLevelShare(game.getLevelId(), targetApp.packageName);
		} else {
			// The dialog is kept in shareDialog so the back button can dismiss it.
			shareDialog = ShareDialog.create(this,
					null,
					uris,
					shareTitle,
					shareText,
					ShareDialog.MediaType.PHOTO);

			DiffGameManager.getInstance(this).logLevelShare(game.getLevelId(), "dialog");
		}
	}
}
