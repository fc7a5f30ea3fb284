/*
 * Gives the job scheduler two kinds of game notification: createImmediateRequest builds a quiz one
 * and createRequest a diff-game one. Each checks its remote-config file name and its game
 * manager's data, then picks a random level. The shared private createRequest keeps, per target
 * activity, a stored set of level ids already offered, so a repeat pick gives null. Every failed
 * check returns null rather than throwing.
 */
package com.ixneren.photosuite.editor.notifications;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ixneren.common.android.ActivityFromNotificationHelper;
import com.ixneren.common.android.DebugSettings;
import com.ixneren.common.android.RemoteConfigProviderFactory;
import com.ixneren.common.android.notifications.NotificationIdType;
import com.ixneren.common.android.notifications.NotificationRequest;
import com.ixneren.photosuite.games.Level;
import com.ixneren.photosuite.games.QuizManager;
import com.ixneren.photosuite.games.diffgame.DiffGameActivity;
import com.ixneren.photosuite.games.diffgame.DiffGameManager;
import com.ixneren.photosuite.games.quiz.QuizActivity;
import com.ixneren.photosuite.games.quiz.model.Quiz;
import com.ixneren.photosuite.jobs.ContentPacksNotificationPrefsGetter;
import com.ixneren.photosuite.jobs.JobsProvider;
import com.ixneren.photosuite.jobs.NotificationSchedulerPrefs;
import com.ixneren.photosuite.jobs.NotificationType;
import com.ixneren.photosuite.lib.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The games' notifications: on each run a photo quiz not offered before (QuizActivity, extra
 * "qid"), and in the periodic slot a spot-the-difference level not offered before (DiffGameActivity,
 * extra "lvlid"). The app creates it at its start and sets it on JobsProviderFactory.
 */
public class EditorExtraNotificationProvider implements JobsProvider {
    /**
     * Both types share one id type and prefs getter and differ only in their registered names.
     * Each is registered once, when the class loads.
     */
    private static final NotificationType QUIZ_TYPE = NotificationType.register("IMAGE_QUIZ",
            NotificationIdType.TYPE_FACE_CHANGER_GAME, ContentPacksNotificationPrefsGetter.getInstance());
    private static final NotificationType DIFF_GAME_TYPE = NotificationType.register("DIFF_GAME",
            NotificationIdType.TYPE_FACE_CHANGER_GAME, ContentPacksNotificationPrefsGetter.getInstance());

    private final Context context;

    public EditorExtraNotificationProvider(Context context) {
        // The application context is kept, so a provider held for the app's lifetime does not hold
        // on to whatever context was passed in.
        this.context = context.getApplicationContext();
    }

    @Override
    public NotificationRequest createImmediateRequest() {
        // Quizzes also go ahead when the debug switch is on and no file is named. The recurring
        // diff game has no such override.
        if (!DebugSettings.Quizzes.isEnabled() && !isNamed("quizzes_new_json_filename")) {
            return null;
        }
        QuizManager quizManager = QuizManager.getInstance(context);
        // A failed load gives no request this time, and the next call tries loading again.
        if (!quizManager.ensureLoaded()) {
            return null;
        }
        Quiz quiz = quizManager.getRandomQuiz();
        // A Quiz goes through the Level overload, so its id is sent as "qid" and recorded under
        // "QuizActivity".
        return quiz == null ? null : createRequest(quiz, QuizActivity.class, "qid",
                quiz.getTitle().getCurrentLocaleString(), context.getString(R.string.quiz_notification_text));
    }

    @Override
    public NotificationType getImmediateType() {
        return QUIZ_TYPE;
    }

    @Override
    public NotificationRequest createRequest(List<NotificationSchedulerPrefs.RequestedNotification> notifications) {
        // The requested-notifications list is not consulted; only the config and the game data
        // decide.
        if (!isNamed("diffgame_json_filename")) {
            return null;
        }
        DiffGameManager diffGameManager = DiffGameManager.getInstance(context);
        if (!diffGameManager.isDataAvailable()) {
            return null;
        }
        Level level = diffGameManager.pickRandomLevel();
        return level == null ? null : createRequest(level, DiffGameActivity.class, "lvlid",
                context.getString(R.string.diffgame_notification_title), context.getString(R.string.diffgame_notification_text));
    }

    @Override
    public NotificationType getRecurringType() {
        return DIFF_GAME_TYPE;
    }

    /**
     * The games' level files are named by the remote config, which has no default for them: until
     * its first refresh the key reads "null", and a manager made then would keep that name.
     */
    private static boolean isNamed(String key) {
        String name = RemoteConfigProviderFactory.getProvider().getString(key);
        // A missing value, an empty one and the literal "null" all count as not named.
        return name != null && !name.isEmpty() && !"null".equals(name);
    }

    /**
     * Null when the level was offered before; otherwise remembers it under prefs "gameNotifications".
     */
    private NotificationRequest createRequest(Level level, Class<?> activity, String idExtra, String title, String text) {
        SharedPreferences prefs = context.getSharedPreferences("gameNotifications", Context.MODE_PRIVATE);
        // The stored set is copied because the set returned by getStringSet must not be changed in
        // place. For example, with "a" stored, a pick of "a" returns null, while a pick of "b"
        // saves the set {"a", "b"} and builds the request.
        Set<String> offered = new HashSet<>(prefs.getStringSet(activity.getSimpleName(), new HashSet<String>()));
        if (!offered.add(level.getLevelId())) {
            return null;
        }
        // The id is saved before the request is returned, so it counts as offered whatever happens
        // to the request afterwards.
        prefs.edit().putStringSet(activity.getSimpleName(), offered).apply();

        Intent intent = new Intent(context, activity);
        intent.putExtra(idExtra, level.getLevelId());
        ActivityFromNotificationHelper.markFromNotification(intent);
        return new NotificationRequest(title, text, null, intent, activity);
    }
}
