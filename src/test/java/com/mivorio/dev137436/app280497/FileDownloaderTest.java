/*
 * Runs FileDownloader against a LocalServer serving stubs/server/www, calling onHandleIntent
 * directly so the download happens on the test thread, or on a worker thread when the test needs
 * to cancel midway. Results are read from the broadcast action names the shadow application
 * recorded and from files in a TemporaryFolder. request fills in the extras the downloader reads;
 * actions() drains the recorded broadcasts, so each step of a test sees only its own.
 */
package com.mivorio.dev137436.app280497;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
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

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    static final String P = "com.mivorio.dev137436.app280497.";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private LocalServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The URLs below name port 8337 directly, so they rely on DEFAULT_PORT matching it; the
        // server is stopped again in tearDown.
        server = new LocalServer(new File("stubs/server/www"), LocalServer.DEFAULT_PORT).start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Intent request(String uri, String to, boolean overwrite) {
        return new Intent(app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.TO_PATH", to)
                .putExtra(P + "extra.OVERWRITE", overwrite)
                .putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Collections.singletonList("text/html")));
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents())
            actions.add(i.getAction().replace(P + "FileDownloader.broadcast.", ""));
        // Clearing here means the next call returns only the broadcasts sent after this one.
        shadowOf(app).clearBroadcastIntents();
        return actions;
    }

    @Test
    public void downloadsIntoAFolderWithProgress() throws Exception {
        File folder = tmp.newFolder();
        // TO_PATH is a folder here, so the file must be named after the URL's last path segment.
        Intent intent = request("http://localhost:8337/episode2.mp3", folder.getPath(), true);
        Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(P + "FileDownloader.broadcast.DOWNLOADING", sent.get(0).getAction());
        // The last PROGRESS comes just before DOWNLOADED and must show every byte: 20850 of 20850
        // for this stub file.
        Intent progress = sent.get(sent.size() - 2);
        assertEquals(P + "FileDownloader.broadcast.PROGRESS", progress.getAction());
        assertEquals(20850L, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(20850L, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        Intent done = sent.get(sent.size() - 1);
        assertEquals(P + "FileDownloader.broadcast.DOWNLOADED", done.getAction());
        File file = new File(folder, "episode2.mp3");
        // The reported path is the absolute path of the file inside the folder, not the folder
        // that was asked for.
        assertEquals(file.getAbsolutePath(), done.getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/www/episode2.mp3").toPath()), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void refusesHtmlAndErrorsAndKeepsAnExistingFileUnlessOverwriteIsAsked() throws Exception {
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        File target = tmp.newFile("page.mp3");
        Files.write(target.toPath(), "old".getBytes());

        // Overwrite off with a target that already exists: the downloader still reports DOWNLOADED
        // but leaves the old content in place.
        downloader.onHandleIntent(request("http://localhost:8337/episode1.mp3", target.getPath(), false));
        assertEquals(Collections.singletonList("DOWNLOADED"), actions());
        assertEquals("old", new String(Files.readAllBytes(target.toPath())));

        downloader.onHandleIntent(request("http://localhost:8337/7.html", target.getPath(), true));
        // The second broadcast for the HTML page and for the missing file must be ERROR.
        assertEquals("ERROR", actions().get(1));
        downloader.onHandleIntent(request("http://localhost:8337/missing.mp3", target.getPath(), true));
        assertEquals("ERROR", actions().get(1));
        downloader.onHandleIntent(request(null, target.getPath(), true));
        // With no URI the only broadcast is ERROR.
        assertEquals(Collections.singletonList("ERROR"), actions());
        // Failed downloads leave the existing file alone even with overwrite on.
        assertEquals("old", new String(Files.readAllBytes(target.toPath())));
    }

    @Test
    public void cancelStopsADownloadInProgress() throws Exception {
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        File target = new File(tmp.getRoot(), "stream.mp3");
        String uri = "http://localhost:8337/stream";
        // The stream never ends on its own, so onHandleIntent would block; a worker thread lets
        // the test cancel while it runs.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request(uri, target.getPath(), true)));
        worker.start();
        // Waits up to 250 × 20 ms = 5 s for the first bytes, so the cancel lands on a download
        // that is really in progress.
        for (int i = 0; i < 250 && target.length() == 0; i++)
            Thread.sleep(20);
        assertTrue(target.length() > 0);

        // The cancel arrives through onStartCommand on the test thread with the same FROM_URI as
        // the running download, as a second start.
        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", uri), 0, 2);
        worker.join(5000);
        assertFalse(worker.isAlive());

        List<String> actions = actions();
        assertTrue(actions.contains("CANCELLED"));
        assertFalse(actions.contains("DOWNLOADED"));
        // A cancelled download must also remove its partial file.
        assertFalse(target.exists());
    }
}
