/*
 * Drives the list and episode screens through Robolectric against a local HTTP server that serves
 * stub files, checking what the episode screen shows and how play, pause, seek, download and
 * delete reach the audio and cache services. Each test builds activities, acts on a view or menu
 * item, then calls host.settle before asserting on services fetched from host. A new server and a
 * new Host are made before each test and shut down after it. The last test replaces the host
 * partway through to model a restart and checks that a download outlives it.
 */
package com.mivorio.dev137436.app280497;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Podcast5864_EpisodeTest {
    /**
     * Package prefix of the app's intent actions, used below to build action names such as the
     * cache service's start action.
     */
    static final String P = "com.mivorio.dev137436.app280497.";
    /**
     * Remote file of the list's second row; it names port 8337, so it only resolves while the
     * local server listens there.
     */
    static final String EPISODE2 = "http://localhost:8337/episode2.mp3";

    private LocalServer server;
    private Host host;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Started before the host and stopped after it in tearDown, so the server is up for the
        // host's whole life in every test.
        server = new LocalServer(new File("stubs/server/www"), LocalServer.DEFAULT_PORT).start();
        // Reports external storage as mounted, so code that checks the storage state finds it
        // available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
    }

    @After
    public void tearDown() {
        host.shutDown();
        server.stop();
    }

    /**
     * Reads a TextView's text as a String; a view of another type gives a ClassCastException and a
     * missing one a NullPointerException.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void tappedEpisodeShowsItsDetailsPlaysAndDownloadsFromItsMenu() throws Exception {
        Podcast5864 list = Robolectric.buildActivity(Podcast5864.class).setup().get();
        host.settle();
        // Tapping row index 1 starts the episode screen; the started intent is read back from the
        // shadow application and handed to a second buildActivity.
        list.onItemClick(1);
        Intent open = shadowOf(app).getNextStartedActivity();
        Podcast5864_Episode episode = Robolectric.buildActivity(Podcast5864_Episode.class, open).setup().get();
        host.settle();

        View root = episode.getWindow().getDecorView();
        assertEquals("Episode 2: Going on", text(root, R.id.title_text));
        assertEquals("2 of 3", text(root, R.id.track_text));
        // Only checks that the date text contains "25", leaving the rest of its format open.
        assertTrue(text(root, R.id.date_text).contains("25"));

        root.findViewById(R.id.play).performClick();
        host.settle();
        AudioService player = host.service(AudioService.class);
        assertEquals(EPISODE2, player.getCurrentItem().uri);
        assertTrue(player.isPlaying());
        root.findViewById(R.id.pause).performClick();
        host.settle();
        assertTrue(player.isPaused());

        SeekBar seekBar = (SeekBar) root.findViewById(R.id.seekbar);
        // Calls the listener directly with 30000 and fromUser true, as a drag would; both the
        // cache's stored position for EPISODE2 and the player's position must then be 30000.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30_000, true);
        host.settle();
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertEquals(30_000, cache.getInt(EPISODE2));
        assertEquals(30_000, player.getCurrentPosition());

        // Download is sent through a RoboMenuItem, so no real menu is needed; delete is taken from
        // the toolbar menu instead, to check it became visible once the episode was cached.
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.download));
        host.settle();
        assertTrue(cache.isCached(EPISODE2));
        File file = new File(cache.getString(EPISODE2));
        assertTrue(file.exists());
        MenuItem delete = ((Toolbar) episode.findViewById(R.id.toolbar)).getMenu().findItem(R.id.delete);
        assertTrue(delete.isVisible());
        episode.onOptionsItemSelected(delete);
        host.settle();
        // Delete must both drop the cache entry and remove the file whose path the cache returned.
        assertFalse(cache.isCached(EPISODE2) || file.exists());
    }

    @Test
    public void aLocalEpisodeTappedBeforeTheCacheServiceBindsStillPlays() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // The one track is typed local and named by a bare file name.
        Podcast5864_PlaylistManager.setCurrentPlaylist(builder.addTracks(new String[] {"episode1.mp3"},
                new String[] {"Episode 1"}, new String[0], new String[] {"local"}).build());
        // Makes binding with the cache service's start action fail, so play must work with no
        // cache service bound.
        shadowOf(app).declareActionUnbindable(P + "AudioCache.action.START");
        Podcast5864_Episode episode = Robolectric.buildActivity(Podcast5864_Episode.class,
                new Intent(app, Podcast5864_Episode.class).putExtra("TRACK_INDEX", 0)).setup().get();
        host.settle();
        episode.findViewById(R.id.play).performClick();
        host.settle();
        // The player's current item keeps the bare file name as its uri.
        assertEquals("episode1.mp3", host.service(AudioService.class).getCurrentItem().uri);
    }

    @Test
    public void downloadPlayModeFetchesTheEpisodeThenPlaysItFromTheCache() throws Exception {
        // commit writes the play mode synchronously, so it is stored before the list screen is
        // built.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(PodcastPreferencesFragment.PREF_PLAY_MODE, "DOWNLOAD").commit();
        // Clears the static current playlist so the list screen does not start from one left by an
        // earlier test.
        Podcast5864_PlaylistManager.setCurrentPlaylist(null);
        Podcast5864 list = Robolectric.buildActivity(Podcast5864.class).setup().get();
        host.settle();
        list.onItemClick(1);
        Podcast5864_Episode episode = Robolectric.buildActivity(Podcast5864_Episode.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        host.settle();

        episode.findViewById(R.id.play).performClick();
        host.settle();
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertTrue(cache.isCached(EPISODE2));
        assertTrue(new File(cache.getString(EPISODE2)).exists());
        AudioService player = host.service(AudioService.class);
        assertEquals(EPISODE2, player.getCurrentItem().uri);
        // In DOWNLOAD mode a single click both fills the cache and starts playback, and that
        // playback is from the cached copy.
        assertTrue(player.isPlaying() && player.isCachedPlayback());
    }

    @Test
    public void aDownloadFromTheListIsKeptByTheEpisodeScreenTheListAndARestart() throws Exception {
        ActivityController<Podcast5864> controller = Robolectric.buildActivity(Podcast5864.class).setup();
        Podcast5864 list = controller.get();
        host.settle();
        // Context action on row 1 through the helper in Podcast5864Test; the assertions below
        // expect that row's episode to show as Downloaded afterwards.
        list.onContextItemSelected(Podcast5864Test.contextItem(12, 1));
        host.settle();
        list.onItemClick(1);
        // The list is paused and stopped while the episode screen is in front, and restarted and
        // resumed below, so its row status is read after coming back.
        controller.pause().stop();
        Podcast5864_Episode episode = Robolectric.buildActivity(Podcast5864_Episode.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        host.settle();
        assertEquals("Downloaded", text(episode.getWindow().getDecorView(), R.id.status_text));
        controller.restart().resume();
        host.settle();
        assertEquals("Downloaded", Podcast5864Test.rowStatus(list, 1));

        // Shutting the host down and making a new one, with a fresh list screen, models an app
        // restart; the earlier download must still be found.
        host.shutDown();
        host = new Host();
        list = Robolectric.buildActivity(Podcast5864.class).setup().get();
        host.settle();
        // Another context action on the same row; after it the player must be playing EPISODE2
        // from the cache rather than streaming it.
        list.onContextItemSelected(Podcast5864Test.contextItem(15, 1));
        host.settle();
        AudioService player = host.service(AudioService.class);
        assertEquals(EPISODE2, player.getCurrentItem().uri);
        assertTrue(player.isPlaying() && player.isCachedPlayback());
    }
}
