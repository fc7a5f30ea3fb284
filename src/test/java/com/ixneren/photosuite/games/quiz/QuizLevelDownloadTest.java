/*
 * Checks that a quiz level served by the local server, with its images, reaches the quiz screen.
 * The config is refreshed, the manager singleton cleared and the "shapes" quiz opened, and the
 * test waits up to about 5 s for the answers to show. It then reads the three answer texts and
 * expects the served answer "Star" among them. Finally it checks that the question image was
 * stored at the downloader's cache path.
 */
package com.ixneren.photosuite.games.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ixneren.common.android.MultipleUrlsDownloader;
import com.ixneren.localserver.ServedRemoteConfig;
import com.ixneren.photosuite.games.QuizManager;
import com.ixneren.photosuite.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QuizLevelDownloadTest {

  @Test
  public void servedLevelAndItsImagesArePlayed() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // quizzes_new_json_filename comes from the served remote config
    ServedRemoteConfig.refresh(app);
    // Forces a new manager so it reads the level file name just taken from the served config.
    ReflectionHelpers.setStaticField(QuizManager.class, "instance", null);

    Intent intent = new Intent(app, QuizActivity.class).putExtra("qid", "shapes");
    QuizActivity activity = Robolectric.buildActivity(QuizActivity.class, intent).setup().get();
    View quizView = activity.findViewById(R.id.quiz_view);
    TextView first = quizView.findViewById(R.id.quiz_answer_1);
    for (int i = 0; i < 100 && first.getVisibility() != View.VISIBLE; i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }

    // the first question of the served level: a close-up of a star
    List<String> answers = new ArrayList<>();
    for (int id : new int[] {R.id.quiz_answer_1, R.id.quiz_answer_2, R.id.quiz_answer_3}) {
      answers.add(((TextView) quizView.findViewById(id)).getText().toString());
    }
    // The list is the failure message, so a mismatch shows which texts appeared.
    assertTrue(answers.toString(), answers.contains("Star"));
    assertEquals(3, answers.size());
    String cacheDir = new File(app.getExternalCacheDir(), "quiz").getAbsolutePath();
    // The same cache path the downloader writes to, built from the manager's path for the question
    // image.
    String questionImage = MultipleUrlsDownloader.buildCachePath(cacheDir, QuizManager.getInstance(app).getQuizPath("quiz/star_q.jpg"));
    assertTrue(new File(questionImage).length() > 0);
  }
}
