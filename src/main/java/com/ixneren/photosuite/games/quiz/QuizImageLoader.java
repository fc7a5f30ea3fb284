/*
 * Downloads the question image and correct-answer image for one question of a quiz into a "quiz"
 * folder under the external cache, and deletes cached copies older than a given time. Image URLs
 * are first resolved through QuizManager.getQuizPath. deleteStaleImages turns that resolved path
 * into a local file with MultipleUrlsDownloader.buildCachePath, while loadImages gets the local
 * paths back from the downloader's callback. Each callback run reports to the OnImageLoadListener
 * exactly once, either as success with the local paths or as failure with the URLs that did not
 * download.
 */
package com.ixneren.photosuite.games.quiz;

import android.content.Context;

import com.ixneren.common.FileUtil;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.MultipleUrlsDownloader;
import com.ixneren.photosuite.games.QuizManager;
import com.ixneren.photosuite.games.quiz.model.Question;
import com.ixneren.photosuite.games.quiz.model.Quiz;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class QuizImageLoader {
    private final Context appContext;
    private final String cacheDir;

    /**
     * The cache folder is created here, from the passed context, before the application context is
     * stored, so later loads only read the path.
     */
    public QuizImageLoader(Context context) {
        cacheDir = createCacheDir(context);
        appContext = context.getApplicationContext();
    }

    /**
     * Joins "quiz" onto the external cache path. The same folder is handed to both the downloader
     * and deleteStaleImages, so they agree on where files live.
     */
    private String createCacheDir(Context context) {
        String cacheDir = FileUtil.joinPaths(context.getExternalCacheDir().getAbsolutePath(), "quiz");
        FileUtil.makeDirectory(cacheDir, false);

        return cacheDir;
    }

    /**
     * ALL fetches both the question and the correct-answer image. QUESTION_IMAGE_ONLY fetches just
     * the question image.
     */
    public enum LoadOptions {
        ALL, QUESTION_IMAGE_ONLY
    }

    public interface OnImageLoadListener {
        /**
         * With QUESTION_IMAGE_ONLY, answerImagePath arrives as null because no answer download is
         * matched.
         */
        void onImagesLoaded(String questionImagePath, String answerImagePath);

        void onLoadFailed(List<String> urls);
    }

    private void notifyLoadFailed(List<String> urls, OnImageLoadListener onImageLoadListener) {
        onImageLoadListener.onLoadFailed(urls);
    }

    private void notifyLoadSucceeded(String questionImagePath, String correctImagePath, OnImageLoadListener onImageLoadListener) {
        onImageLoadListener.onImagesLoaded(questionImagePath, correctImagePath);
    }

    /**
     * lastModifiedOlderThanMs is an absolute timestamp in epoch milliseconds, not an age. For
     * example, passing the current time minus 7 days removes only files last written before that
     * moment. Files that do not exist are skipped.
     */
    public void deleteStaleImages(Question question, long lastModifiedOlderThanMs) {

        QuizManager quizManager = QuizManager.getInstance(appContext);

        List<String> quizImages = new ArrayList<>();
        quizImages.add(question.getImageUrl());
        quizImages.add(question.getCorrectAnswer().getImageUrl());

        for (String p : quizImages) {
            // The path must be resolved through getQuizPath exactly as in loadImages, or
            // buildCachePath would point to a different file than the one downloaded.
            String quizPath = quizManager.getQuizPath(p);
            String quizLocalPath = MultipleUrlsDownloader.buildCachePath(cacheDir, quizPath);
            File quizFile = new File(quizLocalPath);
            if (quizFile.exists() && quizFile.lastModified() < lastModifiedOlderThanMs) {
                quizFile.delete();
            }
        }

    }

    /**
     * index selects the question in quiz.getQuestions(), and an out-of-range index fails in that
     * list lookup before any download starts.
     */
    public void loadImages(Quiz quiz, int index, LoadOptions loadOptions, OnImageLoadListener onImageLoadListener) {

        MultipleUrlsDownloader downloader = new MultipleUrlsDownloader(appContext.getExternalCacheDir());

        List<String> quizImages = new ArrayList<>(2);
        Question question = quiz.getQuestions().get(index);

        final QuizManager quizManager = QuizManager.getInstance(appContext);

        final String questionImagePath = quizManager.getQuizPath(question.getImageUrl());
        final String correctImagePath = quizManager.getQuizPath(question.getCorrectAnswer().getImageUrl());

        if (loadOptions == LoadOptions.QUESTION_IMAGE_ONLY) {
            quizImages.add(questionImagePath);

        } else if (loadOptions == LoadOptions.ALL) {
            quizImages.add(questionImagePath);
            quizImages.add(correctImagePath);
        }

        downloader.downloadAll(appContext, quizImages, cacheDir, 2, 10 * 1000, new MultipleUrlsDownloader.Callback() {
            @Override
            public void onDownloadsFinished(boolean allSucceeded, List<MultipleUrlsDownloader.CompletedDownload> completedDownloads, List<String> failedUrls) {
                if (allSucceeded) {
                    String questionImageLocalPath = null;
                    String correctImageLocalPath = null;
                    // Matches each finished download back to its role by comparing its URL with
                    // the resolved paths. If the question and answer resolve to the same path,
                    // only the question branch matches, and the answer path stays null.
                    for (MultipleUrlsDownloader.CompletedDownload download : completedDownloads) {
                        String url = download.getUrl();
                        String localUrl = download.getLocalPath();
                        if (url.equals(questionImagePath)) {
                            questionImageLocalPath = localUrl;
                        } else if (url.equals(correctImagePath)) {
                            correctImageLocalPath = localUrl;
                        } else {
                            // A completed URL matching neither requested path is reported as a
                            // failure, and the success call is skipped.
                            Log.assertFailed("Inconceivable");
                            notifyLoadFailed(failedUrls, onImageLoadListener);
                            return;
                        }
                    }
                    notifyLoadSucceeded(questionImageLocalPath, correctImageLocalPath, onImageLoadListener);
                } else {
                    notifyLoadFailed(failedUrls, onImageLoadListener);
                }
            }
        });
    }

    /**
     * Shorthand for loadImages with LoadOptions.ALL.
     */
    public void loadAllImages(Quiz quiz, int index, OnImageLoadListener onImageLoadListener) {
        loadImages(quiz, index, LoadOptions.ALL, onImageLoadListener);
    }
}
