/*
 * Exercises Playlist's navigation, next with an advance reason and previous, under each shuffle
 * and repeat mode, plus its JSON round trip through PlaylistLoader. The static playlist() helper
 * is shared with AudioServiceTest: it builds n remote tracks titled "Track 1" upward, with URLs on
 * the local test server, starting at index 0.
 */
package com.mivorio.dev137436.app280497;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    static Playlist playlist(int tracks, Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
        String[] files = new String[tracks];
        String[] titles = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "http://localhost:8337/episode" + (i + 1) + ".mp3";
            titles[i] = "Track " + (i + 1);
            types[i] = "remote";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("test", "Test").addTracks(files, titles, new String[0], types);
        builder.shuffleMode = shuffle;
        builder.repeatMode = repeat;
        Playlist playlist = builder.build();
        // Tests count positions from here, so every playlist starts at index 0.
        playlist.setCurrentIndex(0);
        return playlist;
    }

    @Test
    public void sequentialEndsStopUnlessRepeatingAll() {
        Playlist off = playlist(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // With OFF there is nothing before the first track.
        assertFalse(off.previous());
        assertTrue(off.next(Playlist.AdvanceReason.MANUAL));
        assertTrue(off.next(Playlist.AdvanceReason.COMPLETED));
        // At the last of three tracks a completion with OFF fails, and the index stays 2.
        assertFalse(off.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, off.getCurrentIndex());

        Playlist all = playlist(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps both ways: previous from 0 goes to 2, and next from 2 goes to 0.
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());
        assertTrue(all.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, all.getCurrentIndex());

        // One track: a finished track plays again, a skip moves on and stops at the end.
        Playlist one = playlist(2, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK replays a finished track at index 0, while a manual skip moves to 1 and then
        // fails at the end of the two tracks.
        assertTrue(one.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, one.getCurrentIndex());
        assertTrue(one.next(Playlist.AdvanceReason.MANUAL));
        assertFalse(one.next(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shufflePlaysEachTrackOnceThenStopsOrStartsOver() {
        Playlist off = playlist(5, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        Set<Integer> played = new HashSet<>();
        played.add(off.getCurrentIndex());
        int[] order = new int[5];
        // Four completions must visit the four other tracks, with no repeats before all five have
        // played.
        for (int i = 1; i < 5; i++) {
            assertTrue(off.next(Playlist.AdvanceReason.COMPLETED));
            order[i] = off.getCurrentIndex();
            played.add(order[i]);
        }
        assertEquals(5, played.size());
        assertFalse(off.next(Playlist.AdvanceReason.COMPLETED));
        assertTrue(off.previous());
        // previous retraces the order actually played, landing on the track before the last one
        // rather than a new random pick.
        assertEquals(order[3], off.getCurrentIndex());

        Playlist all = playlist(3, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
        // Seven completions over three tracks cross the end of a shuffle round twice; the index
        // must stay valid throughout.
        for (int i = 0; i < 7; i++) {
            assertTrue(all.next(Playlist.AdvanceReason.COMPLETED));
        }
        assertTrue(all.isValidIndex(all.getCurrentIndex()));
    }

    @Test
    public void savedPlaylistLoadsBackTheSame() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist saved = playlist(3, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ONE_TRACK);
        saved.setCurrentIndex(2);
        saved.getItem(1).duration = 90;
        saved.getItem(1).date = "Mon, 01 Jan 2024 10:00:00 GMT";
        // Saved under a name, then read back by a separate loader that was given only that name.
        new Playlist.PlaylistLoader(saved).save(context, "test.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, "test.json");
        Playlist loaded = loader.load(context);
        // Beyond isEqualTo, the fields are checked one by one, including the "remote" type string
        // coming back as REMOTE_FILE.
        assertTrue(loaded.isEqualTo(saved));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals("Track 2", loaded.getItem(1).title);
        assertEquals(90, loaded.getItem(1).duration);
        assertEquals(saved.getItem(1).date, loaded.getItem(1).date);
        assertEquals(AudioItem.TrackType.REMOTE_FILE, loaded.getItem(1).trackType);
    }
}
