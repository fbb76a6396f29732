/*
 * Checks AdLoader.runAfterAd in two cases. With no ad, it runs the action at once and returns
 * false. With an ad ready and audio playing, it returns true and playback pauses while the ad
 * shows; closing the ad resumes playback, and only then does the action run.
 */
package com.mivorio.dev137436.app280497;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.atomic.AtomicInteger;

import adnetwork.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdLoaderTest {
    @Test
    public void actionRunsAtOnceWithoutAnAdAndAfterAShownAdWhoseAudioPauseIsUndone() {
        Host host = new Host();
        AudioService service = host.service(AudioService.class);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicInteger runs = new AtomicInteger();
        Runnable action = runs::incrementAndGet;

        assertFalse(AdLoader.runAfterAd(activity, action));
        assertEquals(1, runs.get());

        // A one-track playlist and a play intent put the service into Playing before the ad.
        service.setPlaylist(PlaylistTest.playlist(1, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF));
        RuntimeEnvironment.getApplication().startService(new Intent(service.getPlayAction(), null,
                RuntimeEnvironment.getApplication(), AudioService.class));
        host.run();
        InterstitialAd.giveAd();
        assertTrue(AdLoader.runAfterAd(activity, action));
        // Lets the pause that comes with the showing ad take effect before the state is read.
        host.run();
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        // Still 1, because the action waits for the ad to close.
        assertEquals(1, runs.get());

        InterstitialAd.getShowing().close();
        host.run();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(2, runs.get());
        host.shutDown();
    }
}
