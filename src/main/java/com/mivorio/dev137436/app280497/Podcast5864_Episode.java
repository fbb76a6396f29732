/*
 * Shows one podcast episode from a shared playlist and controls its playback and download. The
 * activity binds to an audio playback service and an audio cache service in onStart and unbinds
 * both in onStop. Over the same span it registers three broadcast receivers that keep the seek
 * bar, time labels, status text, play/pause buttons and menu items in step with what the services
 * report. User actions from the buttons, options menu and context menu go through playCurrent,
 * pausePlayback or direct cache-service calls, and fall back to service intents when a service is
 * not bound. trackIndex picks the playlist item shown, and most helpers compare it with the
 * service's own playlist and track to decide whether the shown episode is the one playing.
 * Playback positions are stored per URI in the cache so a later visit can resume from them.
 */
package com.mivorio.dev137436.app280497;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Detail screen for a single episode. Its layout comes from the setContentView() override at the
 * end of the class, and the analytics, toolbar and parent-navigation behaviour come from the small
 * overrides below.
 */
public class Podcast5864_Episode extends MivorioActivity {
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Row that holds the play and pause buttons. updatePlayPauseButtons swaps its click listener,
	 * so a tap anywhere on the row pauses while playing and plays otherwise.
	 */
	private View buttonsLayout;
	
	/**
	 * Background colour taken from the toolbar swatch. It stays 0 until onToolbarSwatchReady
	 * receives a real background.
	 */
	private int toolbarColor;
	/**
	 * Flipped on every blinker tick, so successive ticks alternate the current-time label between
	 * visible and invisible.
	 */
	private boolean blinkOn;
	/**
	 * Stays null until onCreateOptionsMenu runs. updateGotoItem and onPrepareOptionsMenu do
	 * nothing with it before then.
	 */
	private MenuItem goToCurrentItem;
	
	/**
	 * These three download-related items are captured in onCreateOptionsMenu. updateDownloadMenu
	 * and onPrepareOptionsMenu only toggle the ones that are non-null.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	/**
	 * Found lazily the first time a download broadcast for the shown file arrives. It is shown
	 * only while a known-size download is still below its total.
	 */
	private ProgressBar downloadProgress;
	/**
	 * Cached seek bar. refreshProgress looks it up again on every call and onStop clears it, so
	 * the other methods reach it through getSeekBar or their own null checks.
	 */
	private SeekBar seekBar;   
	private TextView timeCurrent;
	private TextView timeTotal;
	private TextView statusText;
	
	/**
	 * While this is false, onCreateOptionsMenu removes the share item from the inflated menu.
	 */
	private boolean shareEnabled = false;
	
	/**
	 * Playlist shared with Podcast5864_PlaylistManager. onServiceConnected may replace it with the
	 * service's own instance when the two are the same list.
	 */
	private Playlist playlist;
	/**
	 * Computed once in onCreate. It holds the position of this screen's class name in the activity
	 * class arrays, or -1 when the name is not found.
	 */
	int parentClassIndex = -1;
	/**
	 * Index of the shown playlist item. -1 means nothing has been shown yet. onSaveInstanceState
	 * saves it and onCreate reads it back.
	 */
	private int trackIndex = -1;
	/**
	 * Default used until onStart reads the play mode from PodcastPreferences. Play taps and the
	 * context menu's play entry pass it to playCurrent.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	
	/**
	 * Used only to post the delayed status restore after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	/**
	 * Colour applied to the controls and labels by applyToolbarColor. The initial value is kept
	 * when the theme gives no toolbar theme id.
	 */
	private int tintColor = -536870913;
	
	/**
	 * Static switch read by onPrepareOptionsMenu and onCreateContextMenu before they offer any
	 * download entries.
	 */
	private static boolean downloadsEnabled = true;
	/**
	 * Shared across instances. isParentReachable asks it whether the "material" feature is enabled
	 * for this activity.
	 */
	private static MivorioActivity.FeatureChecker parentChecker = new MivorioActivity.FeatureChecker();
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast5864_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	
	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Up navigation to the parent is offered only when the shared checker reports the "material"
     * feature as enabled.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isFeatureEnabled(this,
                "material");
    }
    
    /**
     * The parent classes come from the same string array that onCreate searches first when it
     * looks up parentClassIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
	
	/**
	 * Reads playMode when it is clicked, so a preference change picked up in onStart applies to
	 * the next tap.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			playCurrent(playMode);
		}
	}
	
	/**
	 * Sends a pause only when the service is on the shown track, because pausePlayback checks that
	 * first.
	 */
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			pausePlayback();
		}
	}
	
	/**
	 * Single instances are kept so that onCreate and updatePlayPauseButtons can attach the same
	 * listeners again without creating new ones.
	 */
	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();
	
	/**
	 * Adds an entry only when no item with that id exists yet, so the context menu does not get a
	 * duplicate if the id is already present.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int stringId) {
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, Menu.NONE, stringId);
		}
	}
	
	/**
	 * Returns the shown item's URI, or an empty string when there is no playlist. Callers that
	 * compare against broadcast file names first require a non-empty name, so the empty string
	 * never matches.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			return playlist.getItem(trackIndex).uri;
		}
		return "";
	}
	
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	/**
	 * True when the bound service holds this same playlist, whatever track it is on. The stop and
	 * rewind actions depend on this.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null && playlist != null)
			&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Narrower than isPlaylistActive: the service must also be on the track shown here. Pause, the
	 * seek bar and the context menu use it to act only on the episode the user is looking at.
	 */
	private boolean isCurrentTrackActive() {
		return (audioService != null && playlist != null)
			&& playlist.isSameAs(audioService.getPlaylist())
			&& audioService.trackIndex == trackIndex;
	}
	
	/**
	 * A null or empty name never counts as the current file, even when getCurrentFile itself
	 * returns an empty string.
	 */
	private boolean isCurrentFile(String file) {
		return file != null && file.length() > 0 && file.equals(getCurrentFile());
	}
	
	/**
	 * A download is allowed only when the cache is bound and the file is not already queued,
	 * downloading, downloaded or playing. For example NONE or PAUSED allow it, and an unbound
	 * cache always gives false.
	 */
	private boolean canDownload(String file) {
		if (audioCacheService != null) {
			CacheItem.Status status = audioCacheService.getType(file);
			if (status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING
					&& status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.PLAYING) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Cache statuses of NONE, and the case of an unbound cache, are replaced by the caller's
	 * default. For example, in the Playing state a file with no cache entry shows PLAYING, while a
	 * DOWNLOADED file keeps its own label.
	 */
	private CacheItem.Status resolveCacheStatus(String file,
			CacheItem.Status defaultStatus) {
		CacheItem.Status status = (audioCacheService != null) ?
				audioCacheService.getType(file) : CacheItem.Status.NONE;
		if (status == CacheItem.Status.NONE) {
			status = defaultStatus;
		}
		return status;
	}

	/**
	 * Finds the label once and then reuses it. If the layout has no such view the call does
	 * nothing.
	 */
	private void setTotalTime(String text) {
		if (timeTotal == null) {
			timeTotal = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(text);
		}
	}
	
	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}
	
	/**
	 * STOPPED and READY clear the status line. Every other status shows the label that the status
	 * supplies for this context.
	 */
	private void setStatusText(CacheItem.Status status) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status == CacheItem.Status.STOPPED || status == CacheItem.Status.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	private void setCurrentTime(String text) {
		if (timeCurrent == null) {
			timeCurrent = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(text);
		}
	}
	
	/**
	 * Returns 0 when there is no seek bar. getSeekBar assigns the seekBar field, which is why the
	 * field can be read directly afterwards.
	 */
	private int getSeekPosition() {
		return (getSeekBar() != null) ? seekBar.getProgress() : 0;
	}
	
	/**
	 * The service is started as well as bound so it can keep playing after this activity unbinds
	 * in onStop. If it is already bound, onServiceConnected will not run again, so the progress is
	 * refreshed here instead. Setting audioBindRequested stops onStart from issuing a second bind
	 * while this one is pending.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!audioBound) {
			audioBindRequested = true;
			bindService(intent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		} else {
			refreshProgress();
		}
	}

	/**
	 * Chooses how to play the shown item. It returns early on an invalid index or a missing item.
	 * Local or already-cached items are played directly, and external items are ignored, as are
	 * non-downloadable ones. The remaining items need the cache service: a cached copy is played,
	 * STREAM mode streams from the network, and any other mode queues a download with autoplay. In
	 * that last case the cache's DOWNLOADED broadcast starts playback later.
	 */
	private void playCurrent(PlayMode playMode) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		// The playlist is handed to a bound service before the PLAY intent is sent, so the
		// TRACK_INDEX extra refers to this list.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setCacheMode(true);
		}
		final AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}
		if (item.isLocal() || item.isCached()) {
			// Can be localFile or cachedFile
			Intent intent = new Intent("com.mivorio.dev137436.app280497.audio.action.PLAY",
					null,
					getApplicationContext(),
					AudioService.class);
			intent.putExtra("com.mivorio.dev137436.app280497.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev137436.app280497.extra.PLAYER_TYPE", 2);
			// The seek bar position is sent to the service and, once bound, stored in the cache, so
			// playback resumes where the bar shows; with no seek bar it is 0.
			int seekTo = getSeekPosition();
			intent.putExtra("com.mivorio.dev137436.app280497.extra.SEEK_TO", seekTo);
			if (audioCacheService != null) {
				audioCacheService.putInt(item.uri, seekTo);
			}
			setStatusText(CacheItem.Status.PLAYING);
			startAudioService(intent);
			return;
		} else {
			// External items are neither played nor downloaded from this screen.
			if (item.isExternal()) {
				return;
			}
		}
		if (!item.isDownloadable()) {
			return;
		}
		// Every path below reads or writes the cache, so without a bound cache the user only gets
		// a toast.
		if (audioCacheService == null) {
			Toast.makeText(this,
					R.string.error_unable_to_access_cache,
					Toast.LENGTH_LONG).show();			
			return;
		}
		if (audioCacheService.isCached(item.uri)) {
			Intent intent = new Intent("com.mivorio.dev137436.app280497.audio.action.PLAY",
					null,
					getApplicationContext(),
					AudioService.class);
			intent.putExtra("com.mivorio.dev137436.app280497.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev137436.app280497.extra.PLAYER_TYPE", 2);
			int seekTo = getSeekPosition();
			intent.putExtra("com.mivorio.dev137436.app280497.extra.SEEK_TO", seekTo);
			audioCacheService.putInt(item.uri, seekTo);
			// This is true when the service is already on this file in cached playback. The label
			// chosen for the status line depends on it.
			boolean mpPlayback = audioService != null
				&& isCurrentFile(audioService.getCurrentItem().uri)
				&& audioService.isCachedPlayback();
			if (mpPlayback) {
				setStatusText(CacheItem.Status.STREAMING);
			} else {
				setStatusText(CacheItem.Status.PLAYING);
			}
			startAudioService(intent);
		} else if (playMode == PlayMode.STREAM) {
			Intent intent = new Intent("com.mivorio.dev137436.app280497.audio.action.PLAY",
					null,
					getApplicationContext(),
					AudioService.class);
			intent.putExtra("com.mivorio.dev137436.app280497.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev137436.app280497.extra.PLAYER_TYPE", 2);
			int seekTo = getSeekPosition();
			intent.putExtra("com.mivorio.dev137436.app280497.extra.SEEK_TO", seekTo);
			audioCacheService.putInt(item.uri, seekTo);
			// The label is chosen from whether the service is already streaming this same file.
			boolean mpPlayback = audioService != null
				&& isCurrentFile(audioService.getCurrentItem().uri)
				&& audioService.isStreaming();
			if (mpPlayback) {
				setStatusText(CacheItem.Status.PLAYING);
			} else {
				setStatusText(CacheItem.Status.STREAMING);
			}
			startAudioService(intent);
		} else if (canDownload(item.uri)){
			String uri = item.uri;
			// An empty URI is skipped without any message.
			if (uri != null && uri.length() > 0) {
				if (NetworkState.isExternalStorageAvailable()) {
					// The seek position is stored before the download starts so that the later
					// autoplay can resume from it.
					audioCacheService.putInt(item.uri, getSeekPosition());
					// Download, then play when finished
					boolean success = audioCacheService.download(uri, false, true);
					if (!success) {
						Toast.makeText(this,
								 R.string.error_unable_to_start_download,
								 Toast.LENGTH_LONG).show();
					}

				} else {
					Toast.makeText(this,
							R.string.error_external_storage_not_available,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Shows exactly one of the play and pause buttons and points the row's click at the matching
	 * action. Views are looked up lazily and any that are missing are skipped.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsLayout == null) {
			buttonsLayout = findViewById(R.id.buttons);
		}
		if (buttonsLayout != null) {
			buttonsLayout.setOnClickListener(isPlaying ? pauseListener : playListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}
    
	
	// Track display //////////////////////////////////////////////////////////
	
	private boolean isQueued(String file) {
		if (audioCacheService != null) {
			CacheItem.Status status = audioCacheService.getType(file);
			return status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING;
		}
		return false;
	}
	
	/**
	 * Displays the item at index and makes it the current track. It returns without changing
	 * trackIndex when there is no playlist or no item at that index. After filling the text views
	 * it reads the cached status and position, sets the duration, updates the menus, and mirrors
	 * the bound service's playback state in the same way AudioServiceReceiver does.
	 */
	private void showTrack(int index) {
		if (playlist == null) return;
		AudioItem item = playlist.getItem(index);
		if (item == null) return;
		
		trackIndex = index;
		
		String title = item.title;
		String summary = item.description;

		// Get a nice relative display date string
		String targetDateStr = "";
		// A parsable date is shown relative to now, with minutes as the smallest unit and
		// abbreviated words. A date that cannot be parsed is shown as the raw string.
		if (item.date != null && item.date.length() > 0) {
			Date targetDate = DateUtils2.parse(item.date);
			if (targetDate != null) {
				Date nowDate = new Date();
				targetDateStr = DateUtils.getRelativeTimeSpanString(
						targetDate.getTime(),
						nowDate.getTime(),
						DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE
						| DateUtils.FORMAT_ABBREV_MONTH)
						.toString();				
			} else {
				targetDateStr = item.date;
			}
		}
		
		TextView textView = (TextView)findViewById(R.id.title_text);
		if (textView != null) {
			textView.setText(title);
		}
		textView = (TextView)findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// The shown position is 1-based. For example, trackIndex 0 in a 12-item playlist
			// passes 1 and 12 to the x_of_y string.
			String trackStr = getString(R.string.x_of_y, trackIndex + 1,
					playlist.size());
			if (textView != null) {
				textView.setText(trackStr);
				textView.setVisibility(View.VISIBLE);
			}
		} else if (textView != null) {
			textView.setVisibility(View.GONE);
		}
		
		textView = (TextView)findViewById(R.id.date_text);
		if (targetDateStr != null && targetDateStr.length() > 0) {
			if (textView != null) {
				textView.setText(targetDateStr);
				textView.setVisibility(View.VISIBLE);
			}
		} else if (textView != null) {
			textView.setVisibility(View.GONE);
		}
		
		textView = (TextView)findViewById(R.id.description_text);
		if (textView != null) {
			if (summary != null) {
				textView.setText(summary);
			} else {
				textView.setText(getString(R.string.no_description));
			}
		}
		
		TextView headingView = (TextView)findViewById(R.id.artist_heading);
		View lineView = findViewById(R.id.artist_line);
		textView = (TextView)findViewById(R.id.artist_text);
		String artist = "";
		if (artist.length() > 0) {
			if (headingView != null) headingView.setVisibility(View.VISIBLE);
			if (lineView != null) lineView.setVisibility(View.VISIBLE);
			if (textView != null) {
				textView.setText(artist);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (headingView != null) headingView.setVisibility(View.GONE);
			if (lineView != null) lineView.setVisibility(View.GONE);
			if (textView != null) textView.setVisibility(View.GONE);
		}
		
		// updateStatus and updateProgress read the cache and do nothing while it is not bound.
		String file = item.uri;

		// Display the cached status
		updateStatus(file);
		updateProgress(file);
		// The item duration is in seconds and is scaled to the same millisecond units used for
		// positions. For example, 125 seconds gives a seek bar maximum of 125000.
		if (item.duration > 0) {
			setTotalTime(TimeFormat.formatTime(item.duration * 1000));
			if (getSeekBar() != null) {
				seekBar.setMax(item.duration * 1000);
			}
		}
		updateGotoItem();
		updateDownloadMenu();

		// Without a bound service the buttons and blink state are left as they are.
		// onServiceConnected or a later broadcast updates them.
		if (audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());

			AudioService.PlaybackState playbackState = audioService.getPlaybackState();
			// Playing refreshes the progress, which also starts the once-per-second updater.
			// Paused stops the blinking, and Stopped rewinds the bar to zero.
			if (playbackState == AudioService.PlaybackState.Playing) {
				refreshProgress();
				startBlinking();
				setStatusText(resolveCacheStatus(getCurrentFile(),
						CacheItem.Status.PLAYING));
			} else if (playbackState == AudioService.PlaybackState.Paused) {
				stopBlinking();
				setStatusText(CacheItem.Status.PAUSED);
			} else if (playbackState == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				startBlinking();
				setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.Status.STOPPED));
			} else if (playbackState == AudioService.PlaybackState.Preparing) {
				startBlinking();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable()) {
						if (audioCacheService == null
								|| !audioCacheService.isCached(audioItem.uri)) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	/**
	 * Shows the "go to current track" item when the service is playing this playlist and the
	 * playlist's current index differs from the shown track. The menu is invalidated only when the
	 * visibility actually changes.
	 */
	private void updateGotoItem() {
		if (goToCurrentItem != null) {
			boolean isVisible = goToCurrentItem.isVisible();
			boolean shouldShow = audioService != null && trackIndex != -1
					&& isPlaylistActive()
					&& (playlist == null || playlist.getCurrentIndex() != trackIndex);
			if (isVisible != shouldShow) {
				goToCurrentItem.setVisible(shouldShow);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void stopBlinking() {
		if (blinker != null) {
			blinker.stop();
		}
	}

	/**
	 * Blinking needs timeCurrent to have been found already. The label is made visible as blinking
	 * starts, so it begins in a shown state.
	 */
	private void startBlinking() {
		if (blinker != null && timeCurrent != null) {
			blinker.start();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each run toggles the current-time label, so the label flashes while blinking is active. How
	 * often it runs is set by BlinkTimer.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		public void run() {
			if (timeCurrent != null) {
				if (blinkOn) {
					timeCurrent.setVisibility(View.VISIBLE);
				} else {
					timeCurrent.setVisibility(View.INVISIBLE);						
				}
				blinkOn = !blinkOn;
			}
		}
	});
	
	/**
	 * Puts the bar back to zero and the label to "0:00". It does not touch the stored cache
	 * position.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	/**
	 * Draws the seek bar from the best source available. When the service is prepared and on the
	 * shown track, it uses the live position and duration and, while playing, schedules
	 * progressUpdater one second later. Otherwise it restores the position stored in the cache for
	 * the shown item. It then installs the seek listener and sets the play/pause buttons. It
	 * returns early when there is no seek bar or no service.
	 */
	private void refreshProgress() {
		// The view is looked up again on every call because onStop clears the cached field.
		seekBar = (SeekBar)findViewById(R.id.seekbar); 
		if (seekBar == null || audioService == null) {
			return;
		}
		
		boolean isSamePlaylist =
			playlist != null && playlist.isSameAs(audioService.getPlaylist());
		boolean isCurrentTrack =
			isSamePlaylist && audioService.trackIndex == trackIndex;
		boolean updateProgress =
			audioService.isPrepared() && isCurrentTrack;
		if (updateProgress) {
			seekBar.setMax(audioService.getDuration()); 
			int position = audioService.getCurrentPosition();
			if (position > 0) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormat.formatTime(position));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			int duration = audioService.getDuration();
			if (duration > 0) {
				setTotalTime(TimeFormat.formatTime(duration));
			} else {
				setTotalTime("0:00");
			}
			if (audioService.isPlaying()) {
				// Keep updating the seekbar
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			// When the shown track is not the live one, the bar shows the resume point saved for
			// it in the cache, or zero when nothing is saved.
			AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;
			if (audioCacheService != null && item != null) {
				int position = audioCacheService.getInt(item.uri);
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.formatTime(position));										
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			} else {
				seekBar.setProgress(0);
			}
		}
 
		// A new listener replaces the previous one on every refresh.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { 
			@Override 
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override 
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override 
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) { 
				// Only drags by the user are handled, so setProgress calls made by the updater do
				// not seek. A drag seeks the service only when it is on the shown track, and
				// otherwise just records the new resume point in the cache. Nothing happens while
				// the service is not bound.
				if (fromUser) {
					if (audioService != null) {
						if (playlist != null
								&& playlist.isSameAs(audioService.getPlaylist())
								&& audioService.trackIndex == trackIndex) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormat.formatTime(progress));
						if (audioCacheService != null) {
							audioCacheService.putInt(getCurrentFile(), progress);
						}
					}
				} 
			} 
		});

		// The buttons show pause only when the service is playing the shown track. Playback of
		// another track leaves the play button visible.
		boolean isPlaying = audioService.isPlaying() && isCurrentTrack;
		updatePlayPauseButtons(isPlaying);
	}

	/**
	 * Runs while the service is playing or paused, and moves the bar only when the service is on
	 * the shown track. It reschedules itself only while playing, so after a pause the chain ends
	 * after one more tick.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (seekBar != null && audioService != null
					&& (audioService.isPlaying() || audioService.isPaused())) {
				boolean isCurrentTrack =
					(playlist != null && playlist.isSameAs(audioService.getPlaylist())
					&& audioService.trackIndex == trackIndex);
				if (isCurrentTrack) {
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition > 0) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormat.formatTime(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying()) {
					// Repeat once per second
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	}; 

	// Actions ////////////////////////////////////////////////////////////////
	
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			boolean isPlayingActivePlaylist = playlist.isSameAs(audioService.getPlaylist()) &&
					(audioService.trackIndex == trackIndex);
			if (isPlayingActivePlaylist) {
				if (audioCacheService != null) {
					audioCacheService.putItem(getCurrentFile(), CacheItem.Status.PAUSED);
				}
				Intent intent = new Intent("com.mivorio.dev137436.app280497.audio.action.PAUSE",
						null,
						getApplicationContext(),
						AudioService.class);
				startService(intent);
			}
		}
	}
	
	/**
	 * The service instance comes from the binder's reference and is checked for null before use.
	 * With a playlist of its own, the screen gives it to an empty or idle service, adopts the
	 * service's instance when both hold the same list, and leaves a busy service on another list
	 * alone. Without a playlist, the screen adopts the service's list when its player type is 2
	 * and its owner class name matches this class.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, 
				IBinder service) {
			audioService = (AudioService) ((LocalBinder)service).serviceRef.get();
			if (audioService != null) {
				audioBound = true;
				refreshProgress();
				if (playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						// Player has no playlist... Need to assign ours
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					} else if (playlist.isSameAs(servicePlaylist)) {
						// Player already has the same playlist
						playlist = servicePlaylist;
					} else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing 
								&& servicePlaylist.playbackState != AudioService.PlaybackState.Playing
								&& servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
						// Player is idle, so assign our playlist.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
					// See if we need to reset blinking
					if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
							audioService.playbackState == AudioService.PlaybackState.Paused) {
						AudioItem playlistItem = playlist.getCurrentItem();
						if (playlistItem != null
								&& playlistItem.isSameAs(audioService
										.getCurrentItem())) {
							stopBlinking();
						}
					}
				} else {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null) {
						if (servicePlaylist.size() > 0) {
							if (audioService.playerType == 2) {
								// The owner name matches when it equals the full class name or is
								// contained in it. For example, an owner of "Podcast5864" matches
								// "com.mivorio.dev137436.app280497.Podcast5864_Episode".
								String className = Podcast5864_Episode.this.getClass().getName();
								if (className.equals(servicePlaylist.ownerClassName)
										|| className.contains(servicePlaylist.ownerClassName)) {
									playlist = servicePlaylist;
									showTrack(playlist.getCurrentIndex());
								}
							}
						}
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Clears the binding state so that later calls see no service and skip their
			// service-dependent steps.
			audioBound = false;
			audioService = null;
		}
	};
	
	/**
	 * Selects this screen's cache file before anything else is read, so every status and position
	 * comes from that file. It then shows the shown item's cache status, restores its stored
	 * position only when it is not the live track (a live track's progress comes from the
	 * service), and updates the download menu.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, 
				IBinder service) {
			audioCacheService = (AudioCacheService) ((LocalBinder)service).serviceRef.get();
			cacheConnected = true;
			if (audioCacheService != null) {
				audioCacheService.selectCache("Podcast5864_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateStatus(item.uri);
						boolean isCurrentTrack = false;
						if (audioService != null) {
							Playlist servicePlaylist = audioService.getPlaylist();
							isCurrentTrack =
								playlist.isSameAs(servicePlaylist) &&
								audioService.trackIndex == trackIndex;
						}
						if (!isCurrentTrack) {
							updateProgress(item.uri);
						}
					}
					updateDownloadMenu();
				}
			}
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheConnected = false;
			audioCacheService = null;
		}
	};
	
	/**
	 * Reacts to playback broadcasts: state changes, position updates, track changes and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			
			if ("com.mivorio.dev137436.app280497.broadcast.STATE_CHANGED".equals(intentAction)) {
				String stateStr = intent.getStringExtra("com.mivorio.dev137436.app280497.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev137436.app280497.extra.PLAYER_TYPE",
						0);
				AudioItem currentItem = intent.getParcelableExtra(
						"com.mivorio.dev137436.app280497.extra.CURRENT_ITEM");
				// See if it's for the active player type and the displayed track.
				if (playerType != 2
						|| playlist == null
						|| currentItem == null
						|| playlist.getCurrentIndex() != trackIndex
						|| !currentItem.isSameAs(playlist.getCurrentItem())) {
					resetSeekBar();
					updatePlayPauseButtons(false);
					startBlinking();
					return;
				}
				
				// stateStr must name a PlaybackState constant, because valueOf throws on any other
				// value.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateStr);
				updatePlayPauseButtons(
					playbackState == AudioService.PlaybackState.Playing);
				if (playbackState == AudioService.PlaybackState.Playing) {
					refreshProgress();
					startBlinking();
					setStatusText(resolveCacheStatus(getCurrentFile(),
							CacheItem.Status.PLAYING));
				} else if (playbackState == AudioService.PlaybackState.Paused) {
					stopBlinking();
					setStatusText(CacheItem.Status.PAUSED);
				} else if (playbackState == AudioService.PlaybackState.Stopped) {
					resetSeekBar();
					startBlinking();
					setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.Status.STOPPED));
				} else if (playbackState == AudioService.PlaybackState.Preparing) {
					startBlinking();
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable()) {
							if (audioCacheService == null
									|| !audioCacheService.isCached(audioItem.uri)) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
				// The "go to current" item is recomputed only when playback starts.
				if (AudioService.PlaybackState.valueOf(stateStr) == AudioService.PlaybackState.Playing) {
					updateGotoItem();
				}
			} else if ("com.mivorio.dev137436.app280497.broadcast.POSITION_CHANGED".equals(intentAction)) {
			 	// A position update for the shown file moves the bar and also saves the position
			 	// as the resume point.
			 	String file = intent.getStringExtra("com.mivorio.dev137436.app280497.extra.FILE");
				if (isCurrentFile(file)) {
					int position = intent.getIntExtra("com.mivorio.dev137436.app280497.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.formatTime(position));
					}
					if (audioCacheService != null) {
						audioCacheService.putInt(file, position);
					}
				}
			} else if ("com.mivorio.dev137436.app280497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				// Nothing to update here
			} else if ("com.mivorio.dev137436.app280497.broadcast.TRACK_CHANGED".equals(intentAction)) {
				// A broadcast for the track already shown does not redraw it.
				int newIndex = intent.getIntExtra("com.mivorio.dev137436.app280497.extra.TRACK_INDEX", -1);
				if (newIndex != trackIndex) {
					showTrack(newIndex);
				}
			} else if ("com.mivorio.dev137436.app280497.broadcast.ERROR".equals(intentAction)) {
				// Errors are shown only while the playback service is bound.
				if (audioService == null) {
					return;
				}
				setStatusText(CacheItem.Status.ERROR);
			}
		}
	}
	
	/**
	 * Reacts to cache broadcasts. Apart from LOADED, each branch acts only when the broadcast's
	 * file equals the shown item's URI.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			
			// LOADED matters only for this screen's own cache file.
			if ("com.mivorio.dev137436.app280497.AudioCache.broadcast.LOADED".equals(intentAction)) {
				String filename = intent.getStringExtra("com.mivorio.dev137436.app280497.extra.FILENAME");
				if (filename != null && filename.equals("Podcast5864_cache.dat")) {
					updateDownloadMenu();
				}
			} else if ("com.mivorio.dev137436.app280497.AudioCache.broadcast.DOWNLOADING".equals(intentAction)) {
				String file = intent.getStringExtra("com.mivorio.dev137436.app280497.extra.FROM_URI");
				if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
					updateDownloadMenu();
				}
			} else if ("com.mivorio.dev137436.app280497.AudioCache.broadcast.DOWNLOADED".equals(intentAction)
					|| "com.mivorio.dev137436.app280497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction)) {
				// A finished download and an already-cached file are handled in the same way: the
				// progress bar is hidden and the menu is updated.
				String file = intent.getStringExtra("com.mivorio.dev137436.app280497.extra.FROM_URI");
				if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateDownloadMenu();
					// The autoplay flag is true for downloads started as "download and play",
					// which playCurrent and context entry 11 start.
					boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev137436.app280497.extra.AUTOPLAY", false);
					if (autoPlay) {
						// Start playback (response to "Download and Play")
						Intent playIntent = new Intent("com.mivorio.dev137436.app280497.audio.action.PLAY",
								null,
								getApplicationContext(),
								AudioService.class);
						setStatusText(CacheItem.Status.PLAYING);
						if (file != null && audioCacheService != null && playlist != null) {
							// A bound service's current position is stored with the new status.
							// Without a service, -1 marks that no position exists and only the
							// status is written.
							int previousFilePosition = (audioService != null) ? audioService.getCurrentPosition() : -1;
							if (previousFilePosition != -1) {
								audioCacheService.putItem(file, previousFilePosition, CacheItem.Status.PLAYING);
							} else {
								audioCacheService.putItem(file, CacheItem.Status.PLAYING);
							}
						}
						// Unlike playCurrent, this PLAY intent carries no SEEK_TO extra. The
						// position exists only in the cache entry written above.
						playIntent.putExtra("com.mivorio.dev137436.app280497.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev137436.app280497.extra.PLAYER_TYPE", 2);
						startAudioService(playIntent);
					} else {
						// Just the download (response to "Download")
						setStatusText(CacheItem.Status.DOWNLOADED);
						if (file != null && audioCacheService != null && playlist != null) {
							int previousFilePosition = (audioService != null) ? audioService.getCurrentPosition() : -1;
							if (previousFilePosition != -1) {
								audioCacheService.putItem(file, previousFilePosition, CacheItem.Status.DOWNLOADED);
							} else {
								audioCacheService.putItem(file, CacheItem.Status.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.mivorio.dev137436.app280497.AudioCache.broadcast.DELETED".equals(intentAction)) {
				String file = intent.getStringExtra("com.mivorio.dev137436.app280497.extra.FROM_URI");
				if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
					// The "deleted" text stays for 4500 ms. After that the status is rebuilt from
					// the service's playing or paused state, or from the cache when the service is
					// idle or not bound.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheItem.Status.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusText(CacheItem.Status.PAUSED);
									} else if (audioCacheService != null) {
										setStatusText(audioCacheService.getType(getCurrentFile()));
									}
								} else if (audioCacheService != null) {
									setStatusText(audioCacheService.getType(getCurrentFile()));
								}
								updateDownloadMenu();
							}
						}
						, 4500);
					}
					Toast.makeText(Podcast5864_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev137436.app280497.AudioCache.broadcast.CANCELLED".equals(intentAction)) {
				String file = intent.getStringExtra("com.mivorio.dev137436.app280497.extra.FROM_URI");
				if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
					setStatusText(CacheItem.Status.CANCELLED);
					updateDownloadMenu();
				}
			} else if ("com.mivorio.dev137436.app280497.AudioCache.broadcast.ERROR".equals(intentAction)) {
				String file = intent.getStringExtra("com.mivorio.dev137436.app280497.extra.FROM_URI");
				if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
					// A message supplied with the broadcast is shown inside the error_message
					// string. Without one the generic ERROR label is used.
					String message = intent.getStringExtra("com.mivorio.dev137436.app280497.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						setStatusMessage(context.getString(
								R.string.error_message, message));								
					} else {
						setStatusText(CacheItem.Status.ERROR);
					}
					updateDownloadMenu();
				}
			} else if ("com.mivorio.dev137436.app280497.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction)) {
				String file = intent.getStringExtra("com.mivorio.dev137436.app280497.extra.FILE");
				if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
					String statusStr = intent.getStringExtra("com.mivorio.dev137436.app280497.extra.STATUS");
					if (statusStr != null) {
						// statusStr must name a CacheItem.Status constant, because valueOf throws
						// otherwise.
						CacheItem.Status status = CacheItem.Status.valueOf(statusStr);
						setStatusText(status);
						updateDownloadMenu();
					}
				}
			}
		}
	}
	
	/**
	 * Reacts to download progress, cancellation and error broadcasts for the shown file.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
	
			if ("com.mivorio.dev137436.app280497.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
				String file = intent.getStringExtra("com.mivorio.dev137436.app280497.extra.FROM_URI");
				if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
					long progress = intent.getLongExtra("com.mivorio.dev137436.app280497.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev137436.app280497.extra.TOTAL_BYTES", 0);
					// With a known total, the status shows bytes done of total and the bar is
					// updated. Both byte counts are converted to int bar values by
					// TimeFormat.toProgressValue. The bar hides once progress reaches the total.
					// With a total of 0 only the bytes done are shown.
					if (total > 0) {
						setStatusMessage(TimeFormat.formatProgressOfTotal(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
						int progressValue = TimeFormat.toProgressValue(progress);
						int totalValue = TimeFormat.toProgressValue(total);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(totalValue);
							downloadProgress.setProgress(progressValue);
							downloadProgress.setVisibility(progressValue < totalValue ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(TimeFormat.formatProgress(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}
					updateDownloadMenu();
				}
			} else if ("com.mivorio.dev137436.app280497.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
				String file = intent.getStringExtra("com.mivorio.dev137436.app280497.extra.FROM_URI");
				if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
					setStatusText(CacheItem.Status.CANCELLED);
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateDownloadMenu();
				}
			} else if ("com.mivorio.dev137436.app280497.FileDownloader.broadcast.ERROR".equals(intentAction)) {
				String file = intent.getStringExtra("com.mivorio.dev137436.app280497.extra.FROM_URI");
				if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
					String message = intent.getStringExtra("com.mivorio.dev137436.app280497.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						setStatusMessage(context.getString(
							R.string.error_message, message));								
					} else {
						setStatusText(CacheItem.Status.ERROR);
					}
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateDownloadMenu();
				}
			}
		}
	}

	// Update ui/////////////////////////////////////////////////////////////// 
	
	private void updateStatus(String currentFile) {
		if (audioCacheService != null) {
			CacheItem.Status status = audioCacheService.getType(currentFile);
			setStatusText(status);
		}
	}
	
	/**
	 * Only a stored position above zero moves the bar. Zero leaves the bar untouched, unlike
	 * refreshProgress, which resets it.
	 */
	private void updateProgress(String currentFile) {
		if (audioCacheService != null) {
			int position = audioCacheService.getInt(currentFile);
			if (position > 0 && getSeekBar() != null) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormat.formatTime(position));
			}
		}
	}
	
	/**
	 * Works out the same visibility as onPrepareOptionsMenu but changes only the items whose
	 * visibility differs, and invalidates the menu once if any changed. Two differences from
	 * onPrepareOptionsMenu: cancel here appears only for DOWNLOADING, not QUEUED, and
	 * downloadsEnabled is not checked.
	 */
	private void updateDownloadMenu() {
		boolean isDownloadable = false;
		boolean isCached = false;
		boolean isDownloading = false;
		// Set when any item's visibility changes, so the menu is rebuilt at most once per call.
		boolean result = false;
		if (audioCacheService != null && playlist != null) {
			String file = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isDownloadable()) {
				isCached = audioCacheService.isCached(file);
				isDownloadable = !isCached;
			}
			if (downloadItem != null) {
				boolean shouldShow = isDownloadable && canDownload(file);
				boolean isVisible = downloadItem.isVisible();
				if (isVisible != shouldShow) {
					downloadItem.setVisible(shouldShow);
					result = true;
				}	
			}
			if (cancelDownloadItem != null) {
				isDownloading = isDownloadable && audioCacheService != null
							&& audioCacheService
							.getType(file) == CacheItem.Status.DOWNLOADING;
				boolean isVisible = cancelDownloadItem.isVisible();
				boolean shouldShow = isDownloadable && isDownloading;
				if (isVisible != shouldShow) {
					cancelDownloadItem.setVisible(shouldShow);
					result = true;
				}
			}
			if (deleteItem != null) {
				boolean shouldShow = item != null && item.isDownloadable()
					&& audioCacheService.isCached(getCurrentFile());
				boolean isVisible = deleteItem.isVisible();
				if (isVisible != shouldShow) {
					deleteItem.setVisible(shouldShow);
					result = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				result = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				result = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				result = true;
			}
		}
		if (result) {
			supportInvalidateOptionsMenu();
		}
	}
	// Actions end ////////////////////////////////////////////////////////////
	
	// Service and receiver state:
	private AudioService audioService;
	/**
	 * True from onServiceConnected until the service disconnects or onStop unbinds it.
	 */
	private boolean audioBound;
	/**
	 * Set when bindService is called so that onStart and startAudioService do not bind again while
	 * a connection is pending. onStop clears it.
	 */
	private boolean audioBindRequested;
	private AudioServiceReceiver audioServiceReceiver;
	
	private AudioCacheService audioCacheService;
	private boolean cacheConnected;
	/**
	 * Same role as audioBindRequested, for the cache service.
	 */
	private boolean cacheBindRequested;
	
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	
	private FileDownloaderReceiver fileDownloaderReceiver;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Wires the play and pause buttons and registers them and their row for the audio context
	 * menu, so a long-press opens it. It then finds parentClassIndex and picks the track from
	 * saved state or from the launching intent. The toolbar tint is first taken from the theme,
	 * and onToolbarSwatchReady may replace it later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Podcast5864_activity_title);
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsLayout == null) {
			buttonsLayout = findViewById(R.id.buttons);
		}
		if (buttonsLayout != null) {
			registerForContextMenu(buttonsLayout);
		}
		// Find this activity's index in the class arrays
		if (parentClassIndex == -1) {
			final String fqcn = "com.mivorio.dev137436.app280497.Podcast5864";
			int[] resIds = new int[] { R.array.activity_000_classes,  R.array.hidden_activity_classes };
			int parentIndex = -1;
			for (int res : resIds) {
				String[] classes = getResources().getStringArray(res);
				String prefix = getPackageName() + ".";
				int index = 0;
				for (String cls : classes) {
					if (fqcn.equals(prefix + cls)) {
						parentIndex = index;
						break;
					}
					index++;
				}
				if (parentIndex != -1) break;
			}
			parentClassIndex = parentIndex;
		}
		
		if (savedInstanceState != null) {
			// getInt returns 0 when "Track" is missing. The restored index is shown in onStart
			// once the playlist is loaded.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);						
			}
		}

		// On a fresh launch the track comes from the TRACK_INDEX extra and the playlist from the
		// manager.
		if (playlist == null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast5864_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}
		
		AdLoader.setupAd(this,
				(LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.NONE, false);
		
		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		applyToolbarColor(-1);
	}
	
    /**
     * A background of -1 means no swatch colour, so only the foreground tint is applied. A
     * foreground of -1 falls back to the theme tint.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int foreground) {
        if (background != -1) {
            toolbarColor = background;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
            layout = (LinearLayout)findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(foreground);
    }
	
	/**
	 * A value of -1 means the tint is taken from the toolbar theme's title text colour. A theme id
	 * of 0 keeps the previous tintColor. SRC_IN recolours the play and pause icons to the tint,
	 * and the time, status, track and date labels get the same colour.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			// Use tint color from theme
			int themeId = ThemeAttrs.resolveResourceId(this,
					R.attr.toolbar_theme);
			if (themeId != 0) {
				Context themedContext = ThemeAttrs.wrap(this,
						themeId);
				tintColor = ThemeAttrs.getTitleTextColor(themedContext);
			}
		} else {
			tintColor = color;
		}
		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(tintColor,
					PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(tintColor,
					PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = (TextView)findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = (TextView)findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
		textView = (TextView)findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(tintColor);
		}
	}
	
	/**
	 * Reloads the playlist and shows the saved or requested track, then reads the play mode. It
	 * binds each service once and registers the three receivers, which stay active until onStop.
	 * Broadcasts sent while the screen is stopped are therefore missed, and onServiceConnected and
	 * refreshProgress resynchronise the screen afterwards.
	 */
	@Override
	protected void onStart() {
		super.onStart();
	
		if (playlist == null) {
			playlist = Podcast5864_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			// A trackIndex restored from saved state takes priority over the launching intent's
			// extra.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
				}
			}
		}

		playMode = PodcastPreferences.getPlayMode(this);

		// Binding with a START action and player type 2 creates the service if needed. playCurrent
		// starts it explicitly later.
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev137436.app280497.audio.action.START",
					null,
					getApplicationContext(),
					AudioService.class);
			intent.putExtra("com.mivorio.dev137436.app280497.extra.PLAYER_TYPE", 2);
			bindService(intent,
					audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (!cacheConnected && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev137436.app280497.AudioCache.action.START",
					null,
					getApplicationContext(),
					AudioCacheService.class);
			bindService(intent,
					audioCacheConnection,
					Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev137436.app280497.broadcast.STATE_CHANGED"); 
			filter.addAction("com.mivorio.dev137436.app280497.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev137436.app280497.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev137436.app280497.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev137436.app280497.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		// Register for file download broadcasts
		if (fileDownloaderReceiver == null)	{
			IntentFilter filter = new IntentFilter(
				"com.mivorio.dev137436.app280497.FileDownloader.broadcast.DOWNLOADED"); 
			filter.addAction("com.mivorio.dev137436.app280497.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev137436.app280497.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev137436.app280497.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, filter);
			}
		}						
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
				"com.mivorio.dev137436.app280497.AudioCache.broadcast.DOWNLOADED"); 
			filter.addAction("com.mivorio.dev137436.app280497.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev137436.app280497.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev137436.app280497.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev137436.app280497.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev137436.app280497.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev137436.app280497.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				registerReceiver(audioCacheServiceReceiver, filter);
			}
		}
		// The service is usually not bound yet here, so this typically returns early.
		// onServiceConnected refreshes the progress again once binding completes.
		refreshProgress();
	}
	
	/**
	 * Saves the cache, directly when bound or through a SAVE_CACHE intent otherwise. It then
	 * unbinds both services and resets their flags so onStart binds again, and unregisters every
	 * receiver. The cached status and seek bar views are dropped so they are looked up again
	 * later.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if (audioCacheService != null) {
			audioCacheService.saveCache("Podcast5864_cache.dat");
		} else {
			Intent intent = new Intent("com.mivorio.dev137436.app280497.AudioCache.action.SAVE_CACHE",
				null,
				getApplicationContext(),
				AudioCacheService.class);
			intent.putExtra("com.mivorio.dev137436.app280497.extra.FILENAME", "Podcast5864_cache.dat");
			startService(intent);
		}
		
		if (audioBound) {
			unbindService(audioServiceConnection);
			audioBound = false;
			audioBindRequested = false;
			audioService = null;
		}
		if (cacheConnected) {
			unbindService(audioCacheConnection);
			cacheConnected = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
	
		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver  = null;
		}						

		if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Replaces the stored intent so later getIntent calls read the new extras. The current
	 * playlist is kept when the manager has none, and an index of -1 leaves the shown track
	 * unchanged.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist tempPlaylist = Podcast5864_PlaylistManager.getCurrentPlaylist();
			if (tempPlaylist != null) {
				playlist = tempPlaylist;
			}
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				showTrack(index);
			}
		}
	}

	/**
	 * Keeps references to the items that are updated later and drops share unless shareEnabled is
	 * set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		goToCurrentItem = menu.findItem(R.id.goto_current_track);
			
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (shareEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setIcon(R.drawable.ic_share_black_24dp);
				}					
			}
		} else {
			menu.removeItem(R.id.share);
		}
				
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The "go to current" item appears only when the service holds this playlist and the
		// playlist's current index is known and differs from the shown track.
		if (goToCurrentItem != null) {
			boolean sameList = playlist != null && audioService != null
				&& playlist.isSameAs(audioService.getPlaylist());
			int currentIndex = (playlist != null) ? playlist.getCurrentIndex() : -1;
			goToCurrentItem.setVisible(sameList
					&& currentIndex != -1 && currentIndex != trackIndex);
		}
		// Download items appear only when downloads are enabled, the cache service is bound, and
		// the track is downloadable: download and cancel when it is not cached, delete when it is.
		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			String file = getCurrentFile();
			boolean isDownloadable = false;
			boolean isCached = false;
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isDownloadable()) {
				isCached = audioCacheService.isCached(file);
				isDownloadable = !isCached;
			}
			if (downloadItem != null) {
				downloadItem.setVisible(isDownloadable && canDownload(file));
			}
			if (cancelDownloadItem != null) {
				// Unlike updateDownloadMenu, cancel here also appears while the file is only
				// queued.
				cancelDownloadItem.setVisible(isDownloadable && isQueued(file));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isDownloadable()
					&& audioCacheService.isCached(getCurrentFile()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
	    switch (item.getItemId()) {
			case R.id.preferences:
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				result = true;
				break;
	    	// Builds "Title (Artist, Album, Date)" from whichever fields are present, followed by
	    	// the URI. For example, title "Ep 1" with album "Show", no artist and a parsable date
	    	// gives "Ep 1 (Show, <date>) <uri>". A date that does not parse is left out of the
	    	// suffix.
	    	case R.id.share:
	    	{
				String body = "";
				String screenTitle = getTitle().toString();
				
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						String title = currentItem.title;
						String artist = currentItem.artist;
						String album = currentItem.album;
						String date = currentItem.date;
										
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = date != null && date.length() > 0;
						if (hasArtist || hasAlbum || hasDate) {
							// Title (Artist, Album, Date)
							// Title (Album, Date)
							// Title (Date)
							String suffix = "";
							if (hasArtist) {
								suffix += artist;
								if (hasAlbum) {
									suffix += ", " + album;
								}
								if (hasDate) {
									Date targetDate = DateUtils2.parse(date);
									if (targetDate != null) {
										suffix += ", " + DateUtils.formatDateTime(this, targetDate.getTime(), 
												DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								suffix += album;
								if (hasDate) {
									Date targetDate = DateUtils2.parse(date);
									if (targetDate != null) {
										suffix += ", " + DateUtils.formatDateTime(this, targetDate.getTime(), 
												DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								Date targetDate = DateUtils2.parse(date);
								if (targetDate != null) {
									suffix += DateUtils.formatDateTime(this, targetDate.getTime(), 
											DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							title += " (" + suffix + ")";
						}
						body = title + " ";
						body += currentItem.uri;							
					}
				} else {
					// Without a playlist the share text falls back to the screen title.
					body = screenTitle;
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT,
						getString(R.string.listening_to, body));
				startActivity(intent);
				result = true;
	    		break;
	    	}
	    	case R.id.stop:
				// Stop is sent only when the service holds this playlist, on whatever track it is
				// playing.
				if (isPlaylistActive()) {
					Intent stopIntent = new Intent("com.mivorio.dev137436.app280497.audio.action.STOP",
							null,
							getApplicationContext(),
							AudioService.class);
					startService(stopIntent);
				}
				result = true;
	    		break;
			case R.id.download:
				// Plain download without autoplay. When the cache is not bound, the request goes
				// to the service as a DOWNLOAD intent instead.
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFile(), false, false);
				} else {
					Intent downloadIntent = new Intent("com.mivorio.dev137436.app280497.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(),
							AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev137436.app280497.extra.FROM_URI",
							getCurrentFile());
					downloadIntent.putExtra("com.mivorio.dev137436.app280497.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				result = true;
				break;
			case R.id.cancel_download:
				// Cancelling needs a bound cache. Otherwise the item is consumed without doing
				// anything.
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				result = true;
				break;
			case R.id.goto_current_track:
				if (playlist != null) {
					// Jumps to the playlist's current track, or shows a toast when there is none.
					int index = playlist.getCurrentIndex();
					if (index != -1) {						
						showTrack(index);
					} else {
						Toast.makeText(this,
								 R.string.no_current_track,
								 Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							 R.string.error_no_playlist,
							 Toast.LENGTH_LONG).show();
				}
				result = true;
				break;
			case R.id.rewind:
				// Seeks the service to 0 and stores 0 for the playlist's current item. The bar is
				// reset only when the service is on the shown track.
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.putInt(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				result = true;
				break;
			case R.id.delete:
				// Deletes the cached copy, directly or through a DELETE intent. The DELETED
				// broadcast then updates the status and the menu.
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFile());
				} else {
					Intent deleteIntent = new Intent("com.mivorio.dev137436.app280497.AudioCache.action.DELETE",
							null,
							getApplicationContext(),
							AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev137436.app280497.extra.FROM_URI",
							getCurrentFile());
					startService(deleteIntent);
				}
				result = true;
				break;
	    }   
	    // Items not handled here are passed to the base activity.
	    if (!result) {
	    	result = super.onOptionsItemSelected(item);
	    }
	    return result;
	}
	
	/**
	 * Rebuilt on each long-press. Without a bound cache or a playlist, only the header is shown.
	 * Ids 15 to 17 are play, pause and stop, 11 and 12 download and play or download only, 13
	 * cancel, 14 stream, 18 rewind and 19 delete. A cached or non-downloadable item offers
	 * playback controls, and an uncached downloadable item offers download, cancel and stream
	 * choices.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null) return;
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item == null || !item.isDownloadable()
					|| audioCacheService.isCached(getCurrentFile())) {
				// Not downloadable or already downloaded: can only play, pause or stop
				if (audioService != null) {
					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItem(menu, 15,
								 R.string.audio_context_menu_play);
					}
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, 16,
								 R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackActive()
							&& (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17,
								 R.string.audio_context_menu_stop);
					}
				} else {
					// With no service bound, isCurrentTrackActive is false, so only play is
					// offered.
					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItem(menu, 15,
								 R.string.audio_context_menu_play);
					}
				}
			} else {
				if (downloadsEnabled && canDownload(getCurrentFile())) {
					addMenuItem(menu, 11,
							 R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12,
							 R.string.audio_context_menu_download);
				}
				if (isQueued(getCurrentFile())) {
					addMenuItem(menu, 13,
							 R.string.audio_context_menu_cancel_download);
				}
				// Streaming is offered only when the file is not streaming, downloading,
				// downloaded, playing or paused.
				boolean canStream = audioCacheService != null;
				if (canStream) {
					String file = getCurrentFile();
					CacheItem.Status status = audioCacheService.getType(file);
					canStream = status != CacheItem.Status.STREAMING
							&& status != CacheItem.Status.DOWNLOADING
							&& status != CacheItem.Status.DOWNLOADED
							&& status != CacheItem.Status.PLAYING
							&& status != CacheItem.Status.PAUSED;
				}
				if (canStream) {
					addMenuItem(menu, 14,
							 R.string.audio_context_menu_stream);
				}
				// isCurrentTrackActive requires a bound service, so audioService is non-null when
				// isPlaying is reached.
				if (isCurrentTrackActive() && audioService.isPlaying()) {
					addMenuItem(menu, 16,
							 R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackActive()
						&& (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17,
							 R.string.audio_context_menu_stop);
				}
			}
			
			// Rewind is offered only when the bar is past zero.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18,
						 R.string.audio_context_menu_rewind);
			}
			if (audioCacheService.isCached(getCurrentFile())) {
				addMenuItem(menu, 19,
						 R.string.audio_context_menu_delete);
			}			
		}		
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Pause takes effect only when the service is on the shown track.
			case 16:
				if (isCurrentTrackActive()) {
					pausePlayback();
				}
				break;
			case 17:
				if (isPlaylistActive()) {
					Intent stopIntent = new Intent("com.mivorio.dev137436.app280497.audio.action.STOP",
							null,
							getApplicationContext(),
							AudioService.class);
					startService(stopIntent);								
				}
				break;					
			// Plain play follows the preferred play mode, whereas 14 always streams.
			case 15:
				playCurrent(playMode);
				break;
			case 14:
				playCurrent(PlayMode.STREAM);
				break;
			// Download and play: the autoplay flag makes the cache's DOWNLOADED broadcast start
			// playback.
			case 11:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFile(),
						false, true);
				} else {
					Intent downloadIntent = new Intent("com.mivorio.dev137436.app280497.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(),
							AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev137436.app280497.extra.FROM_URI",
							getCurrentFile());
					downloadIntent.putExtra("com.mivorio.dev137436.app280497.extra.AUTOPLAY", true);
					startService(downloadIntent);
				}
				break;
			case 12:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFile(), false, false);
				} else {
					Intent downloadIntent = new Intent("com.mivorio.dev137436.app280497.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(),
							AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev137436.app280497.extra.FROM_URI",
							getCurrentFile());
					downloadIntent.putExtra("com.mivorio.dev137436.app280497.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				break;
			case 13:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				break;
			// Same rewind as the options menu: the service and the stored position go to 0, and
			// the bar resets only for the live track.
			case 18:
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.putInt(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
			case 19:
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFile());
				} else {
					Intent deleteIntent = new Intent("com.mivorio.dev137436.app280497.AudioCache.action.DELETE",
							null,
							getApplicationContext(),
							AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev137436.app280497.extra.FROM_URI",
							getCurrentFile());
					startService(deleteIntent);
				}
				break;							
			// Ids not handled here go to the base activity and return its result. Every handled id
			// returns true.
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Saved under "Track" and read back in onCreate.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	public void onBackPressed() {
		// The activity finishes before the default back handling runs.
		finish();
		super.onBackPressed();
	}

	@Override
	protected void setContentView() {
		// Supplies the episode layout that all the view lookups in this class search.
		setContentView(R.layout.audio_episode_main);
	}
}
