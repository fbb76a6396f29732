/*
 * Serializes the map it is given to UTF-8 JSON on the IntentService worker thread, then overwrites
 * one private app file with it. AudioCacheLoader reads this format back. The result is reported as
 * a broadcast whose action ends in SAVED, CANCELLED or ERROR.
 */
package com.mivorio.dev137436.app280497;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * Writes the AUDIO_CACHE map as JSON to the app's file named by FILENAME, then broadcasts SAVED,
 * or CANCELLED when interrupted, or ERROR, each with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev137436.app280497.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.mivorio.dev137436.app280497.extra.AUDIO_CACHE");
        String result = "ERROR";
        // Without a file name or a map, nothing is written and ERROR is sent.
        if (filename != null && map != null) {
            try {
                // The whole JSON is built before the file is opened, so a JSONException leaves the
                // earlier file untouched.
                byte[] data = map.toJson().toString().getBytes("UTF-8");
                // MODE_PRIVATE without MODE_APPEND replaces any earlier contents.
                OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                result = "SAVED";
            } catch (InterruptedIOException e) {
                result = "CANCELLED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent();
        reply.setAction("com.mivorio.dev137436.app280497.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.mivorio.dev137436.app280497.extra.FILENAME", filename);
        sendBroadcast(reply);
    }
}
