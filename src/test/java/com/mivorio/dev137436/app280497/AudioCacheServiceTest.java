/*
 * Drives AudioCacheService against the local server through several paths: a full download into
 * the cache, a repeat request served from the cache, and deletion, including one that ends after
 * the service is gone. It also covers the item status as the downloader's broadcasts arrive, and
 * the saving and loading of named cache indexes. Host supplies the service and runs its background
 * work. Every check reads either the service's own state or the broadcasts recorded by the shadow
 * application.
 */
package com.mivorio.dev137436.app280497;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name used below, for example P + "extra.FROM_URI".
     */
    static final String P = "com.mivorio.dev137436.app280497.";
    /**
     * Served by the local server from stubs/server/www/episode1.mp3, the file the first test
     * compares bytes against.
     */
    static final String EPISODE = "http://localhost:8337/episode1.mp3";

    private LocalServer server;
    private Host host;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer(new File("stubs/server/www"), LocalServer.DEFAULT_PORT).start();
        app = RuntimeEnvironment.getApplication();
        // AsyncTasks run at once on the calling thread, so their results exist by the time the
        // next line runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host = new Host();
    }

    @After
    public void tearDown() {
        host.shutDown();
        server.stop();
    }

    /**
     * Searches from the end, so a repeated action yields its latest extras; null when no such
     * broadcast was sent.
     */
    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--)
            if (action.equals(sent.get(i).getAction()))
                return sent.get(i);
        return null;
    }

    @Test
    public void downloadsIntoCacheThenServesFromCacheAndDeletes() throws Exception {
        AudioCacheService service = host.service(AudioCacheService.class);
        // The third argument asks for autoplay, which the DOWNLOADED broadcast carries back as
        // AUTOPLAY true.
        assertTrue(service.download(EPISODE, false, true));
        assertEquals(CacheItem.Status.QUEUED, service.getType(EPISODE));
        // Runs the queued download; before this the entry is only QUEUED.
        host.run();

        assertEquals(CacheItem.Status.DOWNLOADED, service.getType(EPISODE));
        assertTrue(service.isCached(EPISODE));
        File file = new File(service.getString(EPISODE));
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/www/episode1.mp3").toPath()), Files.readAllBytes(file.toPath()));
        Intent done = lastBroadcast(P + "AudioCache.broadcast.DOWNLOADED");
        assertEquals(file.getAbsolutePath(), done.getStringExtra(P + "extra.TO_PATH"));
        assertTrue(done.getBooleanExtra(P + "extra.AUTOPLAY", false));

        // A second request is answered from the cache without starting the downloader.
        assertTrue(service.download(EPISODE, false, false));
        // No service is started at all, so the downloader was not asked for the file again.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(CacheItem.Status.READY, service.getType(EPISODE));
        assertEquals(EPISODE, lastBroadcast(P + "AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.FROM_URI"));

        assertTrue(service.deleteCachedFile(EPISODE));
        // Runs pending main-thread work so the deletion's outcome is in place before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(service.isCached(EPISODE));
        assertEquals(EPISODE, lastBroadcast(P + "AudioCache.broadcast.DELETED").getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void aDeletionEndingAfterTheServiceIsDestroyedIsStillReported() throws Exception {
        AudioCacheService service = host.service(AudioCacheService.class);
        File file = File.createTempFile("episode", ".mp3");
        // Marks the entry as cached by hand instead of downloading it.
        service.putString(EPISODE, file.getPath());
        service.putBoolean(EPISODE, true);
        assertTrue(service.deleteCachedFile(EPISODE));
        // Shutting down first shows that the deletion's broadcast does not depend on the service
        // still being alive.
        host.shutDown();
        assertFalse(file.exists());
        assertEquals(EPISODE, lastBroadcast(P + "AudioCache.broadcast.DELETED").getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void downloaderRepliesDriveTheItemStatus() {
        AudioCacheService service = host.service(AudioCacheService.class);
        String uri = "http://localhost:8337/episode2.mp3";
        service.download(uri, false, false);
        // Drops the downloader start made by download, so the next getNextStartedService sees only
        // what cancelDownload sends.
        shadowOf(app).clearStartedServices();

        // A cancel is sent only while downloading.
        service.cancelDownload(uri);
        assertNull(shadowOf(app).getNextStartedService());
        reply("DOWNLOADING", uri, null);
        assertEquals(CacheItem.Status.DOWNLOADING, service.getType(uri));
        assertEquals("DOWNLOADING", lastBroadcast(P + "AudioCache.broadcast.STATUS_CHANGE").getStringExtra(P + "extra.STATUS"));
        service.cancelDownload(uri);
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(uri, cancel.getStringExtra(P + "extra.FROM_URI"));

        reply("CANCELLED", uri, null);
        assertEquals(CacheItem.Status.CANCELLED, service.getType(uri));
        reply("ERROR", uri, "Unacceptable content-type.");
        assertEquals(CacheItem.Status.ERROR, service.getType(uri));
        assertEquals("Unacceptable content-type.", lastBroadcast(P + "AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));

        // Replies about uris the cache never queued are ignored.
        reply("DOWNLOADED", "http://localhost:8337/other.mp3", null);
        // The unknown uri gets no entry, so a reply cannot create one.
        assertFalse(service.contains("http://localhost:8337/other.mp3"));
    }

    private void reply(String what, String uri, String message) {
        Intent intent = new Intent(P + "FileDownloader.broadcast." + what);
        // A filter must list every category an intent carries, so the receiver sees this reply
        // only if its filter lists the default category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(P + "extra.FROM_URI", uri);
        intent.putExtra(P + "extra.ERROR_MESSAGE", message);
        app.sendBroadcast(intent);
        // Idles the main looper so the broadcast is delivered before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void switchingCachesSavesTheCurrentIndexThenLoadsTheOther() {
        AudioCacheService service = host.service(AudioCacheService.class);
        // Each selectCache is followed by host.run, which performs the save and the load.
        service.selectCache("a.dat");
        host.run();
        service.putString(EPISODE, "/sdcard/episode1.mp3");
        service.putBoolean(EPISODE, true);

        service.selectCache("b.dat");
        host.run();
        assertEquals("a.dat", lastBroadcast(P + "AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
        assertEquals("b.dat", lastBroadcast(P + "AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        // The entry went into a.dat's index, so b.dat starts without it.
        assertFalse(service.contains(EPISODE));

        // A fresh service loads the saved index back.
        AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
        // Sends LOAD_CACHE as the system would, with the file name as an extra.
        other.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "a.dat"), 0, 1);
        host.run();
        assertTrue(other.isCached(EPISODE));
        assertEquals("/sdcard/episode1.mp3", other.getString(EPISODE));
    }
}
