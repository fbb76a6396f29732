package com.mivorio.dev137436.app280497;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio84263_PlaylistManager extends IntentService{
    /**
     * In-memory copy of the last status passed to setStatus; the error and not-loaded broadcasts
     * read it to report which failure happened.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The active loader and builder are kept so that onStartCommand and onDestroy, running on the
     * main thread, can mark them cancelled while the worker thread uses them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only ever set to true, so once CANCEL arrives every later LOAD or EXPAND handled by this
     * service instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives this service instance and stays readable by
     * getCurrentPlaylist for as long as the process lives.
     */
    private static Playlist currentPlaylist;

    public Radio84263_PlaylistManager() {
        super("Radio84263_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the file opened and is young enough; otherwise returns null
     * and leaves the reason in status. A maxAge of zero or less disables the age check. Example:
     * maxAge 86,400,000 and a file modified 2 hours ago gives an age of 7,200,000, so it loads and
     * the status becomes FRESH. A lastModified later than now gives a negative age, which counts
     * as STALE.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long currentTime = System.currentTimeMillis();
                loader.open(this, filename);
                // If the loader was cancelled or failed during open, no status is set here, so the
                // caller still sees the LOADING status written before the call.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = currentTime - loader.lastModified;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = loader.load(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev137436.app280497.Radio84263.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
            // valueOf needs an exact constant name; setStatus always stores status.name(), so
            // values it wrote read back as the same constant.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio84263_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Success sends PLAYLIST_SAVED with the filename and returns early. A null playlist, a null or
     * empty filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev137436.app280497.Radio84263.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev137436.app280497.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                return;
            } catch(IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app280497.Radio84263.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a receiver that calls readStatus after a
                // following broadcast already sees this value.
                editor.commit();
            }
        }
    }

    /**
     * Each null argument is left out of the intent rather than sent as an empty extra.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app280497.Radio84263.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app280497.PlaylistManager.extra.STATUS", status.name());
        if(filename != null) {
            intent.putExtra("com.mivorio.dev137436.app280497.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null) {
            intent.putExtra("com.mivorio.dev137436.app280497.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running save is not cancelled on destroy; otherwise a loader that is running or
        // finished is marked CANCELLED so the worker's checks report cancellation.
        if(status != PlaylistStatus.SAVING) {
            if(loader != null) {
                if (loader.isRunning() || loader.isFinished()) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }
        if(expander != null) {
            if(expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued for onHandleIntent, so CANCEL takes
        // effect at once instead of waiting behind the job it is meant to stop.
        if(intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app280497.Radio84263.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // Every intent, CANCEL included, is still passed on and later reaches onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app280497.Radio84263.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev137436.app280497.PlaylistManager.extra.FILENAME");
                // The default maximum age is one day (24 hours).
                long maxAge = intent.getLongExtra("com.mivorio.dev137436.app280497.PlaylistManager.extra.MAX_AGE_MILLISECS", android.text.format.DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename skips loading entirely and is reported as
                // ERROR_LOADING.
                if(filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loading, so a cancel that arrives mid-load
                    // reports CANCELLED_LOADING even if a playlist was returned.
                    if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if(playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev137436.app280497.Radio84263.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra("com.mivorio.dev137436.app280497.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // Reached when loadPlaylist returned null; the STATUS extra then holds
                        // STALE, NOT_FOUND, ERROR_LOADING or the earlier LOADING.
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev137436.app280497.Radio84263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev137436.app280497.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.mivorio.dev137436.app280497.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev137436.app280497.Radio84263.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist already present in the static field, for example from
                // an earlier LOAD.
                Playlist toExpand = currentPlaylist;
                if (toExpand != null) {
                    String playlistId = toExpand.id;
                    // Missing resource IDs default to 0, and getStringArray is then called with
                    // that value.
                    int   filesResId = intent.getIntExtra("com.mivorio.dev137436.app280497.PlaylistManager.extra.FILES_RES_ID", 0);
                    int   titlesResId = intent.getIntExtra("com.mivorio.dev137436.app280497.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int   descriptionsResId = intent.getIntExtra("com.mivorio.dev137436.app280497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int   trackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app280497.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev137436.app280497.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A null filename still passes this test when the flag is set; savePlaylist
                    // then reports ERROR_SAVING.
                    if(!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev137436.app280497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist expandedPlaylist = null;
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toExpand.id);
                        return;
                    } else if (toExpand != null) {
                        Resources res = getResources();
                        if(res != null) {
                            // The new playlist keeps the original id and title and copies its
                            // source URL, description, author and image URL, then takes tracks
                            // from four string arrays read by index.
                            expander = new Playlist.PlaylistBuilder(toExpand.id, toExpand.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder builder = expander;
                                builder.sourceUrl = toExpand.sourceUrl;
                                builder.description = toExpand.description;
                                builder.author = toExpand.author;
                                builder.imageUrl = toExpand.imageUrl;
                                expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that reached the builder wins over a finished build, so the result
                    // is dropped and CANCELLED_EXPANDING is reported.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if(expandedPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev137436.app280497.Radio84263.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast
                            // goes out, so receivers reading getCurrentPlaylist get the new
                            // tracks.
                            setCurrentPlaylist(expandedPlaylist);
                            broadcast.putExtra("com.mivorio.dev137436.app280497.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(broadcast);
                        }
                        if(saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev137436.app280497.Radio84263.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev137436.app280497.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current; if none is present, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev137436.app280497.Radio84263.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand
            }
        }
    }
}
