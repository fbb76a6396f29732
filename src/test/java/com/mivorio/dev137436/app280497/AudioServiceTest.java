/*
 * Drives AudioService the way the app does, by starting intents whose action and extra names are
 * built from the package prefix, then lets Host deliver them. Results are read back from the
 * broadcasts the shadow application recorded and from the service's own getters. Each test gets a
 * fresh Host, which creates the service once and hands back the same instance, and a two-track
 * sequential playlist with no repeat; tearDown destroys the services so the next test starts
 * clean. Position updates and track completion are reached by idling the main looper for simulated
 * time, against the fixed duration Host gives every data source.
 */
package com.mivorio.dev137436.app280497;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Package name with its trailing dot; every action, extra and broadcast name in these tests is
     * built on it, so all of them move together if it changes.
     */
    static final String P = "com.mivorio.dev137436.app280497.";

    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        host = new Host();
        service = host.service(AudioService.class);
        playlist = PlaylistTest.playlist(2, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // Must be in place before any intent is sent, since the TRACK_INDEX extra indexes into
        // this playlist.
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        host.shutDown();
    }

    /**
     * startService only queues the intent under Robolectric; host.run() delivers it to
     * onStartCommand and idles the main looper, so assertions on the next line see the result.
     * Callers pass -1 for PAUSE and STOP.
     */
    private void send(String action, int index) {
        app.startService(new Intent(P + "audio.action." + action, null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", index));
        host.run();
    }

    /**
     * Broadcasts are never cleared here, so the list holds every matching one since the test
     * began, in order, and positions such as get(3) count from the start of the test.
     */
    private List<String> sent(String broadcast, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((P + "broadcast." + broadcast).equals(intent.getAction())) {
                values.add(String.valueOf(intent.getExtras().get(P + "extra." + extra)));
            }
        }
        return values;
    }

    private void play(int index) {
        send("PLAY", index);
    }

    @Test
    public void playsPausesResumesAndStopsWithItsNotification() {
        play(1);
        assertEquals("[Preparing, Playing]", sent("STATE_CHANGED", "STATE").toString());
        assertEquals("[Track 2]", sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT").toString());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After 3 s of simulated time the fourth position broadcast must read 3000 ms.
        assertEquals("3000", sent("POSITION_CHANGED", "SEEK_POSITION").get(3));

        send("PAUSE", -1);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        play(1);
        // A second PLAY on the current track resumes instead of preparing again: no new Preparing
        // appears and the position is still 3000.
        assertEquals("[Preparing, Playing, Paused, Playing]", sent("STATE_CHANGED", "STATE").toString());
        assertEquals(3000, service.getCurrentPosition());

        send("STOP", -1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // Stopping must also take the service out of the foreground, leaving no notification.
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void finishedTrackAdvancesByTheRepeatMode() {
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        play(0);
        // Idling one full track duration plus a second is enough for the single fake track to
        // complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.MEDIA_DURATION_MS + 1000));
        // ONE_TRACK restarts the finished track, so the index stays 0 and playback keeps going.
        assertEquals(0, service.trackIndex);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

        // The service shares this playlist object, so the new repeat mode applies at the next
        // completion with no intent sent.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.MEDIA_DURATION_MS + 1000));
        assertEquals(1, service.trackIndex);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.MEDIA_DURATION_MS + 1000));
        // With OFF, completing the last of the two tracks stops playback.
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void shuffleRepeatingAllDoesNotReplayTheTrackAtTheWrap() {
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        play(0);
        // Three completions; with two shuffled tracks the order must alternate, so a new round of
        // the shuffle never starts with the track that just ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * (Host.MEDIA_DURATION_MS + 1000)));
        assertEquals("[0, 1, 0, 1]", sent("TRACK_CHANGED", "TRACK_INDEX").toString());
    }

    @Test
    public void lostFocusPausesUntilItComesBackButAListenersPauseStays() {
        play(0);
        // The listener is called directly, as the system would call it.
        service.audioFocusHandler.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        service.audioFocusHandler.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

        send("PAUSE", -1);
        service.audioFocusHandler.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // A pause the listener asked for survives a later focus gain.
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());

        // A pause while paused for lost focus is the listener's own too.
        play(0);
        service.audioFocusHandler.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        send("PAUSE", -1);
        service.audioFocusHandler.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
    }

    @Test
    public void refusedFocusPlaysNothing() {
        // The shadow AudioManager refuses only the next focus request.
        shadowOf(app.getSystemService(AudioManager.class)).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        play(0);
        assertFalse(service.player.mediaPlayer.isPlaying());
        // A refused request leaves the player unstarted and the state Paused rather than Stopped.
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
    }

    @Test
    public void playerErrorStopsAndIsReported() {
        play(0);
        // Simulates a player error (what 1, extra 0); the service must stop and broadcast a
        // message naming the track title.
        shadowOf(service.player.mediaPlayer).invokeErrorListener(1, 0);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("[Unable to play Track 1]", sent("ERROR", "ERROR_MESSAGE").toString());
    }
}
