/*
 * Shows a podcast's episodes in a RecyclerView, plays them through a bound AudioService and
 * downloads them through a bound AudioCacheService. The playlist is either built in onCreate from
 * resource arrays or loaded and expanded by the Podcast5864_PlaylistManager service, which hands
 * it over through a static current playlist and announces it by broadcast. onStart binds both
 * services and registers four receivers, and onStop saves, unbinds and unregisters them. Row and
 * toolbar menus map group ids to play, pause, stop, rewind, download, delete, share and ringtone
 * actions. A track info dialog is filled by background tasks and its text survives recreation
 * through the saved instance state.
 */
package com.mivorio.dev137436.app280497;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Acts as its own click listener for the control buttons and as PlaylistAdapter's item click and
 * item menu listener, so row taps arrive in onItemClick and row long-press menus are built in
 * onCreateItemMenu.
 */
public class Podcast5864 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {

	/**
	 * -1 means no section index has been looked up yet. onCreate replaces it with this screen's index.
	 */
	int sectionIndex = -1;

	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable asks it about
	 * the "material" feature.
	 */
	private static MivorioActivity.FeatureChecker parentChecker = new MivorioActivity.FeatureChecker();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Static switch read by onCreateItemMenu; while true, rows that are not yet cached can offer
	 * the download entries (groups 11 and 12).
	 */
	private static boolean downloadMenuEnabled = true;

	/**
	 * Together with pendingItemId, remembers which ringtone action (1 ringtone, 2 notification, 3
	 * alarm) and which playlist position wait for a permission answer; -1 in either means nothing
	 * is pending. Every path that finishes or abandons the request resets both to -1.
	 */
	private int pendingGroup = -1;
	private int pendingItemId = -1;

	/**
	 * Refreshed from PodcastPreferences each time onStart runs.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * Replaced by onToolbarSwatchReady whenever the swatch colour is not -1.
	 */
	private int toolbarColorValue;
	/**
	 * Created lazily by setRepeatMode and then reused, so a new repeat message replaces the text
	 * of the one still on screen instead of queueing another toast.
	 */
	private Toast toast = null;
	private int bitmaskPrimary = -536870913;
	private int bitmaskSecondary = -536870913;

	/**
	 * Inflated when dialog 2 is first created; onPrepareDialog fills its sections and
	 * onSaveInstanceState reads its scroll offset from it.
	 */
	private View trackInfoView;
	/**
	 * True from the moment showTrackInfo opens dialog 2 until the user presses OK or cancels it;
	 * saved across recreation so onCreate can tell the dialog was up.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose info dialog 3 is fetching. It is set before showDialog(3), read by
	 * onPrepareDialog, cleared when a result arrives, on cancel and in onDestroy, and saved as a
	 * parcelable so the fetch restarts after recreation.
	 */
	AudioItem pendingTrack;
	/**
	 * The running info fetch, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A uri listed here is not fetched again: isNewHtml returns false for it and dialog 3 shows
	 * the empty result at once. Declared volatile so a write from any thread is seen by the main
	 * thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Vertical scroll of the info dialog's ScrollView; captured in onSaveInstanceState, restored
	 * by onPrepareDialog and reset to 0 for each new result.
	 */
	int trackInfoScrollY;
	/**
	 * These six strings are the sections of dialog 2; each empty or null one hides its heading,
	 * divider line and text view.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Set true when a configuration change retains the instance and back to false in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * True when the resource track lists can be expanded by the playlist manager. It then drives
	 * the refresh action, the save in onStop and the reload in onRestart. Saved across recreation.
	 */
	private boolean playlistExpandable;
	private Playlist playlist;
	private CacheStore cacheData;

	/**
	 * Null until playerConnection connects; onDestroy clears it again.
	 */
	private AudioService audioService;
	/**
	 * audioServiceBinding is set when bindService is called and audioServiceBound once the
	 * connection arrives; together they stop onStart and startAndBindAudioService from binding
	 * twice. onStop clears both after unbinding.
	 */
	private boolean audioServiceBinding = false;
	private boolean audioServiceBound = false;
	private AudioCacheService cacheService;
	/**
	 * Same pair of flags for the cache service, managed by onStart, cacheConnection and onStop.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceBinding;

	/**
	 * These three flags gate context menu groups 1 to 3 in onContextItemSelected; all start false
	 * here.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	/**
	 * shareEnabled gates the per-row share entry (group 4); shareMenuEnabled decides whether the
	 * toolbar share action is kept and pinned.
	 */
	private boolean shareEnabled = false;
	private boolean shareMenuEnabled = false;
	/**
	 * When true, the next service connection or updateList call plays track 0 and clears it;
	 * onCreate sets it to false.
	 */
	private boolean autoStartPending;
	/**
	 * needRefreshAction keeps the refresh entry in the toolbar. refreshMenuItem holds that entry
	 * once the menu exists. refreshPending records a spinner request made before the menu was
	 * built, so onCreateOptionsMenu can start it then.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	private boolean refreshPending;
	/**
	 * Last text shown in the track title view, saved and restored so the status line survives
	 * recreation.
	 */
	private String statusText;

	private TextView trackTitleView;
	private SeekBar progressBar;
	private TextView timeCurrentView;

	/**
	 * The most recently started sync task; onStop cancels it. Starting a new one overwrites the
	 * reference without cancelling the previous task.
	 */
	private CacheSyncTask cacheSyncTask;

	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	private boolean textBlinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted from fetch callbacks run
	 * on the UI thread where dialogs may be shown.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded at the end of onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	/**
	 * Builds the share line for one item. With a title, the album, artist and year that are
	 * present go in brackets after it, then a space and the uri. Example: title "Ep 1", album "A",
	 * no artist, a year → "Ep 1 (A, <short date>) <uri>". Without a title the uri alone is used;
	 * with neither, the label is empty.
	 */
	private String getShareText(AudioItem item) {
		String trackLabel = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				final String album = item.album;
				final String artist = item.artist;
				final String year = item.year;
				boolean haveAlbum = (album != null) && (album.length() > 0);
				boolean haveArtist = (artist != null) && (artist.length() > 0);
				boolean haveYear = (year != null) && (year.length() > 0);
				if (haveAlbum || haveArtist || haveYear) {
					title += " (";
					if (haveAlbum) {
						title += album;
						if (haveArtist) {
							title += ", " + artist;
						}
						if (haveYear) {
							// DateUtils2.parse turns the year text into a Date, which is then
							// formatted as an abbreviated date for the device's locale.
							Date date = DateUtils2.parse(year);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (haveArtist) {
						title += artist;
						if (haveYear) {
							Date date = DateUtils2.parse(year);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
						}
					} else {
						if (haveYear) {
							Date date = DateUtils2.parse(year);
							title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					title += ")";
				}
				if (title.length() > 0) {
					title += " ";
				}
				trackLabel = title + item.uri;
			} else {
				final String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					trackLabel = item.uri;
				}
			}
		}

		// The label is wrapped in the listening_to resource string on every path, so the result
		// carries that wording even when the label is empty.
		return getString(R.string.listening_to, trackLabel);
	}

	/**
	 * Last step before a ringtone is set. It records type and position in the pending fields, then
	 * acts at once if WRITE_EXTERNAL_STORAGE is granted; otherwise it asks for the permission,
	 * using type as the request code, and onRequestPermissionsResult finishes the job.
	 */
	private void requestStoragePermissionAndSet(final int type, final int itemId) {
		pendingGroup = type;
		pendingItemId = itemId;
		int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show the permission request
				final String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is pendingGroup, so the answer comes back under
								// the matching 1, 2 or 3 case of onRequestPermissionsResult.
								ActivityCompat.requestPermissions(Podcast5864.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingGroup);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Cancel, like any button other than OK, drops the pending request
								// so a later permission result does nothing.
								pendingGroup = -1;
								pendingItemId = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingGroup = -1;
						pendingItemId = -1;
					}
				};
				showPermissionDialog(message, okListener, cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// Permission has already been granted
			switch (type) {
				// Maps group 1, 2 and 3 to RingtoneManager's ringtone, notification and alarm
				// types; any other value does nothing.
				case 1:
					setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// The permission was already granted, so the request is done and the pending fields
			// are cleared here instead of in the permission callback.
			pendingGroup = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
	 * it will accept. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast; the latter makes the receiver expand the playlist from resources.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.mivorio.dev137436.app280497.Podcast5864.PlaylistManager.action.LOAD",
				null, this, Podcast5864_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev137436.app280497.PlaylistManager.extra.FILENAME", "Podcast5864_playlist.json");
		intent.putExtra("com.mivorio.dev137436.app280497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	/**
	 * Final step of a track info fetch. It drops the task and pending item at once, then posts the
	 * UI work to the handler so the dialog calls run on the main thread whatever thread delivers
	 * the result.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult info) {
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Dismisses and forgets the progress dialog so a later showDialog(3) creates
					// it fresh.
					Podcast5864.this.removeDialog(3);
					// With no result, or the empty() result, only the item title is shown and the
					// server section stays empty, which hides it.
					if ((info == null) || (info == DownloadResult.empty())) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						final String lineSeparator = System.getProperty("line.separator");
						// A non-empty stream title follows the item title after a blank line.
						if (info.getStreamTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getStreamTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = "";
						// A non-zero server status is shown as online and zero as offline,
						// followed by listener, peak, maximum and bitrate lines.
						if (info.serverStatus != 0) {
							trackInfoShoutcast = getString(R.string.metadata_status_online);
						} else {
							trackInfoShoutcast = getString(R.string.metadata_status_offline);
						}
						trackInfoShoutcast += lineSeparator +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
								lineSeparator +
								getString(R.string.metadata_peak_listeners, info.peakListeners) +
								lineSeparator +
								getString(R.string.metadata_max_listeners, info.maxListeners) +
								lineSeparator +
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					// Artist, album and year are always cleared here, so those three sections are
					// hidden in dialog 2.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new result starts the description at the top; only a recreation restores a
					// saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showingTrackInfo must be true before showDialog(2), because onPrepareDialog
					// only fills the sections while it is set.
					Podcast5864.this.showDialog(2);
				}
			});
		}
	}

	/**
	 * Both buttons share one click listener that tells them apart by the which argument; back or
	 * outside taps go to the cancel listener.
	 */
	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener okListener, final DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * False for a null url and for the url stored in lastBadHtml; the check uses equals, so only
	 * an exact match is skipped.
	 */
	private boolean isNewHtml(String url) {
		return ((url != null) && (!url.equals(lastBadHtml)));
	}

	/**
	 * Returns "podcast_event", the lower-cased type name followed by "_event".
	 */
	private static String getAnalyticsEvent() {
		return "Podcast".toLowerCase() + "_event";
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast5864_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Both OK and cancel clear the flag, so onSaveInstanceState stops
								// saving the dialog as open.
								Podcast5864.this.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(final DialogInterface dialog) {
								Podcast5864.this.showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case 3: {
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch and clears pendingTrack, so
				// onSaveInstanceState no longer saves it and no result dialog follows.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(final DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							Podcast5864.this.removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
				// Sections are only filled while showingTrackInfo is set; otherwise the view keeps
				// whatever it showed last.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							titleView.setText(trackInfoTitle);
						} else {
							titleView.setText(getString(R.string.track_has_no_title));
						}
					}

					// Each section below follows one pattern: heading, divider line and text
					// become VISIBLE when the value is non-empty and GONE otherwise, checking each
					// view for null.
					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll happens after the new text has been laid
								// out; ScrollView clamps the offset to its content height, so an
								// earlier call could lose it.
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case 3: {
				// A null pendingTrack, for instance after a cancel, posts the unavailable message
				// instead of starting a fetch.
				final AudioItem item = pendingTrack;
				if (item != null) {
					// Live streams go through StreamInfoTask, except when their uri equals
					// lastBadHtml. In that case the empty result is shown at once.
					if (item.trackType.isLiveStream()) {
						if (isNewHtml(item.uri)) {
							// The same item is stored again before the task starts, so a
							// recreation during the fetch saves it and retries.
							pendingTrack = item;
							final StreamInfoTask task = new StreamInfoTask(new PodcastStreamInfoCallback(this, item));
							trackInfoTask = task;
							task.execute(item.uri);
						} else {
							showTrackInfo(item, DownloadResult.empty());
						}
					} else {
						pendingTrack = item;
						final StreamInfoTask.DownloadCallback listener = new StreamInfoTask.DownloadCallback() {
							public void onDownloaded(final DownloadResult info) {
								showTrackInfo(item, info);
							}
						};
						// Bundled files are read through a MetadataTask on an asset file
						// descriptor. The path is the playlist's audio folder plus "/" plus the
						// uri; e.g. folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3". With no
						// folder the uri is used as it is.
						if (item.isAsset()) {
							final MetadataTask task = new MetadataTask(new PodcastMetadataListener(this, item));
							trackInfoTask = task;
							try {
								String path = item.uri;
								String folder = playlist.audioFolder;
								if ((folder != null) && (!"".equals(folder))) {
									folder += "/";
									path = folder + path;
								}
								task.execute(getAssets().openFd(path));
							} catch (final IOException e) {
								// If the asset cannot be opened, the task is never started; the
								// pending state is cleared and a fallback runnable is posted for
								// the item.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrack = null;
								if (handler != null) {
									handler.post(new PodcastTrackInfoFallback(this, item));
								}
							}
						} else {
							// Other remote items go through StreamInfoTask with the inline
							// callback, which hands the result to showTrackInfo.
							final StreamInfoTask task = new StreamInfoTask(listener);
							trackInfoTask = task;
							task.execute(item.uri);
						}
					}
				} else {
					if (handler != null) {
						handler.post(new PodcastTrackInfoUnavailable(this));
					}
				}
				break;
			}
		}
	}

	/**
	 * Applies a repeat mode to the bound service and to the playlist when they exist, writes its
	 * enum name under REPEAT_MODE in a private preferences file, and shows the message only when
	 * it is non-empty. commit writes synchronously before the toast appears.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app280497.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(final int color, final int textColor) {
		if (color != -1) {
			toolbarColorValue = color;
		}
	}

	/**
	 * Stores the text for onSaveInstanceState and shows it in the track title view, which is
	 * looked up lazily because onStop and playTrack set the cached view to null.
	 */
	private void setStatusText(final String message) {
		statusText = message;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(message);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the position is valid,
	 * the item is not a live stream and, for the ringtone type only, the device has telephony.
	 * Each failed check shows its own long toast; otherwise SetRingtoneService receives the item,
	 * audio folder and type.
	 */
	private void setAsRingtone(final int itemId, final int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(itemId)) {
					item = playlist.getItem(itemId);
				}
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// A null TelephonyManager counts as having telephony, so the ringtone
						// request still goes ahead.
						boolean noTelephony = (telephonyManager != null) && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
						if (noTelephony && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev137436.app280497.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev137436.app280497.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
							intent.putExtra("com.mivorio.dev137436.app280497.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Gives the user-facing name used in the storage and live-stream error toasts; any type other
	 * than ringtone, notification or alarm throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(final int ringtoneType) {
		String name;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// The parent link is offered only when the shared checker reports the "material" feature
		// as enabled for this context.
		return parentChecker.isFeatureEnabled(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activities come from the activity_000_classes string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.goto_current_track);
		if (menuItem != null) {
			if ((playlist != null) && (audioService != null)) {
				boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				int track = playlist.getCurrentIndex();
				boolean shouldBeVisible = (playingThisPlaylist && (track != -1));
				menuItem.setVisible(shouldBeVisible);
			} else {
				menuItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean captured = true;

		switch (item.getItemId()) {
			// The shuffle and repeat entries only change the activity's playlist; with no playlist
			// they are left unhandled and fall through to super.
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
				if (playlist != null) {
					playlist.shuffleMode = shuffle;
				} else {
					captured = false;
				}
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
				if (playlist != null) {
					playlist.shuffleMode = shuffle;
				} else {
					captured = false;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					captured = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					captured = false;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					captured = false;
				}
				break;
			}
			case R.id.goto_current_track : {
				if ((playlist != null) && (audioService != null)) {
					boolean sameList = playlist.isSameAs(audioService.getPlaylist());
					int track = playlist.getCurrentIndex();
					if (sameList && (track != -1)) {
						// Opens the episode screen on the current index, handing the playlist over
						// through the manager's static current playlist because the intent carries
						// only the index.
						final Intent intent = new Intent(this, Podcast5864_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", track);
						Podcast5864_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case R.id.preferences: {
				startActivity(new Intent(this, PodcastPreferences.class));
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(
							audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				break;
			}
			case R.id.refresh: {
				// Saves the scroll and playback state before expanding, so updateList can scroll
				// back to the same row afterwards.
				savePlaybackState();
				refreshPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.share: {
				// Message order: the service's now-playing text plus the current item's uri when a
				// track is loaded, else the playlist's current item through getShareText, else the
				// section name. A now-playing text equal to the no_track string is skipped.
				String message = "";
				if ((audioService != null) && audioService.hasTrack()) {
					final String nowPlaying = audioService.getNowPlayingText();
					if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
						message = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (message.length() > 0) {
							message += " ";
						}
						message += audioItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					message = getShareText(playlist.getCurrentItem());
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to,
							AppColors.getName(this, sectionIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				break;
			}
			default: {
				captured = false;
				break;
			}
		}

		// Returns true without calling super when this method handled the item. Repeat and shuffle
		// items fall through to super when there is no playlist.
		return captured || super.onOptionsItemSelected(item);
	}

	@Override
	public final void onCreateItemMenu(final ContextMenu menu, final int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (cacheService != null) {
				// Download, cancel and stream entries for downloadable items not yet cached
				if ((item != null) && item.isDownloadable() && (!item.isLocal()) && (!cacheService.isCached(item.uri))) {
					// Example: a row whose status is READY or STOPPED gets "Download" and
					// "Download and play"; STREAMING gets only "Download"; QUEUED, DOWNLOADING,
					// DOWNLOADED or PLAYING get neither.
					if (downloadMenuEnabled) {
						CacheItem.Status status;
						boolean startable =
								(cacheService != null) &&
										((status = cacheService.getType(item.uri)) != CacheItem.Status.QUEUED) &&
										(status != CacheItem.Status.DOWNLOADING) &&
										(status != CacheItem.Status.DOWNLOADED) &&
										(status != CacheItem.Status.PLAYING);
						if (startable) {
							if (cacheService.getType(item.uri) != CacheItem.Status.STREAMING) {
								menu.add(11, position, Menu.NONE, getString(R.string.audio_context_menu_download_and_play));
							}
							menu.add(12, position, Menu.NONE, getString(R.string.audio_context_menu_download));
						}
					}
					// Cancel is offered only while the cache service reports DOWNLOADING for this
					// uri.
					boolean stoppable =
							(cacheService != null) &&
									(cacheService.getType(item.uri) == CacheItem.Status.DOWNLOADING);
					if (stoppable) {
						menu.add(13, position, Menu.NONE, getString(R.string.audio_context_menu_cancel_download));
					}
					CacheItem.Status streamStatus;
					// Stream is offered unless the uri is already streaming, downloading,
					// downloaded or playing.
					boolean streamable =
							(cacheService != null) &&
									((streamStatus = cacheService.getType(item.uri)) != CacheItem.Status.STREAMING) &&
									(streamStatus != CacheItem.Status.DOWNLOADING) &&
									(streamStatus != CacheItem.Status.DOWNLOADED) &&
									(streamStatus != CacheItem.Status.PLAYING);
					if (streamable) {
						menu.add(14, position, Menu.NONE, getString(R.string.audio_context_menu_stream));
					}
					// A row is controllable only when the service plays this same list and the row
					// is its current index; only then do pause, stop and a position-based rewind
					// apply.
					boolean playingThisList = (audioService != null) && (playlist.isSameAs(audioService.getPlaylist()));
					boolean controllable = playingThisList && playlist.isCurrentIndex(position);
					if (controllable && (audioService.isPlaying())) {
						menu.add(16, position, Menu.NONE, getString(R.string.audio_context_menu_pause));
					}
					if (controllable && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, position, Menu.NONE, getString(R.string.audio_context_menu_stop));
						if (audioService != null) {
							if (audioService.getCurrentPosition() > 0) {
								menu.add(18, position, Menu.NONE, getString(R.string.audio_context_menu_rewind));
							}
						}
					} else if (cacheService.getInt(item.uri) > 0) {
						menu.add(18, position, Menu.NONE, getString(R.string.audio_context_menu_rewind));
					}
				} else {
					boolean playingThisList = (audioService != null) && (playlist.isSameAs(audioService.getPlaylist()));
					boolean controllable = playingThisList && playlist.isCurrentIndex(position);
					// This branch reads the playlist's own playbackState, which
					// addPlaylistToService copies from the service when a playlist arrives.
					AudioService.PlaybackState state = playlist.playbackState;
					// Play is offered for every row except the current one while it is Playing.
					if (!controllable || (state != AudioService.PlaybackState.Playing)) {
						menu.add(15, position, Menu.NONE, getString(R.string.audio_context_menu_play));
					}
					if (controllable) {
						if ((state == AudioService.PlaybackState.Playing) ||
								(state == AudioService.PlaybackState.Preparing)) {
							menu.add(16, position, Menu.NONE, getString(R.string.audio_context_menu_pause));
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(17, position, Menu.NONE, getString(R.string.audio_context_menu_stop));
						}
						if (audioService != null) {
							if (audioService.getCurrentPosition() > 0) {
								menu.add(18, position, Menu.NONE, getString(R.string.audio_context_menu_rewind));
							}
						}
					} else if (cacheService.getInt(item.uri) > 0) {
						menu.add(18, position, Menu.NONE, getString(R.string.audio_context_menu_rewind));
					}
					// Delete appears only when the cache service reports the uri as cached.
					if ((item != null) && (cacheService.isCached(item.uri))) {
						menu.add(19, position, Menu.NONE, getString(R.string.audio_context_menu_delete));
					}
				}
			}
			// Share
			if (shareEnabled) {
				menu.add(4, position, Menu.NONE, getString(R.string.audio_context_menu_share));
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		boolean captured = true;
		final int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				case 1: {
					if (canSetRingtone) {
						// Ringtone actions need two grants in sequence: system write settings
						// first, through the settings screen and onActivityResult, then storage
						// through requestStoragePermissionAndSet.
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;
				}
				case 2: {
					if (canSetNotification) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;
				}
				case 3: {
					if (canSetAlarm) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;
				}
				case 4: {
					// Share
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String message = getShareText(audioItem);
								if (message.length() == 0) {
									message = getString(R.string.listening_to,
											AppColors.getName(this, sectionIndex));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}
				case 6: {
					// Track info
					if (playlist != null) {
						// Stores the item and shows dialog 3; its onPrepareDialog starts the
						// fetch.
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							pendingTrack = audioItem;
							showDialog(3);
						}
					}
					break;
				}
				case 11: {
					// Download and play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// Live streams cannot be downloaded, so only downloadable non-live
							// items are sent on.
							boolean startable =
									audioItem.isDownloadable() && (!audioItem.trackType.isLiveStream());
							if (startable) {
								if (cacheService != null) {
									// With the service bound the call is direct, and the last
									// argument matches the AUTOPLAY extra of the fallback intent.
									// Unbound, a DOWNLOAD intent starts the service; its
									// DOWNLOADED broadcast then plays the track in
									// AudioCacheServiceReceiver.
									cacheService.download(audioItem.uri, false, true);
								} else {
									Intent intent = new Intent(
											"com.mivorio.dev137436.app280497.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev137436.app280497.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev137436.app280497.extra.AUTOPLAY", true);
									startService(intent);
								}
								getAnalyticsEvent();
								getActivityTitleForAnalytics();
							}
						}
					}
					break;
				}
				case 12: {
					// Download only
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							boolean startable =
									audioItem.isDownloadable() && (!audioItem.trackType.isLiveStream());
							if (startable) {
								if (cacheService != null) {
									// Same as group 11 but with autoplay off, so the file is only
									// stored.
									cacheService.download(audioItem.uri, false, false);
								} else {
									Intent intent = new Intent(
											"com.mivorio.dev137436.app280497.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev137436.app280497.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev137436.app280497.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
				}
				case 14: {
					// Stream
					playTrack(position);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					break;
				}
				case 15: {
					// Play
					playTrack(position);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					break;
				}
				case 16: {
					// Pause
					if (audioService != null) {
						// Pause is sent only for the row that is the service's current track in
						// this list; for any other row nothing happens.
						boolean controllable = (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(position));
						if (controllable) {
							// Player type 2 and cache mode are set on the bound service before the
							// intent, as every playback path in this screen does.
							audioService.playerType = 2;
							audioService.setCacheMode(true);
							startService(new Intent(
									audioService.getPauseAction(),
									null, this, audioService.getClass()));
						}
					}
					break;
				}
				case 17: {
					// Stop
					if (audioService != null) {
						boolean controllable = (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(position));
						if (controllable) {
							audioService.playerType = 2;
							audioService.setCacheMode(true);
							startService(new Intent(
									audioService.getStopAction(),
									null, this, audioService.getClass()));
						}
					}
					break;
				}
				case 18: {
					// Rewind to start
					if (audioService != null) {
						if (playlist != null) {
							boolean refresh = false;
							// The current row is seeked to 0 and its saved position reset; any
							// other row only has its saved position reset. Nothing happens while
							// the audio service is unbound, even for a row that is not playing.
							boolean controllable = (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(position));
							if (controllable) {
								audioService.playerType = 2;
								audioService.setCacheMode(true);
								audioService.seekTo(0);
								if (cacheService != null) {
									cacheService.putInt(playlist.getUri(position), 0);
								}
								refresh = true;
							} else if (cacheService != null) {
								cacheService.putInt(playlist.getUri(position), 0);
								refresh = true;
							}
							if (refresh) {
								// Rows are redrawn so the rewind and position display reflect the
								// reset value.
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;
				}
				case 13: {
					// Cancel download
					if ((playlist != null) && (cacheService != null)) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// Cancelling needs the bound cache service; there is no intent
							// fallback for it.
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				case 19: {
					// Delete downloaded file
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (cacheService != null) {
								// Deletion goes straight to the bound cache service, or through a
								// DELETE intent when it is unbound; the DELETED broadcast then
								// shows a toast for uris in this playlist.
								cacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent intent = new Intent(
										"com.mivorio.dev137436.app280497.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev137436.app280497.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				default: {
					captured = false;
					break;
				}
			}
		} else {
			captured = false;
		}
		return captured || super.onContextItemSelected(item);
	}

	/**
	 * Records the pending action, then explains why the system write settings screen is needed. OK
	 * opens that screen for this package with request code 50, and onActivityResult continues;
	 * cancel clears the pending action.
	 */
	private void requestWriteSettingsPermission(int type, int itemId) {
		pendingGroup = type;
		pendingItemId = itemId;
		// Settings.System.canWrite() will return false if the permission has not yet been granted.
		final String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev137436.app280497"));
						Podcast5864.this.startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingGroup = -1;
						pendingItemId = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingGroup = -1;
				pendingItemId = -1;
			}
		};
		showPermissionDialog(message, okListener, cancelListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 returns from the write settings screen. If the grant now exists and an action is
		// pending, the storage step runs; otherwise the pending action is dropped.
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if ((pendingGroup != -1) && (pendingItemId != -1)) {
						requestStoragePermissionAndSet(pendingGroup, pendingItemId);
					}
				} else {
					pendingGroup = -1;
					pendingItemId = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the pending groups, so a grant sets the matching sound type for
		// pendingItemId. Other codes go to super. The pending fields are cleared afterwards
		// whatever the code or result.
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingGroup = -1;
		pendingItemId = -1;
	}

	@Override
	public void onClick(final View view) {
		if (view != null) {
			int id = view.getId();
			// Play gives this playlist to the service and starts it at the playlist's current
			// index, or 0 when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.mivorio.dev137436.app280497.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev137436.app280497.extra.PLAYER_TYPE", 2);
					startService(intent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(
							audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(
							audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service plays this list, previous and next go to the service; otherwise
				// only the playlist's current index moves and the rows are redrawn to show it.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(
							audioService.getPreviousAction(),
							null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(
							audioService.getSkipAction(),
							null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE on the activity's playlist only,
				// and announces the new state.
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist.ShuffleMode newShuffle;
				String message;
				if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
					newShuffle = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				} else {
					newShuffle = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
				if (playlist != null) {
					playlist.shuffleMode = newShuffle;
				}
				Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; with no playlist the cycle
				// starts from OFF, so the first tap selects ONE_TRACK.
				final Playlist.RepeatMode oldRepeat = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (oldRepeat) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		playMode = PodcastPreferences.getPlayMode(this);

		startAndBindAudioService();

		if ((!cacheServiceBound) && (!cacheServiceBinding)) {
			cacheServiceBinding = true;
			Intent intent = new Intent(
					"com.mivorio.dev137436.app280497.AudioCache.action.START", null,
					this, AudioCacheService.class);
			// The cache service is bound with its START action and created if needed;
			// cacheConnection then selects this screen's cache file.
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (cacheReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app280497.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev137436.app280497.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev137436.app280497.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev137436.app280497.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev137436.app280497.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev137436.app280497.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev137436.app280497.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, intentFilter);
			}
		}

		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app280497.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app280497.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app280497.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app280497.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev137436.app280497.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app280497.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev137436.app280497.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app280497.Podcast5864.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev137436.app280497.Podcast5864.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev137436.app280497.Podcast5864.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev137436.app280497.Podcast5864.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev137436.app280497.Podcast5864.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Podcast5864_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Reloads the saved playlist with a maximum age of one day.
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			// Automatic save if they aren't already doing a save
			if (!Podcast5864_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioServiceBound) {
			unbindService(playerConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheStore(null);
		}

		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
		}

		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cleared so they are looked up again after restart instead of keeping references from
		// before the stop.
		trackTitleView = null;
		progressBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Saves the first fully visible row and the playback state each time the screen leaves the
		// foreground, which updateList reads back.
		super.onPause();
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Podcast5864_activity_title);

		// Install the playback controls, as the radio does; with no play/pause switch here, both show.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The stub is replaced by the radio_controls layout, and its buttons are wired to onClick.
		stub.setLayoutResource(R.layout.radio_controls);
		stub.setInflatedId(View.NO_ID);
		stub.inflate();
		findViewById(R.id.play).setOnClickListener(this);
		findViewById(R.id.pause).setOnClickListener(this);
		findViewById(R.id.pause).setVisibility(View.VISIBLE);
		findViewById(R.id.stop).setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The section index is only looked up while none has been set.
		if (sectionIndex == -1) {
			sectionIndex = AppColors.getSectionIndex(this);
		}

		boolean savedGettingTrack = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			// True when the info dialog was showing or its fetch was running before recreation.
			savedGettingTrack = (pendingTrack != null) || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		autoStartPending = false;

		// When the manager is not already loading, this screen starts its own load, or builds a
		// fixed list when the resources are not expandable.
		if (!Podcast5864_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast5864_track_types, R.array.Podcast5864_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				boolean autoUpdate = (!showingTrackInfo) && (!savedGettingTrack);
				// When the track info dialog was showing or being fetched before recreation, the
				// maximum age is 0 instead of one day.
				long maximumAgeMillis = autoUpdate ? DateUtils.DAY_IN_MILLIS : 0L;
				// The age limit passed here decides whether the manager accepts the saved file or
				// reports PLAYLIST_NOT_LOADED, which leads to a fresh expansion.
				loadPlaylist(maximumAgeMillis);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// This id must match the one in refreshPlaylist, because isSameAs decides
				// whether the service is playing this list.
				builder.id = "Podcast5864/podcast_playlist_280497_137436_5864";
				builder = builder.addTracks(getResources().getStringArray(R.array.Podcast5864_track_files),
						getResources().getStringArray(R.array.Podcast5864_track_titles),
						getResources().getStringArray(R.array.Podcast5864_track_descriptions),
						getResources().getStringArray(R.array.Podcast5864_track_types));
				builder.source = Playlist.PlaylistSource.MANUAL;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = "com.mivorio.dev137436.app280497.Podcast5864_Episode";
				playlist = builder.build();
				// The fixed list is shown at once; no manager broadcast will follow for it.
				updateList();
			}
		} else {
			// With saved state, playlistExpandable and needRefreshAction were already restored
			// above, so they are only computed for a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast5864_track_types, R.array.Podcast5864_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast5864_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Set volume control stream type to music.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// The content ad goes into contentAdLayout with placement NONE.
		AdLoader.setupAd(this, contentAdLayout, AdConfig.AdPlacement.NONE, false);

		// Save initial display orientation value
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		// getDefaultDisplay may return null, in which case displayRotation stays -1.
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Returns the playlist's shuffle mode, else the bound service's, else SEQUENTIAL when neither
	 * exists.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffle = null;
		if (shuffle == null) {
			if (playlist != null) {
				shuffle = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffle = audioService.getShuffleMode();
			} else {
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffle;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained for a configuration change; onPause resets the
		// flag.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		AudioItem item = pendingTrack;
		if (item != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", item);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				int scrollY = scrollView.getScrollY();
				trackInfoScrollY = scrollY;
				savedInstanceState.putInt("TrackInfoScrollY", scrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void updateList() {
		// The first call creates the adapter with the current playlist and cache service, which
		// may still be null. Later calls swap in the playlist and attach the cache store once
		// bound. The list then scrolls to the row saved as listIndex, 0 when none was saved.
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService));
			} else {
				final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (cacheService != null) {
						adapter.setCacheStore(cacheService);
					}
				}
			}

			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// An autostart plays track 0 only if the service is stopped, or paused on a different
			// list; a list already playing or paused here is left alone. Either way the request is
			// consumed.
			if (autoStartPending && (playlist != null) && (audioService != null)) {
				boolean playingThisList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !playingThisList)) {
					playTrack(0);
				}
				autoStartPending = false;
			}
		}
	}

	private void savePlaybackState() {
		// Saves the first fully visible row, or 0 when no row is fully visible, plus the
		// playlist's playback state name and current index, into the activity's private
		// preferences.
		if (layoutManager != null) {
			int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (visiblePosition == -1) {
				visiblePosition = 0;
			}
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", visiblePosition);
					if (playlist != null) {
						String state = playlist.playbackState.name();
						int index = playlist.getCurrentIndex();
						editor.putString("playerState", state);
						editor.putInt("currentTrack", index);
					}
					editor.commit();
				}
			}
		}
	}

	private void setProgressText(final String text) {
		// The time view is looked up lazily and reused; the progress updater and the position
		// broadcast both write through here.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			final Intent intent = new Intent(this, Podcast5864_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", position);
			Podcast5864_PlaylistManager.setCurrentPlaylist(playlist);
			AdLoader.runAfterAd(this, new ActivityStarter(this, intent));
		}
	}

	private boolean isPlayingThisPlaylist() {
		// True only when the bound service plays a playlist that isSameAs this one; most
		// service-directed actions and broadcast handling depend on it.
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A fetch still running is cancelled so its result does not try to show a dialog on a
		// destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
	}

	/**
	 * Before Android M write settings needs no runtime grant, so this returns true there.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}

	private void startRefreshAnimation() {
		// Swaps the refresh item's icon for the refresh_progress layout. If the menu is not built
		// yet, refreshPending is set so onCreateOptionsMenu starts it later; the flag is also
		// saved across recreation.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	void stopRefreshAnimation() {
		// Restores the plain refresh icon and clears any deferred request.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshPending = false;
	}

	private void savePlaylist() {
		// The playlist is placed in the manager's static slot before the SAVE intent, because the
		// intent carries only the file name.
		final Intent intent = new Intent("com.mivorio.dev137436.app280497.Podcast5864.PlaylistManager.action.SAVE",
				null, this, Podcast5864_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app280497.PlaylistManager.extra.FILENAME", "Podcast5864_playlist.json");
		Podcast5864_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void refreshPlaylist() {
		// Hands the manager an empty playlist with the fixed id, MANUAL source, current shuffle
		// and repeat OFF, plus the resource array ids to fill it from. The manager expands, saves,
		// and reports PLAYLIST_EXPANDED or an ERROR whose status stops the spinner.
		Intent intent = new Intent("com.mivorio.dev137436.app280497.Podcast5864.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast5864_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Podcast5864/podcast_playlist_280497_137436_5864";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = "com.mivorio.dev137436.app280497.Podcast5864_Episode";
		Playlist playlist = builder.build();
		Podcast5864_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("com.mivorio.dev137436.app280497.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast5864_track_files);
		intent.putExtra("com.mivorio.dev137436.app280497.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast5864_track_titles);
		intent.putExtra("com.mivorio.dev137436.app280497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast5864_track_descriptions);
		intent.putExtra("com.mivorio.dev137436.app280497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast5864_track_types);
		intent.putExtra("com.mivorio.dev137436.app280497.PlaylistManager.extra.FILENAME", "Podcast5864_playlist.json");
		intent.putExtra("com.mivorio.dev137436.app280497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	private void startAndBindAudioService() {
		// Binds with the START action and player type 2; BIND_AUTO_CREATE creates the service if
		// it is not running. The flags stop a second bind while the first is pending.
		if ((!audioServiceBound) && (!audioServiceBinding)) {
			audioServiceBinding = true;

			Intent intent = new Intent(
					"com.mivorio.dev137436.app280497.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.mivorio.dev137436.app280497.extra.PLAYER_TYPE", 2);

			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		// On connection, a non-empty service playlist that isSameAs this one replaces the
		// activity's list, so both share one object and one current index. A missing or empty
		// service playlist is given this one. A sync then starts, a pending autostart plays track
		// 0 and the menu is rebuilt.
		public void onServiceConnected(final ComponentName className,
									   final IBinder service) {
			LocalBinder binder = (LocalBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			audioServiceBound = true;
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setCacheMode(true);
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setCacheMode(true);
				}

				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute();
				}

				if (autoStartPending) {
					playTrack(0);
					autoStartPending = false;
				}
			}
			supportInvalidateOptionsMenu();
		}

		public void onServiceDisconnected(final ComponentName className) {
			// Only the bound flag is cleared; audioService keeps its last reference.
			audioServiceBound = false;
		}
	};

	// Toggles the current time display between visible and invisible on each run
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (textBlinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				// Flipped after the visibility is applied, so each run shows the opposite state of
				// the one before.
				textBlinkVisible = !textBlinkVisible;
			}
		}
	});

	// Updates the seek bar every second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 shows "0:00"; any other value sets the bar and the
					// formatted time.
					if (position != -1) {
						progressBar.setProgress(position);
						setProgressText(TimeFormat.formatTime(position));
					} else {
						progressBar.setProgress(position);
						setProgressText("0:00");
					}
					if (audioService.isPlaying()) {
						// Reschedules itself one second later only while the service is playing,
						// so the loop ends on its own after a pause or stop.
						progressBar.postDelayed(Podcast5864.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Sets the playlist's current index, then looks the item up through the adapter's playlist.
	 * The play intent carries the index and, when the cache service holds a position of 0 or more
	 * for the uri, a SEEK_TO so playback resumes there. An unbound service is bound again with the
	 * same intent.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null) : null);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setCacheMode(true);
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("com.mivorio.dev137436.app280497.extra.TRACK_INDEX", trackIndex);
				if (cacheService != null) {
					int seekPosition = cacheService.getInt(item.uri);
					if (seekPosition >= 0) {
						intent.putExtra("com.mivorio.dev137436.app280497.extra.SEEK_TO", seekPosition);
					}
				}
				startService(intent);
				// Cleared so the next status update looks the title view up again.
				trackTitleView = null;
				if (!audioServiceBound) {
					audioServiceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Selects this screen's cache file, turns on cache mode if the service plays this list,
		// gives the adapter the store and starts a sync. The LOADED broadcast for the same file
		// name starts another sync once the file has been read.
		public void onServiceConnected(final ComponentName className,
									   final IBinder service) {
			LocalBinder binder = (LocalBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			cacheService.selectCache("Podcast5864_cache.dat");

			if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist())) {
				audioService.setCacheMode(true);
			}

			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheStore(cacheService);
			}

			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute();
			}
		}

		public void onServiceDisconnected(final ComponentName className) {
			// Drops the store from the adapter so rows stop reading a disconnected service.
			cacheServiceBound = false;
			cacheData = null;

			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheStore(null);
			}
		}
	};

	/**
	 * Brings the cache service's per-uri records in line with the files on disk and the player's
	 * state. It runs on a worker thread and returns whether anything changed. It is started when
	 * either service connects, when the cache file finishes loading and when the list takes the
	 * playlist manager's playlist, and it is cancelled in onStop.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * No state of its own; each run reads the activity's fields afresh.
		 */
		public CacheSyncTask() {
		}

		protected Object doInBackground(final Object[] params) {
			boolean changed = false;
			// Read once: a playlist broadcast may replace the field on the main thread meanwhile.
			final Playlist playlist = Podcast5864.this.playlist;
			if ((playlist != null) && (cacheService != null)) {
				// Both checks are taken once per run; queued downloads are only started while the
				// device is on Wi-Fi.
				boolean storageReady = NetworkState.isExternalStorageAvailable();
				boolean queueEnabled = NetworkState.isOnWifi(Podcast5864.this);
				if (audioService != null) {
					boolean playingThisList = playlist.isSameAs(audioService.getPlaylist());
					// When the service plays another list, rows are compared against
					// AudioItem.empty() instead of the service's current item.
					AudioItem currentItem = playingThisList ? audioService.getCurrentItem() : AudioItem.empty();
					int c = playlist.size();
					for (int i = 0; i < c; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							final String key = item.uri;
							final boolean isCurrent = item.isSameAs(currentItem);
							if (cacheService.contains(key)) {
								CacheItem cacheItem = cacheService.getItem(key);
								// A record marked cached whose file is missing, or whose storage
								// is unavailable, loses its cached mark. E.g. a downloaded episode
								// deleted outside the app becomes READY again.
								if (cacheItem.cached && !(storageReady && isCachedFileOnDisk(key))) {
									unmarkMissingFile(key);
									changed = true;
								}
								CacheItem.Status status = cacheItem.status;
								if (queueEnabled && (status == CacheItem.Status.QUEUED)) {
									if (item.isDownloadable() && (!item.trackType.isLiveStream())) {
										cacheService.download(item.uri, false, false);
									}
								} else if ((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING)) {
									if ((!playingThisList) || (!isCurrent)) {
										cacheService.putItem(key, CacheItem.Status.STOPPED);
										changed = true;
									}
								}
							}
							// The current row takes its status from the live player: STREAMING or
							// PLAYING while playing, PAUSED while paused, and unchanged when
							// stopped.
							if (playingThisList && isCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.putItem(key, CacheItem.Status.STREAMING);
										changed = true;
									} else {
										cacheService.putItem(key, CacheItem.Status.PLAYING);
										changed = true;
									}
								} else if (audioService.isPaused()) {
									cacheService.putItem(key, CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound player only missing files are unmarked; playback statuses
					// are left untouched.
					int c = playlist.size();
					for (int i = 0; i < c; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							final String key = item.uri;
							if (cacheService.contains(key) && cacheService.getItem(key).cached
									&& !(storageReady && isCachedFileOnDisk(key))) {
								unmarkMissingFile(key);
								changed = true;
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		private boolean isCachedFileOnDisk(final String key) {
			// The cache service's string value for a uri is the local file path; a null or empty
			// key counts as not on disk.
			return (cacheService != null) && (key != null) && (key.length() > 0) && new File(cacheService.getString(key)).exists();
		}

		/** Unmarks a file that is gone; a DOWNLOADED status goes back to READY, as the service does for a missing file. */
		private void unmarkMissingFile(final String key) {
			// Clears the cached flag, and a DOWNLOADED status falls back to READY; any other
			// status is kept.
			cacheService.putBoolean(key, false);
			if (cacheService.getType(key) == CacheItem.Status.DOWNLOADED) {
				cacheService.putItem(key, CacheItem.Status.READY);
			}
		}

		protected void onCancelled() {
		}

		protected void onPostExecute(final Object result) {
			// The rows are redrawn only when something changed and the task was not cancelled, so
			// a task cancelled in onStop does not touch the list.
			boolean changed = ((Boolean) result).booleanValue();
			if ((!isCancelled()) && changed && (recyclerView != null)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		/**
		 * Every service broadcast is ignored unless the service plays this playlist. State changes
		 * redraw the rows, position changes move the seek bar and time text (0 when the extra is
		 * missing), and now-playing text or error messages go to the status line.
		 */
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev137436.app280497.broadcast.STATE_CHANGED".equals(action)) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev137436.app280497.broadcast.POSITION_CHANGED".equals(action)) {
					if (progressBar == null) {
						progressBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (progressBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev137436.app280497.extra.SEEK_POSITION", 0);
						progressBar.setProgress(position);
						setProgressText(TimeFormat.formatTime(position));
					}
				} else if ("com.mivorio.dev137436.app280497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					setStatusText(intent.getStringExtra("com.mivorio.dev137436.app280497.extra.NOW_PLAYING_TEXT"));
				} else if ("com.mivorio.dev137436.app280497.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev137436.app280497.broadcast.ERROR".equals(action)) {
					final String message = intent.getStringExtra("com.mivorio.dev137436.app280497.extra.ERROR_MESSAGE");
					if (message != null) {
						setStatusText(message);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		/**
		 * Status changes redraw the rows. A finished or already-cached download with AUTOPLAY
		 * plays that uri's index in this playlist. A deletion of a uri in this list shows a toast,
		 * a LOADED broadcast for this screen's cache file starts a sync, and non-empty errors are
		 * shown as toasts.
		 */
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app280497.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev137436.app280497.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev137436.app280497.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String uri = intent.getStringExtra("com.mivorio.dev137436.app280497.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0)) {
					int index = -1;
					if (playlist != null) {
						index = playlist.indexOfUri(uri);
					}
					if (index != -1) {
						if (intent.getBooleanExtra("com.mivorio.dev137436.app280497.extra.AUTOPLAY", false)) {
							if (audioService != null) {
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
								audioService.setCacheMode(true);
							}
							// The play intent names AudioService explicitly, so it works even when
							// the service is unbound, and startAndBindAudioService then binds it.
							final Intent playIntent = new Intent(
									"com.mivorio.dev137436.app280497.audio.action.PLAY",
									null, Podcast5864.this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev137436.app280497.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.mivorio.dev137436.app280497.extra.PLAYER_TYPE", 2);
							startService(playIntent);
							startAndBindAudioService();
						}
					}
				}
			} else if ("com.mivorio.dev137436.app280497.AudioCache.broadcast.DELETED".equals(action)) {
				final String uri = intent.getStringExtra("com.mivorio.dev137436.app280497.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0)) {
					if (playlist != null) {
						if (playlist.indexOfUri(uri) != -1) {
							Toast.makeText(Podcast5864.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			} else if ("com.mivorio.dev137436.app280497.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev137436.app280497.extra.FILENAME");
				if ((filename != null) && filename.equals("Podcast5864_cache.dat")) {
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null) {
						cacheSyncTask.execute();
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev137436.app280497.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.mivorio.dev137436.app280497.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev137436.app280497.extra.ERROR_MESSAGE");
				if ((message != null) && (message.length() > 0)) {
					Toast.makeText(Podcast5864.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		public void onReceive(final Context context, final Intent intent) {
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}

		public void onReceive(final Context context, final Intent intent) {
			// LOADED and EXPANDED both adopt the manager's current playlist with repeat OFF and
			// the existing shuffle mode, pass it to the service and refresh the list; LOADED also
			// saves it again. NOT_LOADED expands from resources instead. An ERROR with status
			// ERROR_EXPANDING stops the spinner.
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app280497.Podcast5864.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced, against the old list; a
				// service with no playlist also counts as playing this list.
				boolean playingThisList = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
						(audioService.getPlaylist().isSameAs(playlist)));
				final Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				// Read before the field is replaced, so the shuffle mode of the old list, or of
				// the service, carries over.
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist list = Podcast5864_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					addPlaylistToService(playlist);
					updateList();
					savePlaylist();
					if (playingThisList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					cacheSyncTask = new CacheSyncTask();
					cacheSyncTask.execute();
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev137436.app280497.Podcast5864.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				refreshPlaylist();
			} else if ("com.mivorio.dev137436.app280497.Podcast5864.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingThisList = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
						(audioService.getPlaylist().isSameAs(playlist)));
				final Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist list = Podcast5864_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					addPlaylistToService(playlist);
					updateList();
					if (playingThisList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					cacheSyncTask = new CacheSyncTask();
					cacheSyncTask.execute();
					supportInvalidateOptionsMenu();
				}

				stopRefreshAnimation();
			} else if ("com.mivorio.dev137436.app280497.Podcast5864.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev137436.app280497.Podcast5864.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev137436.app280497.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException if the extra is not a PlaylistStatus
					// constant name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}

		// Keeps the service's current track when the new playlist replaces the one it is playing
		private void addPlaylistToService(Playlist newPlaylist) {
			// Both callers pass the field they just replaced, so the service's list is compared
			// against the new list. An equal list only copies the playback state, and a list that
			// is not the same playlist returns without touching the service. Otherwise the current
			// track is carried over by index, or searched by item and then by uri.
			if ((audioService != null) && (newPlaylist != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null) {
					Playlist.ensureInitialized();
					if (!servicePlaylist.isEqualTo(playlist)) {
						if (!servicePlaylist.isSameAs(newPlaylist)) {
							return;
						}
						int currentTrackIndex = servicePlaylist.getCurrentIndex();
						// Example: the service's index 2 no longer holds its current item "b.mp3";
						// the new list holds it at 4, so 4 becomes the new current index. No match
						// gives -1, which is not valid and leaves the index alone.
						if ((currentTrackIndex == -1) || (!AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem()))) {
							AudioItem item = audioService.getCurrentItem();
							if (item != null) {
								currentTrackIndex = newPlaylist.indexOf(item);
								if (currentTrackIndex == -1) {
									currentTrackIndex = newPlaylist.indexOfUri(item.uri);
								}
							} else {
								currentTrackIndex = -1;
							}
						}
						if (newPlaylist.isValidIndex(currentTrackIndex)) {
							newPlaylist.setCurrentIndex(currentTrackIndex);
						}
					}
					// Copies the service's playback state so rows drawn from the new list show the
					// same Playing, Paused or Stopped status.
					newPlaylist.playbackState = audioService.getPlaybackState();
				}
				// The service receives the new list even when it had none before, together with
				// player type 2.
				audioService.setPlaylist(newPlaylist);
				audioService.playerType = 2;
			}
		}
	}
}
