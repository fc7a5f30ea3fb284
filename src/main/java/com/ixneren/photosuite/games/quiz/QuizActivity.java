/*
 * Runs a picture quiz: each question shows a sample image with three shuffled answers, and a tap
 * reveals the full photo, records the result and moves on after a short delay. onCreate finds the
 * quiz from saved state, intent extras or a deep link. prepareQuiz then resets the statuses and
 * calls showQuestion, which hides the answers and blocks input until QuizImageLoader delivers the
 * images. After the last question, finishQuiz shows a results panel with a score comment, share
 * options and a preview of another quiz whose answers can start it directly. Background threads
 * build the share image and decode the reveal photo, while currentQuestionIndex, answers, statuses
 * and inputEnabled carry the quiz state between steps and into onSaveInstanceState.
 */
package com.ixneren.photosuite.games.quiz;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.ixneren.common.AdsSettings;
import com.ixneren.common.android.ActivityFromNotificationHelper;
import com.ixneren.common.android.AnalyticsFactory;
import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.BitmapHelper;
import com.ixneren.common.android.CommonAnalyticsConstants;
import com.ixneren.common.android.Files;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.Log;
import com.ixneren.common.android.SessionRecorderFactory;
import com.ixneren.common.android.ShareDialog;
import com.ixneren.common.android.TextHelper;
import com.ixneren.common.android.UnitsHelper;
import com.ixneren.common.android.audio.SoundEffectsPlayer;
import com.ixneren.photosuite.editor.ShareUtils;
import com.ixneren.photosuite.games.QuestionsBar;
import com.ixneren.photosuite.games.QuizManager;
import com.ixneren.photosuite.games.quiz.model.CorrectAnswer;
import com.ixneren.photosuite.games.quiz.model.Question;
import com.ixneren.photosuite.games.quiz.model.Quiz;
import com.ixneren.photosuite.lib.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class QuizActivity extends AppCompatActivity {

    public static final String TAG = "QuizActivity";
    /**
     * Bundle keys for onSaveInstanceState and onCreate; the value under SAVE_KEY_ANSWERS is also
     * read from intent extras, so the same key serves both sources.
     */
    private static final String SAVE_KEY_QUIZ_ID = "qz";
    private static final String SAVE_KEY_NEXT_QUIZ_ID = "nid";
    private static final String SAVED_KEY_QUESTION_STATUSES = "as";
    private static final String SAVED_KEY_QUESTION = "qs";
    private static final String SAVE_KEY_ANSWERS = "ans";
    private static final String SAVE_KEY_END_VISIBLE = "end";
    private static final String FB_APP_PACKAGE = "com.facebook.katana";
    private QuizImageLoader imageLoader;
    private ScrollView scrollView;
    private View answersContainer;
    /**
     * Always three slots, matching the getRandomAnswers(3) calls, so answers[i] is the text shown
     * in answerViews[i] and a tapped index can be checked against it.
     */
    TextView[] answerViews = new TextView[3];
    private QuizImageView nextImageView;
    private TextView nextTitleView;
    private TextView[] nextAnswerViews = new TextView[3];
    private TextView titleView;
    private QuestionsBar questionsBar;
    QuizImageView mainImageView;
    /**
     * One status per question of the current quiz, rebuilt by prepareQuiz; it is saved as a string
     * with one symbol per question.
     */
    private QuestionsBar.Status[] statuses;
    /**
     * Count of correct answers in this run, used for the score ratio in showResults; it is reset
     * in prepareQuiz and rebuilt from restored statuses.
     */
    private int solvedCount;

    Handler handler = new Handler();

    private SoundEffectsPlayer soundPlayer;
    Quiz quiz;
    /**
     * The quiz offered in the results panel; it is kept across repeated showResults calls and
     * saved so the same preview returns after recreation.
     */
    private Quiz pendingQuiz;
    private String[] answers;
    /**
     * Answer order shown in the next-quiz preview, reused by startAnotherQuiz so a tapped preview
     * answer keeps its index in the new quiz.
     */
    private String[] nextAnswers;
    /**
     * Cleared while images load, during the reveal transition and after a load failure, so taps in
     * those windows are ignored instead of being counted twice.
     */
    boolean inputEnabled = true;
    private int currentQuestionIndex = 0;
    /**
     * Written by the decode thread and read on the UI thread when an answer is picked; it is null
     * until the current photo finishes decoding.
     */
    private volatile Bitmap photoBitmap;
    /**
     * Incremented once for each photo load so that only the newest decode thread may publish its
     * bitmap.
     */
    private int photoLoadGeneration;
    /**
     * Share image assigned from a background thread once fully drawn; shareQuiz falls back to the
     * first question's image while it is null.
     */
    Bitmap resultBitmap;

    private View overlayView;
    private ShareDialog shareDialog;
    private Toolbar toolbar;

    private int answerBackground;

    /**
     * Resets the answer backgrounds from the previous question's correct or wrong colours, fills
     * in a new random answer order, then hides the answers until the sample image is decoded.
     * firstQuestion decides whether a new share image is built, while questionIndex 0 picks a
     * plain bitmap swap over the zoom transition.
     */
    private void showQuestion(final int questionIndex, final boolean firstQuestion) {
        currentQuestionIndex = questionIndex;

        Question currentQuestion = quiz.getQuestions().get(questionIndex);
        statuses[questionIndex] = QuestionsBar.Status.ACTIVE;

        // The answer order is random on each call, so a retry after a failed load may show the
        // answers in a different order.
        answers = currentQuestion.getRandomAnswers(3);

        for (int i = 0; i < answerViews.length; ++i) {
            answerViews[i].setBackgroundResource(answerBackground);
        }

        updateAnswerViews();

        // Input stays off until the sample bitmap is on screen, so a tap cannot pick an answer the
        // player has not yet seen with its image.
        inputEnabled = false;

        for (int i = 0; i < answerViews.length; ++i) {
            answerViews[i].setVisibility(View.INVISIBLE);
        }
        updateQuestionsBar();

        imageLoader.loadAllImages(quiz, questionIndex, new QuizImageLoader.OnImageLoadListener() {
            @Override
            public void onImagesLoaded(final String samplePath, final String photoPath) {
                // The existence checks run on the loader's callback thread before switching to the
                // UI thread; missing files are only logged, and decoding is still tried.
                final boolean sampleExists = new File(samplePath).exists();
                final boolean photoExists = new File(photoPath).exists();
                if (!sampleExists || !photoExists) {
                    HandledExceptionLoggerFactory.getLogger().logException(new IllegalStateException("Missing quiz image file " + samplePath + " " + photoExists));
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bitmap = BitmapHelper.loadBitmapWithRetries(samplePath, 1, 4);

                        if (bitmap != null) {
                            // The first question has no earlier image to zoom from, so its bitmap
                            // is set directly; later questions animate from the previous photo.
                            if (questionIndex == 0) {
                                mainImageView.setBitmap(bitmap);
                            } else {
                                mainImageView.startZoomTransition(bitmap);
                            }
                            inputEnabled = true;
                            for (int i = 0; i < answerViews.length; ++i) {
                                answerViews[i].setVisibility(View.VISIBLE);
                                // Each answer grows vertically from its top edge. Offsets of 0,
                                // 120 and 240 ms with 200 ms durations mean the third answer
                                // finishes at 440 ms.
                                ScaleAnimation animation = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f);
                                animation.setStartOffset(i * 120);
                                animation.setDuration(200);
                                answerViews[i].startAnimation(animation);
                            }

                            // Starts decoding the full photo now, so it is ready by the time an
                            // answer triggers the reveal transition.
                            loadPhotoBitmap(photoPath);
                            // Builds the share image from the first question's sample, or from a
                            // later question only if no share image exists yet.
                            if (firstQuestion || resultBitmap == null) {
                                createShareImage(bitmap, quiz.getTitle().getCurrentLocaleString(), getString(R.string.quiz_share_footer));
                            }
                        } else {
                            HandledExceptionLoggerFactory.getLogger().logException(new IllegalStateException("Couldn't sample bitmap even after 4 tries. Path: " + samplePath));
                            showImageLoadFailed(questionIndex, firstQuestion);
                        }
                    }
                });
            }

            @Override
            public void onLoadFailed(List<String> failedUrls) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showImageLoadFailed(questionIndex, firstQuestion);
                    }
                });
            }
        });
    }

    /**
     * The finishing check stops a delayed callback from onAnswerSelected from touching views after
     * the activity is closing. For example, with 5 questions, answering index 4 gives 5 >= 5, so
     * the quiz finishes.
     */
    private void nextQuestion() {
        if (AndroidUtil.isFinishingOrDestroyed(this)) {
            return;
        }
        int nextQuestionIndex = currentQuestionIndex + 1;
        if (nextQuestionIndex >= quiz.getQuestions().size()) {
            finishQuiz();
        } else {
            showQuestion(nextQuestionIndex, false);
        }
    }

    /**
     * Draws a 400 x 366 image off the UI thread: a 40 px title band on top, the picture scaled to
     * the full width below it, a footer strip and a border. The field is assigned only at the end,
     * so readers see either no image or a finished one.
     */
    final void createShareImage(final Bitmap bitmap, final String title, final String logoText) {
        new Thread() {
            @Override
            public void run() {
                if (bitmap == null) {
                    return;
                }
                // The picture area is 326 px tall starting at y = 40. A sample whose scaled height
                // is above 326 is cut off by the canvas bottom, and the footer covers its last 26
                // px.
                int pictureHeight = 326;
                int width = 400;
                int padding = 40;
                int height = pictureHeight + padding;
                Bitmap shareBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                shareBitmap.eraseColor(0xffe0e0e0);
                Canvas c = new Canvas(shareBitmap);
                Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                // Scales to the canvas width, for example 400 / 800 = 0.5 for an 800 px wide
                // sample; the same factor is used vertically to keep the aspect ratio.
                float scale = width / (float) bitmap.getWidth();

                Matrix m = new Matrix();
                m.postScale(scale, scale);
                m.postTranslate(0, padding);
                c.drawBitmap(bitmap, m, paint);

                Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                // Starts at 28 px (0.7 of the band) and is then shrunk by fitTextSize so the title
                // fits 376 px, which is 94% of the width.
                textPaint.setTextSize(padding * .7f);
                textPaint.setTypeface(Typeface.DEFAULT_BOLD);
                textPaint.setColor(0xff000000);

                TextHelper.fitTextSize(textPaint, title, width * .94f);

                float x = TextHelper.getTextX(0, width, TextHelper.HAlign.CENTER, textPaint, title);
                float y = TextHelper.getTextY(0, padding, TextHelper.VAlign.CENTER, textPaint);
                c.drawText(title, x, y, textPaint);

                paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xff069bf7);

                // Footer strip below the picture
                int bottomHeight = 26;
                // The strip spans y 340 to 366, and the footer text is 15.6 px (0.6 of 26),
                // vertically centred in it.
                c.drawRect(0, height - bottomHeight, width, height, paint);
                textPaint.setTextSize(bottomHeight * .6f);
                textPaint.setTypeface(Typeface.DEFAULT);
                textPaint.setColor(0xffffffff);
                x = TextHelper.getTextX(0, width, TextHelper.HAlign.CENTER, textPaint, logoText);
                y = TextHelper.getTextY(height - bottomHeight, height, TextHelper.VAlign.CENTER, textPaint);
                c.drawText(logoText, x, y, textPaint);

                // The border is drawn last so it sits on top of the picture and footer at the
                // edges.
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3);
                paint.setColor(0xff0483d1);
                c.drawRect(0, 0, width, height, paint);
                resultBitmap = shareBitmap;
            }
        }.start();
    }

    private Question getCurrentQuestion() {
        return quiz.getQuestions().get(currentQuestionIndex);
    }

    /**
     * Each call clears the old photo and takes a new generation number under the activity's lock.
     * The decode thread publishes only if no later call has happened. For example, a slow decode
     * from generation 3 that finishes after generation 4 started is thrown away.
     */
    final void loadPhotoBitmap(final String path) {
        final int generation;
        synchronized (this) {
            photoBitmap = null;
            generation = ++photoLoadGeneration;
        }
        new Thread() {
            @Override
            public void run() {
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                synchronized (QuizActivity.this) {
                    if (generation == photoLoadGeneration) {
                        photoBitmap = bitmap;
                    }
                }
            }
        }.start();
    }

    /**
     * Also called directly with a preselected index from onCreate and startAnotherQuiz, so the
     * inputEnabled guard silently drops those calls if the images are not ready yet.
     */
    final void onAnswerSelected(final int answerIndex) {
        if (!inputEnabled) {
            return;
        }

        QuizManager.getInstance(this).logQuestionAnswered(quiz.getQuizId(), currentQuestionIndex);

        TextView answerView = answerViews[answerIndex];
        boolean isCorrect = getCurrentQuestion().isCorrectAnswer(answers[answerIndex]);
        if (isCorrect) {
            answerView.setBackgroundResource(R.color.quiz_answer_correct);
            // A correct answer both marks the status bar and raises solvedCount. A wrong one only
            // changes the status, so the score is the count of SOLVED entries.
            statuses[currentQuestionIndex] = QuestionsBar.Status.SOLVED;
            solvedCount++;
            playCorrectSound();
        } else {
            answerView.setBackgroundResource(R.color.quiz_answer_wrong);
            statuses[currentQuestionIndex] = QuestionsBar.Status.WRONG_ANSWER;
            playWrongSound();
        }

        updateQuestionsBar();
        inputEnabled = false;

        // A wrong answer gets a longer reveal. The next question follows 300 ms after the
        // transition: 800 ms when correct and 900 ms when wrong.
        int duration = isCorrect ? 500 : 600;

        Question currentQuestion = quiz.getQuestions().get(currentQuestionIndex);
        CorrectAnswer correctAnswer = currentQuestion.getCorrectAnswer();
        // Reveals the decoded photo, zoomed and faded to the position, scale and alpha stored on
        // the correct answer. photoBitmap may still be null if its decode has not finished.
        mainImageView.startTransition(photoBitmap,
                correctAnswer.getCenterX(), correctAnswer.getCenterY(),
                correctAnswer.getScale(), 0, correctAnswer.getAlpha(), duration);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                nextQuestion();
            }
        }, duration + 300);
    }

    /**
     * Maps the clicked view back to its slot by identity; clicks from any other view are ignored.
     */
    private void onAnswerClicked(View view) {
        for (int i = 0; i < answerViews.length; ++i) {
            if (view == answerViews[i]) {
                onAnswerSelected(i);
                return;
            }
        }
    }

    /**
     * Marks the quiz done before showing results, so the next-quiz choice in showResults can leave
     * it out of unfinished quizzes.
     */
    private void finishQuiz() {
        QuizManager.getInstance(this).markQuizDone(quiz.getQuizId());
        playWinSound();
        showResults();
    }

    // Lets the user tap the image to retry loading the question.
    final void showImageLoadFailed(final int questionIndex, final boolean firstQuestion) {
        // The image becomes the retry button. A tap clears the failed state and runs showQuestion
        // again with the same arguments, which also reloads the images.
        mainImageView.setClickable(true);
        mainImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainImageView.setClickable(false);
                mainImageView.setBitmap(null);
                showQuestion(questionIndex, firstQuestion);
            }
        });
        mainImageView.setBitmapLoadFailed(true);
        // Input stays blocked because the answers for this question stay hidden until a retry
        // succeeds.
        inputEnabled = false;
    }

    private void playCorrectSound() {
        playSound(R.raw.quiz_correct);
    }


    private void playWinSound() {
        playSound(R.raw.quiz_win);
    }

    private void playSound(int sound) {
        soundPlayer.playSound(sound);
    }

    private void playWrongSound() {
        playSound(R.raw.quiz_wrong);
    }

    private void startQuizFromBeginning() {
        prepareQuiz(0, null);
    }

    /**
     * Hides the results panel, shows the quiz overlay and rebuilds all statuses as inactive before
     * the first question is shown. A non-null image stays on screen while the new question loads,
     * as startAnotherQuiz does with its preview image.
     */
    private void prepareQuiz(int startQuestionIndex, Bitmap firstQuestionImageInAnimation) {
        scrollView.setVisibility(View.GONE);
        overlayView.setVisibility(View.VISIBLE);

        // A null quiz cannot be shown, so the activity closes instead of continuing with no
        // questions.
        if (quiz == null) {
            HandledExceptionLoggerFactory.getLogger().logException(new IllegalStateException("null quiz to prepare"));
            finish();
            return;
        }

        String title = quiz.getTitle().getCurrentLocaleString();
        titleView.setText(title);


        statuses = new QuestionsBar.Status[quiz.getQuestions().size()];
        for (int i = 0; i < statuses.length; ++i) {
            statuses[i] = QuestionsBar.Status.INACTIVE;
        }

        mainImageView.setBitmap(firstQuestionImageInAnimation);
        showQuestion(startQuestionIndex, true);

        // Safe after showQuestion, because showQuestion changes the score only later through
        // answer callbacks.
        solvedCount = 0;
        // A quiz restored at a later question is not logged as a new start.
        if (startQuestionIndex == 0) {
            QuizManager.getInstance(this).logQuizStart(quiz.getQuizId());
        }
    }

    private void retryQuiz() {
        startQuizFromBeginning();
    }

    /**
     * Fills in the three share rows on the results panel: the first installed app from a fixed
     * list of two packages, the Facebook invite row if that app is installed, and a generic share
     * row. Rows whose app is missing are hidden.
     */
    private void setupShareButtons() {
        final PackageManager pm = getPackageManager();

        View shareLineView = findViewById(R.id.share_line);
        final ApplicationInfo shareApp = ShareUtils.getFirstInstalledApplicationInfo(this, new String[]{"com.whatsapp", "com.tencent.mm"});
        if (shareApp == null) {
            shareLineView.setVisibility(View.GONE);
        } else {
            ImageView logoView = (ImageView) shareLineView.findViewById(R.id.share_line_icon);
            TextView textView = (TextView) shareLineView.findViewById(R.id.share_line_label);
            Drawable icon = shareApp.loadIcon(pm);
            logoView.setImageDrawable(icon);
            CharSequence label = shareApp.loadLabel(pm);
            textView.setText(label);

            shareLineView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareQuiz(shareApp);
                }
            });
        }


        final View fbLine = findViewById(R.id.facebook_line);
        try {
            // getApplicationInfo throws NameNotFoundException when the package is absent, which is
            // how the Facebook row gets hidden.
            final ApplicationInfo info = getPackageManager().getApplicationInfo(FB_APP_PACKAGE, 0);

            ImageView logoView = (ImageView) findViewById(R.id.facebook_icon);
            logoView.setImageDrawable(info.loadIcon(pm));
            TextView textView = (TextView) findViewById(R.id.facebook_label);
            CharSequence label = info.loadLabel(pm);
            textView.setText(label);

            fbLine.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendFacebookInvite();
                }
            });
        } catch (PackageManager.NameNotFoundException e) {
            fbLine.setVisibility(View.GONE);
        }

        View moreView = findViewById(R.id.share_more);
        moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareQuiz(null);
            }
        });
    }

    /**
     * app selects a direct share to one package; null opens the app's share dialog. The image is
     * written to a fixed cache file, so each share overwrites the previous one.
     */
    private void shareQuiz(ApplicationInfo app) {
        ArrayList<Uri> shareUris = new ArrayList<Uri>();
        // With no share image built yet, the first question's image path is shared instead.
        if (resultBitmap == null) {
            shareUris.add(Files.getFileUri(this, new File(quiz.getQuestions().get(0).getImageUrl())));
        } else {
            File tmpShareFile = new File(getExternalCacheDir(), "quizShare.jpg");
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(tmpShareFile);
                resultBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                shareUris.add(Files.getFileUri(this, tmpShareFile));
            } catch (IOException e) {
                // Fall back to the first question's image
                shareUris.add(Files.getFileUri(this, new File(quiz.getQuestions().get(0).getImageUrl())));
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        // Store link with referrer parameters holding the share source, this package name and the
        // quiz id.
        String url = "https://play.google.com/store/apps/details?id=com.example.quizapp&referrer=utm_source%3D" + CommonAnalyticsConstants.ReferrerSource.QUIZ_SHARE.getFullName() + "%26utm_campaign%3D" + AndroidUtil.getPackageName(this) + "%26scoompaLink%3D" + quiz.getQuizId();

        if (app != null) {
            Intent intent = AndroidUtil.createShareImagesIntent(this, shareUris, url);
            // Restricting the intent to the package skips the system chooser and opens the chosen
            // app directly.
            intent.setPackage(app.packageName);
            startActivity(intent);
            QuizManager.getInstance(this).logQuizShare(quiz.getQuizId(), app.packageName);
        } else {
            // Kept in a field so onBackPressed can close it before leaving the activity.
            shareDialog = ShareDialog.create(this, null, shareUris, getString(R.string.quiz_share_title), url, ShareDialog.MediaType.PHOTO);
            QuizManager.getInstance(this).logQuizShare(quiz.getQuizId(), "dialog");
        }
    }

    /**
     * Does nothing when the invite dialog cannot be shown; the deep link carries the quiz so
     * onCreate can read its id from the link's query.
     */
    private void sendFacebookInvite() {
        if (AppInviteDialog.canShow()) {
            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl(QuizDeepLinkHelper.buildDeepLink(this, quiz))
                    .build();
            AppInviteDialog.show(this, content);

            QuizManager.getInstance(this).logQuizShare(quiz.getQuizId(), "fbAppInvite");
        }
    }

    /**
     * Writes answers into the three views and sizes the container by the longest answer. For
     * example, lengths 10, 17 and 20 give a maximum of 20, which is not below 18, so the height is
     * 56 dp; all answers under 18 characters give 48 dp. Layout is requested only when the height
     * changes.
     */
    private void updateAnswerViews() {
        int maxLength = 0;
        for (int i = 0; i < answerViews.length; ++i) {
            answerViews[i].setText(answers[i]);
            maxLength = Math.max(maxLength, answers[i].length());
        }
        int height = (int) UnitsHelper.dpToPx(this, maxLength < 18 ? 48 : 56);
        if (answersContainer.getLayoutParams().height != height) {
            answersContainer.getLayoutParams().height = height;
            answersContainer.requestLayout();
        }
    }

    /**
     * Fills the results panel: score text, a comment chosen by the correct ratio, an optional
     * sparkle, and a next-quiz preview, then slides the panel up over the quiz.
     */
    private void showResults() {
        TextView resultSummaryView = (TextView) findViewById(R.id.result_summary);
        String correctSummary = solvedCount + "/" + quiz.getQuestions().size();
        resultSummaryView.setText(getString(R.string.quiz_result_summary, correctSummary));

        // Thresholds for the ratio: 3/10 = 0.3 gives low, 4/10 medium and 19/20 = 0.95 still only
        // good. Perfect needs more than 0.95, for example 20 of 20.
        float correctPercentage = (float) solvedCount / quiz.getQuestions().size();

        TextView comment = (TextView) findViewById(R.id.result_comment);
        ImageView sparkle = (ImageView) findViewById(R.id.result_sparkle);

        int resId;
        if (correctPercentage <= .3f) {
            resId = R.string.quiz_comment_low;
        } else if (correctPercentage <= .6f) {
            resId = R.string.quiz_comment_medium;
        } else if (correctPercentage <= .95f) {
            resId = R.string.quiz_comment_good;
        } else {
            resId = R.string.quiz_comment_perfect;
        }
        comment.setText(resId);

        if (correctPercentage <= .95f) {
            sparkle.setVisibility(View.GONE);
        } else {
            sparkle.setVisibility(View.VISIBLE);

            // The animation's offsets come from the overlay's size, so it is skipped when the
            // overlay has not been laid out yet, as when results are restored inside onCreate.
            if (overlayView.getWidth() > 0) {
                AnimationSet animation = new AnimationSet(true);
                animation.addAnimation(new TranslateAnimation(-overlayView.getWidth(), 0, overlayView.getHeight() / 4, 0));
                animation.addAnimation(new ScaleAnimation(3f, 1f, 3f, 1f));
                animation.addAnimation(new RotateAnimation(60, 0));
                animation.addAnimation(new AlphaAnimation(0, 1));
                animation.setDuration(700);
                animation.setStartOffset(200);
                sparkle.startAnimation(animation);
            }
        }

        final View nextQuizViewContainer = findViewById(R.id.next_quiz);
        // The preview views and their listeners are bound once; later calls reuse them.
        if (nextImageView == null) {

            nextImageView = (QuizImageView) nextQuizViewContainer.findViewById(R.id.quiz_image);
            nextTitleView = (TextView) nextQuizViewContainer.findViewById(R.id.quiz_title);
            nextAnswerViews[0] = (TextView) nextQuizViewContainer.findViewById(R.id.quiz_answer_1);
            nextAnswerViews[1] = (TextView) nextQuizViewContainer.findViewById(R.id.quiz_answer_2);
            nextAnswerViews[2] = (TextView) nextQuizViewContainer.findViewById(R.id.quiz_answer_3);

            // Tapping a preview answer starts that quiz and submits the same answer index. Tapping
            // elsewhere on the preview passes -1, which starts it without an answer.
            for (int i = 0; i < nextAnswerViews.length; ++i) {
                final int answerIndex = i;
                nextAnswerViews[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startAnotherQuiz(answerIndex);
                    }
                });
            }

            nextQuizViewContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startAnotherQuiz(-1);
                }
            });
        }
        // A pending quiz survives repeated results screens. A new random one is drawn only when
        // none is pending and unfinished quizzes remain.
        if (pendingQuiz == null && QuizManager.getInstance(this).hasUnfinishedQuizzes()) {
            pendingQuiz = QuizManager.getInstance(this).getRandomQuiz();
        }

        if (pendingQuiz != null) {
            nextQuizViewContainer.setVisibility(View.VISIBLE);
            nextTitleView.setText(pendingQuiz.getTitle().getCurrentLocaleString());
            nextImageView.setBitmap(null);

            // The preview answers are stored so startAnotherQuiz can show the same order in the
            // real quiz view.
            nextAnswers = pendingQuiz.getQuestions().get(0).getRandomAnswers(3);
            for (int i = 0; i < nextAnswerViews.length; ++i) {
                nextAnswerViews[i].setText(nextAnswers[i]);
            }

            imageLoader.loadAllImages(pendingQuiz, 0, new QuizImageLoader.OnImageLoadListener() {
                @Override
                public void onImagesLoaded(final String samplePath, String photoPath) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Bitmap bitmap = BitmapFactory.decodeFile(samplePath);
                            nextImageView.setBitmap(bitmap);
                        }
                    });
                }

                @Override
                public void onLoadFailed(List<String> failedUrls) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // When the preview's images cannot be loaded, the whole preview is
                            // hidden instead of showing a broken image.
                            nextImageView.setBitmapLoadFailed(false);
                            nextQuizViewContainer.setVisibility(View.GONE);
                        }
                    });

                }
            });
        } else {
            nextQuizViewContainer.setVisibility(View.GONE);
        }

        scrollView.setVisibility(View.VISIBLE);
        // The panel slides up from one overlay height below. The overlay becomes invisible only at
        // the end, so it stays behind the panel while it moves.
        TranslateAnimation animation = new TranslateAnimation(0, 0, overlayView.getHeight(), 0);
        animation.setDuration(300);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                overlayView.setVisibility(View.INVISIBLE);
            }
        });
        scrollView.scrollTo(0, 0);
        scrollView.startAnimation(animation);
    }

    /**
     * Starts the previewed quiz in place. The main image is animated from the preview's position
     * and size to its own, so the preview appears to grow into the quiz.
     */
    private void startAnotherQuiz(final int initialAnswerIndex) {
        if (pendingQuiz == null) {
            return;
        }

        // Logged before the switch, so the id sent is that of the quiz just finished.
        AnalyticsFactory.getAnalytics().trackUserEventWithParams("quizStartAnother", quiz.getQuizId());

        int[] fromPosition = new int[2];
        int[] toPosition = new int[2];
        mainImageView.getLocationInWindow(fromPosition);
        nextImageView.getLocationInWindow(toPosition);

        // Scale runs from preview size to full size around the top-left corner, so a 200 px
        // preview and a 600 px main image start at 0.333. The translation starts at the window
        // offset between the two views' top-left corners.
        float scale = (float) nextImageView.getWidth() / mainImageView.getWidth();
        float dx = toPosition[0] - fromPosition[0];
        float dy = toPosition[1] - fromPosition[1];

        AnimationSet animation = new AnimationSet(true);
        animation.addAnimation(new ScaleAnimation(scale, 1f, scale, 1f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0));
        animation.addAnimation(new TranslateAnimation(dx, 0, dy, 0));
        animation.setDuration(300);

        // A preselected answer is submitted 200 ms after the animation ends; only then can it pass
        // the inputEnabled guard, provided the first image has loaded.
        if (initialAnswerIndex >= 0) {
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onAnswerSelected(initialAnswerIndex);
                        }
                    }, 200);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        mainImageView.startAnimation(animation);

        // The quiz is swapped before prepareQuiz so the new quiz is set up. pendingQuiz is cleared
        // only afterwards, so the next results screen picks a fresh preview.
        quiz = pendingQuiz;
        prepareQuiz(0, nextImageView.getBitmap());
        pendingQuiz = null;

        // Replaces the random order chosen by showQuestion with the preview's order, so the tapped
        // index points to the same answer text.
        answers = nextAnswers;
        updateAnswerViews();
    }

    private void updateQuestionsBar() {
        questionsBar.setQuestions(statuses);
    }

    @Override
    public void onBackPressed() {
        if (shareDialog != null && shareDialog.isShowing()) {
            shareDialog.dismiss();
            shareDialog = null;
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz);
        SessionRecorderFactory.getRecorder().attachActivity(this);

        final LinearLayout rootView = (LinearLayout) findViewById(R.id.root);

        // All three quiz sounds are handed to the player up front, before any playSound call that
        // uses them.
        int soundResIds[] = new int[] {R.raw.quiz_win, R.raw.quiz_correct, R.raw.quiz_wrong};
        soundPlayer = new SoundEffectsPlayer(this, soundResIds, 1);

        Intent intent = getIntent();
        new ActivityFromNotificationHelper(intent).trackLaunchSource("Quiz");
        Bundle bundle = intent.getExtras();
        String quizId = null;
        String nextQuizId = null;
        String[] startingAnswers = null;
        int startingAnswerIndex = -1;
        String statusAnswers = null;
        boolean finished = false;

        QuizManager quizManager = QuizManager.getInstance(this);
        // If quiz data cannot be loaded, onCreate stops early; onSaveInstanceState then sees a
        // null quiz and saves nothing.
        if (!quizManager.ensureLoaded()) {
            return;
        }
        // Saved state takes priority over intent extras, so a recreated activity resumes its own
        // quiz, question, answer order, statuses and results visibility. Extras give a quiz id, an
        // optional answer order and an optional answer index under "sa".
        if (savedInstanceState != null) {
            quizId = savedInstanceState.getString(SAVE_KEY_QUIZ_ID);
            nextQuizId = savedInstanceState.getString(SAVE_KEY_NEXT_QUIZ_ID);
            currentQuestionIndex = savedInstanceState.getInt(SAVED_KEY_QUESTION);
            startingAnswers = savedInstanceState.getStringArray(SAVE_KEY_ANSWERS);
            statusAnswers = savedInstanceState.getString(SAVED_KEY_QUESTION_STATUSES);
            finished = savedInstanceState.getBoolean(SAVE_KEY_END_VISIBLE);
        } else if (bundle != null) {
            quizId = bundle.getString("qid");
            startingAnswers = bundle.getStringArray(SAVE_KEY_ANSWERS);
            startingAnswerIndex = bundle.getInt("sa", -1);
        }
        // A link built by QuizDeepLinkHelper carries the id in its query.
        if (quizId == null && intent.getData() != null) {
            quizId = intent.getData().getQueryParameter("quizId");
        }
        quiz = quizManager.getQuiz(quizId);
        // An unknown or missing id closes the activity before any views are bound.
        if (quiz == null) {
            String message = "No such quiz: " + quizId;
            Log.logTrace(TAG, message);
            finish();
            HandledExceptionLoggerFactory.getLogger().logException(new IllegalArgumentException(message));
            return;
        }

        // A saved preview quiz is kept only if it can still be started; otherwise showResults
        // picks a new one.
        if (nextQuizId != null && QuizManager.getInstance(this).canStartQuiz(nextQuizId)) {
            pendingQuiz = QuizManager.getInstance(this).getQuiz(nextQuizId);
        }

        imageLoader = new QuizImageLoader(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        answerBackground = R.drawable.quiz_answer_background;

        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        overlayView = findViewById(R.id.quiz_overlay);
        scrollView = (ScrollView) findViewById(R.id.results_scroll);
        questionsBar = (QuestionsBar) findViewById(R.id.questions_bar);

        View quizView = findViewById(R.id.quiz_view);
        mainImageView = (QuizImageView) quizView.findViewById(R.id.quiz_image);
        titleView = (TextView) quizView.findViewById(R.id.quiz_title);
        answersContainer = quizView.findViewById(R.id.quiz_answers);
        answerViews[0] = (TextView) quizView.findViewById(R.id.quiz_answer_1);
        answerViews[1] = (TextView) quizView.findViewById(R.id.quiz_answer_2);
        answerViews[2] = (TextView) quizView.findViewById(R.id.quiz_answer_3);

        for (int i = 0; i < answerViews.length; ++i) {
            answerViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onAnswerClicked(view);
                }
            });
        }

        final View retryQuizButton = findViewById(R.id.retry_quiz);
        retryQuizButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsFactory.getAnalytics().trackUserEventWithParams("quizRetryClick", quiz.getQuizId());
                retryQuiz();
            }
        });

        setupShareButtons();
        // Starts at the restored question index, or 0 for a fresh launch, since
        // currentQuestionIndex keeps its default when there is no saved state.
        prepareQuiz(currentQuestionIndex, null);

        // Replaces the random order from prepareQuiz with the saved or supplied one, so the screen
        // matches what was shown before.
        if (startingAnswers != null && startingAnswers.length > 0) {
            answers = startingAnswers;
            updateAnswerViews();
        }

        // One symbol per question, decoded back into statuses; the score is recounted from SOLVED
        // entries because prepareQuiz reset it to zero.
        if (statusAnswers != null) {
            solvedCount = 0;
            for (int i = 0; i < statusAnswers.length(); ++i) {
                statuses[i] = QuestionsBar.Status.fromSymbol(statusAnswers.charAt(i));
                if (statuses[i] == QuestionsBar.Status.SOLVED) {
                    solvedCount++;
                }
            }
        }

        // Results that were open at save time are shown again on top of the prepared quiz.
        if (finished) {
            showResults();
        }

        // answers is already set here, because showQuestion assigns it before any image loading.
        // The bounds check drops indexes outside the three slots.
        if (startingAnswerIndex >= 0 && startingAnswerIndex < answers.length) {
            final int initialAnswerIndex = startingAnswerIndex;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onAnswerSelected(initialAnswerIndex);
                }
            }, 300);
        }

        if (AdsSettings.isAdEnabled(AdsSettings.AdType.NATIVE)) {
            int orientation = getResources().getConfiguration().orientation;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the sound resources loaded in onCreate.
        soundPlayer.release();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved when onCreate ended early or never prepared a quiz, so restoring falls
        // back to the intent.
        if (quiz == null || statuses == null) {
            return;
        }
        outState.putString(SAVE_KEY_QUIZ_ID, quiz.getQuizId());
        if (pendingQuiz != null) {
            outState.putString(SAVE_KEY_NEXT_QUIZ_ID, pendingQuiz.getQuizId());
        }
        outState.putInt(SAVED_KEY_QUESTION, currentQuestionIndex);
        outState.putStringArray(SAVE_KEY_ANSWERS, answers);
        // Encodes statuses in question order, so onCreate can map character i back to question i.
        String statuses = "";
        for (QuestionsBar.Status status : this.statuses) {
            statuses = statuses + status.getSymbol();
        }
        outState.putString(SAVED_KEY_QUESTION_STATUSES, statuses);
        // Whether the results panel is showing is judged by the scroll view that holds it.
        outState.putBoolean(SAVE_KEY_END_VISIBLE, scrollView.getVisibility() == View.VISIBLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics sessions follow the visible lifetime: started here and ended in onStop.
        AnalyticsFactory.getAnalytics().startSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsFactory.getAnalytics().endSession(this);
    }
}
