/*
 * Drives the quiz activity on a level written to local storage instead of downloaded.
 * managerOfLevels writes the LEVELS JSON under the file name the manager will look for and resets
 * the manager singleton. The first test places red JPEGs at the cache paths the downloader would
 * use, so the images load without a server. It then answers both questions with real touch events
 * and checks the score, and that the quiz can no longer be started. The second test resolves the
 * quiz's deep link through the package manager and opens the activity with it.
 */
package com.ixneren.photosuite.games.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ixneren.common.FileUtil;
import com.ixneren.common.android.DebugSettings;
import com.ixneren.common.android.MultipleUrlsDownloader;
import com.ixneren.common.android.RemoteConfigProviderFactory;
import com.ixneren.photosuite.games.QuizManager;
import com.ixneren.photosuite.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class QuizActivityTest {

  /**
   * One quiz, "animals", with two questions. Each question has a correct answer with an image and
   * text, and two wrong texts. The four image names here are the ones the first test writes into
   * the cache.
   */
  private static final String LEVELS = "{\"quizzes\":[{\"quizId\":\"animals\",\"title\":{\"en\":\"Animals\"},\"questions\":["
      + "{\"imageUrl\":\"q1.jpg\",\"correctAnswer\":{\"imageUrl\":\"a1.jpg\",\"text\":{\"en\":\"Cat\"}},\"wrongAnswers\":[{\"en\":\"Dog\"},{\"en\":\"Cow\"}]},"
      + "{\"imageUrl\":\"q2.jpg\",\"correctAnswer\":{\"imageUrl\":\"a2.jpg\",\"text\":{\"en\":\"Owl\"}},\"wrongAnswers\":[{\"en\":\"Bat\"},{\"en\":\"Fox\"}]}"
      + "]}],\"_eof\":\"eof\"}";

  /**
   * Creates the parent directories first so the cache path can be written on a fresh file system;
   * the 40 x 30 red JPEG only has to decode.
   */
  private static void writeImage(String path) throws Exception {
    Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.RED);
    new File(path).getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(path)) {
      bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
  }

  /**
   * Polls about 5 s (100 rounds of 50 ms) for the first answer to become visible, which happens
   * once the question is ready, and fails through the assertion if it never does.
   */
  private static TextView waitForAnswers(QuizActivity activity) throws Exception {
    TextView first = activity.findViewById(R.id.quiz_view).findViewById(R.id.quiz_answer_1);
    for (int i = 0; i < 100 && first.getVisibility() != View.VISIBLE; i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals(View.VISIBLE, first.getVisibility());
    return first;
  }

  /** Taps the last answer that is right (or wrong) at its place on the screen, as a finger does. */
  private static void answer(QuizActivity activity, boolean correctly, String correctText) {
    View quizView = activity.findViewById(R.id.quiz_view);
    TextView chosen = null;
    for (int id : new int[] {R.id.quiz_answer_1, R.id.quiz_answer_2, R.id.quiz_answer_3}) {
      TextView answer = quizView.findViewById(id);
      // With correctly true this keeps the answer whose text equals correctText; with false it
      // keeps the last one that differs, so with Cat, Dog and Cow shown in any order a wrong tap
      // takes whichever wrong text comes last.
      if (answer.getText().toString().equals(correctText) == correctly) {
        chosen = answer;
      }
    }
    int[] at = new int[2];
    chosen.getLocationInWindow(at);
    // The centre of the chosen answer in window coordinates, the same frame that touch events sent
    // to the decor view use.
    float x = at[0] + chosen.getWidth() / 2f, y = at[1] + chosen.getHeight() / 2f;
    long now = SystemClock.uptimeMillis();
    activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    // A second of looper time lets the activity show its feedback and move on to the next question
    // or the result.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  /**
   * Writes LEVELS as the level file the remote config names, read by a new manager (another test's
   * manager would keep its own levels).
   */
  private static QuizManager managerOfLevels(Application app) throws Exception {
    // Follows the manager's choice of file: the debug quizzes file when that setting is on,
    // otherwise the name from the remote config, so the written file is the one the manager reads.
    String levelFile = DebugSettings.Quizzes.isEnabled() ? "quizzes4_dev.json"
        : RemoteConfigProviderFactory.getProvider().getString("quizzes_new_json_filename");
    FileUtil.writeStringToFile(new File(app.getExternalFilesDir(null), levelFile).getAbsolutePath(), LEVELS);
    ReflectionHelpers.setStaticField(QuizManager.class, "instance", null);
    return QuizManager.getInstance(app);
  }

  @Test
  public void levelFromFileIsPlayedScoredAndWon() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    QuizManager quizManager = managerOfLevels(app);
    String cacheDir = new File(app.getExternalCacheDir(), "quiz").getAbsolutePath();
    for (String image : new String[] {"q1.jpg", "a1.jpg", "q2.jpg", "a2.jpg"}) {
      // Each image goes where the downloader would cache it for that quiz path, so the activity
      // finds it already present.
      writeImage(MultipleUrlsDownloader.buildCachePath(cacheDir, quizManager.getQuizPath(image)));
    }

    Intent intent = new Intent(app, QuizActivity.class).putExtra("qid", "animals");
    QuizActivity activity = Robolectric.buildActivity(QuizActivity.class, intent).setup().get();

    waitForAnswers(activity);
    // The first question is answered wrongly and the second correctly, which gives the "1/2"
    // checked below.
    answer(activity, false, "Cat");
    waitForAnswers(activity);
    answer(activity, true, "Owl");

    TextView summary = activity.findViewById(R.id.result_summary);
    assertTrue(summary.getText().toString().contains("1/2"));
    // A finished quiz is no longer startable, which shows that the result reached the manager.
    assertFalse(quizManager.canStartQuiz("animals"));
  }

  @Test
  public void theQuizsLinkOpensTheQuiz() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    QuizManager quizManager = managerOfLevels(app);
    // Loaded here because getQuiz is called directly and not through the activity.
    quizManager.ensureLoaded();

    Intent view = new Intent(Intent.ACTION_VIEW,
        android.net.Uri.parse(QuizDeepLinkHelper.buildDeepLink(app, quizManager.getQuiz("animals"))));
    // With the browsable category the lookup matches what a followed link does, so the manifest's
    // filter for QuizActivity must accept it.
    view.addCategory(Intent.CATEGORY_BROWSABLE);
    assertEquals(QuizActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);

    // The link carries no qid extra; the activity has to find the quiz from the link alone and
    // must not finish.
    QuizActivity activity = Robolectric.buildActivity(QuizActivity.class, view.setClass(app, QuizActivity.class)).setup().get();
    assertFalse(activity.isFinishing());
  }
}
