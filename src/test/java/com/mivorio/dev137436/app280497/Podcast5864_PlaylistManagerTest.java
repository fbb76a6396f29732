/*
 * Exercises the playlist manager service by calling onHandleIntent directly with expand, load and
 * cancel intents, then checking the status readStatus returns, the last broadcast action and the
 * static current playlist. Expansion fetches feeds over HTTP, so tests start and stop a local
 * server around the call, run with none to force failures, or bind a socket that never answers to
 * reach the timeout. The current playlist lives in static state on Podcast5864_PlaylistManager and
 * is reset in setUp to an empty one with id Podcast5864. Broadcasts pile up on the shadow
 * application, so lastBroadcast looks only at the newest.
 */
package com.mivorio.dev137436.app280497;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Podcast5864_PlaylistManagerTest {
    /**
     * Package prefix of the manager's actions and broadcasts; M extends it into the prefix of the
     * manager's extras.
     */
    static final String P = "com.mivorio.dev137436.app280497.";
    static final String M = P + "PlaylistManager.extra.";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private Podcast5864_PlaylistManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // onHandleIntent is called directly below, so each call runs on the calling thread and is
        // finished before the next assertion.
        manager = Robolectric.buildService(Podcast5864_PlaylistManager.class).create().get();
        Podcast5864_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Podcast5864", "Podcast").build());
    }

    /**
     * Names the four string-array resources that describe the tracks, the file to save to, and the
     * save flag that leads to the SAVED status and PLAYLIST_SAVED broadcast below.
     */
    private Intent expand() {
        return new Intent(P + "Podcast5864.PlaylistManager.action.EXPAND")
                .putExtra(M + "FILES_RES_ID", R.array.Podcast5864_track_files)
                .putExtra(M + "TITLES_RES_ID", R.array.Podcast5864_track_titles)
                .putExtra(M + "DESCRIPTIONS_RES_ID", R.array.Podcast5864_track_descriptions)
                .putExtra(M + "TRACK_TYPES_RES_ID", R.array.Podcast5864_track_types)
                .putExtra(M + "FILENAME", "podcast.json")
                .putExtra(M + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Loads the same file that the expand request saves to.
     */
    private Intent load() {
        return new Intent(P + "Podcast5864.PlaylistManager.action.LOAD").putExtra(M + "FILENAME", "podcast.json");
    }

    /**
     * Returns the newest broadcast's action with the broadcast prefix removed, such as
     * PLAYLIST_SAVED; with no broadcasts sent, get(-1) throws IndexOutOfBoundsException.
     */
    private String lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction().replace(P + "Podcast5864.PlaylistManager.broadcast.", "");
    }

    @Test
    public void expandsTheFeedIntoEpisodesSavesAndReloadsWithinADay() throws Exception {
        LocalServer server = new LocalServer(new File("stubs/server/www"), LocalServer.DEFAULT_PORT).start();
        try {
            // The server is stopped in finally even if expansion throws, so the port is free for
            // later tests.
            manager.onHandleIntent(expand());
        } finally {
            server.stop();
        }
        Playlist playlist = Podcast5864_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, playlist.size());
        // Index 0 holds episode 3, so the expanded list starts from the third episode.
        assertEquals("http://localhost:8337/episode3.mp3", playlist.getUri(0));
        assertEquals("Episode 3: Wrapping up", playlist.getItem(0).title);
        assertEquals("Mivorio", playlist.author);
        // The id is kept from the playlist set in setUp, while the author only appears after
        // expansion.
        assertEquals("Podcast5864", playlist.id);
        assertEquals(PlaylistStatus.SAVED, Podcast5864_PlaylistManager.readStatus(app));
        assertEquals("PLAYLIST_SAVED", lastBroadcast());

        // Clearing the current playlist first means the size of 3 below can only come from the
        // saved file.
        Podcast5864_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(load());
        assertEquals("PLAYLIST_LOADED", lastBroadcast());
        assertEquals(PlaylistStatus.FRESH, Podcast5864_PlaylistManager.readStatus(app));
        assertEquals(3, Podcast5864_PlaylistManager.getCurrentPlaylist().size());

        // A saved list more than a day old is stale and left unloaded.
        File saved = new File(app.getFilesDir(), "podcast.json");
        // 25 * 3600 * 1000 = 90,000,000 ms, 25 hours back, just past one day; setLastModified
        // returns false if the time could not be set, which the assert catches.
        assertTrue(saved.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L));
        manager.onHandleIntent(load());
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
        assertEquals(PlaylistStatus.STALE, Podcast5864_PlaylistManager.readStatus(app));
    }

    @Test
    public void expansionFailsWithoutFeedOrPlaylistAndStopsWhenCancelled() {
        // No server: the feed cannot be fetched.
        manager.onHandleIntent(expand());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast5864_PlaylistManager.readStatus(app));
        assertEquals("ERROR", lastBroadcast());

        // The failed expansion saved nothing, so loading finds no file and reports NOT_FOUND.
        manager.onHandleIntent(load());
        assertEquals(PlaylistStatus.NOT_FOUND, Podcast5864_PlaylistManager.readStatus(app));

        Podcast5864_PlaylistManager.setCurrentPlaylist(null);
        // Without a current playlist, expansion also ends in ERROR_EXPANDING.
        manager.onHandleIntent(expand());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast5864_PlaylistManager.readStatus(app));

        Podcast5864_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Podcast5864", "Podcast").build());
        // A cancel delivered through onStartCommand before the expansion begins still stops that
        // expansion.
        manager.onStartCommand(new Intent(P + "Podcast5864.PlaylistManager.action.CANCEL"), 0, 1);
        // Clearing here lets the size check count only what the cancelled expansion sends: exactly
        // one broadcast.
        shadowOf(app).clearBroadcastIntents();
        manager.onHandleIntent(expand());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast5864_PlaylistManager.readStatus(app));
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void expansionKeepsPlainTracksReadsChannelAndEpisodeFieldsAndSkipsEpisodesWithoutFile() throws Exception {
        File www = tmp.newFolder();
        // A channel with title, description, itunes author and image, one item with date, duration
        // and an mp3 enclosure, and one item with no enclosure.
        Files.write(new File(www, "feed.xml").toPath(), ("<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Show</title><description>About</description>"
                + "<itunes:author>Host</itunes:author><image><url>http://localhost:8337/i.png</url><title>Logo</title></image>"
                + "<item><title>One</title><pubDate>Wed, 18 Nov 2026 08:00:00 GMT</pubDate><itunes:duration>1:02:03</itunes:duration>"
                + "<enclosure url=\"http://localhost:8337/one.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>No file</title></item></channel></rss>").getBytes("UTF-8"));
        LocalServer server = new LocalServer(www, LocalServer.DEFAULT_PORT).start();
        Playlist playlist;
        try {
            // Expansion happens while the playlist is built, since the server stops right after;
            // the feed entry is replaced by its episodes and the remote entry is kept as given.
            playlist = new Playlist.PlaylistBuilder("id", "").addTracks(
                    new String[] {"http://localhost:8337/feed.xml", "http://localhost:8337/plain.mp3"},
                    new String[] {"Feed", "Plain"}, new String[] {"", ""}, new String[] {"feed", "remote"}).build();
        } finally {
            server.stop();
        }
        // Two entries: the feed's one item with a file and the plain track; the item without an
        // enclosure is dropped.
        assertEquals(2, playlist.size());
        AudioItem episode = playlist.getItem(0);
        assertEquals("http://localhost:8337/one.mp3", episode.uri);
        assertEquals("One", episode.title);
        assertEquals("Wed, 18 Nov 2026 08:00:00 GMT", episode.date);
        // The duration 1:02:03 is read as hours, minutes and seconds: 3600 + 120 + 3 = 3723.
        assertEquals(3723, episode.duration);
        assertEquals("Plain", playlist.getItem(1).title);
        assertEquals("Show", playlist.title);
        assertEquals("About", playlist.description);
        assertEquals("Host", playlist.author);
        assertEquals("http://localhost:8337/i.png", playlist.imageUrl);
        // sourceUrl keeps the feed's own address, while imageUrl comes from the channel image.
        assertEquals("http://localhost:8337/feed.xml", playlist.sourceUrl);
    }

    @Test
    public void aDamagedSavedListIsALoadingError() throws Exception {
        // A lone opening brace is not valid JSON; loading reports ERROR_LOADING rather than
        // NOT_FOUND.
        Files.write(new File(app.getFilesDir(), "podcast.json").toPath(), "{".getBytes());
        manager.onHandleIntent(load());
        assertEquals(PlaylistStatus.ERROR_LOADING, Podcast5864_PlaylistManager.readStatus(app));
    }

    @Test
    public void expansionFromAServerThatNeverAnswersEndsInErrorOrWhenCancelledInCancel() throws Exception {
        // Accepts and never answers: each expand ends at its 60 s read timeout, the second 5 s after the first.
        try (ServerSocket silent = new ServerSocket(LocalServer.DEFAULT_PORT)) {
            Thread cancelled = new Thread(() -> manager.onHandleIntent(expand()));
            cancelled.start();
            // Returns once the first expand connects, so the cancel below lands while that expand
            // waits for a reply.
            silent.accept();
            manager.onStartCommand(new Intent(P + "Podcast5864.PlaylistManager.action.CANCEL"), 0, 1);
            Thread.sleep(5000);
            // A second service instance: the cancel sent to the first does not reach it, so its
            // expansion must end as an error.
            Podcast5864_PlaylistManager other = Robolectric.buildService(Podcast5864_PlaylistManager.class).create().get();
            Thread failed = new Thread(() -> other.onHandleIntent(expand()));
            failed.start();
            // 80 s leaves room over the 60 s timeout; the status then reads CANCELLED_EXPANDING
            // because the second expand, started 5 s later, has not finished yet.
            cancelled.join(80_000);
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast5864_PlaylistManager.readStatus(app));
            // The second expand ends inside this 10 s wait, and its ERROR_EXPANDING replaces the
            // earlier status.
            failed.join(10_000);
            assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast5864_PlaylistManager.readStatus(app));
        }
    }
}
