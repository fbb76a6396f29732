/*
 * End-to-end tests of the Podcast5864 screen against a LocalServer serving a copy of
 * stubs/server/www made for each test, so a test may edit the feed or delete episodes without
 * touching the stubs. Host runs AudioService, AudioCacheService and FileDownloader; host.settle()
 * after each action lets started intents and download threads finish before anything is asserted.
 * Context-menu choices are built by contextItem, with the row in the item id and the action in the
 * group id. Before reopening the screen, tests clear the playlist Podcast5864_PlaylistManager
 * holds statically, so the new activity loads it again.
 */
package com.mivorio.dev137436.app280497;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Podcast5864Test {
    static final String P = "com.mivorio.dev137436.app280497.";
    static final String EPISODE3 = "http://localhost:8337/episode3.mp3";
    static final String EPISODE2 = "http://localhost:8337/episode2.mp3";

    @Rule
    public TemporaryFolder www = new TemporaryFolder();
    private LocalServer server;
    private Host host;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Copying keeps each test's feed edits and deletions out of the shared stubs.
        for (File file : new File("stubs/server/www").listFiles()) {
            Files.copy(file.toPath(), www.getRoot().toPath().resolve(file.getName()));
        }
        server = new LocalServer(www.getRoot(), LocalServer.DEFAULT_PORT).start();
        // Host comes after the server because its constructor already creates services.
        host = new Host();
    }

    @After
    public void tearDown() {
        host.shutDown();
        server.stop();
    }

    /**
     * onContextItemSelected reads the row from the item id and the action from the group id, so
     * both must be set this way.
     */
    static RoboMenuItem contextItem(int action, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(action);
        return item;
    }

    @Test
    public void expandsTheFeedThenStreamsDownloadsAndDeletesEpisodes() throws Exception {
        Podcast5864 activity = Robolectric.buildActivity(Podcast5864.class).setup().get();
        // Once settled the feed has been fetched: three rows, and the list saved to
        // Podcast5864_playlist.json.
        host.settle();
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertTrue(new File(app.getFilesDir(), "Podcast5864_playlist.json").exists());

        activity.onContextItemSelected(contextItem(14, 0));
        host.settle();
        AudioService player = host.service(AudioService.class);
        // Group 14 on row 0 must leave the service's current item as EPISODE3.
        assertEquals(EPISODE3, player.getCurrentItem().uri);

        AudioCacheService cache = host.service(AudioCacheService.class);
        activity.onContextItemSelected(contextItem(12, 1));
        host.settle();
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getType(EPISODE2));
        // For a downloaded URL the cache service's getString gives the local file's path.
        File file = new File(cache.getString(EPISODE2));
        assertTrue(file.exists());
        // Without measure and layout the RecyclerView has no row views to read.
        list.measure(0, 0);
        list.layout(0, 0, 400, 800);
        TextView rowStatus = list.getLayoutManager().findViewByPosition(1).findViewById(R.id.row_status);
        assertEquals("Downloaded", rowStatus.getText().toString());

        activity.onContextItemSelected(contextItem(19, 1));
        host.settle();
        assertFalse(file.exists());
        // Group 19 on row 1 must delete the file and drop the cache entry.
        assertFalse(cache.isCached(EPISODE2));
    }

    @Test
    public void reopenedWithinADayLoadsTheSavedListAndRefreshExpandsAgain() throws Exception {
        Robolectric.buildActivity(Podcast5864.class).setup();
        host.settle();
        File feed = new File(www.getRoot(), "podcast.xml");
        String text = new String(Files.readAllBytes(feed.toPath()), StandardCharsets.UTF_8);
        // Adds a fourth item at the top of the feed; its "?4" query keeps its URL distinct from
        // episode1's.
        Files.write(feed.toPath(), text.replaceFirst("<item>", "<item><title>Episode 4</title>"
                + "<enclosure url=\"http://localhost:8337/episode1.mp3?4\" type=\"audio/mpeg\" /></item><item>")
                .getBytes(StandardCharsets.UTF_8));

        Podcast5864_PlaylistManager.setCurrentPlaylist(null);
        Podcast5864 again = Robolectric.buildActivity(Podcast5864.class).setup().get();
        host.settle();
        RecyclerView list = again.findViewById(R.id.recycler);
        // Reopened soon after, the screen shows the saved three rows rather than the edited feed.
        assertEquals(3, list.getAdapter().getItemCount());

        again.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        host.settle();
        // Refresh fetches the edited feed again, giving four rows.
        assertEquals(4, list.getAdapter().getItemCount());
    }

    @Test
    public void controlBarDrivesTheService() throws Exception {
        Podcast5864 activity = Robolectric.buildActivity(Podcast5864.class).setup().get();
        host.settle();
        AudioService player = host.service(AudioService.class);
        click(activity, R.id.play);
        // Play with no row chosen starts the first row, EPISODE3.
        assertEquals(DataSource.toDataSource(EPISODE3), shadowOf(player.player.mediaPlayer).getDataSource());
        assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // 2.5 s of simulated time shows as 0:02, the half second dropped.
        assertEquals("0:02", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        assertFalse(((TextView) activity.findViewById(R.id.track_title)).getText().toString().isEmpty());
        click(activity, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, player.getPlaybackState());
        click(activity, R.id.next);
        assertEquals(DataSource.toDataSource(EPISODE2), shadowOf(player.player.mediaPlayer).getDataSource());
        click(activity, R.id.prev);
        // next moves to row 1 (EPISODE2), and prev brings the service back to index 0.
        assertEquals(0, player.trackIndex);
        click(activity, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, player.getPlaybackState());
        click(activity, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        click(activity, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        // Starting from OFF, each click advances the repeat mode: ONE_TRACK, ALL_TRACKS, then OFF
        // again.
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.ONE_TRACK,
                Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
            click(activity, R.id.indicator_repeat);
            assertEquals(mode, player.getPlaylist().repeatMode);
        }
    }

    private void click(Podcast5864 activity, int id) {
        activity.findViewById(id).performClick();
        // run() rather than settle(): control-bar intents need no background threads.
        host.run();
    }

    @Test
    public void reopenedWhilePlayingKeepsTheServicesCurrentEpisode() throws Exception {
        Podcast5864 first = Robolectric.buildActivity(Podcast5864.class).setup().get();
        host.settle();
        first.onContextItemSelected(contextItem(14, 0));
        host.settle();
        click(first, R.id.next);
        AudioService player = host.service(AudioService.class);
        assertEquals(1, player.trackIndex);

        // The service keeps playing index 1 while the screen is rebuilt from scratch.
        Podcast5864_PlaylistManager.setCurrentPlaylist(null);
        Podcast5864 again = Robolectric.buildActivity(Podcast5864.class).setup().get();
        host.settle();
        // The reopened screen must adopt the service's index instead of resetting it.
        assertEquals(1, player.getPlaylist().getCurrentIndex());
        again.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        // goto_current_track opens the track screen with TRACK_INDEX 1.
        assertEquals(1, shadowOf(app).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));
        click(again, R.id.next);
        // next continues from the service's index, not from the start.
        assertEquals(2, player.trackIndex);
    }

    /**
     * Lays out the list first, since a row's view exists only after layout.
     */
    static String rowStatus(Podcast5864 activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 400, 800);
        return ((TextView) list.getLayoutManager().findViewByPosition(position).findViewById(R.id.row_status)).getText().toString();
    }

    @Test
    public void aMissingEpisodeShowsTheDownloadersMessageAndACancelledDownloadStaysCancelled() throws Exception {
        // Episode 2 answers 404; episode 1's enclosure becomes the endless stream.
        Files.delete(www.getRoot().toPath().resolve("episode2.mp3"));
        // Replaces every mention of episode1.mp3 in the feed, so row 2 downloads the endless
        // stream.
        File feed = new File(www.getRoot(), "podcast.xml");
        Files.write(feed.toPath(), new String(Files.readAllBytes(feed.toPath()), StandardCharsets.UTF_8)
                .replace("episode1.mp3", "stream").getBytes(StandardCharsets.UTF_8));
        Podcast5864_PlaylistManager.setCurrentPlaylist(null);
        Podcast5864 activity = Robolectric.buildActivity(Podcast5864.class).setup().get();
        host.settle();
        activity.onContextItemSelected(contextItem(12, 1));
        host.settle();
        // The toast carries the downloader's own HTTP message, and the row shows Error.
        assertEquals("HTTP 404 for " + EPISODE2, ShadowToast.getTextOfLatestToast());
        assertEquals("Error", rowStatus(activity, 1));

        activity.onContextItemSelected(contextItem(12, 2));
        // Delivered by hand: host.run() would idle the service's looper until onHandleIntent
        // returned, which never happens for the endless stream.
        host.service(FileDownloader.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        File file = new File(host.service(AudioCacheService.class).getString("http://localhost:8337/stream"));
        // Waits up to 5 s for bytes to arrive, so the cancel hits a download in progress.
        for (int i = 0; i < 250 && file.length() == 0; i++)
            Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
        activity.onContextItemSelected(contextItem(13, 2));
        host.settle();
        // After group 13 on row 2 the row must read "Download cancelled" and keep that status once
        // settled.
        assertEquals("Download cancelled", rowStatus(activity, 2));
    }

    @Test
    public void reopenedWhileStreamingResumesQueuedDownloadsOnWifiAndUnmarksMissingFiles() throws Exception {
        // The controller is kept so the first screen can go through pause, stop and destroy later.
        ActivityController<Podcast5864> first = Robolectric.buildActivity(Podcast5864.class).setup();
        host.settle();
        AudioCacheService cache = host.service(AudioCacheService.class);
        first.get().onContextItemSelected(contextItem(12, 2));
        host.settle();
        // Row 2's download finishes here; its path is kept so the file can be deleted behind the
        // cache's back.
        File episode1 = new File(cache.getString("http://localhost:8337/episode1.mp3"));
        // EPISODE2 is marked queued without being downloaded.
        cache.putItem(EPISODE2, CacheItem.Status.QUEUED);
        // Starting playback leaves the service streaming when the screen reopens.
        first.get().onContextItemSelected(contextItem(14, 0));
        host.settle();
        assertEquals("Queued", rowStatus(first.get(), 1));
        first.pause().stop().destroy();
        assertTrue(episode1.delete());
        // An active Wi-Fi network is what lets the reopened screen resume queued downloads.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        Podcast5864 again = Robolectric.buildActivity(Podcast5864.class).setup().get();
        host.settle();
        // The queued episode has now been downloaded.
        assertEquals("Downloaded", rowStatus(again, 1));
        assertTrue(new File(cache.getString(EPISODE2)).exists());
        // With its file gone, row 2 is no longer shown as downloaded, and its context menu offers
        // Download again.
        assertFalse("Downloaded".equals(rowStatus(again, 2)));
        ContextMenuBuilder menu = new ContextMenuBuilder(again);
        again.onCreateItemMenu(menu, 2);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            titles.add(menu.getItem(i).getTitle().toString());
        assertTrue(titles.toString(), titles.contains("Download"));
    }
}
