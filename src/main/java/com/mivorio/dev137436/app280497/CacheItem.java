package com.mivorio.dev137436.app280497;

/**
 * What the cache records for one uri: its status, whether its file is cached, the file's path and the
 * saved play position.
 */
public final class CacheItem {

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public Status status = Status.NONE;
    public boolean cached;
    public String path = "";
    public int position = -1;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
