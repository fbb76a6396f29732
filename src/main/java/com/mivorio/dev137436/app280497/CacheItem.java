package com.mivorio.dev137436.app280497;

/**
 * What the cache records for one uri: its status, whether its file is cached, the file's path, the
 * saved play position and a time to live.
 */
public final class CacheItem {

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public Status status = Status.NONE;
    public boolean cached;
    public String path = "";
    public int position = -1;
    public int ttl;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
