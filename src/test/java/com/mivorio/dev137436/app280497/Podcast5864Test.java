package com.mivorio.dev137436.app280497;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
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
public class Podcast5864Test {
    static final String P = "com.mivorio.dev137436.app280497.";
    static final String EPISODE3 = "http://localhost:8337/episode3.mp3";
    static final String EPISODE2 = "http://localhost:8337/episode2.mp3";

    private LocalServer server;
    private Host host;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = new LocalServer(new File("stubs/server/www"), LocalServer.DEFAULT_PORT).start();
        host = new Host();
    }

    @After
    public void tearDown() {
        host.shutDown();
        server.stop();
    }

    private static RoboMenuItem contextItem(int action, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(action);
        return item;
    }

    @Test
    public void expandsTheFeedThenStreamsDownloadsAndDeletesEpisodes() throws Exception {
        Podcast5864 activity = Robolectric.buildActivity(Podcast5864.class).setup().get();
        host.settle();
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertTrue(new File(app.getFilesDir(), "Podcast5864_playlist.json").exists());

        activity.onContextItemSelected(contextItem(14, 0));
        host.settle();
        AudioService player = host.service(AudioService.class);
        assertEquals(EPISODE3, player.getCurrentItem().uri);

        AudioCacheService cache = host.service(AudioCacheService.class);
        activity.onContextItemSelected(contextItem(12, 1));
        host.settle();
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getType(EPISODE2));
        File file = new File(cache.getString(EPISODE2));
        assertTrue(file.exists());
        list.measure(0, 0);
        list.layout(0, 0, 400, 800);
        TextView rowStatus = list.getLayoutManager().findViewByPosition(1).findViewById(R.id.row_status);
        assertEquals("Downloaded", rowStatus.getText().toString());

        activity.onContextItemSelected(contextItem(19, 1));
        host.settle();
        assertFalse(file.exists());
        assertFalse(cache.isExpired(EPISODE2));
    }
}
