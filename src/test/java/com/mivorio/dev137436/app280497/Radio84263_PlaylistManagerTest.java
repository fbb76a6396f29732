/*
 * Drives the playlist manager service through intents and reads back its result broadcast and
 * stored status. A single test takes one file, radio.json, through expand-and-save, a fresh load,
 * a load refused for age, and then a cancelled load and expand. Each step depends on the state the
 * one before it left, so the steps can't be reordered.
 */
package com.mivorio.dev137436.app280497;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Radio84263_PlaylistManagerTest {
    static final String P = "com.mivorio.dev137436.app280497.";
    /**
     * Prefix of the manager's extra names; actions and broadcasts use a longer prefix that
     * includes Radio84263.
     */
    static final String M = P + "PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();

    /**
     * Copies the given extras into a new intent and sets the action, target class and the shared
     * file name, then starts the service and runs the host. It returns the action of the latest
     * broadcast with its prefix removed, and throws IndexOutOfBoundsException when nothing was
     * ever broadcast.
     */
    private String send(String action, Intent extras) {
        app.startService(new Intent(extras).setAction(P + "Radio84263.PlaylistManager.action." + action)
                .setClass(app, Radio84263_PlaylistManager.class).putExtra(M + "FILENAME", "radio.json"));
        host.run();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction().replace(P + "Radio84263.PlaylistManager.broadcast.", "");
    }

    @Test
    public void expandsSavesAndLoadsWithinItsAgeLimit() {
        Radio84263_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Radio84263", "Radio").build());
        assertEquals("PLAYLIST_SAVED", send("EXPAND", new Intent()
                .putExtra(M + "FILES_RES_ID", R.array.Radio84263_track_files)
                .putExtra(M + "TITLES_RES_ID", R.array.Radio84263_track_titles)
                .putExtra(M + "DESCRIPTIONS_RES_ID", R.array.Radio84263_track_descriptions)
                .putExtra(M + "TRACK_TYPES_RES_ID", R.array.Radio84263_track_types)
                .putExtra(M + "SAVE_AFTER_EXPANDING", true)));
        assertEquals(2, Radio84263_PlaylistManager.getCurrentPlaylist().size());
        assertEquals(PlaylistStatus.SAVED, Radio84263_PlaylistManager.readStatus(app));

        // Clearing the playlist here means the id checked below can only have come from the file.
        Radio84263_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED", send("LOAD", new Intent().putExtra(M + "MAX_AGE_MILLISECS", 60_000L)));
        assertEquals("Radio84263", Radio84263_PlaylistManager.getCurrentPlaylist().id);
        assertEquals(PlaylistStatus.FRESH, Radio84263_PlaylistManager.readStatus(app));

        // Back-dating the file by 120,000 ms puts it at twice the 60,000 ms limit, so the same
        // load is now refused and the playlist stays null.
        new File(app.getFilesDir(), "radio.json").setLastModified(System.currentTimeMillis() - 120_000L);
        Radio84263_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("PLAYLIST_NOT_LOADED", send("LOAD", new Intent().putExtra(M + "MAX_AGE_MILLISECS", 60_000L)));
        assertEquals(PlaylistStatus.STALE, Radio84263_PlaylistManager.readStatus(app));
        assertNull(Radio84263_PlaylistManager.getCurrentPlaylist());

        // A cancelled manager reports its next load as cancelled.
        Radio84263_PlaylistManager manager = host.service(Radio84263_PlaylistManager.class);
        // CANCEL is delivered straight to the instance with startId 1, not through send, so no
        // broadcast is checked for it.
        manager.onStartCommand(new Intent(P + "Radio84263.PlaylistManager.action.CANCEL"), 0, 1);
        assertEquals("ERROR", send("LOAD", new Intent().putExtra(M + "MAX_AGE_MILLISECS", 0L)));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Radio84263_PlaylistManager.readStatus(app));
        // ...and its next expand as cancelled, with one error broadcast.
        Radio84263_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Radio84263", "Radio").build());
        // Cleared so that the count below holds only the broadcasts of this expand.
        shadowOf(app).clearBroadcastIntents();
        assertEquals("ERROR", send("EXPAND", new Intent()));
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio84263_PlaylistManager.readStatus(app));
        host.shutDown();
    }
}
