package adnetwork;

import android.app.Activity;
import android.content.Context;

import com.mivorio.dev137436.app280497.AdDisplayTiming;
import com.mivorio.dev137436.app280497.InterstitialHelperBase;

/**
 * Stand-in for the ad network's interstitial (the network is not rebuilt). It holds no ad unless
 * giveAd is called (only a test does); without one, showAd runs the action at once. Showing an ad
 * pauses playing audio, and close (the listener closing the ad) resumes it and runs the action.
 */
public class InterstitialAd extends InterstitialHelperBase {
    private static int ads;
    private static InterstitialAd showing;

    /** Gives the network one ad to show. */
    public static void giveAd() {
        ads++;
    }

    /** The ad on screen, or null. */
    public static InterstitialAd getShowing() {
        return showing;
    }

    @Override
    protected AdDisplayTiming getRunTiming() {
        return AdDisplayTiming.RUN_ON_CLOSED_OR_FAILED;
    }

    @Override
    protected boolean canShow(Activity activity) {
        return isLoaded(activity);
    }

    @Override
    protected boolean isLoaded(Context context) {
        return ads > 0;
    }

    @Override
    protected boolean displayAd(Activity activity) {
        if (!canShow(activity)) {
            return false;
        }
        ads--;
        showing = this;
        pauseAudioIfPlaying(activity.getApplicationContext());
        onAdDisplayed(activity);
        return true;
    }

    @Override
    protected void prepareAd() {
        // The stand-in has no ads to fetch.
    }

    public void close() {
        if (showing == this) {
            showing = null;
            resumeAudioIfPaused();
            onAdClosed();
        }
    }
}
