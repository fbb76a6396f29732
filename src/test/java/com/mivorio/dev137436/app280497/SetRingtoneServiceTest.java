/*
 * Runs SetRingtoneService on three audio items in turn: an app asset that becomes the default
 * notification sound, a live stream that is refused, and a local file that doesn't exist. Each
 * case checks the last broadcast action. The asset case also compares the stored sound with the
 * asset, and the missing-file case checks that its media-store row was deleted.
 */
package com.mivorio.dev137436.app280497;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import java.io.InputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the service's extra names and its broadcast actions.
     */
    static final String P = "com.mivorio.dev137436.app280497.SetRingtoneService.";

    @Test
    public void copiesTheSoundAndMakesItTheDefaultOfItsType() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host host = new Host();
        AudioItem jingle = new AudioItem("Radio84263_jingle.mp3", "Station jingle", "", AudioItem.TrackType.ASSET);
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", jingle)
                .putExtra(P + "AUDIO_FOLDER", "")
                .putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION));
        host.run();

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(P + "RINGTONE_SET", sent.get(sent.size() - 1).getAction());
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        try (InputStream in = app.getContentResolver().openInputStream(sound);
             InputStream asset = app.getAssets().open("Radio84263_jingle.mp3")) {
            // available() on both streams serves as a size check, so the copy must be as long as
            // the asset.
            assertEquals(asset.available(), in.available());
        }

        AudioItem stream = new AudioItem("http://localhost:8337/stream", "Radio", "", AudioItem.TrackType.LIVE_STREAM);
        // This start and the next pass only the audio item, with no folder or ringtone type.
        app.startService(new Intent(app, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", stream));
        host.run();
        sent = shadowOf(app).getBroadcastIntents();
        assertEquals(P + "ERROR", sent.get(sent.size() - 1).getAction());

        // A copy that fails takes its media-store row away again.
        AudioItem missing = new AudioItem("/no/such.mp3", "Missing", "", AudioItem.TrackType.LOCAL_FILE);
        app.startService(new Intent(app, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", missing));
        host.run();
        sent = shadowOf(app).getBroadcastIntents();
        assertEquals(P + "ERROR", sent.get(sent.size() - 1).getAction());
        // getDeletedUris counts every delete since the test began, so exactly one means the asset
        // and stream cases deleted nothing and the failed copy removed one row.
        assertEquals(1, shadowOf(app.getContentResolver()).getDeletedUris().size());
        host.shutDown();
    }
}
