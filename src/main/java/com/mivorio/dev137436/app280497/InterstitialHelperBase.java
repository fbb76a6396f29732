/*
 * Coordinates showing an interstitial ad with a caller-supplied action, and pausing the app's
 * audio service around it. Static state covers one pause/resume cycle: pauseAudioIfPlaying
 * registers a receiver, sends a pause request and waits for a Paused state broadcast carrying the
 * current item. resumeAudioIfPaused later sends that item back with a play request. Instance state
 * holds the pending action, which showAd, onAdClosed and onAdFailed run at most once, as
 * getRunTiming selects. Subclasses supply loading, display and timing.
 */
package com.mivorio.dev137436.app280497;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
	public static class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent != null) {
				String action = intent.getAction();
				if(action != null) {
					if("com.mivorio.dev137436.app280497.broadcast.STATE_CHANGED".equals(action)) {
						String state = intent.getStringExtra("com.mivorio.dev137436.app280497.extra.STATE");
						// A missing or unrecognised state extra makes Enum.valueOf throw here.
						AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
						switch(playbackState) {
						case Paused:
							// Only the first Paused broadcast after a pause request is kept,
							// because the flag is cleared once the item is stored.
							if(awaitingPausedItem) {
								pausedItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev137436.app280497.extra.CURRENT_ITEM");
								awaitingPausedItem = false;
							}
							break;
						default:
							break;
						}
					}
				}
			}
		}
	}
	// Values relating to pausing of the audio service
	private static Context appContext;
	private static AudioServiceReceiver stateReceiver;
	static AudioItem pausedItem;
	private static boolean audioServiceRunning;
	static boolean awaitingPausedItem;
	
	protected static void pauseAudioIfPlaying(Context context) {
		appContext = context;
		registerStateReceiver(context);
		awaitingPausedItem = true;
		// startService returns null when no service component was started, so the receiver and
		// waiting state are torn down at once and a later resume does nothing.
		audioServiceRunning = context.startService(new Intent(context, AudioService.class)
		.setAction("com.mivorio.dev137436.app280497.audio.action.PAUSE_IF_PLAYING")) != null;
		if(!audioServiceRunning) {
			appContext = null;
			awaitingPausedItem = false;
			unregisterStateReceiver(context);
		}		
	}
	
	/**
	 * At most one receiver is registered; repeated calls reuse the existing one.
	 */
	static void registerStateReceiver(Context context) {
		if(stateReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app280497.broadcast.STATE_CHANGED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
		    stateReceiver = new AudioServiceReceiver();
		    context.registerReceiver(stateReceiver, filter);
		}
	}
	
	static void unregisterStateReceiver(Context context) {
		if(stateReceiver != null) {
			try {
				context.unregisterReceiver(stateReceiver);
			} catch(IllegalArgumentException e) {
				e.printStackTrace();
			}
			// Cleared even when unregistering failed, so the next register call creates a fresh
			// receiver.
			stateReceiver = null;
		}
	}
	
	protected static void resumeAudioIfPaused() {
		Context context = appContext;
		// Acts only after a pause request actually started the service. appContext is always
		// cleared at the end, so a second call does nothing.
		if(context != null && audioServiceRunning) {
			unregisterStateReceiver(context);
			if(pausedItem != null) {
			    Intent intent = new Intent(context, AudioService.class)
			    .setAction("com.mivorio.dev137436.app280497.audio.action.PLAY_IF_PAUSED")
			    .putExtra("com.mivorio.dev137436.app280497.extra.AUDIO_ITEM", pausedItem);
			    context.startService(intent);
			    pausedItem = null;
			} else {
				// Nothing was paused, so stop waiting; otherwise a later, unrelated Paused
				// broadcast would be captured.
				awaitingPausedItem = false;
			}
		}
		appContext = null;
	}
	    
	boolean pauseAudioOnShow = true;
	private Runnable pendingAction;
	
	private void runPendingAction() {
		if(pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}
	
	protected abstract AdDisplayTiming getRunTiming();
	
	protected abstract boolean canShow(Activity activity);
	
	/**
	 * With RUN_BEFORE_SHOWING the action runs before displayAd, and with RUN_AFTER_SHOWING after
	 * it. With the two closed timings it waits for onAdClosed or onAdFailed, unless displayAd
	 * returns false, in which case it runs right away. The action is nulled after running, so the
	 * second call never repeats it.
	 */
	public final boolean showAd(Activity activity, Runnable pendingAction) {
		this.pendingAction = pendingAction;
		if(getRunTiming() == AdDisplayTiming.RUN_BEFORE_SHOWING) {
			runPendingAction();
			AdLoader.update();
		}
		boolean adDisplayed = displayAd(activity);
		if(!adDisplayed || getRunTiming() == AdDisplayTiming.RUN_AFTER_SHOWING) {
			runPendingAction();
			AdLoader.update();
		}
		return adDisplayed;
	}
	
	protected abstract boolean isLoaded(Context context);
	
	protected abstract boolean displayAd(Activity activity);
	
	protected abstract void prepareAd();

	protected void onAdDisplayed(Activity activity) {}

	protected final void onAdClosed() {
		if(getRunTiming() == AdDisplayTiming.RUN_ON_CLOSED || getRunTiming() == AdDisplayTiming.RUN_ON_CLOSED_OR_FAILED) {
			runPendingAction();
		}
		AdLoader.update();
	}
	
	protected final void onAdFailed() {
		if(getRunTiming() == AdDisplayTiming.RUN_ON_CLOSED_OR_FAILED) {
			runPendingAction();
		}
		AdLoader.update();
	}
}
