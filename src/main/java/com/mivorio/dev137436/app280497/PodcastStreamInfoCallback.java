/*
 * Connects a StreamInfoTask download to Podcast5864 for one item. A success goes to showTrackInfo
 * with that item, and a failure only records the url for two codes.
 */
package com.mivorio.dev137436.app280497;

/**
 * Download callback for an item's track info.
 */
final class PodcastStreamInfoCallback implements StreamInfoTask.DownloadCallback {
    final Podcast5864 podcast;
    final AudioItem item;

    PodcastStreamInfoCallback(Podcast5864 podcast, AudioItem item) {
       this.podcast = podcast;
       this.item = item;
    }

    @Override
    public final void onError(String url, int code) {
       switch(code) {
       // Only codes -1 and -3 keep the url as lastBadHtml; other errors are ignored.
       case -1:
       case -3:
          // Overwrites any earlier value, so only the most recent bad url is kept.
          podcast.lastBadHtml = url;
          break;
       default:
          break;
       }
    }

    @Override
    public final void onDownloaded(DownloadResult result) {
        // A successful download is handed to showTrackInfo for this item.
        podcast.showTrackInfo(item, result);
    }
 }
