/*
 * Plays a rewarded video ad as soon as the activity is created and reports the outcome as the
 * activity result. The result is RESULT_OK only when a reward is newly granted and there is no
 * subscription. Every other path finishes with RESULT_CANCELED. The listener records the reward
 * and shows a toast. On dismissal it may start sign-in with request code 1011, and
 * onActivityResult then closes the activity. onStart and onStop register and unregister the
 * activity with the tracker.
 */
package com.ixneren.slideshow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ironsource.c.g_2;
import com.ixneren.ads.AdManager;
import com.ixneren.common.android.HandledExceptionLoggerFactory;
import com.ixneren.common.android.ActivityTracker;
import com.ixneren.common.android.AndroidUtil;
import com.ixneren.common.android.Log;
import com.ixneren.slideshow.lib.R;
import com.ixneren.slideshow.paywall.PayWall;
import com.ixneren.slideshow.paywall.PaywallRewards;

public class RewardedVideoActivity extends Activity {
    private static final String TAG = RewardedVideoActivity.class.getSimpleName();
    private AdManager adManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adManager = AdManager.getInstance();
        // Without a manager there is no ad to show, so the activity ends cancelled straight away.
        if (adManager == null){
            Log.assertFailed("Manager must have been initialized in MainActivity");
            finishWithResult(false);
        } else if (adManager.isRewardedVideoReady(this)){
            adManager.showRewardedVideo(this, new AdManager.Listener() {
                @Override
                public Context getContext() {
                    return RewardedVideoActivity.this;
                }

                @Override
                public void onRewarded() {
                    // A repeated reward is logged but not recorded again. The activity then stays
                    // open until onDismissed.
                    if (PaywallRewards.isRewarded(RewardedVideoActivity.this)){
                        HandledExceptionLoggerFactory.getLogger().logException(new IllegalStateException("Already rewarded"));
                    } else {
                        PaywallRewards.markRewarded(RewardedVideoActivity.this);
                        // The toast is posted through runOnUiThread, so the thread that delivers
                        // the callback does not matter.
                        AndroidUtil.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AndroidUtil.showToast(RewardedVideoActivity.this, R.string.rewarded_period_activated);
                            }
                        });

                        // With a subscription, the activity is not finished here. It ends in
                        // onDismissed with RESULT_CANCELED.
                        if (!PayWall.getInstance().hasSubscription()){
                            finishWithResult(true);
                        }
                    }
                }

                @Override
                public void onDismissed() {
                    // A rewarded user who is not signed in is asked to sign in with request code
                    // 1011. The activity stays open until sign-in returns.
                    if (PaywallRewards.isRewarded(RewardedVideoActivity.this)){
                        if (!Authentication.isSignedIn()){
                            Authentication.startSignIn(RewardedVideoActivity.this, 1011);
                            return;
                        }
                    }
                    finishWithResult(false);
                }
            }, "unlockPro");
        } else {
            // An ad that is not ready is reported to the user as a network problem.
            AndroidUtil.showToast(this, R.string.rewarded_video_no_network);
            finishWithResult(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Whatever sign-in returned, the activity closes with RESULT_CANCELED. The reward itself
        // was already recorded in onRewarded.
        if (requestCode == 1011){
            finishWithResult(false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.getInstance().register(this);
    }

    @Override
    protected void onStop() {
        ActivityTracker.getInstance().unregister(this);
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        g_2.b(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        g_2.a(this);
    }

    /**
     * RESULT_OK marks success and RESULT_CANCELED marks any other outcome. finish follows
     * setResult, so the caller receives this result.
     */
    private void finishWithResult(boolean succeed){
        if (succeed){
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
