/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, keeping one
 * static current playlist. Each step writes a PlaylistStatus both to a volatile field and to
 * private SharedPreferences, so other components can poll readStatus, isLoading, isSaving and
 * isExpanding. Outcomes go out as broadcasts: loaded, not loaded, expanded, saved or error. EXPAND
 * and SAVE read the current playlist, so a LOAD or setCurrentPlaylist must come first. CANCEL is
 * handled in onStartCommand on the main thread, while work for the other actions runs in
 * onHandleIntent.
 */
package com.mivorio.dev137436.app280497;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast5864_PlaylistManager extends IntentService {
	/**
	 * Set only by a CANCEL intent, and checked between the steps of LOAD and EXPAND.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives this service instance and is shared with callers of
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy cancel it from the main thread while the
	 * worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	public Podcast5864_PlaylistManager() {
		super("Podcast5864_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null when loading was cancelled, failed, stale, missing or unreadable. Status is
	 * written for each case except cancel or failure, where it stays LOADING from onHandleIntent.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// Initialise call time
				long callTime = System.currentTimeMillis();

				// Attempt to load playlist
				loader.open(this, filename);
				
				// Use the loaded playlist if loading was neither cancelled nor failed and it isn't too old
				if(!loader.isCancelled() && !loader.hasFailed()) {
					long fileAge = callTime - loader.lastModified;
					// With a one-day limit, a file modified 25 hours before the call has age
					// 90,000,000 ms, above 86,400,000, so it is marked STALE and not loaded. A
					// negative age also counts as stale, and a limit of zero or less disables the
					// check.
					if(maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
						writeStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.load(this);
						writeStatus(PlaylistStatus.FRESH);
					}
				}
			} catch(FileNotFoundException fne) {				
				// Caught before IOException because FileNotFoundException is a subclass of it.
				writeStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {				
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Gives UNKNOWN when no status has been stored; a stored name must match a PlaylistStatus
	 * constant for valueOf to succeed.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev137436.app280497.Podcast5864.PlaylistManager", MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains("STATUS")) {
				String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(name);
			}
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips saving and ends in ERROR_SAVING plus
		// an error broadcast.
		if(playlist != null && filename != null && !"".equals(filename)) {
			writeStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.save(this, filename);
					writeStatus(PlaylistStatus.SAVED);
					
					// Notify any available broadcast listeners of playlist saved
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev137436.app280497.Podcast5864.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev137436.app280497.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
					// Returning here skips the error path below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		writeStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field feeds broadcastError and the not-loaded broadcast. commit writes synchronously, so
	 * readStatus in other components sees the new value before the next step.
	 */
	private void writeStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app280497.Podcast5864.PlaylistManager", MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if(e != null) {
				e.putString("STATUS", status.name());
				e.commit();
			}
		}
	}
	
	/**
	 * Carries the most recently written status; filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app280497.Podcast5864.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app280497.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) intent.putExtra("com.mivorio.dev137436.app280497.PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null) intent.putExtra("com.mivorio.dev137436.app280497.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Cancel any loaders in progress if not saving
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending())
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		// Cancel any expanders in progress
		if (expander != null) {
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app280497.Podcast5864.PlaylistManager.action.LOAD".equals(action)) {
				writeStatus(PlaylistStatus.LOADING);
				// Get input parameters
				String filename = intent.getStringExtra("com.mivorio.dev137436.app280497.PlaylistManager.extra.FILENAME");
				// The default maximum age is one day (24 hours).
				long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev137436.app280497.PlaylistManager.extra.MAX_AGE_MILLISECS", android.text.format.DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename fails at once, without touching the loader.
				if (filename == null || "".equals(filename)) {
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}				
				// Load the playlist if it exists
				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
				// Cancellation is checked first, so a load cancelled after it succeeded reports
				// CANCELLED_LOADING and does not replace currentPlaylist.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					writeStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						// Set current playlist and broadcast
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev137436.app280497.Podcast5864.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.mivorio.dev137436.app280497.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// Broadcast not loaded
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction("com.mivorio.dev137436.app280497.Podcast5864.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra("com.mivorio.dev137436.app280497.PlaylistManager.extra.STATUS", status.name());
					notLoadedIntent.putExtra("com.mivorio.dev137436.app280497.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(notLoadedIntent);
				}
			} else if ("com.mivorio.dev137436.app280497.Podcast5864.PlaylistManager.action.EXPAND".equals(action)) {
				writeStatus(PlaylistStatus.EXPANDING);
				// Get the parameters
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					int filesResId = intent.getIntExtra("com.mivorio.dev137436.app280497.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app280497.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev137436.app280497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app280497.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev137436.app280497.PlaylistManager.extra.FILENAME");
					// An empty filename disables saving after expansion; a null filename still
					// reads the flag, and savePlaylist then reports ERROR_SAVING.
					boolean alsoSave = ("".equals(filename)) ? false : intent.getBooleanExtra("com.mivorio.dev137436.app280497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist newPlaylist = null;
					if (cancelled) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The builder is kept in the field so that CANCEL or onDestroy can
							// cancel it while addTracks runs.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (expander != null) {
								String[] arrayFiles = res.getStringArray(filesResId);
								String[] arrayTitles = res.getStringArray(titlesResId);
								String[] arrayDescriptions = res.getStringArray(descriptionsResId);
								String[] arrayTrackTypes = res.getStringArray(trackTypesResId);
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.sourceUrl = playlist.sourceUrl;
								expander.imageUrl = playlist.imageUrl;
								// The expanded playlist keeps the current id, title, author,
								// description, source URL and image. Its tracks come from the four
								// arrays.
								newPlaylist = expander.addTracks(arrayFiles, arrayTitles, arrayDescriptions, arrayTrackTypes).build();
							}
						}
					}
					// A cancel during build discards the new playlist, leaving currentPlaylist
					// unchanged.
					if (cancelled || (expander != null && expander.isCancelled())) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						writeStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							Intent notifyIntent = new Intent();
							notifyIntent.setAction("com.mivorio.dev137436.app280497.Podcast5864.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							notifyIntent.putExtra("com.mivorio.dev137436.app280497.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							sendBroadcast(notifyIntent);
						}
						// The save happens after the expanded broadcast, moving status from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (alsoSave)
							savePlaylist(newPlaylist, filename);
					} else {
						writeStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// There is no current playlist to expand, so no id can be reported.
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev137436.app280497.Podcast5864.PlaylistManager.action.SAVE".equals(action)) {
				writeStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current when this intent is handled, including one
				// set by an earlier EXPAND.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev137436.app280497.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev137436.app280497.Podcast5864.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel can reach work already
		// running in onHandleIntent. The CANCEL intent is still queued and is ignored there.
		String action = (intent != null) ? intent.getAction() : null;
		if ("com.mivorio.dev137436.app280497.Podcast5864.PlaylistManager.action.CANCEL".equals(action)) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			if (expander != null)
				expander.cancel();
			// Stopping the service leads to onDestroy, which also cancels any loader or expander
			// still running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
