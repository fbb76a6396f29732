package com.mivorio.dev137436.app280497;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Radio84263Test {
    static final String P = "com.mivorio.dev137436.app280497.";

    private final Application app = RuntimeEnvironment.getApplication();
    private LocalServer server;
    private Host host;
    private AudioService service;
    private Radio84263 radio;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        service = host.service(AudioService.class);
        // The screens bind with the START action.
        Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, AudioService.class), service.onBind(bind));
        ActivityController<Radio84263> controller = Robolectric.buildActivity(Radio84263.class).setup();
        radio = controller.get();
        idle();
    }

    @After
    public void tearDown() {
        host.shutDown();
        if (server != null) {
            server.stop();
        }
    }

    /** Other test runs on this machine may hold the port for a while. */
    static LocalServer startServer() throws Exception {
        for (int i = 0; ; i++) {
            try {
                return new LocalServer(new File("stubs/server/www"), LocalServer.DEFAULT_PORT).start();
            } catch (java.net.BindException e) {
                if (i == 600) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        radio.findViewById(id).performClick();
        host.run();
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((P + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }
        return states;
    }

    private String text(int id) {
        return ((TextView) radio.findViewById(id)).getText().toString();
    }

    @Test
    public void playsTheStreamAndDrivesTheService() {
        RecyclerView list = (RecyclerView) radio.findViewById(R.id.recycler);
        assertEquals(2, list.getAdapter().getItemCount());

        click(R.id.play);
        assertEquals("[Preparing, Playing]", states().toString());
        assertEquals("http://localhost:8337/stream", service.getCurrentItem().uri);
        assertEquals("Mivorio Radio", text(R.id.track_title));
        assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
        assertEquals("0:05", text(R.id.time_current));

        radio.findViewById(R.id.pause).performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        click(R.id.next);
        assertEquals(1, service.trackIndex);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        click(R.id.prev);
        assertEquals(0, service.trackIndex);
        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void shuffleAndRepeatCycleThroughTheirModes() {
        String[] repeat = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        for (String expected : repeat) {
            click(R.id.indicator_repeat);
            assertEquals(expected, ShadowToast.getTextOfLatestToast());
        }
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsWhatTheStreamServerReports() throws Exception {
        server = startServer();
        RoboMenuItem info = new RoboMenuItem(0);
        info.setGroupId(6);
        radio.onContextItemSelected(info);
        Dialog dialog = null;
        for (int i = 0; i < 100 && (dialog = ShadowDialog.getLatestDialog()) != null && !dialog.isShowing() || i < 1; i++) {
            Thread.sleep(50);
            idle();
        }
        String status = "";
        for (int i = 0; i < 100 && !status.contains("Bitrate"); i++) {
            Thread.sleep(50);
            idle();
            TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text);
            status = view != null ? view.getText().toString() : "";
        }
        assertTrue(status, status.startsWith("Stream is offline"));
        assertTrue(status, status.contains("Listeners: 0 (0 unique)"));
        assertTrue(status, status.contains("Maximum listeners: 32"));
        assertTrue(status, status.contains("Bitrate: 128 kbps"));
        TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
        assertNotNull(title);
        assertTrue(title.getText().toString(), title.getText().toString().endsWith("stream.mp3"));
    }
}
