/*
 * Builds a quiz link by appending a quizId query parameter, holding the quiz's id, to a base
 * string read from resources.
 */
package com.ixneren.photosuite.games.quiz;

import android.content.Context;

import com.ixneren.photosuite.games.quiz.model.Quiz;
import com.ixneren.photosuite.lib.R;

public class QuizDeepLinkHelper {

    public static String buildDeepLink(Context context, Quiz quiz){
        return context.getString(R.string.quiz_g) + "?quizId=" + quiz.getQuizId();
    }
}
