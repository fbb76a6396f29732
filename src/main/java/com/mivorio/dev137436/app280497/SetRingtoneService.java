/*
 * Builds a media store record for the track and copies its bytes into the sounds folder matching
 * the requested type. On Android Q and later the media store creates the file and the bytes are
 * written through its stream. On earlier versions the file is written to the public directory and
 * then registered by path. Any failure along the way ends in one ERROR broadcast; success sets the
 * default sound and broadcasts RINGTONE_SET with the type and the item.
 */
package com.mivorio.dev137436.app280497;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the device's ringtone, notification or alarm sound: copies it (from the assets,
 * a file or the web) into the shared sounds folder of that type, registers it with the media
 * store and sets it as that type's default, then broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefixes every extra and action this service reads or sends, except the error message key.
     */
    private static final String PREFIX = "com.mivorio.dev137436.app280497.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Any type other than alarm or notification uses the ringtones folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Live streams are refused, as are items with no uri.
        if (item == null || item.uri == null || item.trackType.isLiveStream()) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        try {
            String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            // Only the last path segment names the file; for example, "sounds/bell.mp3" gives
            // "bell.mp3".
            String name = new File(Uri.parse(item.uri).getPath()).getName();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            // Exactly one flag is true for the three known types. For any other type value, all
            // three are false while the folder is still the ringtones one.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store places the file in the shared folder and hands out its stream.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("The media store refused " + name);
                }
                try {
                    copy(open(item, folder), getContentResolver().openOutputStream(uri));
                } catch (IOException | RuntimeException e) {
                    // No empty sound is left in the system's lists.
                    getContentResolver().delete(uri, null, null);
                    // Rethrown so that the outer catch sends the error broadcast.
                    throw e;
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(dirName);
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Cannot create " + dir);
                }
                File file = new File(dir, name);
                // An existing file of the same name in that folder is overwritten.
                copy(open(item, folder), new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // The file is registered only after it has been written, so a failed copy leaves
                // no media store row.
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (uri == null) {
                    throw new IOException("The media store refused " + file);
                }
            }
            // The uri of the new media store row, not the file path, becomes the default for the
            // type.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            Intent reply = new Intent(PREFIX + "RINGTONE_SET");
            reply.addCategory(Intent.CATEGORY_DEFAULT);
            reply.putExtra(PREFIX + "RINGTONE_TYPE", type);
            reply.putExtra(PREFIX + "AUDIO_ITEM", item);
            sendBroadcast(reply);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // getMessage can be null, and the error broadcast then carries a null message.
            broadcastError(e.getMessage());
        }
    }

    private static void copy(InputStream input, OutputStream output) throws IOException {
        // Both streams are closed, even when the copy throws.
        try (InputStream in = input; OutputStream out = output) {
            HttpFetcher.copy(in, out, null);
        }
    }

    /** The sound's bytes: an asset (in the playlist's folder), a file, or a web address. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // An asset lives under the playlist's folder when one is given; for example, folder
            // "pl" and uri "x.mp3" open "pl/x.mp3".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        if (item.uri.startsWith("/")) {
            return new FileInputStream(item.uri);
        }
        // Anything that is neither an asset nor an absolute path is opened as a URL; a malformed
        // one throws an IOException.
        return new URL(item.uri).openStream();
    }

    private void broadcastError(String message) {
        Intent reply = new Intent(PREFIX + "ERROR");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // This extra key does not use PREFIX.
        reply.putExtra("com.mivorio.dev137436.app280497.extra.ERROR_MESSAGE", message);
        sendBroadcast(reply);
    }
}
