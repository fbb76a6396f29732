/*
 * Keeps per-uri cache records in a HashMap of CacheItem; each record holds a status, a cached
 * flag, a file path and a play position. The put methods create a record on first use, but the get
 * methods never do: they return CacheItem.empty() for unknown keys. Access is synchronized on the
 * map, and status changes are reported to one CacheListener outside that lock. To cross between
 * services the whole map becomes one JSON string, the same form the saver writes to disk.
 */
package com.mivorio.dev137436.app280497;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache index: one CacheItem per uri, kept in memory, handed between the cache service and its
 * saver and loader as a Parcelable and stored by them as JSON. Cached files go to the app's folder
 * on external storage.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Keyed by the source uri, and only read or changed while this object's lock is held.
     */
    private final Map<String, CacheItem> items = new HashMap<>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Callers hold the lock; a new key gets an empty record stored for it, so a put on a new key
     * never finds nothing.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** True when the uri's file is recorded as cached. */
    @Override
    public synchronized boolean isCached(String key) {
        // An unknown key reads the empty item's flag instead of adding a record.
        return getItem(key).cached;
    }

    @Override
    public synchronized void putInt(String key, int value) {
        item(key).position = value;
    }

    @Override
    public synchronized int getInt(String key) {
        return getItem(key).position;
    }

    @Override
    public synchronized void putString(String key, String value) {
        item(key).path = value;
    }

    @Override
    public synchronized String getString(String key) {
        return getItem(key).path;
    }

    @Override
    public synchronized void putBoolean(String key, boolean value) {
        item(key).cached = value;
    }

    @Override
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /** Records the status together with the saved play position. */
    @Override
    public void putItem(String key, int position, CacheItem.Status status) {
        // The position is stored under its own lock before the status is set, so a listener told
        // of the new status already sees the new position.
        putInt(key, position);
        putItem(key, status);
    }

    /** Records the status; the listener hears of it when it changed. */
    @Override
    public void putItem(String key, CacheItem.Status status) {
        CacheListener listener;
        // The record is changed under the lock, but the listener is called after the lock is
        // released, so the listener runs without holding this map's lock and may call back into
        // it.
        synchronized (this) {
            CacheItem item = item(key);
            // An unchanged status returns early, so repeating a status sends no event.
            if (item.status == status)
                return;
            item.status = status;
            listener = this.listener;
        }
        if (listener != null)
            listener.onItemChanged(key, status);
    }

    @Override
    public synchronized CacheItem.Status getType(String key) {
        return getItem(key).status;
    }

    @Override
    public String getCacheDirPath() {
        // The folder is only named here, not created.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev137436.app280497/cache/audio").getAbsolutePath();
    }

    /** The path the uri's file is cached under. */
    @Override
    public String getFileName(String key) {
        // The hex hash of the whole uri usually keeps apart two addresses that end in the same
        // file name, such as two uris that both end in /episode.mp3. guessFileName takes the name
        // part from the uri itself, and equal uris always give the same path.
        String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(getCacheDirPath(), name).getAbsolutePath();
    }

    /** The uri whose file is recorded at the given path, or "". */
    @Override
    public synchronized String getSource(String path) {
        // A linear scan in HashMap order, which is unspecified; the first record whose path
        // matches wins.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().path.equals(path))
                return entry.getKey();
        }
        return "";
    }

    synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject o = new JSONObject();
            // The status is stored by its enum name and read back with valueOf, so renaming a
            // Status constant stops earlier saved files from loading.
            o.put("status", item.status.name());
            o.put("cached", item.cached);
            o.put("path", item.path);
            o.put("position", item.position);
            json.put(entry.getKey(), o);
        }
        return json;
    }

    /**
     * A missing field throws JSONException and an unknown status name throws
     * IllegalArgumentException from valueOf; either way no map is returned.
     */
    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject o = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.status = CacheItem.Status.valueOf(o.getString("status"));
            item.cached = o.getBoolean("cached");
            item.path = o.getString("path");
            item.position = o.getInt("position");
            // Writes the field directly, without the lock, because the new map is not yet shared.
            map.items.put(key, item);
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            // The parcel carries the JSON text, so parcel and file share one format; the listener
            // is not carried.
            dest.writeString(toJson().toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            try {
                // Rebuilds a fresh map with no listener.
                return fromJson(new JSONObject(source.readString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
