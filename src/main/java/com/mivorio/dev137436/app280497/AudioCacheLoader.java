/*
 * Reads one private app file fully into memory on the IntentService worker thread. It parses the
 * contents as JSON into an AudioCacheMap, then answers with a broadcast whose action ends in the
 * result. AudioCacheSaver writes the same JSON format, so the two services form the load and save
 * halves of the cache index.
 */
package com.mivorio.dev137436.app280497;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Reads the cache map from the app's file named by FILENAME and broadcasts LOADED with it as
 * AUDIO_CACHE (an empty map when no such file was saved yet), or CANCELLED when interrupted, or
 * ERROR, each with FILENAME.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev137436.app280497.extra.FILENAME");
        // Starts as ERROR and only a completed read changes it, so a missing FILENAME extra and a
        // parse failure both report ERROR with no map.
        String result = "ERROR";
        AudioCacheMap map = null;
        if (filename != null) {
            try {
                InputStream in = openFileInput(filename);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    HttpFetcher.copy(in, out, null);
                } finally {
                    // Closes the file even when the copy throws; the exception still reaches the
                    // catches below.
                    in.close();
                }
                map = AudioCacheMap.fromJson(new JSONObject(out.toString("UTF-8")));
                result = "LOADED";
            } catch (FileNotFoundException e) {
                map = new AudioCacheMap();
                result = "LOADED";
            } catch (InterruptedIOException e) {
                result = "CANCELLED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent();
        reply.setAction("com.mivorio.dev137436.app280497.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.mivorio.dev137436.app280497.extra.FILENAME", filename);
        // The map extra is present only with LOADED.
        if (map != null)
            reply.putExtra("com.mivorio.dev137436.app280497.extra.AUDIO_CACHE", map);
        sendBroadcast(reply);
    }
}
