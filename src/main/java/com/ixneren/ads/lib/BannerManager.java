/*
 * Places one banner per activity next to the layout's ad_wrapper view, or hides the ad area when
 * banners are disabled. setSlotId must be called before create, which builds a BannerView for that
 * slot and adds it to the wrapper's parent. pause, resume, reloadAd and destroy forward to the
 * banner. After destroy or removeBanner, reloadAd does nothing.
 */
package com.ixneren.ads.lib;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.ixneren.common.AdsSettings;
import com.ixneren.common.android.Log;

public class BannerManager {
    /**
     * Shared by all instances and read when a banner is built; the constructor checks that it is
     * not null.
     */
    private static String slotId;

    private BannerView bannerView;
    private View spacerView;
    private View wrapperView;
    private boolean destroyed = false;

    private BannerManager(Activity activity) {
        this.wrapperView = activity.findViewById(R.id.ad_wrapper);
        this.spacerView = activity.findViewById(R.id.ad_spacer);

        // With banners disabled, bannerView stays null, so pause, resume, reloadAd and destroy do
        // nothing.
        if (!AdsSettings.isAdEnabled(AdsSettings.AdType.BANNER)) {
            hideAdSpace(activity);
            return;
        }

        Log.mustBeTrueWithMessage(slotId != null, "Set slot id (static) before initializing a BannerManager");
        Log.mustBeTrue(wrapperView != null);
        loadBanner(activity);
    }

    private void loadBanner(Activity activity) {

        if (destroyed) {
            // don't want to do it anymore
            return;
        }

        Log.noOp();
        // The banner is added to the parent of ad_wrapper, alongside it, not inside it.
        ViewGroup wrapper = (ViewGroup)wrapperView.getParent();

        if (bannerView != null) {
            // already added a banner
            bannerView.pause();
            bannerView.destroy();
            wrapper.removeView(bannerView);
        }

        // Built on the application context; the activity is only passed to loadAd.
        BannerView bannerView = new BannerView(activity.getApplicationContext(), slotId);
        bannerView.loadAd(activity);
        wrapper.addView(bannerView);

        this.bannerView = bannerView;
        wrapperView.setVisibility(View.VISIBLE);
        if (spacerView != null) {
            spacerView.setVisibility(View.VISIBLE);
        }
    }

    public static BannerManager create(Activity activity) {
        return new BannerManager(activity);
    }

    public static void hideAdSpace(Activity activity) {
        Log.noOp();

        View wrapperView = activity.findViewById(R.id.ad_wrapper);
        View spacerView = activity.findViewById(R.id.ad_spacer);
        Log.mustBeTrueWithMessage(spacerView != null, "can't remove ad screen space if no wrapper was specified in the layout file.");

        if (wrapperView != null) {
            wrapperView.setVisibility(View.GONE);
        }
        if (spacerView != null) {
            spacerView.setVisibility(View.GONE);
        }
    }

    public static void setSlotId(String slotId) {
        BannerManager.slotId = slotId;
    }

    /**
     * Stops later reloads but leaves the banner view attached.
     */
    public void destroy() {
        destroyed = true;
        BannerView bannerView = this.bannerView;
        if (bannerView != null) {
            bannerView.destroy();
        }
    }

    public void pause() {
        BannerView bannerView = this.bannerView;
        if (bannerView != null) {
            bannerView.pause();
        }
    }

    public void reloadAd(Activity activity) {
        BannerView bannerView = this.bannerView;
        if (bannerView != null && !destroyed) {
            bannerView.loadAd(activity);
        }
    }

    public void remove(Activity activity) {
        removeBanner(activity, false);
    }

    /**
     * Marks the manager destroyed and releases the banner. With keepScreenSpace, the spacer keeps
     * its current pixel height while the banner and wrapper are hidden, so content below does not
     * move. Without it, hideAdSpace collapses both views.
     */
    public void removeBanner(Activity activity, boolean keepScreenSpace) {
        destroyed = true;
        Log.noOpWithMessage("keepScreenSpace? " + keepScreenSpace);
        if (bannerView != null) {
            bannerView.pause();
            bannerView.destroy();
        }

        if (keepScreenSpace) {
            if (bannerView != null) {
                if (spacerView != null) {
                    // Freezes the measured height: a spacer currently 50 px tall gets a layout
                    // height of 50.
                    spacerView.getLayoutParams().height = spacerView.getHeight();
                }

                bannerView.setVisibility(View.GONE);

                if (wrapperView != null) {
                    wrapperView.setVisibility(View.GONE);
                }
            }
        } else {
            hideAdSpace(activity);
            if (bannerView != null) {
                bannerView.setVisibility(View.GONE);
            }
        }
    }

    public void resume() {
        BannerView bannerView = this.bannerView;
        if (bannerView != null) {
            bannerView.resume();
        }
    }
}
