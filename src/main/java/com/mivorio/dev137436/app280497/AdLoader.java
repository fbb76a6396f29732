package com.mivorio.dev137436.app280497;

import android.app.Activity;
import android.widget.LinearLayout;

import adnetwork.BannerView;

/**
 * Places the ad network's banner in a screen's ad slot.
 */
public final class AdLoader {
    private AdLoader() {
    }

    /**
     * Puts a banner into adLayout unless suppressed; the banner's load is reported to Analytics.
     * The placement says where interstitials go; banners always fill the slot.
     */
    public static void setupAd(Activity activity, LinearLayout adLayout, AdConfig.AdPlacement placement,
                               boolean suppressed) {
        if (adLayout == null || suppressed) {
            return;
        }
        adLayout.removeAllViews();
        BannerView banner = new BannerView(activity);
        banner.setListener(new BannerView.Listener() {
            @Override
            public void onLoaded() {
                Analytics.logBannerAd();
            }
        });
        adLayout.addView(banner);
        banner.load();
    }

    /** A screen went to the background: banners of finishing screens are let go. */
    public static void onActivityStop(Activity activity) {
        if (activity.isFinishing()) {
            LinearLayout adLayout = (LinearLayout) activity.findViewById(R.id.contentAdLayout);
            if (adLayout != null) {
                adLayout.removeAllViews();
            }
        }
    }
}
