/*
 * An AudioService subclass for soundboard clips. onStartCommand maps soundboard-specific intent
 * actions to the base class's play, pause, skip, stop, rewind, URL and conditional play/pause
 * handling, and the action getters return the same strings. A play request while already playing
 * first seeks to 0 when the player supports seeking, so the clip restarts. When the MediaPlayer is
 * prepared, the state is set to Playing, the notification is updated and playback starts. Audio
 * focus is requested as transient with ducking. The position, URL and playback-state hooks shown
 * are empty.
 */
package com.mivorio.dev137436.app280497;

import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    @Override
    final void handlePlayIntent(final Intent intent) {
        // Seeking to 0 before delegating restarts a clip that is already playing; players without
        // SEEK_TO support skip the seek.
        if (playbackState == PlaybackState.Playing && player != null && player.supports(AudioPlayer.PlayerCommand.SEEK_TO)) {
            player.seek(0);
        }

        super.handlePlayIntent(intent);
    }

    @Override
    protected final void onPositionChanged(final String url, final long position) {
    }

    @Override
    final int getAudioUsage() {
        // Usage and content type together describe the stream to the audio system as media music.
        return AudioAttributes.USAGE_MEDIA;
    }

    @Override
    final int getContentType() {
        return AudioAttributes.CONTENT_TYPE_MUSIC;
    }

    @Override
    protected final void onUrlChanged(final String url) {
    }

    @Override
    public final String getPlayAction() {
        // These strings must stay identical to the ones tested in onStartCommand, which compares
        // literals rather than calling these getters.
        return "com.mivorio.dev137436.app280497.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev137436.app280497.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev137436.app280497.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev137436.app280497.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev137436.app280497.soundboard.action.REWIND";
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackResumed() {
    }

    @Override
    protected final void onPlaybackCompleted() {
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind returns a new LocalBinder wrapping this service.
        return new LocalBinder<SoundboardService>(this);
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        // State and notification are updated before startPlayback; the notification text is the
        // title followed by the playing string in parentheses.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent, or an action not listed below, does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app280497.soundboard.action.PLAY".equals(action)) {
                handlePlayIntent(intent);
            } else if ("com.mivorio.dev137436.app280497.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.mivorio.dev137436.app280497.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.mivorio.dev137436.app280497.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.mivorio.dev137436.app280497.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.mivorio.dev137436.app280497.soundboard.action.URL".equals(action)) {
                handleUrlIntent(intent);
            } else if ("com.mivorio.dev137436.app280497.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev137436.app280497.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // START_NOT_STICKY means the system does not recreate the service after its process is
        // killed unless a new intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    final void updateAudioFocus() {
        // request transient focus that lets other audio duck
        if (focusState != FocusState.Focused && audioFocusHandler != null) {
            // focusState becomes Focused only when the request is granted; a refusal leaves it
            // unchanged, so the next call asks again.
            if (audioFocusHandler.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
                focusState = FocusState.Focused;
            }
        }
    }
}
