/*
 * Fills a screen's LinearLayout ad slot with a fresh banner, and clears that slot when a finishing
 * screen stops. Interstitials go through one shared helper held in a static field and created on
 * first use. runAfterAd shows an interstitial and runs the action, and update asks for the next
 * one. reset drops the helper, so the next call builds a new one.
 */
package com.mivorio.dev137436.app280497;

import android.app.Activity;
import android.widget.LinearLayout;

import adnetwork.BannerView;
import adnetwork.InterstitialAd;

/**
 * Places the ad network's banner in a screen's ad slot, and runs actions after its interstitial.
 */
public final class AdLoader {
    private static InterstitialHelperBase interstitial;

    private AdLoader() {
    }

    /**
     * Puts a banner into adLayout unless suppressed; the banner's load is reported to Analytics.
     * The placement says where interstitials go; banners always fill the slot.
     */
    public static void setupAd(Activity activity, LinearLayout adLayout, AdConfig.AdPlacement placement,
                               boolean suppressed) {
        // With no slot, or on a suppressed screen, the method returns before touching the layout,
        // so any banner already there stays.
        if (adLayout == null || suppressed) {
            return;
        }
        // Clears the slot first, so repeated calls leave one banner rather than a stack of them.
        adLayout.removeAllViews();
        BannerView banner = new BannerView(activity);
        banner.setListener(new BannerView.Listener() {
            @Override
            public void onLoaded() {
                // The banner's load is reported only through this callback, which is attached
                // before load is called.
                Analytics.logBannerAd();
            }
        });
        adLayout.addView(banner);
        banner.load();
    }

    /** A screen went to the background: banners of finishing screens are let go. */
    public static void onActivityStop(Activity activity) {
        // Only a finishing screen is cleared; a screen merely sent to the background keeps its
        // banner for when it returns.
        if (activity.isFinishing()) {
            LinearLayout adLayout = (LinearLayout) activity.findViewById(R.id.contentAdLayout);
            if (adLayout != null) {
                adLayout.removeAllViews();
            }
        }
    }

    /**
     * Builds the helper on first use, and again after reset has set the field to null.
     */
    private static InterstitialHelperBase getInterstitial() {
        if (interstitial == null) {
            interstitial = new InterstitialAd();
        }
        return interstitial;
    }

    /** Shows an interstitial if one is loaded and runs the action as its timing says, else at once. */
    public static boolean runAfterAd(Activity activity, Runnable action) {
        return getInterstitial().showAd(activity, action);
    }

    /** Asks the network for the next interstitial once one has been used. */
    public static void update() {
        getInterstitial().prepareAd();
    }

    /** A screen came back: an action still waiting on an earlier interstitial is dropped. */
    public static void reset() {
        interstitial = null;
    }
}
