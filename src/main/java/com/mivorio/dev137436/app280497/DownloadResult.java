/*
 * An immutable value that holds one status report's numbers and title; the package-private
 * constructor turns a null title into "", and one shared all-zero instance stands for no report.
 */
package com.mivorio.dev137436.app280497;

/**
 * What a stream server's status page (Shoutcast's 7.html) reports: current listeners, stream
 * status, peak listeners, maximum listeners, unique listeners, bitrate and the song title.
 */
public final class DownloadResult {
    /**
     * This instance is built once, and because callers test identity, an all-zero result made
     * elsewhere would not count as empty.
     */
    private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 1 while the stream is on the air, 0 when it is not. */
    public final int serverStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String streamTitle;

    DownloadResult(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
                   int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // So getStreamTitle never returns null.
        this.streamTitle = streamTitle != null ? streamTitle : "";
    }

    /** The shared "no info" result; callers compare against it by identity. */
    public static DownloadResult empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }
}
