/*
 * Wraps a LevelsManager for quizzes: Gson turns the remote JSON into Quizzes, applyFilters runs on
 * the result, and most other methods forward to the manager with Quiz casts. One instance is
 * created lazily from the application context, with the file name taken from remote config or a
 * development name, and it registers an image cache cleanup task on creation.
 */
package com.ixneren.photosuite.games;

import android.content.Context;

import com.google.gson.Gson;
import com.ixneren.common.android.AnalyticsFactory;
import com.ixneren.common.android.DebugSettings;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.RemoteConfigProviderFactory;
import com.ixneren.photosuite.editor.providers.CleanUpProviderFactory;
import com.ixneren.photosuite.games.quiz.QuizImageLoader;
import com.ixneren.photosuite.games.quiz.model.Question;
import com.ixneren.photosuite.games.quiz.model.Quiz;
import com.ixneren.photosuite.games.quiz.model.Quizzes;

public class QuizManager {
  private static final String TAG = QuizManager.class.getSimpleName();
  private LevelsManager levelsManager;
  private static QuizManager instance = null;

  private QuizManager(final Context context, String quizJsonFileName, String remoteDir) {
    // Malformed JSON makes Gson throw a JsonParseException, which the loader handles by deleting
    // the file; "quiz" also prefixes analytics events, e.g. quiz_levelDone.
    levelsManager = new LevelsManager(context, new LevelsCollectionsDeserializer() {
      @Override
      public LevelsCollection deserialize(String jsonContent) {
        Quizzes quizzes = new Gson().fromJson(jsonContent, Quizzes.class);

        quizzes.applyFilters();

        return quizzes;
      }
    }, "quiz", quizJsonFileName, remoteDir);
  }

  public static QuizManager getInstance(final Context context) {
    if (instance == null) {
      if (DebugSettings.Quizzes.isEnabled()) {
        init(context, "quizzes4_dev.json", "https://cdn.example/");
      } else {
        init(context, RemoteConfigProviderFactory.getProvider().getString("quizzes_new_json_filename"),
            "https://cdn.example/");
      }

      // Registered only when the instance is first created; the task calls getInstance again,
      // which then returns that instance.
      CleanUpProviderFactory.addCleanUpTask(new Runnable() {
        @Override
        public void run() {
          getInstance(context).cleanUpImageCache(context.getApplicationContext());
        }
      });

    }

    return instance;
  }

  private static void init(Context context, String quizJsonFileName, String remoteDir) {
    instance = new QuizManager(context.getApplicationContext(), quizJsonFileName, remoteDir);
  }

  public void cleanUpImageCache(Context context) {


    if (null == context.getExternalCacheDir()) {
      Log.logTrace(TAG, "can't run cleanup, no disk mounted?");
      return;
    }

    // Cutoff is two hours before now: 2 × 60 × 60 × 1000 = 7,200,000 ms.
    long deleteThreshold = System.currentTimeMillis() - 2 * 60 * 60 * 1000;
    QuizImageLoader quizImageLoader = new QuizImageLoader(context);

    // Waits up to 5 seconds; without loaded levels no finished quiz can be looked up.
    if (!levelsManager.awaitLevels()) {
      return;
    }

    // Only finished quizzes are cleaned; ids no longer in the collection give null and are
    // skipped.
    for (String levelId : levelsManager.getDoneLevelIds()) {
      Quiz quiz = getQuiz(levelId);
      if (quiz == null) {
        continue;
      }

      for (Question question : quiz.getQuestions()) {
        quizImageLoader.deleteStaleImages(question, deleteThreshold);
      }
    }
  }

  public String getQuizPath(String remoteFileName) {
    return levelsManager.getRemoteFileUrl(remoteFileName);
  }

  public Quiz getQuiz(String id) {
    // The cast relies on the deserializer above yielding Quiz levels; null for unknown ids or
    // before loading.
    return (Quiz)levelsManager.getLevel(id);
  }

  public Quiz getRandomQuiz() {
    return (Quiz) levelsManager.pickRandomLevel();
  }

  public boolean hasUnfinishedQuizzes() {
    return levelsManager.hasUnfinishedLevels();
  }


  public boolean canStartQuiz(String id) {
    return levelsManager.canStartLevel(id);
  }

  public void markQuizDone(String id) {
    levelsManager.markLevelDone(id);
  }

  public void logQuestionAnswered(String quizId, int questionIndex) {
    // E.g. quiz "abc" and index 2 give "abc_q2".
    String questionId = quizId + "_q" + questionIndex;
    AnalyticsFactory.getAnalytics().trackUserEventWithParams("quizAnswered", questionId);
  }

  public void logQuizShare(String quizId, String shareWith) {
    levelsManager.logLevelShare(quizId, shareWith);
  }

  public void logQuizStart(String quizId) {
    levelsManager.logLevelStart(quizId);
  }

  /**
   * Blocks the caller up to 5 seconds.
   */
  public boolean ensureLoaded() {
    return levelsManager.awaitLevels();
  }

}
