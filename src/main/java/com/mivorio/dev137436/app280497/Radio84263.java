/*
 * Shows an audio playlist in a list with play, pause and stop controls, and drives a bound
 * AudioService by sending it start intents and reading its broadcasts. The playlist is either
 * built directly from resource arrays or, when it is expandable, loaded, expanded and saved by the
 * Radio84263_PlaylistManager service, which reports back through broadcasts. The playlist,
 * audioService and audioCacheService fields are shared by every handler: the two service
 * connections fill in the services after onStart binds them, and onStop unbinds them and
 * unregisters the receivers. Context menu actions cover setting ringtones through a chain of
 * permission steps, sharing, a track info dialog fed by background tasks, and cache downloads.
 */
package com.mivorio.dev137436.app280497;

import android.annotation.TargetApi;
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio84263 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemMenuListener {

    /**
     * Actions broadcast by the audio service; onStart registers AudioServiceReceiver for all five,
     * so these strings must match the ones the sender uses exactly.
     */
    private static final String AUDIO_SERVICE_BROADCAST_STATE_CHANGED = "com.mivorio.dev137436.app280497.broadcast.STATE_CHANGED";
    private static final String AUDIO_SERVICE_BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev137436.app280497.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String AUDIO_SERVICE_BROADCAST_POSITION_CHANGED = "com.mivorio.dev137436.app280497.broadcast.POSITION_CHANGED";
    private static final String AUDIO_SERVICE_BROADCAST_TRACK_CHANGED = "com.mivorio.dev137436.app280497.broadcast.TRACK_CHANGED";
    private static final String AUDIO_SERVICE_BROADCAST_ERROR = "com.mivorio.dev137436.app280497.broadcast.ERROR";

    /**
     * Results broadcast by the playlist manager service after a LOAD, EXPAND or SAVE request;
     * PlaylistManagerReceiver compares the action against each of these strings.
     */
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev137436.app280497.Radio84263.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app280497.Radio84263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev137436.app280497.Radio84263.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app280497.Radio84263.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_MANAGER_BROADCAST_ERROR = "com.mivorio.dev137436.app280497.Radio84263.PlaylistManager.broadcast.ERROR";

    /**
     * Results broadcast by SetRingtoneService once it has tried to set a sound;
     * SetRingtoneReceiver is registered for both.
     */
    private static final String SET_RINGTONE_BROADCAST_RINGTONE_SET = "com.mivorio.dev137436.app280497.SetRingtoneService.RINGTONE_SET";
    private static final String SET_RINGTONE_BROADCAST_ERROR = "com.mivorio.dev137436.app280497.SetRingtoneService.ERROR";

    private static boolean ready = true;

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the "material"
     * feature is enabled.
     */
    private static FeatureChecker parentChecker = new FeatureChecker();

    /**
     * Builds the share text for one item: the title, then album, artist and year in parentheses,
     * then the URI if the item allows it to be shared. For example, title "Song", album "Live", no
     * artist and year "1999" gives "Song (Live, 1999)". With no title only the URI is used, with
     * no parentheses. A null item gives empty content, but the result still passes through the
     * listening_to format string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                nowPlaying = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean gotAlbum = album != null && album.length() > 0;
                boolean gotArtist = artist != null && artist.length() > 0;
                boolean gotYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of album, artist or year is
                // non-empty, so a bare title gets no empty "()".
                if (gotAlbum || gotArtist || gotYear) {
                    nowPlaying += " (";
                    if (gotAlbum) {
                        nowPlaying += album;
                        if (gotArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (gotYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (gotArtist) {
                        nowPlaying += artist;
                        if (gotYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (gotYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                // A shareable URI is appended after the title part with a single space; the length
                // check stops a leading space when there is no text before it.
                if (item.isUriShareable()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                // With no title, album, artist and year are ignored and only the URI stands in for
                // the item.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * pendingRequestType holds the sound action (1 ringtone, 2 notification, 3 alarm) and
     * pendingRequestIndex the playlist index while permission dialogs or the settings screen are
     * open; -1 in either means nothing is pending. The action number also serves as the permission
     * request code.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;
    /**
     * Section index used to look up the fallback app name for share text; onCreate fills it from
     * AppColors when it is still -1.
     */
    int sectionIndex = -1;

    /**
     * Second step of setting a sound: it needs the external storage write permission. When the
     * permission is already granted the sound is set at once; otherwise the action and index are
     * stored and the request goes out, either directly or after a rationale dialog.
     * onRequestPermissionsResult then finishes the job.
     */
    private void setSoundWithPermission(int action, final int index) {
        pendingRequestType = action;
        pendingRequestIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, nothing is requested until the user presses
            // OK; Cancel, any other button or dismissing the dialog clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending action, so
                                // onRequestPermissionsResult can map 1, 2 or 3 back to the
                                // matching RingtoneManager type.
                                ActivityCompat.requestPermissions(Radio84263.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;

                            default:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                });
            } else {
                // No explanation needed, just request.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        action);
            }
        } else {
            // The permission is already held, so the pending fields are only a pass-through here
            // and are cleared right after use.
            switch (action) {
                case 1:
                    startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;

                // Unknown actions do nothing, but the pending request is still cleared below.
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. The max age tells the
     * service how old a saved copy may be; onCreate passes 24*60*60*1000 = 86,400,000 ms, or 0
     * when a track info dialog is being restored. The answer arrives as a LOADED or NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long tooOldMillisecs) {
        Intent intent = new Intent("com.mivorio.dev137436.app280497.Radio84263.PlaylistManager.action.LOAD", null, this,
                Radio84263_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app280497.PlaylistManager.extra.FILENAME", "Radio84263_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app280497.PlaylistManager.extra.MAX_AGE_MILLISECS", tooOldMillisecs);
        startService(intent);
    }

    /**
     * Text for the sections of track info dialog 2; onPrepareDialog reads these, and
     * onSaveInstanceState and onCreate carry them across restarts.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose track info is being fetched. It is saved as "GettingTrackInfo"; if it is present
     * when the activity is re-created, onCreate loads the playlist with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * Task currently fetching track info; cancelling the progress dialog or destroying the
     * activity cancels it.
     */
    TrackInfoTask trackInfoTask;

    // Remembers the last stream that gave no usable info, so that it is
    // not queried over and over again.
    volatile String lastBadHtml;

    /**
     * True while dialog 2 is meant to be on screen; its buttons clear it, and onCreate and
     * onPrepareDialog use it to decide whether to restore the dialog and fill it.
     */
    boolean showingTrackInfo;

    /**
     * Completion point for the track info tasks. The task and pending item are cleared at once so
     * no later cancel touches a finished task. Building the text and swapping dialogs is posted to
     * uiHandler, so that work happens on the main thread even when the callback arrives from
     * elsewhere.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog entirely, so the next
                    // showDialog(3) builds a fresh one.
                    Radio84263.this.removeDialog(3);
                    // The empty result is compared with ==, so only the very object returned by
                    // DownloadResult.empty() takes the plain-title branch.
                    if (result != null && result != DownloadResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A stream title goes below the item title after a blank line.
                        if (result.getStreamTitle().length() > 0) {
                            Radio84263.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getStreamTitle();
                        } else {
                            Radio84263.this.trackInfoTitle = item.title;
                        }
                        String status;
                        // A non-zero serverStatus counts as online.
                        if (result.serverStatus != 0) {
                            status = Radio84263.this.getString(R.string.metadata_status_online);
                        } else {
                            status = Radio84263.this.getString(R.string.metadata_status_offline);
                        }
                        // Builds one line each for current/unique listeners, peak, maximum and
                        // bitrate, joined with the platform line separator.
                        status += lineSeparator +
                                Radio84263.this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                                lineSeparator +
                                Radio84263.this.getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                lineSeparator +
                                Radio84263.this.getString(R.string.metadata_max_listeners, result.maxListeners) +
                                lineSeparator +
                                Radio84263.this.getString(R.string.metadata_bitrate, result.bitrate);
                        Radio84263.this.trackInfoShoutcast = status;
                    } else {
                        // With no metadata only the item title is shown; the empty status hides
                        // the status section in onPrepareDialog.
                        Radio84263.this.trackInfoTitle = item.title;
                        Radio84263.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked on this path, so those dialog
                    // sections stay hidden and only title, status and description can appear.
                    Radio84263.this.trackInfoArtist = "";
                    Radio84263.this.trackInfoAlbum = "";
                    Radio84263.this.trackInfoYear = "";
                    Radio84263.this.trackInfoDescription = item.description;
                    // A new result always opens scrolled to the top; a value saved from an earlier
                    // dialog is discarded.
                    trackInfoScrollY = 0;
                    Radio84263.this.showingTrackInfo = true;
                    Radio84263.this.showDialog(2);
                }
            });
        }
    }

    /**
     * Returns false for a null URI or for the URI recorded in lastBadHtml; onPrepareDialog then
     * shows the empty result instead of querying the stream.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Both buttons share one handler, which tells them apart by the `which` value; pressing back
     * or touching outside goes to onCancel instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Used when the app cannot write system settings. It stores the pending action, and on OK
     * opens the system page for this package with request code 50; onActivityResult picks up from
     * there.
     */
    private void requestWriteSettings(int action, final int index) {
        pendingRequestType = action;
        pendingRequestIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the write-settings page for this app rather than
                        // the general list.
                        intent.setData(Uri.parse("package:com.mivorio.dev137436.app280497"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        });
    }

    /**
     * One Toast is reused so a new message replaces the text on screen instead of queueing behind
     * the last one.
     */
    private Toast toast = null;

    /**
     * Null or empty messages are ignored, which lets menu handlers pass null to set a mode
     * silently.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Background colour from the toolbar swatch; onToolbarSwatchReady stores it and paints the
     * controls bar with it.
     */
    private int toolbarColor;
    /**
     * Starting tint for toolbar and controls, used until applyColorTheme works one out.
     */
    private int toolbarTint = -536870913;
    private int controlTint = -536870913;

    /**
     * Tints the play, pause and stop icons and the title and time texts. A themeColor of -1 means
     * the title colour is read from the toolbar theme attribute; if that attribute is missing, the
     * previous tint stays. controlTint is also derived from the theme, with toolbarTint as the
     * fallback. Views missing from the layout are skipped.
     */
    private void applyColorTheme(int themeColor) {
        if (themeColor == -1) {
            int resId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                toolbarTint = ThemeAttrs.getTitleTextColor(ThemeAttrs.wrap(this, resId));
            }
        } else {
            toolbarTint = themeColor;
        }
        controlTint = toolbarTint;
        int resId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            controlTint = ThemeAttrs.getControlColor(ThemeAttrs.wrap(this, resId), toolbarTint);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Final step of setting a sound. It checks in order that external storage is mounted, that a
     * playlist exists, that the index is valid, and that the item is not a live stream. Each
     * failure gets its own long toast. On success SetRingtoneService receives the item, the
     * playlist's audio folder and the sound type, and reports back by broadcast.
     */
    private void startSetRingtone(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // An out-of-range index, such as one left over from an older playlist, gives null
                // and so the "could not get item" toast.
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type is refused on devices with no phone radio;
                        // notification and alarm sounds go ahead.
                        boolean wifiOnly = type == RingtoneManager.TYPE_RINGTONE && !hasCellularNetwork();
                        if (wifiOnly) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev137436.app280497.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev137436.app280497.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                            intent.putExtra("com.mivorio.dev137436.app280497.SetRingtoneService.RINGTONE_TYPE", type);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Sets the shuffle mode on the activity's playlist and on the service's playlist, which may be
     * a different object. It also stores the mode name under PLAYLIST_MODE, the key
     * getPlaylistShuffleMode reads first. The toast appears only for a non-empty message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app280497.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the new mode is on disk before the toast shows.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the service and on the local playlist and stores its name under
     * REPEAT_MODE in the same preferences file as the shuffle mode; a null message skips the
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app280497.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Registered in onStart for both ringtone results; it recognises each action but does nothing
     * further for either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SET_RINGTONE_BROADCAST_RINGTONE_SET.equals(action)) {
            } else if (SET_RINGTONE_BROADCAST_ERROR.equals(action)) {
            }
        }
    }

    /**
     * Whether the playlist is put together by the playlist manager from the resource arrays; when
     * true, onStop saves it, onRestart reloads or expands it, and the menu keeps its refresh item.
     */
    private boolean playlistExpandable;

    /**
     * When true, the next updatePlaylistView or service connection starts track 0 and then clears
     * it; onCreate always resets it to false.
     */
    private boolean autoPlayPending;

    /**
     * Set when the activity hands over a non-configuration instance and cleared in every onPause.
     */
    private boolean retainingInstance;

    /**
     * Created in onCreate; many handlers call recyclerView.getAdapter() without a null check, so
     * it must be set before any of them run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Stays null while the options menu has not been created or the refresh item was removed; the
     * animation methods check for that.
     */
    private MenuItem refreshItem;        // Needed for refresh button animation.

    private boolean refreshSpinning;     // This will start the refresh animation
    // (again) when the options menu is next
    // created.

    private boolean refreshNeeded;       // If this is true when the options menu
    // is created, a refresh button will be
    // added, otherwise it will be removed.

    private PlayMode playbackMode = PlayMode.STREAM;
    private AudioCacheService cacheClient;
    /**
     * Background cache check; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the per-item menu. Each entry's group id names the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and its item id carries the playlist index, and
     * onContextItemSelected decodes both. The ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateItemMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasCellularNetwork()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio84263_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isFeatureEnabled(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestIndex != -1) {
                    setSoundWithPermission(pendingRequestType, pendingRequestIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int vid = v.getId();
            // Play hands the service this playlist and starts the current index, or index 0 when
            // there is no playlist, with player type 3 in both the field and the intent.
            if (vid == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev137436.app280497.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev137436.app280497.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (vid == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (vid == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (vid == R.id.prev) {
                // When the service holds this playlist it moves the track itself; otherwise only
                // the list highlight moves and nothing starts playing.
                if (isServicePlayingPlaylist()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter theAdapter = recyclerView.getAdapter();
                    if (theAdapter != null) {
                        theAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (vid == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    Intent skipIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(skipIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter theAdapter = recyclerView.getAdapter();
                    if (theAdapter != null) {
                        theAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (vid == R.id.indicator_shuffle) {
                // Shuffle toggles between two modes; any mode other than SEQUENTIAL counts as on
                // and switches to SEQUENTIAL.
                if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (vid == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist
                // the cycle starts from OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int index = item.getItemId();
        // An item with no position is not one of the playlist entries, so it goes straight to the
        // superclass.
        if (index != RecyclerView.NO_POSITION) {
            int type = item.getGroupId();
            switch (type) {
                // Cases 1 to 3 share one flow: without write-settings access the system screen
                // comes first, and with it the storage permission step follows. Each is also gated
                // by its allowed flag.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;

                // Share sends the item's text through ACTION_SEND; the section name is a fallback
                // when the built text is empty.
                case 4:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String nowPlaying = getNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppColors.getName(this, sectionIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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

                // Track info stores the item and shows progress dialog 3; onPrepareDialog then
                // starts the right background task for the item.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.trackType.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Case 11 downloads with autoplay and case 12 without. Both work either through
                // the bound cache service or, before it is bound, through a start intent to the
                // same service, and both skip live streams and items that cannot be downloaded.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev137436.app280497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev137436.app280497.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev137436.app280497.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev137436.app280497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev137436.app280497.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev137436.app280497.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling a download needs the bound cache service; there is no intent
                    // fallback here.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                    // Cases 14 and 15 both simply play the chosen index.
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause and stop apply only when the chosen row is the current track of the
                    // playlist the service holds; cache mode is switched off first.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setCacheMode(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setCacheMode(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                // Restart seeks the current track back to 0 and, when the cache is bound, stores 0
                // as the saved position for that URI. For any other row only the stored position
                // is reset. The list is refreshed only if something was actually updated.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updated;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setCacheMode(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.getUri(index), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.putInt(playlist.getUri(index), 0);
                            updated = true;
                        } else {
                            updated = false;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Delete removes the cached file through the bound service, or through a start
                // intent when the service is not bound yet.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev137436.app280497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev137436.app280497.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio84263_activity_title);

        // Install playback controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is swapped in at runtime; NO_ID leaves the inflated root with its
        // own id instead of replacing it with an assigned one.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The button fields are filled here if still null and wired to onClick;
        // updatePlayPauseButtons looks them up again when needed.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sectionIndex == -1) {
            sectionIndex = AppColors.getSectionIndex(this);
        }

        // A saved pending item means a track info fetch was in progress when the activity went
        // away.
        boolean startLoadingAfterSavedPlaylistCheckDone = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key "LastBad7Html" must stay the same as in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                startLoadingAfterSavedPlaylistCheckDone = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        autoPlayPending = false;
        // A new load is started only when the manager is not already loading. Expandable playlists
        // load the saved copy, accepting one up to a day old (24*60*60 s = 86,400 s, times 1000
        // for ms), or accepting none (0) when a track info dialog is open or pending.
        if (!Radio84263_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(Radio84263.this, R.array.Radio84263_track_types, R.array.Radio84263_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxSecs = 24 * 60 * 60;
                if (!showingTrackInfo && !startLoadingAfterSavedPlaylistCheckDone) {
                    loadPlaylist(maxSecs * 1000);
                } else {
                    loadPlaylist(0);
                }
            } else {
                // A playlist that is not expandable is built straight from the four resource
                // arrays with a fixed id, repeat OFF and the stored shuffle mode, and shown at
                // once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Radio84263.this);
                builder.id = "Radio84263/radio_playlist_280497_137436_84263";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(getResources().getStringArray(R.array.Radio84263_track_files), getResources().getStringArray(R.array.Radio84263_track_titles), getResources().getStringArray(R.array.Radio84263_track_descriptions), getResources().getStringArray(R.array.Radio84263_track_types));
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                updatePlaylistView();
            }
        } else {
            // A load is already running, so its broadcast will deliver the playlist. The flags are
            // recomputed only on a fresh start, since a restored bundle already holds them, and
            // the spinner is resumed if the manager is expanding.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(Radio84263.this, R.array.Radio84263_track_types, R.array.Radio84263_track_files);
            }
            if (Radio84263_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.setupAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.NONE, false);

        // The display rotation at creation time is stored in displayRotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyColorTheme to take the tint from the toolbar theme.
        applyColorTheme(-1);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog either way clears the flag, so it is not
                                // restored after a rotation.
                                Radio84263.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio84263.this.showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running task and forgets the item; with
                // no task running, cancelling does nothing more.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    private boolean shareVisible = true;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem theShareItem = menu.findItem(R.id.share);
            if (theShareItem != null) {
                theShareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (theShareItem != null) {
                    theShareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    theShareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // A spin requested before the menu existed is replayed now that refreshItem can be found.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.refresh:
                // The scroll position is saved first so updatePlaylistView can restore it when the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(Radio84263.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.share: {
                // The share text prefers the service's now-playing text, skipping the "no track"
                // placeholder, and adds the current item's URI if it can be shared. Without a
                // service track it is built from the local playlist's current item, and if still
                // empty it names the app section.
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isUriShareable()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            nowPlaying += currentItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppColors.getName(this, sectionIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);

                handled = true;
                break;
            }
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // The scroll position and playback state are written every time the activity leaves the
        // foreground.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Root view of dialog 2, set when that dialog is created.
     */
    private View trackInfoView;
    /**
     * Scroll offset of dialog 2's description, restored after layout and saved with the instance
     * state.
     */
    int trackInfoScrollY;

    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless the dialog is meant to be showing and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title falls back to a placeholder string instead of leaving a blank
                    // header.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each section is a heading, a divider line and a text view, shown together when
                // the value is non-empty and hidden together otherwise; the same pattern repeats
                // for album, year, status and description.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling now would be limited to the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams query the stream URI, unless it is the remembered bad one, which shows
            // the empty result at once. Assets read metadata from the packaged file. Any other URI
            // is fetched with StreamInfoTask.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask task = new StreamInfoTask(new RadioStreamInfoCallback(this, item));
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    pendingItem = item;
                    StreamInfoTask.DownloadCallback callback = new StreamInfoTask.DownloadCallback() {
                        @Override
                        public void onDownloaded(DownloadResult result) {
                            showTrackInfo(item, result);
                        }
                    };
                    if (item.isAsset()) {
                        MetadataTask task = new MetadataTask(new RadioMetadataListener(this, item));
                        trackInfoTask = task;
                        // If there's a folder assigned, it must be prepended to the file.
                        try {
                            // When the playlist has an audio folder it is joined to the asset
                            // name; for example, folder "audio" and uri "a.mp3" open
                            // "audio/a.mp3".
                            String assetName = item.uri;
                            String audioFolder = playlist.audioFolder;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                assetName = audioFolder + "/" + assetName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetName);
                            task.execute(afd);
                        } catch (final IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new RadioTrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so an "unavailable" handler is
                // posted instead.
                if (uiHandler != null) {
                    uiHandler.post(new RadioTrackInfoUnavailable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    @Override
    protected void onRestart() {
        // Coming back from a stop, expandable playlists are refreshed based on the manager's saved
        // status: expanded ones are expanded again, and saved ones are reloaded if older than a
        // day. Ads are reset first.
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Radio84263_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist if it is older than a day.
                long tooOldMilliSecs = 24 * 60 * 60 * 1000;
                loadPlaylist(tooOldMilliSecs);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is handing over state across a configuration change; onPause
        // clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        super.onSaveInstanceState(outState);
        // The pending item is stored only when present, because onCreate treats its presence as a
        // fetch in progress.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last stored value goes out unchanged.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Reads the play mode and binds the audio and cache services. serviceBound and
        // serviceBinding together stop a second bind while one is pending. Receivers are created
        // and registered only when their field is null. updateProgress does nothing until
        // audioService is set.
        super.onStart();
        playbackMode = PodcastPreferences.getPlayMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev137436.app280497.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app280497.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if needed; audioConnection fills audioService
            // once it connects.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound comes from bindService's return value, so a bind that fails is retried on
            // the next start.
            cacheBound = bindService(new Intent("com.mivorio.dev137436.app280497.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(AUDIO_SERVICE_BROADCAST_STATE_CHANGED);
            filter.addAction(AUDIO_SERVICE_BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(AUDIO_SERVICE_BROADCAST_POSITION_CHANGED);
            filter.addAction(AUDIO_SERVICE_BROADCAST_TRACK_CHANGED);
            filter.addAction(AUDIO_SERVICE_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(SET_RINGTONE_BROADCAST_RINGTONE_SET);
            filter.addAction(SET_RINGTONE_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
            filter.addAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
            filter.addAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateProgress();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio84263_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            // Both binding flags are reset so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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
        // Dropping the cached views makes the next setTrackTitle or progress update look them up
        // again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Has an empty handler; nothing in this class registers it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Not used at the moment.
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service holds this activity's playlist, so events from
         * another playlist do not touch these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isServicePlayingPlaylist()) {
                if (AUDIO_SERVICE_BROADCAST_STATE_CHANGED.equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev137436.app280497.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev137436.app280497.extra.PLAYER_TYPE", 0);

                    // valueOf throws if the state extra is missing or names no PlaybackState
                    // constant.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);

                    // Stopped resets the seek bar and time, shows play, stops the blinking with
                    // the time left visible, and blanks the title unless it already shows the "no
                    // track" text.
                    if (AudioService.PlaybackState.Stopped == newState) {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Clear the title when stopped.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    } else if (AudioService.PlaybackState.Playing == newState) {
                        updateProgress();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    } else if (AudioService.PlaybackState.Preparing == newState) {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    } else if (AudioService.PlaybackState.Paused == newState) {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }

                    // Update the list to show the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // The list is refreshed after every state change so row indicators follow
                    // playback.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if (AUDIO_SERVICE_BROADCAST_POSITION_CHANGED.equals(action)) {
                    int position;
                    if (seekBar != null) {
                        position = intent.getIntExtra("com.mivorio.dev137436.app280497.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.formatTime(position));
                    } else {
                        position = intent.getIntExtra("com.mivorio.dev137436.app280497.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormat.formatTime(position));
                    }
                } else if (AUDIO_SERVICE_BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                    // An empty text becomes the "no track" string. While stopped, a real title is
                    // blanked unless the title already shows "no track", matching the Stopped
                    // handling above.
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev137436.app280497.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if (AUDIO_SERVICE_BROADCAST_TRACK_CHANGED.equals(action)) {
                } else if (AUDIO_SERVICE_BROADCAST_ERROR.equals(action)) {
                    // Service errors replace the title text; a missing message leaves the title
                    // alone.
                    String message = intent.getStringExtra("com.mivorio.dev137436.app280497.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping the
    // service's current track where the playlists match.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldServicePlaylist = audioService.getPlaylist();
            if (oldServicePlaylist != null) {
                Playlist.ensureInitialized();
                // Callers have already assigned the new playlist to `playlist`, so this asks
                // whether the service's copy differs from the new one.
                if (!oldServicePlaylist.isEqualTo(playlist)) {
                    if (!oldServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int oldTrack = oldServicePlaylist.getCurrentIndex();
                    // An index of -1, or one whose item is no longer the service's current track,
                    // cannot be trusted; the search below decides instead.
                    if (oldTrack == -1 || !AudioItem.areSame(oldServicePlaylist.getItem(oldTrack), audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            oldTrack = newPlaylist.indexOf(serviceTrack);
                            if (oldTrack == -1) {
                                oldTrack = newPlaylist.indexOfUri(serviceTrack.uri);
                            }
                        } else {
                            oldTrack = -1;
                        }
                    }
                    // An index of -1 from a failed search is not valid, so the new playlist keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(oldTrack)) {
                        newPlaylist.setCurrentIndex(oldTrack);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the manager's results. LOADED and EXPANDED install the new playlist with repeat
         * OFF and the stored shuffle mode; LOADED also saves it. NOT_LOADED falls back to
         * expanding from resources, and ERROR stops the spinner only for an expansion failure.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // fromService is true when the service is bound and either has no playlist or
                // already holds this one; in that case it gets the new playlist as well.
                boolean fromService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    fromService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist newPlaylist = Radio84263_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    // A freshly loaded playlist is saved straight back through the manager.
                    savePlaylist();
                    if (fromService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateProgress();
                    if (audioService != null && isServicePlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // If the service is paused on this playlist, the time text starts blinking
                        // again.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if (PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else if (PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                boolean fromService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    fromService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist newPlaylist = Radio84263_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    if (fromService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops on every EXPANDED broadcast, even one that brings no playlist.
                stopRefreshAnimation();
            } else if (PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED.equals(action)) {
            } else if (PLAYLIST_MANAGER_BROADCAST_ERROR.equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev137436.app280497.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the status extra names no PlaylistStatus constant.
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
    }

    private static String getEventName() {
        // Returns "radio_event": the lower-cased activity type plus a suffix.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Seeds the manager with an empty playlist that carries the id, source and modes. The intent
     * then carries the resource ids of the four track arrays and asks the manager to save once it
     * has filled the playlist. The EXPANDED broadcast delivers the result, and the spinner runs
     * until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app280497.Radio84263.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio84263_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio84263/radio_playlist_280497_137436_84263";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio84263_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev137436.app280497.PlaylistManager.extra.FILES_RES_ID", R.array.Radio84263_track_files);
        intent.putExtra("com.mivorio.dev137436.app280497.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio84263_track_titles);
        intent.putExtra("com.mivorio.dev137436.app280497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio84263_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app280497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio84263_track_types);
        intent.putExtra("com.mivorio.dev137436.app280497.PlaylistManager.extra.FILENAME", "Radio84263_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app280497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    private void updatePlaylistView() {
        // The adapter is created once and reused afterwards with the new playlist. The scroll is
        // restored from the "listIndex" value saved by saveListPosition. A pending autoplay then
        // runs if the service is bound.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int firstItem = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstItem);
                }
            }
            if (autoPlayPending) {
                if (playlist != null && audioService != null) {
                    boolean playingList = playlist.isSameAs(audioService.getPlaylist());
                    // Read as "stopped, or paused on some other playlist"; a service paused on
                    // this playlist keeps its track rather than jumping to 0.
                    if (audioService.isStopped() || audioService.isPaused() && !playingList) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        // The stored preference wins; then the playlist's mode, then the service's, and SEQUENTIAL
        // as the last fallback. A stored name that is not a constant makes valueOf throw.
        String storedMode = getSharedPreferences("com.mivorio.dev137436.app280497.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void saveListPosition() {
        // Besides the first fully visible row, the playlist's playback state name and current
        // index are stored in the activity's preferences.
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible; in that case the list is restored to the top.
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isServicePlayingPlaylist() {
        // Returns true when the service holds the same playlist, whether or not it is actually
        // playing.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean hasCellularNetwork() {
        // A missing TelephonyManager counts as having a phone radio; only PHONE_TYPE_NONE counts
        // as none.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts the refresh icon animation.
     */
    private void startRefreshAnimation() {
        // When the menu item is not there yet, the flag asks onCreateOptionsMenu to start the
        // spinner once it exists.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Stops the refresh icon animation.
     */
    void stopRefreshAnimation() {
        // The flag is cleared even without a menu item, so a later menu creation does not restart
        // the spinner.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshSpinning = false;
    }

    private void updateProgress() {
        // Runs only when the service holds this playlist. It sets the title only when the title
        // view is not cached yet and shows the current time, with -1 shown as 0:00. While playing
        // it schedules progressUpdater one second ahead, and it then matches the play/pause
        // buttons to the service.
        if (audioService != null && isServicePlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int progress = audioService.getCurrentPosition();
                if (progress != -1) {
                    setCurrentTimeText(TimeFormat.formatTime(progress));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // The playlist is passed through the manager's static holder before the SAVE intent goes
        // out, so the service can read it when it runs.
        Intent intent = new Intent("com.mivorio.dev137436.app280497.Radio84263.PlaylistManager.action.SAVE", null, this,
                Radio84263_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app280497.PlaylistManager.extra.FILENAME", "Radio84263_playlist.json");
        Radio84263_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Last text set on the title view; saved in the instance state and compared with the "no
     * track" string when playback stops.
     */
    private String statusText;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Brings cache entries for this playlist in line with files and playback. A cached entry keeps
     * its flag only when online and its file exists. On Wi-Fi, queued downloadable tracks start
     * downloading. Stale PLAYING or STREAMING marks are set to STOPPED, and the current track is
     * marked with the service's state. The loops stop early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (playlist != null && audioCacheService != null) {
                boolean connected = NetworkState.isOnline(Radio84263.this);
                boolean onWifi = NetworkState.isOnWifi(Radio84263.this);
                if (audioService != null) {
                    boolean playingList = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentTrack;
                    if (playingList) {
                        currentTrack = audioService.getCurrentItem();
                    } else {
                        // When the service holds another playlist, the empty item stands in for
                        // the current track, so no row matches.
                        currentTrack = AudioItem.empty();
                    }
                    int n = playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // Is this the current track?
                            boolean isCurrentTrack = item.isSameAs(currentTrack);
                            if (audioCacheService.contains(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // While offline, linked stays false, so every entry marked cached
                                // loses that mark.
                                if (cacheItem.cached) {
                                    boolean linked = false;
                                    if (connected) {
                                        if (audioCacheService != null) {
                                            if (uri != null && uri.length() > 0) {
                                                String fileName = audioCacheService.getString(uri);
                                                File file = new File(fileName);
                                                if (file.exists()) {
                                                    linked = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!linked) {
                                        audioCacheService.putBoolean(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.Status itemStatus = cacheItem.status;
                                // Queued items start downloading only on Wi-Fi; otherwise a
                                // PLAYING or STREAMING mark left on any row other than this
                                // playlist's current track becomes STOPPED.
                                if (onWifi && itemStatus == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        audioCacheService.download(item.uri, false, false);
                                    }
                                } else {
                                    if (itemStatus == CacheItem.Status.PLAYING || itemStatus == CacheItem.Status.STREAMING) {
                                        if (!playingList || !isCurrentTrack) {
                                            audioCacheService.putItem(uri, CacheItem.Status.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // The current track's row is set to STREAMING, PLAYING or PAUSED to
                            // match the service; a stopped service leaves the row as it is.
                            if (playingList) {
                                if (isCurrentTrack) {
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            audioCacheService.putItem(uri, CacheItem.Status.STREAMING);
                                            changed = true;
                                        } else {
                                            audioCacheService.putItem(uri, CacheItem.Status.PLAYING);
                                            changed = true;
                                        }
                                    } else if (audioService.isPaused()) {
                                        audioCacheService.putItem(uri, CacheItem.Status.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the cached-file check runs; playback marks
                    // are left alone.
                    int n = playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.contains(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean linked = false;
                                    if (connected) {
                                        if (audioCacheService != null) {
                                            if (uri != null && uri.length() > 0) {
                                                String fileName = audioCacheService.getString(uri);
                                                File file = new File(fileName);
                                                if (file.exists()) {
                                                    linked = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!linked) {
                                        audioCacheService.putBoolean(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    private void playTrack(int index) {
        // Moves the playlist cursor, then reads the item through the adapter's playlist. A null
        // item, or an unbound service, means nothing is played. The play intent carries the index,
        // and trackTitleView is cleared so updateProgress sets the title again.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null && adapter.playlist != null) {
            item = adapter.playlist.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setCacheMode(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev137436.app280497.extra.TRACK_INDEX", index);
                startService(intent);

                trackTitleView = null;
                // If the service is not bound yet, binding with the play intent lets
                // onServiceConnected refresh the controls; if it is bound, they are refreshed now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateProgress();
                }
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored before the view lookup, so the text survives even when the view is
        // not inflated yet.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        // The time view is looked up on first use and cached.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    /**
     * serviceBound is true while connected; serviceBinding is true from bindService until onStop,
     * so onStart does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which context menu entries appear and which of their handlers act; as set
     * here, only sharing is enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioService audioService;
    private Playlist playlist;

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing this activity's playlist, and exactly one of
        // play and pause is visible at any time.
        boolean showPause = playing && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            serviceBound = true;
            updateProgress();
            if (audioService != null) {
                if (isServicePlayingPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    // Check to see if service has a playlist.
                    Playlist oldServicePlaylist = audioService.getPlaylist();
                    // If the service already holds a non-empty copy of this playlist, the activity
                    // adopts that copy so the list shows the service's current index. If the
                    // service has no tracks, it gets the activity's playlist.
                    if (oldServicePlaylist != null && oldServicePlaylist.size() != 0) {
                        if (playlist.isSameAs(oldServicePlaylist)) {
                            playlist = oldServicePlaylist;
                            audioService.playerType = 3;
                            audioService.setCacheMode(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(oldServicePlaylist);
                            }
                        }
                    } else {
                        // No playlist set for audio service? Give it the current playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setCacheMode(false);
                    }
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService still refers to the old instance until the
            // activity is destroyed.
            serviceBound = false;
        }
    };

    /**
     * The cache service becomes usable once this callback has run; the context menu handlers fall
     * back to start intents until then.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheBound = true;
            // This activity's own cache file is selected as soon as the service connects; the one
            // in use is saved first.
            audioCacheService.selectCache("Radio84263_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound lets the next onStart bind again.
            cacheBound = false;
            cacheClient = null;
        }
    };

    /**
     * Rotation of the default display as read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Each tick shows or hides the time text by the blinkOn phase and then flips the phase; with
     * no time view the phase stays put. Paused playback starts the timer, and the other states
     * stop it and leave the time visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            boolean showTime = blinkOn;
            if (timeCurrentView != null) {
                if (showTime) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    private boolean blinkOn = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it run there;
     * showTrackInfo relies on this to reach the UI from task callbacks.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Shows the service position once a second and reposts itself while the service is playing, so
     * the loop ends by itself on pause or stop. A position of -1 shows 0:00 and goes to the seek
     * bar as -1. The loop posts on the seek bar when it is known and on the time view otherwise.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormat.formatTime(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
}
