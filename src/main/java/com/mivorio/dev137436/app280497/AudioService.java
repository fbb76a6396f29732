/*
 * Owns one MediaPlayer at a time, wrapped in AudioPlayer. It is driven by start intents (play,
 * pause, stop, skip, previous, rewind, a bare URL, conditional pause or resume) and by screens
 * holding its LocalBinder. Every state change goes through setPlaybackState, which mirrors the
 * state into the playlist and broadcasts it, and a main-thread ticker broadcasts the position once
 * a second while playing. play() always releases the old player before preparing a new one
 * asynchronously; onPrepared then seeks, marks the state Playing and asks for focus. In cache mode
 * the service binds AudioCacheService to read cached paths and store positions.
 */
package com.mivorio.dev137436.app280497;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist's tracks (or a single address) with a MediaPlayer, driven by intents and by the
 * screens through its local binder. It reports its state, the now-playing text, the position,
 * track changes and errors as broadcasts, shows a notification while playing and holds audio
 * focus through AudioFocusHandler. With the cache mode on (podcasts) a track already in
 * AudioCacheService plays from its file.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioFocusCallback {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    enum FocusState { NoFocus, Focused, Ducked }

    static final String PACKAGE = "com.mivorio.dev137436.app280497";
    static final String EXTRA_TRACK_INDEX = PACKAGE + ".extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PACKAGE + ".extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_TO = PACKAGE + ".extra.SEEK_TO";
    static final String EXTRA_AUDIO_ITEM = PACKAGE + ".extra.AUDIO_ITEM";
    static final String EXTRA_FROM_URI = PACKAGE + ".extra.FROM_URI";
    private static final int NOTIFICATION_ID = 84263;
    /**
     * The channel is registered before each notification on Android O and later.
     */
    private static final String CHANNEL_ID = "audio";

    /**
     * The MediaPlayer and what it can do in its present state.
     */
    static final class AudioPlayer {
        enum PlayerCommand { PLAY, SEEK_TO }

        final MediaPlayer mediaPlayer = new MediaPlayer();
        /**
         * Set only by the prepared callback in play and cleared by release; until it is set, play
         * and seek are refused.
         */
        boolean prepared;

        boolean supports(PlayerCommand command) {
            switch (command) {
                case PLAY:
                case SEEK_TO:
                    return prepared;
                default:
                    return true;
            }
        }

        void seek(int millis) {
            // A seek before preparation is dropped here; play() keeps the wanted start in
            // pendingSeek and onPrepared applies it instead.
            if (supports(PlayerCommand.SEEK_TO)) {
                mediaPlayer.seekTo(millis);
            }
        }

        void release() {
            // Cleared first, so nothing treats the released player as usable.
            prepared = false;
            mediaPlayer.release();
        }
    }

    /** Which screen's list is playing: 2 podcast, 3 radio; the screens set it. */
    public int playerType;
    /** Index in the playlist of the track being played, -1 for none. */
    public int trackIndex = -1;

    /**
     * setPlaybackState mirrors this into the playlist and broadcasts it, so changes made through
     * that method keep the screens in step.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Focused after a granted request or a gain, Ducked while the app may keep playing quietly,
     * NoFocus otherwise.
     */
    FocusState focusState = FocusState.NoFocus;
    AudioFocusHandler audioFocusHandler;
    AudioPlayer player;

    private Playlist playlist;
    /**
     * Null until the first play; getCurrentItem returns AudioItem.empty() in its place.
     */
    private AudioItem currentItem;
    /**
     * The current item's uri, sent with position reports and used as the cache key.
     */
    private String currentUrl;
    /**
     * True when setDataSource picked a cached file; play resets it for each track.
     */
    private boolean cachedPlayback;
    /**
     * Tells a pause the listener asked for, which a focus gain must not undo, from a pause caused
     * by focus loss.
     */
    private boolean pausedByUser;
    /**
     * Milliseconds to seek to once the player is prepared; 0 means start at the beginning.
     */
    private int pendingSeek;
    private boolean cacheMode;
    private CacheStore cacheStore;
    /**
     * Records whether bindService succeeded, so onDestroy unbinds only a binding that exists.
     */
    private boolean cacheBound;
    /**
     * Bound to the main looper, so the ticker and its broadcasts run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling itself once playback leaves Playing or the player is gone, so the
            // chain ends even if a post was not removed.
            if (playbackState == PlaybackState.Playing && player != null) {
                int position = getCurrentPosition();
                Intent intent = new Intent(PACKAGE + ".broadcast.POSITION_CHANGED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(PACKAGE + ".extra.FILE", currentUrl);
                intent.putExtra(PACKAGE + ".extra.SEEK_POSITION", position);
                sendBroadcast(intent);
                onPositionChanged(currentUrl, position);
                // Reposts itself once a second; pause, release and startPlayback remove pending
                // posts so that only one chain runs.
                handler.postDelayed(this, 1000);
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Takes the service out of the binder and uses it as the CacheStore; cache lookups are
            // skipped until this arrives.
            cacheStore = (CacheStore) ((LocalBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cache lookups and position saves stop until the service reconnects.
            cacheStore = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once; every focus request and focus callback goes through this handler.
        audioFocusHandler = new AudioFocusHandler(this, this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service, so in-process clients call its public
        // methods directly.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent that is null or has no action is ignored.
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            // The player type is read before dispatch, so the broadcasts this command causes
            // already carry it.
            if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
                playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            }
            if (getPlayAction().equals(action)) {
                handlePlayIntent(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getPreviousAction().equals(action)) {
                previous();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if ((PACKAGE + ".audio.action.URL").equals(action)) {
                handleUrlIntent(intent);
            } else if ((PACKAGE + ".audio.action.PAUSE_IF_PLAYING").equals(action)) {
                pauseIfPlaying();
            } else if ((PACKAGE + ".audio.action.PLAY_IF_PAUSED").equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated until another
        // command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Removes the ticker first, so no queued tick runs after teardown.
        handler.removeCallbacks(positionTicker);
        if (player != null) {
            player.release();
            player = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Removes the notification along with the foreground status.
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * The action strings are exposed as methods, so callers build intents with the same names the
     * dispatcher compares against.
     */
    public String getPlayAction() {
        return PACKAGE + ".audio.action.PLAY";
    }

    public String getPauseAction() {
        return PACKAGE + ".audio.action.PAUSE";
    }

    public String getStopAction() {
        return PACKAGE + ".audio.action.STOP";
    }

    public String getSkipAction() {
        return PACKAGE + ".audio.action.SKIP";
    }

    public String getPreviousAction() {
        return PACKAGE + ".audio.action.PREVIOUS";
    }

    public String getRewindAction() {
        return PACKAGE + ".audio.action.REWIND";
    }

    /** The usage the player's audio is played for (AudioAttributes.USAGE_...). */
    int getAudioUsage() {
        return AudioAttributes.USAGE_MEDIA;
    }

    /** What the player's audio is (AudioAttributes.CONTENT_TYPE_...). */
    int getContentType() {
        return AudioAttributes.CONTENT_TYPE_UNKNOWN;
    }

    // Hooks for subclasses; the base reports positions to the cache and tracks to the screens.

    /** Keeps the position of a track playing in cache mode, so it resumes there. */
    protected void onPositionChanged(String url, long position) {
        // Only tracks the cache already knows are updated, so playing an uncached episode never
        // adds a record. The long is narrowed to int milliseconds, which holds up to about 24.8
        // days.
        if (cacheMode && cacheStore != null && url != null && cacheStore.contains(url)) {
            cacheStore.putInt(url, (int) position);
        }
    }

    protected void onUrlChanged(String url) {
        // Screens learn the new index and uri here; the index is -1 for a bare URL.
        Intent intent = new Intent(PACKAGE + ".broadcast.TRACK_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
        intent.putExtra(PACKAGE + ".extra.FILE", url);
        sendBroadcast(intent);
    }

    protected void onPlaybackPaused() {
        updateNotification(getTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
    }

    protected void onPlaybackResumed() {
        updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
    }

    protected void onPlaybackCompleted() {
    }

    protected void onPlaybackStopped() {
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // The new playlist gets the current state at once, because later changes reach it only
        // through setPlaybackState.
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playbackState = playbackState;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Ignored when there is no playlist; the mode lives on the playlist object, so replacing
        // the playlist drops it.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /**
     * On for the podcast lists: a track already in AudioCacheService plays from its file and its
     * position is kept there.
     */
    public void setCacheMode(boolean on) {
        cacheMode = on;
        if (on && !cacheBound) {
            // Binds only once, and turning the mode off keeps the binding until onDestroy, with
            // lookups skipped because cacheMode is checked first. When bindService returns false,
            // cacheBound stays false and the next call tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public boolean hasTrack() {
        // A Stopped service has no track, even though currentItem still holds the last one.
        return currentItem != null && playbackState != PlaybackState.Stopped;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** The player has its track ready, so position and duration mean something. */
    public boolean isPrepared() {
        return player != null && player.prepared;
    }

    /** Playing from the network rather than from the app, a file or the cache. */
    public boolean isStreaming() {
        // ASSET and LOCAL_FILE items are local, and a remote item played from its cached file does
        // not count as streaming either.
        return currentItem != null && !cachedPlayback && !currentItem.isLocal() && !currentItem.isCached();
    }

    public boolean isCachedPlayback() {
        return currentItem != null && cachedPlayback;
    }

    /** Milliseconds into the track, -1 when nothing is prepared. */
    public int getCurrentPosition() {
        // Returns -1 rather than asking an unprepared MediaPlayer for its position.
        return isPrepared() ? player.mediaPlayer.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPrepared() ? player.mediaPlayer.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (player != null) {
            player.seek(millis);
        }
    }

    /** The current track's title (or address), or the "no track" text. */
    public String getNowPlayingText() {
        return currentItem != null ? getTitle() : getString(R.string.no_track);
    }

    String getTitle() {
        if (currentItem == null) {
            return "";
        }
        // A null or empty title falls back to the uri.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /**
     * Plays the playlist's track at TRACK_INDEX (or its current one) from SEEK_TO; the paused
     * current track resumes instead.
     */
    void handlePlayIntent(Intent intent) {
        if (playlist == null) {
            return;
        }
        // Without TRACK_INDEX the playlist's current index is used, and -1 (no current track)
        // becomes the first track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        if (index == -1) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            sendError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // The playlist's index moves before any playback decision, even when playback is then left
        // alone.
        playlist.setCurrentIndex(index);
        // The same paused track resumes from its position, the same track already playing is left
        // alone, and anything else starts from SEEK_TO. For example, a play intent for index 2
        // while index 2 plays does nothing, while one for index 3 starts track 3.
        if (playbackState == PlaybackState.Paused && index == trackIndex && item.isSameAs(currentItem)) {
            resume();
        } else if (playbackState != PlaybackState.Playing || index != trackIndex || !item.isSameAs(currentItem)) {
            play(item, index, intent.getIntExtra(EXTRA_SEEK_TO, 0));
        }
    }

    /** Plays the address in FROM_URI on its own, outside any playlist. */
    void handleUrlIntent(Intent intent) {
        String url = intent.getStringExtra(EXTRA_FROM_URI);
        if (url != null && url.length() > 0) {
            // Index -1 marks playback outside the playlist, so at completion the service stops
            // instead of advancing.
            play(new AudioItem(url, url, "", AudioItem.TrackType.REMOTE_FILE), -1, 0);
        }
    }

    private void play(AudioItem item, int index, int seekTo) {
        // The old player is released first, so the service never holds two MediaPlayers.
        releasePlayer();
        currentItem = item;
        trackIndex = index;
        // Kept until onPrepared, where seeking is allowed.
        pendingSeek = seekTo;
        pausedByUser = false;
        cachedPlayback = false;
        // A fresh AudioPlayer for each track, because a released MediaPlayer cannot be used again.
        player = new AudioPlayer();
        MediaPlayer mp = player.mediaPlayer;
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer preparedPlayer) {
                // Marked here, since a subclass's onPrepared need not call this one.
                if (player != null) {
                    player.prepared = true;
                }
                AudioService.this.onPrepared(preparedPlayer);
            }
        });
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        // setAudioAttributes needs API 21; older systems use the music stream type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mp.setAudioAttributes(new AudioAttributes.Builder().setUsage(getAudioUsage())
                    .setContentType(getContentType()).build());
        } else {
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        try {
            setDataSource(mp, item);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            releasePlayer();
            setPlaybackState(PlaybackState.Stopped);
            sendError(getString(R.string.audio_error_cannot_play, getTitle()));
            return;
        }
        // currentUrl changes only after the data source is set, so a failed play keeps the
        // previous uri.
        currentUrl = item.uri;
        setPlaybackState(PlaybackState.Preparing);
        sendNowPlayingText();
        onUrlChanged(item.uri);
        updateNotification(getTitle() + " (" + getString(R.string.audio_notification_preparing) + ")");
        // Preparation runs in the background and ends in onPrepared or onError.
        mp.prepareAsync();
    }

    private void setDataSource(MediaPlayer mp, AudioItem item) throws IOException {
        // An asset may sit under the playlist's audio folder, so that folder is prefixed when it
        // is set.
        String folder = playlist != null ? playlist.audioFolder : "";
        if (item.isAsset()) {
            String name = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            AssetFileDescriptor afd = getAssets().openFd(name);
            try {
                // The descriptor, offset and length locate the asset inside the APK file.
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // The player no longer needs the descriptor once setDataSource returns, so it is
                // closed here.
                afd.close();
            }
            return;
        }
        // Only remote-file items in cache mode are looked up, and the recorded path must still be
        // a file; a record whose file was deleted falls back to streaming the uri.
        if (cacheMode && cacheStore != null && item.isDownloadable() && cacheStore.isCached(item.uri)) {
            String path = cacheStore.getString(item.uri);
            if (path != null && new File(path).isFile()) {
                cachedPlayback = true;
                mp.setDataSource(path);
                return;
            }
        }
        mp.setDataSource(item.uri);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Applies the start position saved by play, once; for example, SEEK_TO 90000 starts 90
        // seconds in.
        if (pendingSeek > 0) {
            seekTo(pendingSeek);
            pendingSeek = 0;
        }
        // The state becomes Playing before focus is requested, and startPlayback turns it to
        // Paused if focus is refused.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    /**
     * Takes audio focus and starts the prepared player and the position reports; refused focus
     * leaves it paused until the listener plays again.
     */
    void startPlayback() {
        updateAudioFocus();
        if (focusState == FocusState.NoFocus) {
            setPlaybackState(PlaybackState.Paused);
            onPlaybackPaused();
        } else if (player != null && player.supports(AudioPlayer.PlayerCommand.PLAY)) {
            player.mediaPlayer.start();
            // Removing any pending tick first keeps a single ticker chain when playback restarts.
            handler.removeCallbacks(positionTicker);
            handler.post(positionTicker);
        }
    }

    /** Asks for lasting focus; a refused request is asked again next time. */
    void updateAudioFocus() {
        // Skips the request when focus is already held, and asks again when the state is Ducked or
        // NoFocus.
        if (focusState != FocusState.Focused && audioFocusHandler != null) {
            if (audioFocusHandler.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
                focusState = FocusState.Focused;
            }
        }
    }

    private void resume() {
        pausedByUser = false;
        setPlaybackState(PlaybackState.Playing);
        onPlaybackResumed();
        startPlayback();
    }

    /** byUser: the listener paused; a pause for lost focus ends when focus comes back. */
    void pause(boolean byUser) {
        // When the track is already paused for focus loss and the listener pauses it, the pause
        // becomes the listener's, so a later focus gain will not resume it.
        if (byUser && playbackState == PlaybackState.Paused) {
            pausedByUser = true;
        }
        if (playbackState == PlaybackState.Playing && player != null) {
            // Records who paused, so that onFocusGained resumes only pauses caused by focus loss.
            pausedByUser = byUser;
            player.mediaPlayer.pause();
            handler.removeCallbacks(positionTicker);
            setPlaybackState(PlaybackState.Paused);
            onPlaybackPaused();
        }
    }

    void pauseIfPlaying() {
        pause(true);
    }

    /** Resumes only when the paused track is the AUDIO_ITEM given. */
    void playIfPaused(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        if (playbackState == PlaybackState.Paused && item != null && item.isSameAs(currentItem)) {
            resume();
        }
    }

    void stop() {
        // Releases the player even when already stopped, so stop always tears the player down.
        releasePlayer();
        // State and text are broadcast only when the state really changes.
        if (playbackState != PlaybackState.Stopped) {
            setPlaybackState(PlaybackState.Stopped);
            sendNowPlayingText();
        }
        stopForeground(true);
        onPlaybackStopped();
    }

    void skip() {
        // The playlist picks the next track and returns false when there is none, in which case
        // the current track keeps playing.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            play(playlist.getCurrentItem(), playlist.getCurrentIndex(), 0);
        }
    }

    void previous() {
        // With no playlist, or no previous track, the current track restarts from 0.
        if (playlist != null && playlist.previous()) {
            play(playlist.getCurrentItem(), playlist.getCurrentIndex(), 0);
        } else {
            rewind();
        }
    }

    void rewind() {
        // Has no effect until the track is prepared, because AudioPlayer refuses earlier seeks.
        seekTo(0);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        onPlaybackCompleted();
        // A bare URL (index -1) never advances; for COMPLETED the playlist picks the next track,
        // or returns false so the service stops.
        if (playlist != null && trackIndex != -1 && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentItem(), playlist.getCurrentIndex(), 0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        sendError(getString(R.string.audio_error_cannot_play, getTitle()));
        stopForeground(true);
        onPlaybackStopped();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onFocusGained() {
        if (player != null && player.prepared) {
            // Restores full volume after ducking.
            player.mediaPlayer.setVolume(1f, 1f);
        }
        focusState = FocusState.Focused;
        // Only a pause caused by focus loss resumes here.
        if (playbackState == PlaybackState.Paused && !pausedByUser) {
            resume();
        }
    }

    @Override
    public void onFocusLost(boolean canDuck) {
        if (canDuck) {
            focusState = FocusState.Ducked;
            if (player != null && player.prepared) {
                // Ducking drops the volume to a tenth while playback continues.
                player.mediaPlayer.setVolume(0.1f, 0.1f);
            }
        } else {
            focusState = FocusState.NoFocus;
            // A full loss pauses with byUser false, so regaining focus resumes playback.
            pause(false);
        }
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionTicker);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Sets the state on the service and its playlist and tells the screens. */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        Intent intent = new Intent(PACKAGE + ".broadcast.STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PACKAGE + ".extra.STATE", state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // The current item travels as a Parcelable and is null before the first play.
        intent.putExtra(PACKAGE + ".extra.CURRENT_ITEM", currentItem);
        sendBroadcast(intent);
    }

    private void sendNowPlayingText() {
        Intent intent = new Intent(PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Stopped sends an empty text, so screens clear their now-playing line.
        intent.putExtra(PACKAGE + ".extra.NOW_PLAYING_TEXT", playbackState == PlaybackState.Stopped ? "" : getTitle());
        sendBroadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = new Intent(PACKAGE + ".broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PACKAGE + ".extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    /** Shows the text in the service's notification and keeps the service in the foreground. */
    void updateNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from Android O on; creating the channel again with the same id does not
        // add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true);
        if (open != null) {
            // Tapping the notification opens the app's launch screen; no tap action is set when
            // the package has none.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE));
        }
        Notification notification = builder.build();
        // Each call starts the foreground with the same id, which replaces the notification
        // already shown.
        startForeground(NOTIFICATION_ID, notification);
    }
}
