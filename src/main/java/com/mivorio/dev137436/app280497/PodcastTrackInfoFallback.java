/*
 * Runnable bound to one podcast and item. It sets the same fields as PodcastMetadataListener does
 * for null metadata, and then shows dialog 2.
 */
package com.mivorio.dev137436.app280497;

/**
 * Shows dialog 2 with only the item's title and description; artist, album, year and shoutcast are
 * blank.
 */
final class PodcastTrackInfoFallback implements Runnable {
    final Podcast5864 podcast;
    final AudioItem item;

    PodcastTrackInfoFallback(Podcast5864 podcast, AudioItem item) {
       this.podcast = podcast;
       this.item = item;
    }

    @Override
    public final void run() {
       // Dialog 3 and the loading indicator are closed before dialog 2 opens.
       podcast.removeDialog(3);
       podcast.stopRefreshAnimation();
       // The scroll is reset before the fields are written; this order has no effect, because
       // nothing shows until showDialog(2).
       podcast.trackInfoScrollY = 0;
       podcast.trackInfoTitle = item.title;
       podcast.trackInfoArtist = "";
       podcast.trackInfoAlbum = "";
       podcast.trackInfoYear = "";
       podcast.trackInfoShoutcast = "";
       podcast.trackInfoDescription = item.description;
       podcast.showingTrackInfo = true;
       podcast.showDialog(2);
    }
 }
