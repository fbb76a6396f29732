/*
 * Drives SoundboardService through its intent actions in one sequence, because each step relies on
 * the playback state the previous one left. send builds an intent for the service with the given
 * action and copies in the given extras. It starts that intent on the application and runs host
 * before any state is read. The two-track playlist makes SKIP and the per-track titles checkable.
 */
package com.mivorio.dev137436.app280497;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    /**
     * Prefix of the action and extra names, so "PLAY" becomes
     * com.mivorio.dev137436.app280497.soundboard.action.PLAY.
     */
    static final String P = "com.mivorio.dev137436.app280497.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private final SoundboardService service = host.service(SoundboardService.class);

    private void send(String action, Intent extras) {
        app.startService(new Intent(extras).setAction(P + "soundboard.action." + action)
                .setClass(app, SoundboardService.class));
        host.run();
    }

    private void send(String action) {
        send(action, new Intent());
    }

    @Test
    public void answersEachOfItsActions() {
        // Track 0 is an asset titled Jingle, and track 1 is a remote file on the local server
        // titled Episode.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("sounds", "Sounds").addTracks(
                new String[]{"Radio84263_jingle.mp3", "http://localhost:8337/episode1.mp3"},
                new String[]{"Jingle", "Episode"}, new String[0], new String[]{"asset", "remote"});
        service.setPlaylist(builder.build());

        send("PLAY", new Intent().putExtra(P + "extra.TRACK_INDEX", 0));
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        // Advancing the main looper two seconds moves playback forward, so the position checks
        // after it can fail.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Play while playing starts the sound over.
        send("PLAY");
        assertEquals(0, service.getCurrentPosition());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        send("REWIND");
        assertEquals(0, service.getCurrentPosition());

        send("PAUSE");
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        // PLAY_IF_PAUSED is given the paused item itself, as read back from the service.
        send("PLAY_IF_PAUSED", new Intent().putExtra(P + "extra.AUDIO_ITEM", service.getCurrentItem()));
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        send("PAUSE_IF_PLAYING");
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());

        send("SKIP");
        assertEquals("Episode", service.getNowPlayingText());
        send("URL", new Intent().putExtra(P + "extra.FROM_URI", "http://localhost:8337/episode2.mp3"));
        assertEquals("http://localhost:8337/episode2.mp3", service.getCurrentItem().uri);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        send("STOP");
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertNull(shadowOf(service).getLastForegroundNotification());
        host.shutDown();
    }
}
