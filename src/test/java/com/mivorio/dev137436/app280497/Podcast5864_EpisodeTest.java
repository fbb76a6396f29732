package com.mivorio.dev137436.app280497;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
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
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class Podcast5864_EpisodeTest {
    static final String P = "com.mivorio.dev137436.app280497.";
    static final String EPISODE2 = "http://localhost:8337/episode2.mp3";

    private LocalServer server;
    private Host host;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = new LocalServer(new File("stubs/server/www"), LocalServer.DEFAULT_PORT).start();
        host = new Host();
        host.answerBind(AudioService.class, P + "audio.action.START");
        host.answerBind(AudioCacheService.class, P + "AudioCache.action.START");
    }

    @After
    public void tearDown() {
        host.shutDown();
        server.stop();
    }

    private void settle() throws InterruptedException {
        for (int i = 0; i < 4; i++) {
            host.run();
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void tappedEpisodeShowsItsDetailsPlaysAndDownloadsFromItsMenu() throws Exception {
        Podcast5864 list = Robolectric.buildActivity(Podcast5864.class).setup().get();
        settle();
        list.onItemClick(1);
        Intent open = shadowOf(app).getNextStartedActivity();
        Podcast5864_Episode episode = Robolectric.buildActivity(Podcast5864_Episode.class, open).setup().get();
        settle();

        View root = episode.getWindow().getDecorView();
        assertEquals("Episode 2: Going on", text(root, R.id.title_text));
        assertEquals("2 of 3", text(root, R.id.track_text));
        assertTrue(text(root, R.id.date_text).contains("25"));

        root.findViewById(R.id.play).performClick();
        settle();
        AudioService player = host.service(AudioService.class);
        assertEquals(EPISODE2, player.getCurrentItem().uri);
        assertTrue(player.isPlaying());

        episode.onOptionsItemSelected(new RoboMenuItem(R.id.download));
        settle();
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertTrue(cache.isExpired(EPISODE2));
        assertTrue(new File(cache.getString(EPISODE2)).exists());
        assertEquals("Downloaded", text(root, R.id.status_text));
    }
}
